/*
 * Stand-in for com.umeng.socialize.media.UMWebPage (Umeng social SDK): a web page to share.
 */
package com.umeng.socialize.media;

public class UMWebPage extends UMediaObject {

	private final String mUrl;
	private String mDescription;

	public UMWebPage(String url) {
		mUrl = url;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
}
