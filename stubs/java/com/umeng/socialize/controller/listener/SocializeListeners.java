/*
 * Stand-in for com.umeng.socialize.controller.listener.SocializeListeners (Umeng social SDK): the
 * callbacks of share, sign-in (OAuth) and profile fetch.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/** eCode 200 = shared. */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		/** value holds "uid" of the signed-in account. */
		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	public interface UMDataListener {
		void onStart();

		/** status 200 with the account's info, or -101 (not signed in) with null. */
		void onComplete(int status, Map<String, Object> info);
	}
}
