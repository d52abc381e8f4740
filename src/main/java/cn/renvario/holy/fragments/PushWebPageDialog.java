/*
 * Frameless dialog fragment showing a web page in a WebView with JavaScript and zoom enabled, with
 * a progress bar following each load. The URL stays in a field and is saved on every state save.
 * While the view exists, its root is registered with the hosting PanelActivity, and onDestroyView
 * removes it.
 */
package cn.renvario.holy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Dialog showing a web page whose URL is taken from App once and kept across view recreation.
 */
public class PushWebPageDialog extends SherlockDialogFragment {
	private View v;

	private WebView mWebView;

	private ProgressBar mProgressBar;

	private String mUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.bible_book_select_window);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With a non-null container, inflate attaches the layout to it and returns the container,
		// so v is the container and findViewById searches through it.
		v = inflater.inflate(R.layout.push_webpage, container);

		mProgressBar = (ProgressBar) v.findViewById(R.id.pb);
		
		mWebView = (WebView) v.findViewById(R.id.web_view);
		mWebView.setFocusable(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); /* 滚动条 */
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 根据加载程度决定进度条的进度大小
				// 当加载到100%的时候进度条自动消失
				if (newProgress < 100) {
					// Shows the bar again only when a new load reports less than 100 after an
					// earlier load hid it.
					if (mProgressBar.getVisibility() == View.GONE) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
				mProgressBar.setProgress(newProgress);

				// Each finished load hides the bar until progress drops below 100 again.
				if (newProgress == 100) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		

		// Fetched from App only once; a recreated view reloads the kept or saved URL.
		if (mUrl == null && savedInstanceState != null) {
			mUrl = savedInstanceState.getString("mUrl");
		}
		if (mUrl == null) {
			mUrl = App.get().getAndClearMsgWebPage();
		}
		// Loads on every view creation, so a recreated view reloads the kept URL from the start.
		mWebView.loadUrl(mUrl);
		
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			// Registered here and cleared in onDestroyView, so the activity drops its reference
			// together with the view.
			panelActivity.setDialogFragmentRootView(v);
		}
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the URL lets a recreated fragment that lost the field reload the same page
		// instead of asking App again.
		outState.putString("mUrl", mUrl);
	}

	@Override
	public void onDestroyView() {
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			panelActivity.setDialogFragmentRootView(null);
		}
		
		super.onDestroyView();
	}
}
