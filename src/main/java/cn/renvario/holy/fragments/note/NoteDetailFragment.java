/*
 * Shows one stored note in a WebView built from a bundled HTML template, with previous/next
 * navigation, a share panel, and edit and delete menu items. onCreateView reads the note id from
 * the arguments, loads the note, themes the template by string replacement and loads it. When
 * loading reaches 100%, the page's loadData() is called, and the page pulls the note back through
 * the ProxyBridge exposed as "JavaBridge". mNote is the shared state: prev/next change its id, and
 * refreshNote replaces it from storage before asking the page to reload. A "LOCAL_NOTE_MOD" local
 * broadcast arms a runnable that the next onResume runs to refresh the page.
 */
package cn.renvario.holy.fragments.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.IOnKeyUp;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.service.sync.note.Note;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.ImageUtil;
import cn.renvario.holy.util.TimeUtil;
import cn.renvario.holy.util.UiUtil;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hosted by the panel activity, which it reaches through getPanelActivity() to set the title, swap
 * content and pop itself on back or delete.
 */
public class NoteDetailFragment extends BaseFragment implements
		ISyncBroadcast, IUmeng, IBackStackView, IOnKeyUp, View.OnClickListener {

	private WebView mWebView;
	/**
	 * The note currently shown; replaced wholesale by refreshNote, and read by the JavaScript
	 * bridge from another thread.
	 */
	private Note mNote;
	private View mRootView;
	private View mActionBar;
	private View mNext;
	private View mPrev;
	private View mShare;
	private View vSharePanel;
	private View vShareSms;
	private View vShareEmail;
	private View vShareCopy;
	private View vShareMore;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * A pending refresh set by the broadcast receiver and consumed in onResume; null means nothing
	 * is pending.
	 */
	private Runnable mDelayToOnResumeRunnable;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("InlinedApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver does not refresh at once; it only stores a runnable, so a modification
			// reported while the fragment is in the background is applied on the next onResume.
			if ("LOCAL_NOTE_MOD".equals(action)) {
				mDelayToOnResumeRunnable = new Runnable() {
					public void run() {
						refreshNote();
						// Clearing the field after running makes one broadcast cause one refresh;
						// several broadcasts before a resume just overwrite the same field, so a
						// single refresh runs.
						mDelayToOnResumeRunnable = null;
					}
				};
			}
		}
	};
	
	/**
	 * Nothing to redo on return from the back stack; changes arrive through the broadcast instead.
	 */
	@Override
	public void refreshViewWhenBackStack() {}

	@Override
	public void setTitle() {
		getPanelActivity().setTitle(R.string.note_detail);
	}

	@Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onClick(View v) {
		// Both the bottom action bar buttons and the four share panel buttons route here by view
		// id.
		final int viewID = v.getId();
		switch (viewID) {
		case R.id.action_bar_left:
			prev();
			break;
		case R.id.action_bar_right:
			next();
			break;
		case R.id.action_bar_share:
			showSharePanel();
			break;

		case R.id.note_detail_share_sms:
		case R.id.note_detail_share_email:
		case R.id.note_detail_share_copy:
		case R.id.note_detail_share_more:
			share(viewID);
			break;
		default:
			break;
		}
	}

	// 显示分享面板
	private void showSharePanel() {
		vSharePanel.setVisibility(View.VISIBLE);
	}

	// 隐藏分享面板
	private void hideSharePanel() {
		vSharePanel.setVisibility(View.GONE);
	}

	private void prev() {
		// -1 or the note's own id both mean there is no earlier neighbour.
		int prevId = NoteAccessor.prevId(mNote);
		if (prevId == -1 || prevId == mNote.getId()) {
			Toast.makeText(getPanelActivity(), "没有更早的笔记了", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Only the id on the current object is changed; refreshNote uses that id to load the
			// full neighbouring note, so the order of these two calls matters.
			mNote.setId(prevId);
			refreshNote();
		}
	}

	private void next() {
		// 下一条
		int nextId = NoteAccessor.nextId(mNote);
		// Same end-of-list rule as prev(): -1 or the current id means nothing later.
		if (nextId == -1 || nextId == mNote.getId()) {
			Toast.makeText(getPanelActivity(), "没有更晚的笔记了", Toast.LENGTH_SHORT)
					.show();
		} else {
			mNote.setId(nextId);
			refreshNote();
		}
	}

	/**
	 * 分享
	 */
	private void share(int viewID) {
		// The summary serves as the subject or first line and the raw text as the body.
		String title = mNote.getSummary();
		String content = mNote.getRaw();
		switch (viewID) {
		case R.id.note_detail_share_sms:
			Intent sms = new Intent(Intent.ACTION_VIEW);
			sms.putExtra("sms_body", content);
			sms.setType("vnd.android-dir/mms-sms");
			// Any exception from starting the SMS activity is caught and shown as a toast.
			try {
				startActivity(sms);
			} catch (Exception e) {
				Toast.makeText(App.get(), "您没有安装sim卡？", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case R.id.note_detail_share_email:
			Intent intent = new android.content.Intent(
					android.content.Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			try {
				// Only ActivityNotFoundException is caught here, unlike the SMS case.
				startActivity(Intent.createChooser(intent, "发送邮件..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(App.get(), "似乎您没有安装E-Mail客户端",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.note_detail_share_copy:

			// The summary and body are joined with a blank line, e.g. "Title\r\n\r\nBody".
			Compatibility.copyToClipboard(App.get(), title + "\r\n\r\n"
					+ content);
			Toast.makeText(App.get(), "复制成功", Toast.LENGTH_SHORT).show();
			break;

		case R.id.note_detail_share_more:

			Intent intentMore = new Intent();
			intentMore.setAction(Intent.ACTION_SEND);
			intentMore.putExtra(Intent.EXTRA_TEXT, title + "\r\n\r\n" + content);
			intentMore.setType("text/plain");
			startActivity(Intent.createChooser(intentMore, "分享到..."));
			break;

		default:
			break;
		}
		// Reached after every case, including unknown ids, so the panel closes whichever option
		// was picked.
		hideSharePanel();
	}

	// 刷新下页面
	private void refreshNote() {
		// The note is re-read first so that the bridge getters called by the page's loadData()
		// return the new note's data.
		mNote = NoteAccessor.get(mNote.getId());
		// reloadVerses() runs before loadData(), in that order, each as a separate javascript:
		// URL.
		mWebView.loadUrl("javascript:reloadVerses()");
		mWebView.loadUrl("javascript:loadData()");
	}

	/**
	 * Factory that stores the id under "noteId"; onCreateView reads it back from the arguments.
	 */
	public static NoteDetailFragment instance(int noteId) {
		NoteDetailFragment fragment = new NoteDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("noteId", noteId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getPanelActivity().setContent(this);
		mRootView = inflater.inflate(R.layout.note_detail, null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());

		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_notes);
		setTitle();

		mActionBar = mRootView.findViewById(R.id.book_bottom_action_bar);
		mPrev = mRootView.findViewById(R.id.action_bar_left);
		mPrev.setOnClickListener(this);
		mNext = mRootView.findViewById(R.id.action_bar_right);
		mNext.setOnClickListener(this);
		mShare = mRootView.findViewById(R.id.action_bar_share);
		mShare.setOnClickListener(this);
		vSharePanel = mRootView.findViewById(R.id.note_detail_share);
		vShareSms = vSharePanel.findViewById(R.id.note_detail_share_sms);
		vShareSms.setOnClickListener(this);
		vShareEmail = vSharePanel.findViewById(R.id.note_detail_share_email);
		vShareEmail.setOnClickListener(this);
		vShareCopy = vSharePanel.findViewById(R.id.note_detail_share_copy);
		vShareCopy.setOnClickListener(this);
		vShareMore = vSharePanel.findViewById(R.id.note_detail_share_more);
		vShareMore.setOnClickListener(this);

		mWebView = (WebView) mRootView.findViewById(R.id.web_view);
		WebSettings setting = mWebView.getSettings();
		// JavaScript must be enabled for loadData(), changeBg() and the JavaBridge calls that the
		// template relies on.
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		ProxyBridge bridge = new ProxyBridge();
		// The template reaches every ProxyBridge method marked @JavascriptInterface through the
		// global name "JavaBridge".
		mWebView.addJavascriptInterface(bridge, "JavaBridge");

		int noteId = getArguments().getInt("noteId");
		mNote = NoteAccessor.get(noteId);

		final String path = "webviews/method_0_detail.html";
		String html = null;
		AssetManager assetManager = getActivity().getAssets();
		try {
			html = FileHelper.inputStream2String(assetManager.open(path),
					"utf-8");
		} catch (IOException e) {
			// A failed asset read is only reported to the analytics SDK, and the code goes on with
			// html still null.
			MobclickAgent.reportError(getSherlockActivity(), e);
		}
		html = fillTheme(html);
		// With this base URL, relative references inside the template resolve against the webviews
		// asset folder.
		mWebView.loadDataWithBaseURL("file:///android_asset/webviews/", html,
				"text/html", "utf-8", null);

		setHasOptionsMenu();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getPanelActivity());  
        IntentFilter filter = new IntentFilter();  
        filter.addAction("LOCAL_NOTE_MOD");  
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as this
        // view.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        
        getPanelActivity().setContent(this);
        // setContent is called again here after the view is built, followed by the secondary menu
        // setup.
        getPanelActivity().dealSeconaryMenu();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mDelayToOnResumeRunnable != null) {
			// onResume already runs on the UI thread, so runOnUiThread executes the pending
			// refresh immediately.
			getPanelActivity().runOnUiThread(mDelayToOnResumeRunnable);
		}
	}

	/**
	 * 填充背景 文字 大小
	 * 
	 * @param html
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	@SuppressWarnings({ "deprecation" })
	private String fillTheme(String html) {
		// 配色
		final String strColor = String.format("#%06X",
				(0xFFFFFF & Theme.getTextColor()));
		// The template holds the placeholder "css:p;"; masking with 0xFFFFFF drops the alpha byte,
		// so a text color of 0xFF333333 becomes "#333333", and the saved text size is added in px.
		String withText = html.replace("css:p;", "color:" + strColor
				+ ";font-size:" + LastReading.getTextSize() + "px");
		// 背景
		String bgResult;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				Theme.getBackgroundResId());
		// The theme background resource is either a drawable image or a color; a non-null bitmap
		// selects the image path, and null falls back to reading it as a color.
		if (bitmap != null) {
			Pair<Integer, Integer> size = UiUtil
					.screenSizeWidthoutActionBarInDip();
			int webViewDocumentWidth = size.first;
			int webViewDocumentHeight = size.second;
			// The image is scaled to the screen size in dip, less the action bar, matching the CSS
			// pixel size the page uses.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					webViewDocumentWidth, webViewDocumentHeight, false);
			bitmap.recycle();
			byte[] bytes = BitmapUtil.bitmap2Bytes(scaled, 100);
			scaled.recycle();
			// NO_WRAP keeps the Base64 text on one line so it can sit inside the CSS url(...)
			// value that replaces "css:body;".
			String webViewBackground = Base64.encodeToString(bytes,
					Base64.NO_WRAP);
			bgResult = withText.replace("css:body;",
					"background:url(data:image/jpg;base64,"
							+ webViewBackground + ")");
		} else {
			final String bgColor = String.format("#%06X", (0xFFFFFF & App.get()
					.getResources().getColor(Theme.getBackgroundResId())));
			bgResult = withText.replace("css:body;", "background-color:" + bgColor);
		}
		return bgResult;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, and only inflated while an activity is attached.
		menu.clear();
		if (getSherlockActivity() != null) {
			getPanelActivity().getSupportMenuInflater().inflate(
					R.menu.note_detail, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_note_edit:
			if (mNote != null) {
				// The editor receives the full note state plus isEditMode=true; any changes come
				// back through the "LOCAL_NOTE_MOD" broadcast path.
				Intent intent = new Intent(getSherlockActivity(),
						NoteCreateActivity.class);
				intent.putExtra("date", mNote.getTimestamp());
				intent.putExtra("verses", mNote.getVerses());
				intent.putExtra("isEditMode", true);
				intent.putExtra("noteRaw", mNote.getRaw());
				intent.putExtra("noteId", mNote.getId());
				startActivity(intent);
			}
			break;
		case R.id.menu_note_del:
			new AlertDialog.Builder(getPanelActivity())
					.setIcon(R.drawable.ic_launcher).setTitle("确定删除此笔记？")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// After deleting, the fragment pops itself and
											// broadcasts "LOCAL_NOTE_DEL" for other local
											// receivers.
											if (mNote != null) {
												NoteAccessor.delete(mNote);
												getPanelActivity().popContent();
												Intent intent = new Intent(
														"LOCAL_NOTE_DEL");
												mLocalBroadcastManager
														.sendBroadcast(intent);
											}
										}
									}).setNegativeButton(R.string.cancel, null)
					.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	final class MyWebChromeClient extends WebChromeClient {

		@SuppressWarnings({ "deprecation" })
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// 当加载完成
			if (newProgress == 100) {
				if (mNote != null) {
					mWebView.loadUrl("javascript:loadData()");
				}
			}
		}

		/**
		 * 页面通过 console.log("changeBg") 请求设置背景
		 */
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			if (consoleMessage != null) {
				ConsoleMessage.MessageLevel level = consoleMessage
						.messageLevel();
				if (level == ConsoleMessage.MessageLevel.LOG
						&& "changeBg".equals(consoleMessage.message())) {
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), Theme.getBackgroundResId());
					if (bitmap != null) {
						// Unlike fillTheme, which uses the screen size, this sizes the image from
						// the WebView's measured width and height converted to dip.
						int webViewDocumentWidth = UiUtil.px2dip(mWebView
								.getWidth());
						int webViewDocumentHeight = UiUtil.px2dip(mWebView
								.getHeight());
						Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
								webViewDocumentWidth, webViewDocumentHeight,
								false);
						bitmap.recycle();
						byte[] bytes = BitmapUtil.bitmap2Bytes(scaled, 100);
						scaled.recycle();
						String webViewBackground = Base64.encodeToString(
								bytes, Base64.NO_WRAP);
						mWebView.loadUrl("javascript:changeBg('"
								+ webViewBackground + "')");
					} else {
						final String bgColor = String
								.format("#%06X",
										(0xFFFFFF & App.get().getResources()
												.getColor(
														Theme.getBackgroundResId())));
						mWebView.loadUrl("javascript:changeBgColor('" + bgColor
								+ "')");
					}
					// The native WebView background is set to white after the page-side background
					// has been requested.
					mWebView.setBackgroundColor(Color.WHITE);
				}
			}
			// Every console message is consumed, including those that are not "changeBg".
			return true;
		}
	}

	public class ProxyBridge {

		/**
		 * Keeps repeated showVerses calls from stacking dialogs; it is only read and written on
		 * the UI thread.
		 */
		private boolean isDialogShowing;
		
		@JavascriptInterface
		public String getDate() {
			// Returns the current date, not the note's timestamp.
			return TimeUtil.getCurrentDate();
		}

		@JavascriptInterface
		public String getVerses() {
			return mNote == null ? "" : mNote.getVerses();
		}

		@JavascriptInterface
		public boolean save(String note) {
			return true;
		}

		@JavascriptInterface
		public String getPicturesHtml(String commaPictures) {
			// The literal "undefined" is treated as empty as well, covering a JavaScript undefined
			// that reaches Java as a string.
			if (TextUtils.isEmpty(commaPictures)
					|| "undefined".equals(commaPictures)) {
				return "";
			} else {
				// The image max-width is the WebView width in dip minus 30; if px2dip gives 360,
				// each image is capped at 330px.
				int width = UiUtil.px2dip(mWebView
						.getWidth()) - 30;
				StringBuilder sb = new StringBuilder();
				String[] pictures = commaPictures.split(",");
				for (String picture : pictures) {
					// Empty entries, such as those from "a,,b" or a trailing comma, are skipped.
					if (!TextUtils.isEmpty(picture)) {
						String path = Storage.getNoteImageFileUri(picture);
						// Each image calls the page's showPicture() when tapped and hides itself
						// if its file fails to load.
						sb.append("<img src=\"")
								.append(path)
								.append("\"")
								.append(" onclick=\"showPicture(this)\" alt=\""
										+ path
										+ "\" onerror=\"this.style.display='none';\" style=\"max-width:")
								.append(width)
								.append("px;margin-right:5px;margin-bottom:5px\" ")
								.append("/>");
					}
				}
				return sb.toString();
			}
		}

		/**
		 * 弹出单独的dialog来让用户选择是否查看这节经文
		 * 
		 * @param verses
		 *            逗号分隔的经节
		 */
		@JavascriptInterface
		public void showVerses(final String verses) {
			// Called on the bridge thread; the dialog is built and shown on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isDialogShowing) {
						// The same array feeds the list and the click handler, so the index
						// `which` maps straight to the chosen expression, which is trimmed before
						// use.
						final String[] choices = verses.split(",");
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle("选择经节以查看详情")
							.setItems(choices, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												String expr = choices[which];
												showExprDetail(expr.trim());
											}

											private void showExprDetail(String expr) {
												Intent intent = new Intent(getActivity(),
														BibleVersePicker.class);
												intent.putExtra("expr", expr);
												// The picker opens on the first entry of the
												// expression.
												intent.putExtra("pos", 0);
												startActivity(intent);
											}
										}).create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isDialogShowing = false;
							}
						});
						dialog.show();
						// Set after show(); the dismiss listener resets it, so the next call can
						// open a new dialog.
						isDialogShowing = true;
					}
				}
			});
		}

		@SuppressLint("NewApi")
		@JavascriptInterface
		public void gotoVerse(final String href) {
			// hasOptionsMenu() turns false after a successful jump below, so further taps are
			// ignored until options are re-enabled.
			if (hasOptionsMenu() && getPanelActivity() != null) {
				getPanelActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VerseHref verseHref = VerseHref.singleVerseHref(href);
						String verses = verseHref.getCommaVerses();
						int book = verseHref.getBook();
						// A book number below 1 means the href did not resolve, and nothing
						// happens.
						if (book >= 1) {
							// 保存历史
							History.add(book + " " + verseHref.chapter
									+ (TextUtils.isEmpty(verses) ? "" : (":" + verses.split(",")[0])),
									4);
							NoteBibleFragment noteBibleFragment = NoteBibleFragment
									.instance(new NoteBibleFragment(),
									book, verseHref.chapter, verses);
							if (getPanelActivity() != null) {
								getPanelActivity().showContent(noteBibleFragment);
								// Options are turned off once the verse fragment is shown, which
								// also blocks repeated gotoVerse calls.
								setHasOptionsMenu(false);
							}
						}
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showPicture(String file) {
			try {
				// Decoding happens on the bridge thread, sized to the screen width in pixels; only
				// the display step moves to the UI thread.
				final Bitmap bitmap = ImageUtil.decodeUri(
						Uri.parse(file),
						UiUtil.screenSizeWidthoutActionBarInPixel().first);
				if (bitmap != null) {
					// Called on the bridge thread; the dialog is shown on the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UiUtil.displayFullScreenImage(getActivity(), bitmap);
						}
					});
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public String getNoteJsonRaw() {
			// The page reads the whole note as JSON from here; an empty string means no note is
			// loaded.
			return mNote == null ? "" : mNote.getJsonRaw();
		}
	}

	@Override
	public void onDestroyView() {
		// Guarded because the manager is only assigned near the end of onCreateView.
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroyView();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first closes an open share panel, and only otherwise leaves the note; returning
		// true consumes the key, and other keys return false so they pass on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (vSharePanel.getVisibility() == View.VISIBLE) {
				hideSharePanel();
			} else {
				getPanelActivity().popContent();
			}
			return true;
		} else {
			return false;
		}
	}
}
