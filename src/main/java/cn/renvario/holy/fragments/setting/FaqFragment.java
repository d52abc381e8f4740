/*
 * Shows help content delivered as an HTML fragment through Umeng online configuration, wrapped in
 * a themed HTML document inside a transparent WebView. onCreateView asks for a config update,
 * registers itself as listener, and calls loadData at once with the "faq" parameter currently
 * available. When fresh parameters arrive, onDataReceived calls loadData again. onDestroyView
 * unregisters the listener so later callbacks don't reach this fragment after its view is gone.
 */
package cn.renvario.holy.fragments.setting;

import android.annotation.SuppressLint;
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

public class FaqFragment extends BaseFragment implements UmengOnlineConfigureListener {
    private View v;

    private ProgressBar vProgressBar;

    private WebView vWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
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
        vWebView.setBackgroundColor(0);

        vWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings setting = vWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);

        Umengs.updateOnlineConfig();
        Umengs.setOnlineConfigureListener(this);

        loadData();
        return v;
    }

    /**
     * Reads the "faq" parameter each time it runs, so it works for both the first load and reloads
     * triggered by onDataReceived.
     */
    private void loadData() {
        // Blanking the page and scrolling to the top first means a reload starts clean rather than
        // leaving the old page or scroll offset in view.
        vWebView.loadUrl("about:blank");
        vWebView.scrollTo(0, 0);
        String help = Umengs.getConfigParams("faq");
        // TextUtils.isEmpty covers both null and "", so a missing parameter shows an alert asking
        // for a network connection instead of an empty page.
        if (TextUtils.isEmpty(help)) {
            // dialog here.
            Dialogs.alert(getPanelActivity(), "本页内容需要联网查看").show();
        } else {
            // Dropping alpha with the mask gives a six-digit hex color used for both body text and
            // links, so links don't take the WebView default color.
            String color = String.format("#%06X", (0xFFFFFF & Theme.getTextColor()));
            String body = "body{color:" + color + ";font-size:"
                    + LastReading.getTextSize() + "px;padding:0 3px 35px 3px}";
            String link = "a{color:" + color + ";}";
            // Headings get 1.2 times the reading size; a text size of 10 produces
            // "font-size:12.0px" because the product is a double.
            String header = "h1,h2{font-size:" + LastReading.getTextSize()
                    * 1.2 + "px}";
            vWebView.loadDataWithBaseURL("",
                    "<!doctype html><html><head><style type='text/css'>"
                            + body
                            + link
                            + header
                            + "pre{white-space:pre-wrap;line-height:140%}img{}</style></head><body id='body'>"
                            + help + "</body></html>", "text/html", "utf-8",
                    null);

        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener keeps an online-config callback from calling loadData on a WebView
        // whose view has been destroyed.
        Umengs.setOnlineConfigureListener(null);
        super.onDestroyView();
    }

    /**
     * Receives refreshed online parameters; a null object is ignored, and any object holding "faq"
     * or "help" triggers a reload.
     */
    @Override
    public void onDataReceived(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // getString throws JSONException when neither "faq" nor "help" is present, which is
                // logged. The value only triggers the reload; loadData reads "faq".
                String help = jsonObject.has("faq") ? jsonObject.getString("faq")
                        : jsonObject.getString("help");
                if (help != null) {
                    loadData();
                }
            } catch (JSONException e) {
                L.e(e);
            }
        }
    }

}
