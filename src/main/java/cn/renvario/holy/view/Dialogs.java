/*
 * Builds the app's dialogs as static factories: a looping loading animation, a screenshot share
 * sheet wired to the Umeng social SDK, a favourite-verse title and tag editor with a tag picker, a
 * plain error alert, and a book-selector question. Each factory returns its dialog unshown, except
 * showBookSelectorConfirmDialog, which shows its own. All buttons of the share sheet go through
 * one ShareClickListener, which configures its controller before posting. The favourite editor
 * turns free-typed tags into a deduplicated comma list before handing them to the caller's
 * callback.
 */
package cn.renvario.holy.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.model.read.fav.FavTag;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.Umengs;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class Dialogs implements IUmeng {

	public static Dialog dove(Context context) {
		// An empty tip leaves the layout's own loading text in place.
		return dove(context, "");
	}

	public static Dialog dove(Context context, String tip) {
		Dialog dialog = new Dialog(context, R.style.dove_dialog_window);
		dialog.setContentView(R.layout.dialog_loading);
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_loading);
		imageView.setBackgroundResource(R.drawable.doves);
		if (!TextUtils.isEmpty(tip)) {
			TextView tv = (TextView) dialog.findViewById(R.id.tv_loading);
			tv.setText(tip);
		}
		// 500 ms later, on the context's main looper, the frame animation is set to repeat. If it
		// is not running, it is restarted; otherwise it is stopped.
		new Handler(context.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The cast requires R.drawable.doves to be an animation drawable, or this throws
				// when the delayed task runs.
				AnimationDrawable ad = (AnimationDrawable) imageView.getBackground();
				ad.setOneShot(false);
				if (!ad.isRunning()) {
					ad.stop();
					ad.start();
				} else {
					ad.stop();
				}
			}
		}, 500);
		return dialog;
	}

	public static Dialog customShareDialog(PanelActivity context, Bitmap bitmap, String title) {
		Dialog dialog = new Dialog(context, R.style.bible_book_select_window);
		dialog.setContentView(R.layout.dialog_customshare);

		ImageView imageView = (ImageView) dialog.findViewById(R.id.screenshot);
		imageView.setImageBitmap(bitmap);

		if (!TextUtils.isEmpty(title)) {
			TextView textView = (TextView) dialog.findViewById(R.id.umeng_socialize_title_bar_middleTv);
			textView.setText(title);
		}

		// One listener serves the back button and all six share targets, telling them apart by
		// view id.
		ShareClickListener clickListener = new ShareClickListener(context, bitmap, dialog);

		View back = dialog.findViewById(R.id.umeng_socialize_title_bar_leftBt);
		back.setOnClickListener(clickListener);

		View shareSina = dialog.findViewById(R.id.share_sina);
		shareSina.setOnClickListener(clickListener);
		View shareTx = dialog.findViewById(R.id.share_tx);
		shareTx.setOnClickListener(clickListener);
		View shareQq = dialog.findViewById(R.id.share_qq);
		shareQq.setOnClickListener(clickListener);
		View shareQZone = dialog.findViewById(R.id.share_qzone);
		shareQZone.setOnClickListener(clickListener);
		View shareWxCircle = dialog.findViewById(R.id.share_wxcircle);
		shareWxCircle.setOnClickListener(clickListener);
		View shareWxFriends = dialog.findViewById(R.id.share_wxfriends);
		shareWxFriends.setOnClickListener(clickListener);

		return dialog;
	}

	private static class ShareClickListener implements View.OnClickListener {

		/**
		 * Each listener instance asks the factory for the service under the fixed descriptor
		 * "SHARE_SCREEN".
		 */
		final UMSocialService controller = UMServiceFactory.getUMSocialService("SHARE_SCREEN", RequestType.SOCIAL);

		// 分享结果
		final SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
				Toast.makeText(context, "开始分享.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Code 200 counts as success, and -101 adds a note that authorisation is missing.
				// Any other code shows just the number, e.g. "分享失败[500] ".
				if (eCode == 200) {
					Toast.makeText(context, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {

					String eMsg = "";
					if (eCode == -101) {
						eMsg = "没有授权";
					}
					Toast.makeText(context, "分享失败[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		private final PanelActivity context;
		private final Bitmap bitmap;
		private final Dialog dialog;

		public ShareClickListener(PanelActivity context, Bitmap bitmap, Dialog dialog) {
			this.context = context;
			this.bitmap = bitmap;
			this.dialog = dialog;
		}

		/**
		 * Every click, back included, first rebuilds the share setup. It runs SSO configuration,
		 * attaches the same screenshot image as WeChat, WeChat Circle, QQ and QZone media, and
		 * sets the text to the hashtag title, a space and the URL.
		 */
		@Override
		public void onClick(View v) {
			String title = "#读圣经#";
			String url = "http://scripture-app.example/";
			
			// 全局配置
			SocializeConfig config = controller.getConfig();
			// The config is read before the SSO call and set back on the controller after it.
			Umengs.sso(context, controller);
			controller.setConfig(config);

			// 微信配置 Start
			UMImage image = new UMImage(context, bitmap);

			WeiXinShareContent weixinContent = new WeiXinShareContent(image);
			controller.setShareMedia(weixinContent);

			// 微信配置 End
			// 朋友圈配置 start
			CircleShareContent circleMedia = new CircleShareContent(image);
			controller.setShareMedia(circleMedia);
			// 朋友圈配置 end
			// qq qzone
			QQShareContent qqMedia = new QQShareContent(image);

			controller.setShareMedia(qqMedia);

			QZoneShareContent qzoneMedia = new QZoneShareContent(image);
			controller.setShareMedia(qzoneMedia);

			controller.setShareContent(title + " " + url);
			controller.setShareImage(image);
			// Each share target dismisses the sheet and then posts to its platform with the shared
			// result listener. An unknown id does nothing.
			switch (v.getId()) {

			case R.id.umeng_socialize_title_bar_leftBt:
				dialog.dismiss();
				break;
			case R.id.share_sina:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.SINA, snsPostListener);
				break;
			case R.id.share_tx:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.TENCENT, snsPostListener);
				break;
			case R.id.share_qq:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.QQ, snsPostListener);
				break;
			case R.id.share_qzone:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.QZONE, snsPostListener);
				break;
			case R.id.share_wxcircle:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, snsPostListener);
				break;
			case R.id.share_wxfriends:
				dialog.dismiss();
				controller.postShare(context, SHARE_MEDIA.WEIXIN, snsPostListener);
				break;
			default:
				break;
			}

		}

	}

	public interface IFavVersesCallback {
		void callback(String tag, String title);
	}

	/**
	 * When f is non-null, its title and tag pre-fill the two fields. The returned dialog must
	 * still be shown by the caller.
	 */
	public static Dialog favVersesDialog(final PanelActivity panelActivity, final Fav f, final IFavVersesCallback callback) {
		View inputView = LayoutInflater.from(panelActivity).inflate(R.layout.bible_fav_save, null);
		final EditText titleText = (EditText) inputView.findViewById(R.id.title);
		final EditText tagText = (EditText) inputView.findViewById(R.id.tag);
		final ImageView history = (ImageView) inputView.findViewById(R.id.history);
		if (f != null) {
			titleText.setText(f.getTitle());
			tagText.setText(f.getTag());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(panelActivity).setTitle("请输入标题及标签").setView(inputView);
		DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				String title = titleText.getText().toString().trim();
				// Runs of whitespace, ASCII commas or full-width commas become one space, the ends
				// are trimmed, and spaces become commas. For example, " a， b,,c " becomes "a,b,c".
				// Blank input gives "".
				String tag = tagText.getText().toString().replaceAll("[\\s,，]+", " ").trim().replace(' ', ',');
				tag = removeDuplicateTags(tag);

				// The callback gets the tag first and the title second, whether or not either is
				// empty.
				callback.callback(tag, title);
			}
		};
		builder.setPositiveButton(R.string.confirm, positiveClick);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked Cancel */
			}
		});

		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All stored tag names are joined with commas and split again, so a name
				// containing a comma shows up as several choices.
				ArrayList<FavTag> tags = Fav.getAllTags();
				if (ArrayUtils.isEmpty(tags)) {
					Toast.makeText(panelActivity, "您还没有'收藏标签'\n添加一些吧:)", Toast.LENGTH_LONG).show();
				} else {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < tags.size(); i++) {
						if (i > 0) {
							sb.append(",");
						}
						sb.append(tags.get(i).name);
					}
					final String[] oldTags = sb.toString().split(",");
					// All choices start unchecked. The multi-choice listener writes checks into
					// this array, and the OK button reads it.
					final boolean[] selectTags = new boolean[oldTags.length];
					AlertDialog.Builder dialog = new AlertDialog.Builder(panelActivity).setTitle("请选择标签");
					DialogInterface.OnMultiChoiceClickListener multiListener = new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
							selectTags[which] = isChecked;
						}
					};
					dialog.setMultiChoiceItems(oldTags, selectTags, multiListener);

					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Checked names keep list order in an insertion-ordered set and
							// replace the whole tag field. Confirming with nothing checked clears
							// the field.
							Set<String> set = new LinkedHashSet<String>();
							for (int i = 0; i < oldTags.length; i++) {
								if (selectTags[i]) {
									set.add(oldTags[i]);
								}
							}
							tagText.setText(TextUtils.join(",", set.toArray()));
						}

					});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					dialog.show();
				}
			}
		});
		return builder.create();
	}

	/**
	 * Keeps the first occurrence of each comma-separated tag in order. For example, "a,b,a"
	 * becomes "a,b". Empty input returns "" directly.
	 */
	private static String removeDuplicateTags(String tag) {
		if ("".equals(tag)) {
			return "";
		} else {
			String[] tags = tag.split(",");
			Set<String> set = new LinkedHashSet<String>();
			for (String s : tags) {
				set.add(s);
			}
			return TextUtils.join(",", set.toArray());
		}
	}

	public static Dialog alert(final Context context, final String msg) {
		// The single button has a null listener, so pressing it only closes the dialog.
		return new AlertDialog.Builder(context).setTitle("嗨，出了点儿小问题").setMessage(msg).setPositiveButton("好的", null).create();
	}

	/**
	 * Either answer clears the first-use flag in LastReading. The chosen button stores whether the
	 * book selector opens automatically.
	 */
	public static void showBookSelectorConfirmDialog(final Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("书卷选择")
				.setMessage("启动读圣经时需要自动弹出书卷选择吗？")
				.setPositiveButton("需要", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LastReading.setFirstUse(false);
						LastReading.setOpenBookSelect(true);
					}
				}).setNegativeButton("不需要", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LastReading.setFirstUse(false);
						LastReading.setOpenBookSelect(false);
					}
				}).create();
		dialog.show();
	}
}
