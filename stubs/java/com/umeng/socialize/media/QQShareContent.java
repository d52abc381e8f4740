/*
 * Stand-in for com.umeng.socialize.media.QQShareContent (Umeng social SDK): what is shared to QQ.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {

	public QQShareContent() {
	}

	public QQShareContent(String shareContent) {
		super(shareContent);
	}

	public QQShareContent(UMImage shareImage) {
		super(shareImage);
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
