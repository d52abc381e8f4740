/*
 * Builds the share panel that recommends the app. shareSoftware takes a Umeng controller keyed
 * "SHARE_SOFTWARE", sets it up for SSO, drops Renren, and swaps in the copy and send-text entries
 * holding the recommendation text. It then sets the text, site and icon and opens the panel. The
 * two CustomPlatform builders only capture the text; their work runs when the entry is clicked,
 * with the click's context.
 */
package cn.renvario.holy.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.renvario.holy.R;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.Umengs;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

/**
 * 分享面板的自定义平台(复制、其他应用分享文字)和推荐本软件.
 */
public class ShareUtil {

	/**
	 * The config keeps its custom platforms between shares, so each share clears them first.
	 */
	public static void clearAllCustomPlatforms(SocializeConfig config) {
		config.getCustomPlatforms().clear();
	}

	/**
	 * 复制: puts the text on the clipboard.
	 */
	public static CustomPlatform getCopyShare(Context context, final String content) {
		return new CustomPlatform("复制", android.R.drawable.ic_menu_edit, new CustomPlatform.OnClickListener() {
			@Override
			public void onClick(Context context) {
				Compatibility.copyToClipboard(context, content);
				Toast.makeText(context, R.string.copy_ok, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 更多: hands the text to any app that can send text.
	 */
	public static CustomPlatform getOtherTextShare(Context context, final String content) {
		return new CustomPlatform("更多", android.R.drawable.ic_menu_share, new CustomPlatform.OnClickListener() {
			@Override
			public void onClick(Context context) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				// The chooser is started with a new-task flag, since the click's context need not
				// be an Activity.
				context.startActivity(Intent.createChooser(intent, "分享到").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	/**
	 * 推荐《读圣经》给朋友
	 */
	public static void shareSoftware(Activity activity) {
		String url = "http://app.example";
		// The same url ends the text and is set as the web site below.
		String content = "推荐你用《读圣经》，读经、听经、做笔记、跟读经计划：" + url;

		UMSocialService controller = UMServiceFactory.getUMSocialService("SHARE_SOFTWARE", RequestType.SOCIAL);
		SocializeConfig config = controller.getConfig();
		Umengs.sso(activity, controller);
		config.removePlatform(SHARE_MEDIA.RENREN);
		// Cleared before adding, so repeated calls do not stack copies of the two entries on the
		// stored config.
		clearAllCustomPlatforms(config);
		config.addCustomPlatform(getCopyShare(activity, content));
		config.addCustomPlatform(getOtherTextShare(activity, content));
		controller.setConfig(config);

		controller.setShareContent(content);
		controller.setAppWebSite(url);
		controller.setShareImage(new UMImage(activity,
				BitmapUtil.loadBitmapFromResWithoutResizing(R.drawable.ic_launcher)));
		controller.openShare(activity, false);
	}
}
