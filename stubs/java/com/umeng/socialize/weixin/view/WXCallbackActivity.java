/*
 * Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity (Umeng social SDK, WeChat part):
 * the activity WeChat calls back after a share or sign-in. No WeChat is here, so there is no answer
 * to hand on; it closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
