/*
 * Stand-in for com.umeng.socialize.bean.SocializeConfig (Umeng social SDK): which platforms the share
 * panel offers and in what order, the app's custom entries, and the SSO handlers.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	private final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.values()));
	private final List<CustomPlatform> mCustomPlatforms = new ArrayList<CustomPlatform>();

	public SocializeConfig() {
		mPlatforms.remove(SHARE_MEDIA.GENERIC);
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		mPlatforms.removeAll(Arrays.asList(platforms));
	}

	/** The given platforms come first, in this order; the others that are still offered follow. */
	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		List<SHARE_MEDIA> ordered = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA p : platforms) {
			if (mPlatforms.contains(p) && !ordered.contains(p)) {
				ordered.add(p);
			}
		}
		mPlatforms.removeAll(ordered);
		mPlatforms.addAll(0, ordered);
	}

	/** The platforms the share panel offers, in order. */
	public List<SHARE_MEDIA> getPlatforms() {
		return mPlatforms;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		handler.addToSocialSDK();
	}

	public void addCustomPlatform(CustomPlatform platform) {
		mCustomPlatforms.add(platform);
	}

	/** The app's own panel entries (a live list: clearing it removes them). */
	public List<CustomPlatform> getCustomPlatforms() {
		return mCustomPlatforms;
	}
}
