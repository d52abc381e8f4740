/*
 * Stand-in for com.umeng.socialize.sso.QZoneSsoHandler (Umeng social SDK): SSO handler of QQ zone (no app id/key needed here).
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(SHARE_MEDIA.QZONE);
	}
}
