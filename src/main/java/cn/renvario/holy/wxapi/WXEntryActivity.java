/*
 * Inherits all behaviour from the social library's callback activity, adding no members.
 */
package cn.renvario.holy.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
