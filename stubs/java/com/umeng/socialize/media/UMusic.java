/*
 * Stand-in for com.umeng.socialize.media.UMusic (Umeng social SDK): a piece of music (by URL) to share.
 */
package com.umeng.socialize.media;

public class UMusic extends UMediaObject {

	private final String mUrl;
	private String mAuthor;

	public UMusic(String url) {
		mUrl = url;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}
}
