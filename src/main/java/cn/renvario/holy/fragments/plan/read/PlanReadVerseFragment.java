/*
 * Shows one reading from a plan item as HTML in a WebView and lets the reader copy, favourite or
 * take notes on selected verses. The plan item's comma-separated checklist is indexed by the
 * fragment's position, and each entry gives a book, a chapter and optionally a verse range. A
 * range becomes CSS that hides every other verse, plus a link to show the whole chapter. The page
 * is assembled as a string from asset scripts, theme colours and a chapter HTML asset, then loaded
 * into the WebView. Toolbar buttons call page functions, and page script calls back into Java
 * through ProxyBridge, registered as JavaBridge, whose methods move to the UI thread before
 * touching views, the clipboard, favourites or the note screen.
 */
package cn.renvario.holy.fragments.plan.read;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.IOnTouchListener;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.bible.WebViewBibleReader;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.bible.Verse;
import cn.renvario.holy.model.read.fav.FavManager;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.UiUtil;
import cn.renvario.holy.view.Dialogs;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PlanReadVerseFragment extends ThemedFragment implements View.OnClickListener, IRefreshView, IOnTouchListener {
	
	/**
	 * Position and plan item go into the arguments so onCreateView can rebuild the fragment from
	 * them.
	 */
	public static PlanReadVerseFragment newInstance(PlanItem planItem, int position) {
		PlanReadVerseFragment planReadVerseFragment = new PlanReadVerseFragment();
		Bundle args = new Bundle();
		args.putInt("pos", position);
		args.putSerializable("plan_item", planItem);
		planReadVerseFragment.setArguments(args);
		return planReadVerseFragment;
	}
	
	private View mToolbar;
	private View mBtnCopy;
	private View mBtnFav;
	private View mBtnNote;
	private WebViewBibleReader mWebView;
	private PlanItem mPlanItem;
	private int mPosition;
	private View mRootView;
	private int mChapterId;
	private String mBookAbbr;
	private FavManager mFav;
	/**
	 * Set by the first refreshView so that later refreshes do not rebuild the page again.
	 */
	private boolean mIsRefreshed = false;

	@Override
	public void onClick(View view) {
		// Each button only runs a page function by name; the Java side of these actions is in the
		// ProxyBridge methods that page script can call.
		switch(view.getId()) {
		case R.id.btn_copy:
			mWebView.loadUrl("javascript:selectedVerses()");
			break;
		case R.id.btn_fav:
			mWebView.loadUrl("javascript:favVerses()");
			break;
		case R.id.btn_note:
			mWebView.loadUrl("javascript:note()");
			break;
		}
	}
	
	@Override
	public void onTouchDown() {
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without arguments there is no plan item to read, so no view is created.
		if(args == null) {
			return null;
		}
		
		mRootView = inflater.inflate(R.layout.plan_read_verse, null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());
		mPosition = args.getInt("pos");
		mPlanItem = (PlanItem) args.getSerializable("plan_item");
		String[] chapters = mPlanItem.getChecklist().split(",");
		// The entry is split on spaces and colons, so an entry like "1 3:4-6" gives book 1 in
		// ch[0] and chapter 3 in ch[1].
		String[] ch = chapters[mPosition].split(" |:");
		Chapter chapter = new Chapter(getPanelActivity().getBibleDb(), Integer.parseInt(ch[0]), Integer.parseInt(ch[1]), "", null);
		
		// The abbreviation and chapter id are used later by selectedCommaVerses to build note
		// references.
		mBookAbbr = VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[chapter.book.id];
		mChapterId = chapter.id;
		mFav = new FavManager(getPanelActivity().getReadDb(), chapter);
		
		mToolbar = mRootView.findViewById(R.id.toolbar);
		
		mBtnCopy = mRootView.findViewById(R.id.btn_copy);
		mBtnCopy.setOnClickListener(this);
		mBtnFav = mRootView.findViewById(R.id.btn_fav);
		mBtnFav.setOnClickListener(this);
		mBtnNote = mRootView.findViewById(R.id.btn_note);
		mBtnNote.setOnClickListener(this);
		
		mWebView = (WebViewBibleReader) mRootView.findViewById(R.id.web_view);
		mWebView.setFocusable(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setOnTouchListener(this);
		Compatibility.disableHardwareAcceleration(mWebView);
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		setting.setBuiltInZoomControls(false);

		loadWebView();
		return mRootView;
	}
	
	private void loadWebView() {
		// The page is cleared and the bridge re-registered before new HTML loads, since page
		// script reaches Java only through the name JavaBridge.
		mWebView.loadUrl("about:blank");
		ProxyBridge bridge = new ProxyBridge();
		mWebView.addJavascriptInterface(bridge, "JavaBridge");
		StringBuilder assets = new StringBuilder();
		// commonAssets leaves a style element open, so the range rules below land inside it and
		// the closing tag must come last.
		commonAssets(assets);
		
		String[] chapters = mPlanItem.getChecklist().split(",");
		// Splitting on the colon alone isolates the verse part, so "1 3:4-6" yields "4-6" in
		// segments[1]; with no colon the whole chapter shows and no show-all link is added.
		String[] segments = chapters[mPosition].split(":");
		String content = getData(segments.length > 1);
		if(segments.length > 1) {
			String verses = segments[1];
			if(!TextUtils.isEmpty(verses)) {
				String[] verseRange = verses.split("-");
				// Chapter headings, spans and poem lines are hidden, and only the listed verses
				// are shown again by id; !important keeps elements with class underline inline
				// where the hide rules match them.
				assets.append(".chapter h3{display:none}");
				assets.append(".chapter span{display:none}");
				assets.append(".chapter .poem-one{display:none}");
				assets.append(".chapter .poem-two{display:none}");
				assets.append(".chapter .poem-three{display:none}");
				assets.append(".underline{display:inline !important}");
				if(verseRange.length == 1) {
					// A verse whose element has a class starting with poem is shown as a block,
					// others inline; "5" adds #v5{display:inline} unless the HTML contains id="v5"
					// class="poem.
					assets.append("#v").append(verses).append("{display:").append(content.indexOf("id=\"v"+verses+"\" class=\"poem") > -1 ? "block": "inline").append("}");
				} else {
					// For "4-6" the loop adds rules for #v4, #v5 and #v6, both ends included; a
					// non-numeric bound throws NumberFormatException.
					int start = Integer.parseInt(verseRange[0]);
					int end = Integer.parseInt(verseRange[1]);
					for(int i = start; i <= end; i++) {
						assets.append("#v").append(i).append("{display:").append(content.indexOf("id=\"v"+i+"\" class=\"poem") > -1 ? "block": "inline").append("}");
					}
				}
			}
		}
		assets.append("</style>");
		
		String data = "<!doctype html><html><head>" + assets + "</head><body><div id='page'>" + content + "</div></body></html>";
		mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}
	
	/**
	 * Called from the show-all bridge method: builds the page like loadWebView but with no range
	 * rules and no show-all link, so every verse is visible; mIsRefreshed is left unchanged.
	 */
	private void reloadWholeWebView() {
		if(mWebView != null) {
			mWebView.loadUrl("about:blank");
			ProxyBridge bridge = new ProxyBridge();
			mWebView.addJavascriptInterface(bridge, "JavaBridge");
			StringBuilder assets = new StringBuilder();
			commonAssets(assets);
			assets.append("</style>");
			String content = getData(false);
			String data = "<!doctype html><html><head>" + assets + "</head><body><div id='page'>" + content + "</div></body></html>";
			mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		}
	}
	
	/**
	 * Writes script and stylesheet tags and opens a style element with theme text colour,
	 * background and chapter layout; callers add their own rules and must close it.
	 */
	private void commonAssets(StringBuilder css) {
		css.append("<script type='text/javascript' src='file:///android_asset/bible/appframework.min.js'></script>");
		css.append("<script type='text/javascript' src='file:///android_asset/bible/bible.js'></script>");
		css.append("<script type='text/javascript' src='file:///android_asset/webviews/ftscroller.js'></script>");
		css.append("<link rel='stylesheet' href='file:///android_asset/bible/bible.css' type='text/css'>");
		css.append("<style type='text/css'>");
		// Masking with 0xFFFFFF drops the alpha byte to fit #RRGGBB; 0xFF333333 becomes #333333.
		css.append("body{color:").append(String.format("#%06X", (0xFFFFFF & Theme.getTextColor()))).append("}");
		css.append("body{").append(background()).append("}");
		css.append(".chapter{border:1px solid transparent;padding:0.375em 0 2.5em 0;font-size:1.25em;line-height:1.6em;}");
	}
	
	/**
	 * Returns a CSS background declaration: an image resource is scaled to the screen size without
	 * the action bar and inlined as a base64 data URI, otherwise the same resource id is read as a
	 * colour.
	 */
	private String background() {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), Theme.getBackgroundResId());
		String result;
		// decodeResource returns null when the resource cannot be decoded as a bitmap, which sends
		// a colour resource to the else branch.
		if (bitmap != null) {
			Pair<Integer, Integer> size = UiUtil.screenSizeWidthoutActionBarInDip();
			int webViewDocumentWidth = size.first;
			int webViewDocumentHeight = size.second;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, webViewDocumentWidth, webViewDocumentHeight, false);
			bitmap.recycle();
			byte[] bytes = BitmapUtil.bitmap2Bytes(scaled, 100);
			scaled.recycle();
			// NO_WRAP keeps the base64 text on one line inside the url() value.
			String webViewBackground = Base64.encodeToString(bytes, Base64.NO_WRAP);
			result = "background:url(data:image/jpg;base64," + webViewBackground + ")";
		} else {
			String bgColor = String.format("#%06X", (0xFFFFFF & App.get().getResources().getColor(Theme.getBackgroundResId())));
			result = "background-color:" + bgColor;
		}
		return result;
	}

	private String getData(boolean appendShowAllButton) {
		String[] chapters = mPlanItem.getChecklist().split(",");
		String[] ch = chapters[mPosition].split(" |:");
		// For "1 3:4-6" the asset path is bible/cn/1_3.
		String name = new StringBuilder("bible/cn/").append(ch[0]).append("_").append(ch[1]).toString();
		String content;
		try {
			content = FileHelper.getContentFromAssets(name);
			if(appendShowAllButton) {
				// replace changes every closing div, adding the link and a script that puts an
				// <i>1</i> label before verse 1 and defines showAll to call JavaBridge.showAll.
				content = content.replace("</div>", "<br /><br /><a class='show_all' href='javascript:showAll()'>查看整章</a></div><script type='text/javascript'>$('#v1').prepend($('<i>1</i>'));function showAll(){JavaBridge.showAll();}</script>");
			}
		} catch (Exception e) {
			// A failure reading the asset leaves the page body empty.
			content = "";
		}
		return content;
	}
	
	@Override
	public void refreshView() {
		// Only the first call while a WebView exists reloads the page; later calls do nothing.
		if(!mIsRefreshed && mWebView != null) {
			loadWebView();
			mIsRefreshed = true;
		}
	}
	
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
	
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console messages go to the error log under the tag Read; returning true marks
			// them handled.
			L.e("Read", consoleMessage.message());
			return true;
		}		
	}
	
	public class ProxyBridge {
		@JavascriptInterface
		public void showAll() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Selection is cleared and the toolbar hidden before the page is replaced
						// with the whole chapter.
						mWebView.loadUrl("javascript:clearSelectedVerses()");
						mToolbar.setVisibility(View.INVISIBLE);
						reloadWholeWebView();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void showToolbar() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mToolbar.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void hideToolbar() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mToolbar.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void setSelectedVerses(final String content) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!TextUtils.isEmpty(content)) {
							try {
								String[] ch = mPlanItem.getChecklist().split(",")[mPosition].split(" |:");
								int bookId = Integer.parseInt(ch[0]);
								int chapterId = Integer.parseInt(ch[1]);
								// The copied text starts with the bracketed book name and chapter
								// number, then a newline and the selected text.
								String s = "【" + VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[bookId] + "】 第" + chapterId +"章\n" + content;
								Compatibility.copyToClipboard(getActivity(), s);
							} catch (Exception e) {
								// A failed parse or copy is reported to analytics; the toast and
								// selection reset still run.
								MobclickAgent.reportError(getActivity(), e);
							}
							longToast(R.string.copy_ok);
							mWebView.loadUrl("javascript:clearSelectedVerses()");
							mToolbar.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
		
		@JavascriptInterface
		public void favVerses(final String inverses) {
			if (getActivity() != null) {
				if(TextUtils.isEmpty(inverses))
					return;
				
				// The page sends id and text pairs joined by $, like "3$text$5$text"; an odd count
				// means a broken pair, so the whole request is dropped.
				final String[] verses = inverses.split("\\$");
				if(ArrayUtils.isEmpty(verses) || verses.length % 2 != 0)
					return;
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						final List<Verse> selectedVerses = new ArrayList<Verse>();
						for (int i=0; i < verses.length; i+=2) {
							Verse verse = new Verse();
							verse.id = Integer.parseInt(verses[i]);
							verse.content = verses[i+1];
							selectedVerses.add(verse);
						}
						// The dialog asks for a tag and title; only in its callback are the verses
						// stored in one batch and the selection cleared.
						Dialogs.favVersesDialog(getPanelActivity(), null, new Dialogs.IFavVersesCallback() {
							
							@Override
							public void callback(String tag, String title) {
								if(mFav == null) {
									shortToast(R.string.fav_failed);
								} else {
									mFav.batchAdd(selectedVerses, tag, title);
									shortToast(R.string.fav_ok);
									mWebView.loadUrl("javascript:clearSelectedVerses()");
									mToolbar.setVisibility(View.INVISIBLE);
								}
							}
						}).show();
					}
				});
			}
		}
		
		@JavascriptInterface
		public void note(final String inMavVerseNumber, final String inSelectedVerses) {
			if (getActivity() != null) {
				if(TextUtils.isEmpty(inMavVerseNumber) || TextUtils.isEmpty(inSelectedVerses)) {
					return;
				}
				// The first value sizes the flag array; the second lists 1-based verse numbers, so
				// 10 with "2,3,4,7" sets flags at indexes 1, 2, 3 and 6.
				final int mavVerseNumber = Integer.parseInt(inMavVerseNumber);
				if(mavVerseNumber < 1) {
					return;
				}
				String[] verses = inSelectedVerses.split(",");
				if(ArrayUtils.isEmpty(verses)) {
					return;
				}
				final boolean[] selectedVerses = new boolean[mavVerseNumber];
				for(int i=0; i<verses.length; i++) {
					selectedVerses[Integer.parseInt(verses[i]) - 1] = true;
				}
				getPanelActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(getSherlockActivity(), NoteCreateActivity.class);
						intent.putExtra("verses", selectedCommaVerses(selectedVerses));
						startActivity(intent);
					}
				});
			}
		}
		
		// Builds a reference list like "Abbr 3:1-4,Abbr 3:7" from the selected verse flags
		private String selectedCommaVerses(boolean[] mSelectVerses) {
			String result;
			if (mSelectVerses == null) {
				result = "";
			} else {
				StringBuilder sb = new StringBuilder();
				int i = 0;
				int prevId = -1;
				int prevInId = -1;
				boolean prevSelected = false;
				for (boolean isSelected : mSelectVerses) {
					int verseId = i + 1;
					i += 1;
					// A switch to selected starts a reference at this verse; a switch back closes
					// the run with -prevId only when the run, which began at prevInId, spans more
					// than one verse.
					if (isSelected != prevSelected) {
						if (isSelected) {
							sb.append(",").append(mBookAbbr).append(" ").append(mChapterId).append(":").append(verseId);
							prevInId = verseId;
						} else if (verseId - prevInId > 1) {
							sb.append("-").append(prevId);
						}
					} else if (isSelected && i == mSelectVerses.length) {
						sb.append("-").append(verseId);
					}
					prevId = verseId;
					prevSelected = isSelected;
				}
				// Each reference starts with a comma, so the first character is dropped; flags for
				// verses 2 to 4 and 7 of 7 give mBookAbbr mChapterId:2-4,mBookAbbr mChapterId:7.
				result = sb.length() == 0 ? "" : sb.toString().trim().substring(1);
			}
			return result;
		}
	}

	@Override
	public void onDestroyView() {
		// Loading a blank page replaces the chapter document, so its scripts stop before the view
		// is destroyed.
		if(mWebView != null)
			mWebView.loadUrl("about:blank");
		super.onDestroyView();
	}
}
