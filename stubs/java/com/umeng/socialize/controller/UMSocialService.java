/*
 * Stand-in for com.umeng.socialize.controller.UMSocialService (Umeng social SDK; no platform can be
 * reached here). Sharing records what was shared in a list (getShares) and tells the app's listener
 * it was sent (onStart, then onComplete with 200). openShare shows the panel of platforms and custom
 * entries as a list dialog. Sign-in answers with the account set beforehand by setAccount (by a run
 * or a test), and as cancelled when none is set.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	/** One thing shared: through which service, to which platform, the text, image and media. */
	public static class Share {
		public final String descriptor;
		public final SHARE_MEDIA platform;
		public final String text;
		public final UMImage image;
		public final UMediaObject media;

		Share(String descriptor, SHARE_MEDIA platform, String text, UMImage image, UMediaObject media) {
			this.descriptor = descriptor;
			this.platform = platform;
			this.text = text;
			this.image = image;
			this.media = media;
		}
	}

	private static final List<Share> sShares = Collections.synchronizedList(new ArrayList<Share>());
	private static Map<String, Object> sAccount;

	private final String mDescriptor;
	private SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;
	private String mAppWebSite;
	private UMImage mShareImage;
	/** The media set per target platform; the null key holds the media for any other platform. */
	private final Map<SHARE_MEDIA, UMediaObject> mMedia = new HashMap<SHARE_MEDIA, UMediaObject>();

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	/** Everything shared so far, oldest first. */
	public static List<Share> getShares() {
		return sShares;
	}

	/** The account that sign-in answers with (its info map; "uid" is its id), or null for none. */
	public static void setAccount(Map<String, Object> info) {
		sAccount = info;
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setConfig(SocializeConfig config) {
		mConfig = config;
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareImage(UMImage image) {
		mShareImage = image;
	}

	public void setAppWebSite(String url) {
		mAppWebSite = url;
	}

	public void setShareMedia(UMediaObject media) {
		mMedia.put(media.getTargetPlatform(), media);
	}

	public void openShare(final Activity activity, boolean directShare) {
		final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(mConfig.getPlatforms());
		final List<CustomPlatform> customs = new ArrayList<CustomPlatform>(mConfig.getCustomPlatforms());
		String[] names = new String[platforms.size() + customs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = i < platforms.size() ? platforms.get(i).getLabel() : customs.get(i - platforms.size()).getName();
		}
		new AlertDialog.Builder(activity).setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < platforms.size()) {
							postShare(activity, platforms.get(which), null);
						} else {
							customs.get(which - platforms.size()).click(activity);
						}
					}
				}).show();
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		UMediaObject media = mMedia.containsKey(platform) ? mMedia.get(platform) : mMedia.get(null);
		String text = mShareContent;
		UMImage image = mShareImage;
		if (media instanceof BaseShareContent) {
			BaseShareContent content = (BaseShareContent) media;
			if (content.getShareContent() != null) {
				text = content.getShareContent();
			}
			if (content.getShareImage() != null) {
				image = content.getShareImage();
			}
		}
		sShares.add(new Share(mDescriptor, platform, text, image, media));
		if (listener != null) {
			listener.onComplete(platform, 200, new SocializeEntity());
		}
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		Map<String, Object> account = sAccount;
		if (account == null) {
			listener.onCancel(platform);
			return;
		}
		Bundle value = new Bundle();
		value.putString("uid", String.valueOf(account.get("uid")));
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		Map<String, Object> account = sAccount;
		if (account == null) {
			listener.onComplete(-101, null);
		} else {
			listener.onComplete(200, new HashMap<String, Object>(account));
		}
	}
}
