/*
 * Static wrappers around the Umeng update, analytics online-config, feedback and social SDKs, so
 * callers need not use those agents directly. Online-config refreshes and reads use the
 * application context from App.get() rather than a caller's context. The two key constants name
 * entries read through getConfigParams. sso registers sign-on handlers for several platforms on
 * the given activity and service controller.
 */
package cn.renvario.holy.util;

import android.app.Activity;
import android.content.Context;

import cn.renvario.holy.App;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.update.UmengUpdateAgent;

public class Umengs {
	
	public static void updateApp(Context context) {
		UmengUpdateAgent.update(context);
	}
	
	public static void updateOnlineConfig() {
		MobclickAgent.updateOnlineConfig(App.get());
	}
	
	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
		MobclickAgent.setOnlineConfigureListener(listener);
	}
	
	public static final String UM_ONLINE_CONFIG_KEY_FAQ = "faq";
	public static final String UM_ONLINE_CONFIG_KEY_HELP = "help";
	public static String getConfigParams(String key) {
		return MobclickAgent.getConfigParams(App.get(), key);
	}
	
	public static void syncFeedback(Context context) {
		// A new agent is built on each call; none is kept between syncs.
		FeedbackAgent agent = new FeedbackAgent(context);
		agent.sync();
	}
	
	public static void sso(Activity activity, UMSocialService controller) {
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		// The Sina and Tencent Weibo handlers are set on the controller's config, while the QQ,
		// QZone and WeChat handlers register themselves through addToSocialSDK.
		controller.getConfig().setSsoHandler(
				new SinaSsoHandler());
		controller.getConfig().setSsoHandler(
				new TencentWBSsoHandler());
		// 微信参数
		String appId = "YOUR_WECHAT_APP_ID";
		String appSecret = "YOUR_WECHAT_APP_SECRET";
		UMWXHandler wxHandler = new UMWXHandler(activity, appId,
				appSecret);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId,
				appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
}
