/*
 * Stand-in for com.umeng.socialize.media.QZoneShareContent (Umeng social SDK): what is shared to QZone.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneShareContent extends BaseShareContent {

	public QZoneShareContent() {
	}

	public QZoneShareContent(String shareContent) {
		super(shareContent);
	}

	public QZoneShareContent(UMImage shareImage) {
		super(shareImage);
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.QZONE;
	}
}
