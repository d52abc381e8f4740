/*
 * Opens the Umeng share board either for verse text or for a music link. Both methods take a named
 * UMSocialService, remove RENREN, fix the platform order, replace the custom platforms with one
 * plain-text share entry, attach content for each platform, and then open the board on the given
 * activity. Configuration is applied through setConfig before any content is attached.
 */
package cn.renvario.holy.fragments.bible;

import android.graphics.Bitmap;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.share.ShareUtil;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.Umengs;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMusic;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class BibleShareUtil implements IUmeng {
	
	/**
	 * 分享经文到朋友圈和微信
	 * 
	 * @param activity
	 * @param content
	 */
	public static void shareVersesToSNS(final PanelActivity activity, 
			final String content) {
		
		// The same link is appended to the text for the circle, QQ and QZone entries, and is set
		// as their target and app site.
		String url = "http://share.example/";
		
		UMImage shareImage = new UMImage(activity, 
				BitmapUtil.loadBitmapFromResWithoutResizing(R.drawable.ic_launcher));
		
		final UMSocialService mController = UMServiceFactory.getUMSocialService("SHARE", RequestType.SOCIAL);
		SocializeConfig mConfig = mController.getConfig();
		
		Umengs.sso(activity, mController);
		mConfig.removePlatform(SHARE_MEDIA.RENREN);
		mConfig.setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, 
				SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, 
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA, 
				SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, 
				SHARE_MEDIA.EMAIL);
		// Custom platforms are cleared first so that repeated calls on the same service do not
		// stack extra text-share entries.
		ShareUtil.clearAllCustomPlatforms(mConfig);
		mConfig.addCustomPlatform(ShareUtil.getOtherTextShare(activity, content));
		mController.setConfig(mConfig);
		
		// 微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// The WeChat entry gets the verse text alone; the other entries add a newline and the
		// link.
		weixinContent.setShareContent(content);
		weixinContent.setAppWebSite(url);
		mController.setShareMedia(weixinContent);

		// 朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content + "\n" + url);
		circleMedia.setAppWebSite(url);
		mController.setShareMedia(circleMedia);

		// QQ
		QQShareContent qqShareContent = new QQShareContent(content + "\n" + url);
		qqShareContent.setTargetUrl(url);
		qqShareContent.setAppWebSite(url);
		mController.setShareMedia(qqShareContent);

		// qZone
		QZoneShareContent qzoneMedia = new QZoneShareContent(content + "\n" + url);
		qzoneMedia.setTargetUrl(url);
		qzoneMedia.setAppWebSite(url);
		mController.setShareMedia(qzoneMedia);
		
		mController.setShareContent(content + "\n" + url);
		mController.setAppWebSite(url);
		mController.setShareImage(shareImage);
		mController.openShare(activity, false);	
	}
	
	/**
	 * 分享音乐到朋友圈和微信
	 * 
	 * @param activity
	 * @param musicUrl
	 * @param targetUrl
	 * @param title
	 * @param desc
	 * @param cover
	 */
	public static void shareMusicToSNS(final PanelActivity activity, final String musicUrl,
			String targetUrl, String title, String desc, Bitmap cover) {
		
		UMImage shareImage = new UMImage(activity, cover);
		UMusic shareMusic = new UMusic(musicUrl);
		shareMusic.setTitle(title);
		shareMusic.setAuthor(desc);
		shareMusic.setThumb(shareImage);
		shareMusic.setTargetUrl(targetUrl);
		
		// Uses a different service name from the verse share, with the same platform setup.
		final UMSocialService mController = UMServiceFactory.getUMSocialService("SHARE_MUSIC", RequestType.SOCIAL);
		
		SocializeConfig mConfig = mController.getConfig();
		
		Umengs.sso(activity, mController);
		mConfig.removePlatform(SHARE_MEDIA.RENREN);
		mConfig.setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, 
				SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, 
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA, 
				SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, 
				SHARE_MEDIA.EMAIL);
		ShareUtil.clearAllCustomPlatforms(mConfig);
		// The text-share entry sends the title and the music address on separate lines, matching
		// the SMS content.
		mConfig.addCustomPlatform(ShareUtil.getOtherTextShare(activity, title + "\n" + musicUrl));
		mController.setConfig(mConfig);
		
		// 邮件
		MailShareContent mailShare = new MailShareContent();
		mailShare.setTitle(title);
		mailShare.setShareImage(shareImage);
		mController.setShareMedia(mailShare);
		
		// 短信
		SmsShareContent smsShareContent = new SmsShareContent();
		smsShareContent.setShareContent(title + "\n" + musicUrl);
		mController.setShareMedia(smsShareContent);
		
		
		// The music object carries the title, the description as author, the cover as thumbnail
		// and the target link.
		mController.setShareMedia(shareMusic);
		mController.setShareContent(title);
		mController.openShare(activity, false);		

	}
}
