/*
 * Shows a plan item's title in a TextView and its devotion text as HTML in a WebView, themed with
 * the current text color and background. onCreateView reads the item from the arguments set by
 * newInstance, sets up both views, then calls loadWebView, which wraps the converted devotion text
 * in a page with a stylesheet link and an inline theme style. Leaving the view blanks the WebView
 * before the parent tears it down.
 */
package cn.renvario.holy.fragments.plan.read;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Compatibility;

public class PlanReadDevotionFragment extends ThemedFragment implements
		IRefreshView {

	private View v;
	private WebView mWebView;
	private PlanItem mPlanItem;
	private TextView mText;

	public static PlanReadDevotionFragment newInstance(PlanItem planItem) {
		PlanReadDevotionFragment devotionFragment = new PlanReadDevotionFragment();
		Bundle args = new Bundle();
		args.putSerializable("plan_item", planItem);
		devotionFragment.setArguments(args);
		return devotionFragment;
	}

	/**
	 * <p>
	 * load css and set to html, display the content to webview
	 * </p>
	 * basic steps： <br>
	 * 1. load css and set to html <br>
	 * 2. apply the theme text color <br>
	 * 3. display the content to webview <br>
	 */
	private void loadWebView() {
		// 1 css
		StringBuilder sb;
		sb = new StringBuilder(
				"<link rel=\"stylesheet\" href=\"file:///android_asset/bible/devotion.css\" type=\"text/css\">");

		// 2 apply the theme text color
		sb.append("<style type='text/css'>");
		// The mask drops the alpha byte so the color fits six hex digits, e.g. 0xFF336699 becomes
		// #336699.
		sb.append("body{color:")
				.append(String.format("#%06X", 0xFFFFFF & Theme.getTextColor()))
				.append("}");
		sb.append(
				".chapter{padding:0.375em 0 2.5em 0;font-size:1.25em;line-height:1.6em;margin:0 0.813em}")
				.append("</style>");
		String content = getData();
		// The converted text sits in one div with the chapter class styled just above.
		String data = "<!doctype html><html><head>" + sb.toString()
				+ "</head><body>" + "<div id=\"c1\" class=\"chapter\">"
				+ content + "</div>" + "</body></html>";

		// 3 display the content to webview
		mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent's returned view is not used; this method returns its own inflated layout and
		// applies the inherited mTextColor and mTextSize below.
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent means the layout root's parameters are not resolved against
		// the container.
		v = inflater.inflate(R.layout.plan_read_devotion, null);

		// setting up view container background
		v.setBackgroundResource(Theme.getBackgroundResId());
		// Reads the item stored by newInstance; unlike PlanBibleFragment there is no null check,
		// so the fragment must be created with arguments.
		mPlanItem = (PlanItem) getArguments().get("plan_item");

		// setting up web view
		mWebView = (WebView) v.findViewById(R.id.web_view);
		// Hardware acceleration is turned off through the app's Compatibility helper, and the
		// transparent background lets the themed container background show through.
		Compatibility.disableHardwareAcceleration(mWebView);
		mWebView.setFocusable(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new MyWebViewClient());

		// webSettings的属性配置
		WebSettings webSettings = mWebView.getSettings();
		// 是否支持javascript
		webSettings.setJavaScriptEnabled(true);
		// Zoom is disabled both as a gesture and as on-screen controls.
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		mText = (TextView) v.findViewById(R.id.text);
		// 设置文字颜色
		mText.setTextColor(mTextColor);
		// 设置字体大小
		mText.setTextSize(mTextSize);
		// The title view is taken out of layout when the item has no title, so no empty row takes
		// space.
		if (TextUtils.isEmpty(mPlanItem.getTitle())) {
			mText.setVisibility(View.GONE);
		} else {
			mText.setVisibility(View.VISIBLE);
			mText.setText(mPlanItem.getTitle());
		}
		// Runs last, once mPlanItem is set, since getData reads the devotion from it.
		loadWebView();
		return v;
	}

	private String getData() {
		String d = mPlanItem.getDevotion();
		// Html.toHtml turns the plain text into HTML, escaping characters such as < and wrapping
		// lines in paragraph tags, so the devotion shows as text rather than being parsed as
		// markup.
		return Html.toHtml(SpannableString.valueOf(d));
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void onDestroyView() {
		if (mWebView != null) {
			// Loading a blank page replaces the devotion content before the view is torn down; the
			// null check covers a view that was never created.
			mWebView.loadUrl("about:blank");
		}
		super.onDestroyView();
	}
}
