/*
 * Shows the bundled update-history page from assets in a WebView, styled with the current theme
 * text color and the reader's text size. onCreateView reads the asset as UTF-8 and passes it
 * through fillTheme. It then loads the result with the assets' webviews folder as base URL, so
 * relative references in the page resolve there.
 */
package cn.renvario.holy.fragments.setting;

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

public class UpdateHistoryFragment extends BaseBackStackFragment {

    private WebView mWebView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getPanelActivity().setTitle(R.string.update_history);
        setHasOptionsMenu(false);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_about);

        rootView = inflater.inflate(R.layout.update_history, null);
        rootView.setBackgroundResource(Theme.getBackgroundResId());

        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        Compatibility.disableHardwareAcceleration(mWebView);

        mWebView.setFocusable(true);
        // A fully transparent background lets the theme background set on rootView show through
        // the page.
        mWebView.setBackgroundColor(0x00000000);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);

        String path = "webviews/update_history.html";
        String s = null;
        AssetManager assetManager = getActivity().getAssets();
        try {
            s = FileHelper.inputStream2String(assetManager.open(path), "utf-8");
        } catch (IOException e) {
            // A read failure is reported to the analytics service; s then stays null.
            MobclickAgent.reportError(getSherlockActivity(), e);
        }

        s = fillTheme(s);
        mWebView.loadDataWithBaseURL("file:///android_asset/webviews/", s, "text/html", "utf-8", null);
        return rootView;
    }

    private String fillTheme(String s) {
        // The mask drops the alpha byte, so a color of 0xFF333333 becomes "#333333".
        final String strColor = String.format("#%06X", 0xFFFFFF & Theme.getTextColor());
        // The "css:p;" and "css:li;" markers in the HTML are replaced with inline style text. List
        // items get 2 px less than paragraphs, so a text size of 18 gives 16 for list items.
        return s.replace("css:p;", "color:" + strColor + ";font-size:" + LastReading.getTextSize() + "px")
                .replace("css:li;",
                        "color:" + strColor + ";font-size:" + (LastReading.getTextSize() - 2.0f) + "px");
    }
}
