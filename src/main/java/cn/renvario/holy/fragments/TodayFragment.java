/*
 * Shows a themed web page of daily devotions in a WebView and lets the user share the current
 * article. onCreateView builds the WebView, picks a cache mode from connectivity, and loads the
 * page with the saved text size and theme color as query parameters. The share menu item runs the
 * page's appShare script, which calls back into ProxyBridge.share. That stores the article fields,
 * and on the UI thread doShare finds a bitmap in the disk caches or on the network before
 * shareCallback opens the share panel. Back presses step through WebView history first, then ask
 * for a second press within two seconds.
 */
package cn.renvario.holy.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.http.IUrl;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.ImageUtil;
import cn.renvario.holy.util.Umengs;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.File;

import org.apache.http.Header;

@Deprecated
public class TodayFragment extends BaseFragment implements IUrl, IOnKeyUp, IUmeng {

    /**
     * Root view inflated from the today layout and returned from onCreateView.
     */
    private View v;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Time of the last exit-confirm toast; it starts at 0, so the first back press at the history
     * root always shows the toast.
     */
    private long mExitTime;
    /**
     * These three fields are written by ProxyBridge.share on the JavaScript thread and read by
     * doShare and shareCallback on the UI thread.
     */
    private String mCurrentArticleUrl;
    private String mCurrentArticleTitle;
    private String mCurrentArticleImageUrl;
    /**
     * Shared between doShare and the async HTTP callbacks, and reset to null at the start of each
     * share.
     */
    private Bitmap bitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getPanelActivity().setContent(this);
        getPanelActivity().setTitle(R.string.daily_devotion);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_today);
        setHasOptionsMenu(true);

        v = inflater.inflate(R.layout.today, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        mProgressBar = (ProgressBar) v.findViewById(R.id.pb);
        mWebView = (WebView) v.findViewById(R.id.web_view);
        mWebView.setFocusable(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        Compatibility.disableHardwareAcceleration(mWebView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);
        ConnectivityManager cm = (ConnectivityManager) getPanelActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When online, normal caching applies; when offline, any cached copy is used, even a stale
        // one, so the page can still show.
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebView.setWebViewClient(new InsideWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts after an earlier one hid it.
                if (progress < 100 && mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

        // Masks off the alpha byte and prints the RGB as six uppercase hex digits, e.g. 0xFF333333
        // gives "333333", for the color query parameter.
        String textColor = String.format("%06X", 0xFFFFFF & Theme.getTextColor());

        ProxyBridge pBridge = new ProxyBridge();
        // Exposed to the page's javascript as "JsProxy"
        mWebView.addJavascriptInterface(pBridge, "JsProxy");

        mWebView.loadUrl("http://daily.devotion.example/?size=" + LastReading.getTextSize() + "&color=" + textColor);

        return v;
    }

    /**
     * Keeps navigation on one host inside the WebView and hands every other link to an external
     * app.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the devotion site loads here, where its script reaches JsProxy; other links
            // open in the browser.
            if (!"daily.devotion.example".equals(Uri.parse(url).getHost())) {
                // If no app can open the link, the exception is caught and the tap has no effect.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            // Loads the URL here and returns true, so the WebView does not also handle the same
            // navigation itself.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resets the action bar title when the site root starts loading, because article pages
            // set their own title through ProxyBridge.setTitle.
            if ("/".equals(Uri.parse(url).getPath()))
                getPanelActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            getPanelActivity().setTitle(R.string.daily_devotion);
                        }
                    }
                });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar even if onProgressChanged never reported 100.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Methods called from page JavaScript run off the UI thread, so each one posts its UI work
     * through runOnUiThread.
     */
    public class ProxyBridge {

        @JavascriptInterface
        public void setTitle(final String title) {
            // isAdded skips the title change if the fragment has left its activity before the
            // posted task runs.
            getPanelActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        getPanelActivity().setTitle(title);
                    }
                }
            });

        }

        /*
         * 用webview进行分享
         */
        @JavascriptInterface
        public void share(String articleUrl, String title, String content) {
            // The third argument is stored as the image URL, not as text content.
            mCurrentArticleUrl = articleUrl;
            mCurrentArticleTitle = title;
            mCurrentArticleImageUrl = content;
            getPanelActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Hides the bar that the share menu item showed while waiting for this
                    // callback from the page.
                    mProgressBar.setVisibility(View.GONE);
                    doShare();
                }

            });
        }

    }

    /**
     * Looks for the article image in three places, cheapest first: the app's own webviewCache file
     * named by the URL's hash, then ImageUtil's WebView cache lookup, then an HTTP download.
     * Whichever step succeeds ends in shareCallback. With an empty image URL none of these steps
     * run and no share panel opens.
     */
    private void doShare() {
        bitmap = null;

        if (!TextUtils.isEmpty(mCurrentArticleImageUrl)) {

            // Prints the String hash as eight lowercase hex digits; for example, a hash of 255
            // becomes "000000ff".
            String hashCode = String.format("%08x", mCurrentArticleImageUrl.hashCode());
            File cacheDir = new File(getPanelActivity().getCacheDir(), "webviewCache");
            File file = new File(cacheDir, hashCode);

            if (file.exists()) {
                bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), 80);
            }

            if (bitmap == null) {
                file = ImageUtil.getImagePathFromWebViewCache(getPanelActivity(),
                        mCurrentArticleImageUrl);
                if (file != null && file.exists()) {

                    bitmap = ImageUtil.decodeFile(file.getAbsolutePath(), 80);
                }
            }
            if (bitmap == null) {
                AsyncHttpClient client = new AsyncHttpClient();
                // Only PNG and JPEG responses are accepted; any other content type goes to
                // onFailure.
                String[] allowedTypes = new String[] { "image/png", "image/jpeg" };
                client.get(mCurrentArticleImageUrl, new BinaryHttpResponseHandler(allowedTypes) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        bitmap = ImageUtil.decodeBytes(binaryData, 80);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        // If the download fails, the launcher icon is shared instead.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    }

                    @Override
                    public void onFinish() {

                        // onFinish runs after either onSuccess or onFailure, so the panel opens
                        // once per download in both cases.
                        shareCallback(bitmap);

                    }

                });

            }
            else {
                shareCallback(bitmap);
            }

        }

    }

    /**
     * Gets the service for the SHARE_TODAY descriptor, sets up single sign-on, removes one
     * platform and fixes the order of the rest. It then sets the text and attached bitmap before
     * opening the panel on the current activity.
     */
    private void shareCallback(Bitmap bitmap) {
        final UMSocialService controller = UMServiceFactory.getUMSocialService("SHARE_TODAY",
                RequestType.SOCIAL);
        SocializeConfig config = controller.getConfig();
        Umengs.sso(getPanelActivity(), controller);
        config.removePlatform(SHARE_MEDIA.RENREN);
        config.setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                SHARE_MEDIA.TENCENT, SHARE_MEDIA.SINA, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        controller.setAppWebSite(mCurrentArticleUrl);
        controller.setConfig(config);
        // For example, title "Grace" and URL u give the share text "Grace u".
        controller.setShareContent(mCurrentArticleTitle + " " + mCurrentArticleUrl);

        UMImage localImage = null;

        localImage = new UMImage(getPanelActivity(), bitmap);

        controller.setShareMedia(localImage);
        controller.openShare(getActivity(), false);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Each back press goes one page back while any WebView history remains.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
            else {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // The first press at the root, or any press more than 2000 ms after the last
                    // toast, shows the toast and consumes the key. A second press within 2000 ms
                    // returns false, so the host handles back.
                    if (System.currentTimeMillis() - mExitTime > 2000) {
                        Toast.makeText(App.get(), R.string.exit_confirm, 0).show();
                        mExitTime = System.currentTimeMillis();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears items left by other fragments before adding this screen's items; the null check
        // skips inflation while the fragment is detached.
        menu.clear();
        if (getSherlockActivity() != null) {
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.today, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

        case R.id.menu_today_refresh:
            mWebView.reload();
            break;

        case R.id.menu_today_share:
            // The bar is hidden again in ProxyBridge.share once the page calls back.
            mProgressBar.setVisibility(View.VISIBLE);
            // Invokes the page's appShare function; sharing continues only if that script calls
            // JsProxy.share.
            mWebView.loadUrl("javascript:appShare();");
            break;
        }
        // Returns the superclass result whichever item matched.
        return super.onOptionsItemSelected(menuItem);
    }
}
