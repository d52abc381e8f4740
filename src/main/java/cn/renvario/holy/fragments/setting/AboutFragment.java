/*
 * Loads a bundled HTML page from the app assets and shows it in a transparent WebView under the
 * "about" title and logo. Before loading, fillTheme fills the page's placeholder with the current
 * theme text color and the reader's text size. If the asset can't be read, the IOException is
 * reported through Umeng analytics.
 */
package cn.renvario.holy.fragments.setting;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.FileHelper;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class AboutFragment extends BaseBackStackFragment {
    private View v;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getPanelActivity().setTitle(R.string.about_us);
        setHasOptionsMenu(false);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_about);
        v = inflater.inflate(R.layout.about, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        mWebView = (WebView) v.findViewById(R.id.web_view);
        Compatibility.disableHardwareAcceleration(mWebView);
        mWebView.setFocusable(true);
        // A transparent WebView lets the themed background set on the root view show through the
        // page.
        mWebView.setBackgroundColor(0);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);

        String fileName = "webviews/about.html";
        String data = null;
        AssetManager am = getActivity().getAssets();
        try {
            data = FileHelper.inputStream2String(am.open(fileName), "utf-8");
        } catch (IOException e) {
            MobclickAgent.reportError(getSherlockActivity(), e);
        }
        data = fillTheme(data);
        // The base URL is the asset folder holding the page, so relative references in the HTML
        // resolve against the other bundled webview files.
        mWebView.loadDataWithBaseURL("file:///android_asset/webviews/", data, "text/html",
                "utf-8", null);
        return v;
    }

    // Replaces the "css:p;" placeholder with the current text color and size.
    private String fillTheme(String data) {
        // Masking with 0xFFFFFF drops the alpha byte, so a text color of 0xFF333333 becomes
        // "#333333".
        String color = String.format("#%06X", (0xFFFFFF & Theme.getTextColor()));
        // String.replace swaps every occurrence; with text size 18 each placeholder becomes
        // "color:#333333;font-size:18px".
        return data.replace("css:p;", "color:" + color + ";font-size:"
                + LastReading.getTextSize() + "px");
    }

}
