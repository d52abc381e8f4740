/*
 * Stand-in for com.umeng.socialize.media.UMediaObject (Umeng social SDK): the common type of what
 * UMSocialService.setShareMedia takes. getTargetPlatform() is the platform a content is made for
 * (null: any platform without its own content).
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class UMediaObject {

	protected String mTitle;
	protected String mTargetUrl;
	protected UMImage mThumb;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public void setThumb(UMImage thumb) {
		mThumb = thumb;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTargetUrl() {
		return mTargetUrl;
	}

	public SHARE_MEDIA getTargetPlatform() {
		return null;
	}
}
