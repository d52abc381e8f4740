/*
 * Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng social SDK): the share/sign-in platforms.
 * toString() gives the platform's lower-case key (sent to the app's own server at social login).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA("新浪微博"), TENCENT("腾讯微博"), QZONE("QQ空间"), QQ("QQ"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"),
	RENREN("人人网"), DOUBAN("豆瓣"), SMS("短信"), EMAIL("邮件"), GENERIC("分享");

	private final String mLabel;

	SHARE_MEDIA(String label) {
		mLabel = label;
	}

	/** The name shown on the share panel. */
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String toString() {
		return name().toLowerCase(java.util.Locale.US);
	}
}
