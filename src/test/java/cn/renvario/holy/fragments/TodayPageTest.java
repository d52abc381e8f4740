/*
 * Pushes the daily devotion fragment onto the panel and calls its WebViewClient directly. A link
 * to another host is handed to an external view intent and reported as handled, while the page
 * keeps its own URL. A link on the devotion host loads inside the same WebView.
 */
package cn.renvario.holy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;

/** Job K12: the daily devotion page, whose script reaches the app through JsProxy. */
@RunWith(RobolectricTestRunner.class)
public class TodayPageTest {

    @Test
    public void linksToOtherSitesOpenInTheBrowser() throws Exception {
        PanelActivity panel = FreshApp.start();
        panel.pushContent(new TodayFragment());
        // Idling lets the fragment's view, and the web_view inside it, be created before it is
        // looked up.
        FreshApp.idle();
        WebView web = (WebView) panel.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning true means the WebView does not load the link itself; the started activity's
        // data carries it instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertEquals("http://other.example/page", shadowOf(panel).getNextStartedActivity().getDataString());
        // The WebView still shows the initial devotion page, whose query carries a size parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://daily.devotion.example/?size="));

        // The return value is not checked here; what matters is that the same-host link becomes
        // the WebView's last loaded URL.
        client.shouldOverrideUrlLoading(web, "http://daily.devotion.example/2026/12/18");
        assertEquals("http://daily.devotion.example/2026/12/18", shadowOf(web).getLastLoadedUrl());
    }
}
