/*
 * Stand-in for the Umeng social SDK's per-platform share contents (com.umeng.socialize.media.*ShareContent):
 * text, image and app site meant for one platform.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent extends UMediaObject {

	private String mShareContent;
	private String mAppWebSite;
	private UMImage mShareImage;

	public BaseShareContent() {
	}

	public BaseShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public BaseShareContent(UMImage shareImage) {
		mShareImage = shareImage;
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public void setAppWebSite(String appWebSite) {
		mAppWebSite = appWebSite;
	}

	public void setShareImage(UMImage shareImage) {
		mShareImage = shareImage;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public UMImage getShareImage() {
		return mShareImage;
	}
}
