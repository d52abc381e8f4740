/*
 * Checks favourite sync by FavService through the StubServer on port 80. While logged out, opening
 * the favourites list starts no FavService. After login, a favourite committed by another client
 * is pulled down and the local one is pushed up, and both sides end with matching revisions.
 * runFavServices plays the system's part by running each recorded FavService start, and call makes
 * direct HTTP requests carrying the logged-in user's token and uid headers.
 */
package cn.renvario.holy.service.sync.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.fragments.fav.FavJobsTest;
import cn.renvario.holy.fragments.fav.FavListFragment;
import cn.renvario.holy.model.user.User;
import stubserver.StubServer;

/** M2: favourites go up to the server stand-in and come down from it, for a logged-in user only. */
@RunWith(RobolectricTestRunner.class)
public class FavSyncTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void favouritesSyncBothWaysWhenLoggedIn() throws Exception {
        PanelActivity panel = FreshApp.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears the starts recorded during launch, so runFavServices counts only those caused by
        // the steps below.
        shadowOf(app).clearStartedServices();
        FavJobsTest.favFromReader(panel, new int[]{1}, "起初", "创造");
        FavJobsTest.openFav(panel);
        assertEquals("logged out: no sync", 0, runFavServices(app));
        // The local favourite waits to be uploaded: status 1, the value new rows are sent with, at
        // revision 0.
        assertEquals("[1 0]", FavJobsTest.query("SELECT status, rev FROM fav").toString());

        FreshApp.logIn(panel, server, "fav@mail.example");
        // Commits a favourite at revision 1 as another device would, so the app's next sync has
        // something to download.
        call("POST", "/fav/batchCommit", "[{\"uuid\":\"other-device-1\",\"verse\":\"43 3:16\",\"verseContent\":\"神爱世人\","
                + "\"tag\":\"爱\",\"title\":\"约翰福音\",\"timestamp\":\"2024-01-01 08:00:00\",\"status\":1,\"rev\":1}]");
        FavJobsTest.openFav(panel);
        assertTrue(runFavServices(app) > 0);
        assertTrue(FreshApp.waitUntil(() -> "您的收藏成功同步到服务器 :)".equals(ShadowToast.getTextOfLatestToast())));

        // After both directions, the downloaded favourite keeps revision 1 and the uploaded one
        // gets revision 2, and both have status 0.
        assertEquals("[1 1:1 起初 0 2, 43 3:16 约翰福音 0 1]",
                FavJobsTest.query("SELECT verse, title, status, rev FROM fav ORDER BY verse").toString());
        assertEquals(2, FavJobsTest.list(panel, FavListFragment.class).getAdapter().getCount());
        // The server now returns the uploaded favourite to any client asking for changes after
        // revision 1.
        assertTrue(call("GET", "/fav/batchUpdate?rev=1", null).contains("起初"));
    }

    /** Runs the FavService starts the app asked for, as the system would; returns how many. */
    private static int runFavServices(Application app) {
        // One controller is built on the first matching start and reused, so later starts reach
        // the same service instance, as repeated startService calls would, each with a new
        // startId. Starts of other services are drained and dropped.
        ServiceController<FavService> service = null;
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (FavService.class.getName().equals(i.getComponent().getClassName())) {
                service = service != null ? service : Robolectric.buildService(FavService.class, i).create();
                service.withIntent(i).startCommand(0, ++n);
            }
        }
        return n;
    }

    /** The server as the user's other device calls it. */
    private static String call(String method, String path, String json) throws Exception {
        // The URL has no port, so the request goes to HTTP's default port 80, where the server
        // listens. getInputStream throws on an error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Token", User.get().getToken());
        c.setRequestProperty("X-Uid", User.get().getUid());
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }
}
