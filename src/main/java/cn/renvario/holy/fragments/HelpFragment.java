/*
 * Help screen whose HTML body comes from the Umeng online parameter "help". onCreateView sets up a
 * transparent WebView, requests a parameter update, registers itself as listener and renders the
 * value available now. loadData wraps that value in a page styled with the theme text colour and
 * the last reading text size, or shows an alert asking to go online when it is empty.
 * onDataReceived renders again when an update carries a help entry, and onDestroyView removes the
 * listener.
 */
package cn.renvario.holy.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.Umengs;
import cn.renvario.holy.view.Dialogs;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助页面,内容来自在线参数.
 */
public class HelpFragment extends BaseFragment implements UmengOnlineConfigureListener {
	/**
	 * 视图根容器.
	 */
	private View v;

	/**
	 * 网页,显示帮助内容.
	 */
	private WebView vWebView;

	/**
	 * "加载中"进度.
	 */
	private ProgressBar vProgressBar;

	public HelpFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPanelActivity().setTitle(R.string.help);
		setHasOptionsMenu(false);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_help);

		v = inflater.inflate(R.layout.help, null);
		v.setBackgroundResource(Theme.getBackgroundResId());

		vProgressBar = (ProgressBar) v.findViewById(R.id.pb);
		vWebView = (WebView) v.findViewById(R.id.web_view);
		Compatibility.disableHardwareAcceleration(vWebView);

		vWebView.setFocusable(true);
		vWebView.setBackgroundColor(0); // 透明，使得用自定义背景生效
		vWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); /* 滚动条 */
		/* 添加webView配置 */
		WebSettings setting = vWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);

		/* 更新在线参数. */
		Umengs.updateOnlineConfig();
		Umengs.setOnlineConfigureListener(this);

		// Renders before the requested update answers; onDataReceived calls loadData again if the
		// update brings a help entry.
		loadData();

		return v;
	}

	/**
	 * 用在线参数中的帮助内容和当前主题样式生成网页.
	 */
	private void loadData() {
		// Clears the previous page and scroll position first, so a re-render starts at the top and
		// the empty case leaves a blank page.
		vWebView.loadUrl("about:blank");
		vWebView.scrollTo(0, 0);
		String help = Umengs.getConfigParams("help");
		if (TextUtils.isEmpty(help)) {
			Dialogs.alert(getPanelActivity(), "本页内容需要联网查看").show();
		} else {
			// Masks off the alpha byte and prints six hex digits, so an ARGB colour 0xFF333333
			// becomes "#333333" for CSS.
			String textColor = String.format("#%06X", 0xFFFFFF & Theme.getTextColor());
			String cssBody = "body{color:" + textColor + ";font-size:" + LastReading.getTextSize() + "px;padding:0 3px 35px 3px}";
			String cssLink = "a{color:" + textColor + ";}";
			// Headings are 1.2 times the body size, e.g. a text size of 20 gives "24.0px" because
			// the product is a double.
			String cssHeader = "h1,h2{font-size:" + LastReading.getTextSize() * 1.2d + "px}";

			help = "<!doctype html><html><head><style type='text/css'>" + cssBody + cssLink + cssHeader
					+ "pre{white-space:pre-wrap;line-height:140%}img{}</style></head><body id='body'>" + help + "</body></html>";

			// The page is given an empty base URL and no history URL, and is decoded as UTF-8.
			vWebView.loadDataWithBaseURL("", help, "text/html", "utf-8", null);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes away so a late callback does not call loadData on a
		// WebView that no longer belongs to a view.
		Umengs.setOnlineConfigureListener(null);
		super.onDestroyView();
	}

	/**
	 * 处理online参数的初始化和更新.
	 */
	@Override
	public void onDataReceived(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		try {
			// JSONObject.getString throws JSONException when the key is absent, so a response
			// without "help" is logged rather than reloaded; the value itself is read again
			// through Umengs inside loadData.
			String help = jsonObject.getString("help");
			if (help != null) {
				loadData();
			}
		} catch (JSONException e) {
			L.e(e);
		}
	}
}
