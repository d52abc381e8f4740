/*
 * Reads a book's articles one per calendar day in a WebView. On creation it either downloads every
 * article of the book, or it shows the stored article for the current day and asks the server for
 * articles changed since the newest stored one. reloadData builds an HTML page with theme colours
 * and verse references turned into links; the article's first image is fetched and cached before
 * it is displayed. The previous/next buttons and changeDate move the shared mCalendar and reload.
 * A JavaScript bridge opens tapped verses in BookBibleFragment, and share sends the current
 * article to the social share panel.
 */
package cn.renvario.holy.fragments.book;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.note.AutoVerseRefLinker;
import cn.renvario.holy.fragments.note.VerseHref;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.book.Article;
import cn.renvario.holy.model.book.Book;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.share.ShareUtil;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.ImageUtil;
import cn.renvario.holy.util.TimeUtil;
import cn.renvario.holy.util.Umengs;
import cn.renvario.holy.view.Dialogs;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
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
import com.umeng.socialize.media.UMWebPage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

public class BookReaderFragment extends BaseBackStackFragment implements
		View.OnClickListener, IUmeng, IBackStackView {

	private Book mBook;
	private Article mArticle;
	private WebView vWebView;
	private View vPrev;
	private View vNext;
	private View vShare;
	private View mActionBar;
	private ProgressBar vProgressBar;
	private Calendar mCalendar = Calendar.getInstance();
	private Dialog mDialog;
	private View v;

	/**
	 * The book travels as a serializable argument, and onCreateView reads it back under the same
	 * "book" key.
	 */
	public static BookReaderFragment newInstance(Book book) {
		BookReaderFragment f = new BookReaderFragment();
		Bundle b = new Bundle();
		b.putSerializable("book", book);
		f.setArguments(b);
		return f;
	}

	@Override
	public void setTitle() {
		if (mBook != null && isAdded()) {
			getPanelActivity().setTitle(mBook.name);
		}
	}

	@Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(true);
	}

	@Override
	public void refreshViewWhenBackStack() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu();
		getPanelActivity().getSupportActionBar()
				.setDisplayShowCustomEnabled(false);
		// Assumes the fragment was built through newInstance; without the "book" argument,
		// mBook.name below would fail.
		mBook = (Book) getArguments().get("book");
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_today);
		getPanelActivity().setTitle(mBook.name);
		v = inflater.inflate(R.layout.bookreader, null);
		v.setBackgroundResource(Theme.getBackgroundResId());

		// Binding Views
		vProgressBar = (ProgressBar) v.findViewById(R.id.pb);
		vWebView = (WebView) v.findViewById(R.id.web_view);
		vWebView.setFocusable(true);
		vWebView.setBackgroundColor(0x000000);
		Compatibility.disableHardwareAcceleration(vWebView);
		vWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript must be on for the gotoVerse and highlight scripts that reloadData embeds in
		// every page.
		final WebSettings setting = vWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		mActionBar = v.findViewById(R.id.book_bottom_action_bar);
		vPrev = v.findViewById(R.id.action_bar_left);
		vPrev.setOnClickListener(this);
		vNext = v.findViewById(R.id.action_bar_right);
		vNext.setOnClickListener(this);
		vShare = v.findViewById(R.id.action_bar_share);
		vShare.setOnClickListener(this);
		// A book that is not yet stored is fetched whole, and that download's success handler
		// reloads the page. A stored book is shown at once and then checked for changes. A failure
		// while starting the check is only reported, so the reader still opens.
		if (!Article.isBookDownloaded(mBook.id)) {
			downloadWholeBook();
		} else {
			reloadData();
			try {
				update();
			} catch (Exception e) {
				MobclickAgent.reportError(App.get(), e);
			}
		}

		getPanelActivity().setContent(this);
		getPanelActivity().dealSeconaryMenu();
		return v;
	}

	// 显示文章，在当前mCalendar确定的日期上
	private void reloadData() {
		// The article is looked up by book id and the formatted day of mCalendar, so every date
		// change must come through here to take effect.
		String date = TimeUtil.getMMDDFormattedDate(mCalendar.getTime());
		mArticle = Article.getArticleByDate(mBook.id, date);
		if (mArticle == null) {
			Toast.makeText(getPanelActivity(), "加载文章出错，请尝试重新下载",
					Toast.LENGTH_LONG).show();
		} else {
			// Masking with 0xFFFFFF drops the alpha byte so that CSS gets a six-digit colour; for
			// example, 0xFF333333 becomes "#333333".
			String strColor = String.format("#%06X",
					0xFFFFFF & Theme.getTextColor());
			String s = "body{color:" + strColor + ";font-size:"
					+ LastReading.getTextSize() + "px;padding:0 3px 35px 3px}";
			String s1 = "a{color:" + strColor + ";text-decoration:none}";
			// Headings are 1.2 times the reading size; with a text size of 18 this gives "21.6px".
			String s2 = "h1{font-size:" + LastReading.getTextSize() * 1.2
					+ "px}";
			// formatArticle is evaluated while this string is built and sets mImageUrl as a side
			// effect, so the image check below must come after it. The empty "img{}" rule is a
			// placeholder that showArticleWithoutImage replaces with a hiding rule. The highlight
			// script runs both on load and after a one-second timer, restyling every link blue and
			// underlined.
			mHtml = "<!doctype html><html><head><style type='text/css'>"
					+ s
					+ s1
					+ s2
					+ "pre{white-space:pre-wrap;line-height:140%}img{}</style>"
					+ "<script type='text/javascript'>"
					+ "function gotoVerse(s){"
					+ "JavaBridge.gotoVerse(s);"
					+ "}"
					+ "function highlight(){"
					+ "var aa = document.getElementsByTagName('a');"
					+ "for(var k in aa){" + "aa[k].style.color = 'blue';"
					+ "aa[k].style.textDecoration = 'underline';" + "}" + "};"
					+ "window.onload = function(){"
					+ "setTimeout(highlight,1000);};"
					+ "setTimeout(highlight,1000);" + "</script>"
					+ "</head><body id='body'>" + formatArticle(mArticle)
					+ "</body></html>";
			if (TextUtils.isEmpty(mImageUrl)) {
				showArticleWithoutImage();
			} else {
				// The remote image address is swapped for "about:blank" first, so the page never
				// fetches it directly. showArticleWithImage later replaces that marker with the
				// local file's URI once the cached copy exists.
				mHtml = mHtml.replace(mImageUrl, "about:blank");
				File file = Storage.getBookImageFile(mImageUrl);
				if (file.exists()) {
					showArticleWithImage(mImageUrl);
				} else {
					downloadImage(mImageUrl);
				}
			}
		}
	}

	private String mHtml;
	private String mImageUrl;

	/**
	 * Captures the quoted src of the first img tag found; the match sets mImageUrl, which
	 * reloadData uses as the article's image.
	 */
	private static final Pattern regex = Pattern
			.compile("<img.*src=\"(.*?)\".*?>");

	private String formatArticle(Article article) {
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>");
		sb.append(article.getTitle());
		sb.append("</h1>");
		sb.append("<pre>");
		try {
			Matcher regexMatcher = regex.matcher(article.getContent());
			// With no image, mImageUrl is reset to empty, so an image from the previous day's
			// article is not carried over.
			if (regexMatcher.find()) {
				mImageUrl = regexMatcher.group(1);
			} else {
				mImageUrl = "";
			}
		} catch (PatternSyntaxException ex) {
		} catch (IllegalStateException ex) {
		}
		String content = article.getContent();
		// Every src attribute gets an onerror handler that hides the image, so a broken or blank
		// image takes no space in the page.
		sb.append(autoVerseLink(content).replace("src=\"",
				" onerror=\"this.style.display='none';\" src=\""));
		sb.append("</pre>"); // pre
		return sb.toString();
	}

	/**
	 * Rewrites the verse references found by AutoVerseRefLinker into links while walking the
	 * content left to right. Each link is searched for only in the text that follows the previous
	 * replacement, so the hrefs are expected to arrive in text order.
	 */
	private String autoVerseLink(String content) {
		AutoVerseRefLinker autoVerseRefLinker = new AutoVerseRefLinker();
		ArrayList<VerseHref> verseHrefs = autoVerseRefLinker.autoLink(content);
		if (ArrayUtils.isEmpty(verseHrefs)) {
			return content;
		}
		StringBuilder sb = new StringBuilder();
		// Everything up to the first "/></a>" is copied unchanged and excluded from linking. When
		// that marker is absent, e stays -1 and every href passes the posEnd check below.
		int e = content.indexOf("/></a>");
		if (e >= 0) {
			e = e + "/></a>".length();
			sb.append(content.substring(0, e));
			content = content.substring(e);
		}
		for (VerseHref verseHref : verseHrefs) {
			if (verseHref.posEnd >= e) {
				String link = verseHref.toBookVerseLink();
				int start = content.indexOf(verseHref.original);
				// A reference that is not found in the remaining text is skipped rather than
				// aborting the rewrite.
				if (start < 0) continue;
				content = content.substring(0, start) + link + content.substring(start + verseHref.original.length());
				int end = start + link.length();
				// The text up to the end of the inserted link is moved to the output, so later
				// searches cannot match inside a link that was already written.
				sb.append(content.substring(0, end));
				content = content.substring(end);
			}
		}
		sb.append(content);
		return sb.toString();
	}

	private void showArticleWithImage(String imageRelativePath) {
		// Blanking the view and scrolling to the top keeps a new day's article from opening at the
		// old scroll position.
		vWebView.loadUrl("about:blank");
		vWebView.scrollTo(0, 0);
		// String.replace swaps every "about:blank" in the page for the local image URI, not only
		// the one marker reloadData inserted.
		mHtml = mHtml.replace("about:blank",
				Storage.getBookImageUri(imageRelativePath));
		ProxyBridge pBridge = new ProxyBridge();
		// Registered under "JavaBridge", the name the page's gotoVerse script calls.
		vWebView.addJavascriptInterface(pBridge, "JavaBridge");
		vWebView.loadDataWithBaseURL("", mHtml, "text/html", "utf-8", null);
	}

	private void showArticleWithoutImage() {
		vWebView.loadUrl("about:blank");
		vWebView.scrollTo(0, 0);
		// Turns the placeholder rule into one that hides every image, for articles without one or
		// whose image could not be saved.
		mHtml = mHtml.replace("img{}", "img{display:none}");
		ProxyBridge pBridge = new ProxyBridge();
		vWebView.addJavascriptInterface(pBridge, "JavaBridge");
		vWebView.loadDataWithBaseURL("", mHtml, "text/html", "utf-8", null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so the reader's catalog entry does not
		// pile up over entries left by other fragments.
		menu.clear();
		if (getSherlockActivity() != null) {
			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.book_reader, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_catalog:
			getPanelActivity().getSlidingMenu().showSecondaryMenu();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left:
			// Calendar.add carries across month ends; for example, stepping back from March 1
			// lands on the last day of February.
			mCalendar.add(Calendar.DATE, -1);
			reloadData();
			break;
		case R.id.action_bar_right:
			mCalendar.add(Calendar.DATE, 1);
			reloadData();
			break;
		case R.id.action_bar_share:
			share();
			break;
		}
	}

	private void downloadImage(final String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Only PNG and JPEG responses are accepted by the binary handler; other content types end
		// in onFailure and the article is shown without its image.
		String[] allowedContentTypes = new String[] { "image/png", "image/jpeg" };
		client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onStart() {
				vProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] fileData) {
				if (!ArrayUtils.isEmpty(fileData)) {
					File file = Storage.getBookImageFile(url);
					try {
						FileOutputStream fos = new FileOutputStream(file);
						try {
							// The file is closed in finally, so a failed write does not leave the
							// stream open.
							fos.write(fileData);
						} finally {
							fos.close();
						}
						// The article is shown with its image only after the file has been
						// written, because the page points at the local copy.
						showArticleWithImage(url);
					} catch (FileNotFoundException e) {
						MobclickAgent.reportError(App.get(), e);
						showArticleWithoutImage();
						// The text is checked for the errno names for denied access and for a full
						// disk. String.valueOf turns a null message into "null", so a missing
						// message does not throw here.
						if (String.valueOf(e.getMessage()).contains("EACCES")) {
							Toast.makeText(getPanelActivity(),
									"没有权限访问SD卡，图片无法下载显示",
									Toast.LENGTH_SHORT).show();
						}
					} catch (IOException e) {
						MobclickAgent.reportError(App.get(), e);
						showArticleWithoutImage();
						if (String.valueOf(e.getMessage()).contains("ENOSPC")) {
							Toast.makeText(getPanelActivity(), "磁盘空间不足，图片无法下载显示",
									Toast.LENGTH_SHORT).show();
						}
					} catch (NullPointerException e) {
						// Any failure while saving falls back to showing the text without the
						// image, after the error is reported.
						MobclickAgent.reportError(App.get(), e);
						showArticleWithoutImage();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				showArticleWithoutImage();
			}

			@Override
			public void onFinish() {
				vProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private void share() {
		// Nothing is shared until an article has loaded.
		if (mArticle != null) {
			Bitmap bitmap = null;
			if (!TextUtils.isEmpty(mImageUrl)) {
				File file = Storage.getBookImageFile(mImageUrl);
				if (file.exists()) {
					// The cached article image is preferred as the share thumbnail. The app icon
					// is used when there is no image or it cannot be decoded.
					bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), 80);
				}
			}
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
			}
			// The shared link is built from the article id, and the same URL goes to every channel
			// below.
			String url = "http://news.example/?p=" + mArticle.getId();
			UMImage shareImage = new UMImage(getPanelActivity(), bitmap);
			// 读取配置
			UMSocialService controller = UMServiceFactory.getUMSocialService(
					"SHARE_TODAY", RequestType.SOCIAL);

			SocializeConfig config = controller.getConfig();
			Umengs.sso(getPanelActivity(), controller);
			config.removePlatform(SHARE_MEDIA.RENREN);
			config.setPlatformOrder(SHARE_MEDIA.WEIXIN,
					SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
					SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA,
					SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL,
					SHARE_MEDIA.GENERIC);

			// The copy and plain-text entries are rebuilt for the current article on each share;
			// each adds the title and the URL.
			ShareUtil.clearAllCustomPlatforms(config);
			config.addCustomPlatform(ShareUtil.getCopyShare(getPanelActivity(),
					mArticle.getTitle() + "\n"
							+ mArticle.getMailShareContent(url) + "\n" + url));
			config.addCustomPlatform(ShareUtil.getOtherTextShare(
					getPanelActivity(), mArticle.getTitle() + "\n"
							+ mArticle.getSummary() + "\n" + url));
			controller.setConfig(config);

			// Each channel gets its own content object with the article title, summary, image and
			// target URL. Mail and SMS use the article's own builders, which take the URL.
			UMWebPage webpage = new UMWebPage(mArticle.getTitle());
			webpage.setTargetUrl(url);
			webpage.setTitle(mArticle.getTitle());
			webpage.setDescription(mArticle.getSummary());
			webpage.setThumb(shareImage);

			// 微信分享
			WeiXinShareContent wx = new WeiXinShareContent(shareImage);
			wx.setTitle(mArticle.getTitle());
			wx.setShareContent(mArticle.getSummary());
			wx.setTargetUrl(url);
			wx.setAppWebSite(url);
			controller.setShareMedia(wx);

			// 朋友圈分享
			CircleShareContent circle = new CircleShareContent(shareImage);
			circle.setTitle(mArticle.getTitle());
			circle.setShareContent(mArticle.getSummary());
			circle.setTargetUrl(url);
			circle.setAppWebSite(url);
			controller.setShareMedia(circle);

			// QQ分享
			QQShareContent qq = new QQShareContent(shareImage);
			qq.setTitle(mArticle.getTitle());
			qq.setShareContent(mArticle.getSummary());
			qq.setAppWebSite(url);
			qq.setTargetUrl(url);
			controller.setShareMedia(qq);

			// QQ空间分享
			QZoneShareContent qzone = new QZoneShareContent(shareImage);
			qzone.setTitle(mArticle.getTitle());
			qzone.setShareContent(mArticle.getSummary());
			qzone.setAppWebSite(url);
			qzone.setTargetUrl(url);
			controller.setShareMedia(qzone);

			// 邮件分享
			MailShareContent mail = new MailShareContent();
			mail.setTitle(mArticle.getTitle());
			mail.setShareContent(mArticle.getMailShareContent(url));
			mail.setShareImage(shareImage);
			controller.setShareMedia(mail);

			// 短信分享
			SmsShareContent sms = new SmsShareContent();
			sms.setShareContent(mArticle.getSmsShareContent(url));
			controller.setShareMedia(sms);

			// The fallback text for channels without their own content is the title, the URL and
			// then the summary.
			controller.setShareContent(mArticle.getTitle() + "\n" + url + "\n"
					+ mArticle.getSummary()); // 设置分享文字
			controller.setAppWebSite(url);
			controller.setShareImage(shareImage);
			controller.setShareMedia(webpage);

			controller.openShare(getActivity(), false);
		}
	}

	@Override
	public void onDestroyView() {
		// The secondary menu enabled by dealSeconaryMenu in onCreateView is disabled again when
		// the view goes away; getPanelActivity is checked because the fragment may already be
		// detached.
		if (getPanelActivity() != null) {
			getPanelActivity().disableSeconaryMenu();
		}
		super.onDestroyView();
	}

	/**
	 * Expects a four-character month-day string. For example, "0315" parses the month "3" and the
	 * day "15", and sets MONTH to 2 because Calendar months start at zero. Math.max keeps a month
	 * of "00" at zero, and the year is left unchanged.
	 */
	public void changeDate(String date) {
		mCalendar.set(Calendar.MONTH,
				Math.max(0, Integer.parseInt(date.substring(0, 2).startsWith("0")
						? date.substring(1, 2) : date.substring(0, 2)) - 1));
		mCalendar.set(Calendar.DATE, Integer.parseInt(date.substring(2, 4).startsWith("0")
				? date.substring(3, 4) : date.substring(2, 4)));
		reloadData();
		// Toggling closes the sliding menu from which the date was picked.
		getPanelActivity().getSlidingMenu().toggle();
	}

	public class ProxyBridge {
		@JavascriptInterface
		public void gotoVerse(final String s) {
			if (getPanelActivity() != null) {
				getPanelActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						VerseHref verseHref = VerseHref.singleVerseHref(s);
						String verses = verseHref.getCommaVerses();
						int book = verseHref.getBook();
						// Invalid references, with a book number below 1, and a fragment detached
						// while the call was queued are both ignored.
						if (book < 1 || getPanelActivity() == null) {
							return;
						}
						// History records the book and chapter, plus the first verse when there
						// are any; for example, "43 3:16" for verses "16,17".
						History.add(book + " " + verseHref.chapter
								+ (TextUtils.isEmpty(verses) ? "" : ":" + verses.split(",")[0]), 3);
						BookBibleFragment bibleFragment = BookBibleFragment
								.instance(new BookBibleFragment(),
										book, verseHref.chapter, verses);
						getPanelActivity().showContent(bibleFragment);
						// The reader's options menu is turned off while the Bible page covers it.
						setHasOptionsMenu(false);
					}
				});
			}
		}
	}

	private void update() throws UnsupportedEncodingException {
		Type type = new TypeToken<ArrayList<Article>>() {
		}.getType();
		// The server is asked only for articles changed after the newest modified date stored for
		// this book; that date is URL-encoded as a query value.
		RHttpClient.get(
				"/book/book/" + mBook.id
						+ "/update?time="
						+ URLEncoder.encode(
								Article.getMaxArticleModifiedDate(mBook.id),
								"utf-8"),
				new RGsonHttpResponseHandler<ArrayList<Article>>(type) {
					@Override
					public void onHttpFailure(HttpResponseException error,
							String content) {

					}

					@Override
					public void onGsonSuccess(int statusCode,
							ArrayList<Article> articles) {
						if (!isAdded()) {
							return;
						}
						if (!ArrayUtils.isEmpty(articles)) {
							Article.saveArticles(articles);
							// isAdded is checked again after saving, so the page is reloaded only
							// while the fragment is still attached.
							if (isAdded()) {
								Toast.makeText(App.get(),
										"《" + mBook.name + "》 已更新",
										Toast.LENGTH_SHORT).show();
								reloadData();
							}
						}
					}

					@Override
					public void onFinish() {
						vProgressBar.setVisibility(View.GONE);
					}
				});
	}

	private void downloadWholeBook() {
		Type type = new TypeToken<ArrayList<Article>>() {
		}.getType();
		RHttpClient.get("/book/book/" + mBook.id,
				new RGsonHttpResponseHandler<ArrayList<Article>>(type) {
					@Override
					public void onStart() {
						// One dialog is created and kept for the fragment, so a repeated download
						// reuses it; onFinish dismisses it after either outcome.
						if (mDialog == null) {
							mDialog = Dialogs.dove(getActivity(),
									"努力下载整本书中，请勿关闭~");
						}
						mDialog.show();
					}

					@Override
					public void onHttpFailure(HttpResponseException error,
							String content) {
						if (!isAdded()) {
							return;
						}
						Toast.makeText(getActivity(), error.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onGsonSuccess(int statusCode,
							ArrayList<Article> articles) {
						if (!isAdded()) {
							return;
						}
						if (!ArrayUtils.isEmpty(articles)) {
							Article.saveArticles(articles);
							if (isAdded()) {
								reloadData();
								// After the first full download the secondary menu is refreshed,
								// so it can list the newly stored articles.
								getPanelActivity().dealSeconaryMenu();
							}
							Toast.makeText(App.get(),
									"《" + mBook.name + "》 下载成功",
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFinish() {
						mDialog.dismiss();
					}
				});
	}
}
