/*
 * Stand-in for com.umeng.socialize.sso.UMSsoHandler (Umeng social SDK): single sign-on through a
 * platform's own app. addToSocialSDK registers the handler for its platform (there is no platform
 * app here, so sign-in goes through UMSocialService's account).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class UMSsoHandler {

	private static final Map<SHARE_MEDIA, UMSsoHandler> sHandlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

	private SHARE_MEDIA mPlatform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	protected void setPlatform(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public void addToSocialSDK() {
		synchronized (sHandlers) {
			sHandlers.put(mPlatform, this);
		}
	}
}
