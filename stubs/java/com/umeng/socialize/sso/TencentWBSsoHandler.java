/*
 * Stand-in for com.umeng.socialize.sso.TencentWBSsoHandler (Umeng social SDK): SSO handler of Tencent Weibo.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class TencentWBSsoHandler extends UMSsoHandler {

	public TencentWBSsoHandler() {
		super(SHARE_MEDIA.TENCENT);
	}
}
