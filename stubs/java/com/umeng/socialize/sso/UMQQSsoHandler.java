/*
 * Stand-in for com.umeng.socialize.sso.UMQQSsoHandler (Umeng social SDK): SSO handler of QQ (no app id/key needed here).
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(SHARE_MEDIA.QQ);
	}
}
