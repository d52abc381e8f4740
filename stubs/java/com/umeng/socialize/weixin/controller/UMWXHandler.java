/*
 * Stand-in for com.umeng.socialize.weixin.controller.UMWXHandler (Umeng social SDK, WeChat part): the
 * WeChat handler, for friends or, after setToCircle(true), for Moments (no app id/secret needed here).
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(SHARE_MEDIA.WEIXIN);
	}

	public UMWXHandler setToCircle(boolean toCircle) {
		setPlatform(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
		return this;
	}
}
