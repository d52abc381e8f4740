/*
 * Checks the app's DownloadManager against a local HTTP server on port 80 and, in one test, a
 * second server that stalls part-way through its response. setUp clears app state, sends song
 * storage to a fresh temporary folder and registers a local receiver that records the id from
 * every ACTION_DOWNLOAD_COMPLETE broadcast into completed. Each test enqueues requests, polls with
 * FreshApp.waitUntil and reads status and byte counts through state(). tearDown opens the latch so
 * a stalled handler can finish, stops the slow server, removes every remaining download and stops
 * the stub server.
 */
package cn.renvario.holy.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.fragments.setting.downloadcenter.SongsBookFragment;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.pref.LastReading;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The rules the download pages rest on: status and sizes in query(), the completion broadcast, no file until complete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private HttpServer slow;
    /**
     * The slow server's handler blocks on this latch after its first 400 bytes; tearDown counts it
     * down again so a failing test never leaves the handler blocked, and a second countDown on a
     * zero count does nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds the id of each finished download, failed ones included; the tests only poll it through
     * waitUntil.
     */
    private final List<Long> completed = new ArrayList<>();
    private DownloadManager dm;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        // The size check in the first test reads files/bible_songs/11923.mp3 from this server's
        // data folder, so the song requests there are answered from it.
        server = StubServer.start(80);
        // Song files land under the temporary folder, so every test starts with an empty song
        // directory; the directory listing check in the first test depends on this.
        LastReading.setStoragePath(tmp.getRoot().getPath());
        App.get().localBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records -1 when the broadcast carries no id extra, and that value matches no
                // enqueued download.
                completed.add(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The manager is built after the receiver is registered, so no completion broadcast can
        // arrive before it is being listened for.
        dm = new DownloadManager(App.get().getContentResolver(), App.get().getPackageName());
    }

    @After
    public void tearDown() {
        release.countDown();
        if (slow != null) slow.stop(0);
        // Reads the download id from column 0 of each row and removes that download, so records do
        // not carry over into the next test.
        Cursor c = dm.query(new DownloadManager.Query());
        while (c.moveToNext()) dm.remove(c.getLong(0));
        server.stop();
    }

    /** status, bytes_so_far, total_size of the download. */
    private long[] state(long id) {
        // Returns null when no row has this id, which is how the first test shows a removed
        // download is gone; callers that index the result need the row to exist.
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        try {
            // The int status is widened into the long array, so a single assertArrayEquals can
            // compare status, bytes so far and total size together.
            return c.moveToFirst() ? new long[]{c.getInt(c.getColumnIndex("status")), c.getLong(c.getColumnIndex("bytes_so_far")),
                    c.getLong(c.getColumnIndex("total_size"))} : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void finishedAndFailedDownloadsAreReportedAndBroadcast() throws Exception {
        Song shepherd = new Song(11923, "耶和华是我的牧者");
        Song unknown = new Song(99999, "没有的歌");
        // The first song has a file on the server and the second does not, so one download
        // succeeds and the other fails.
        long ok = dm.enqueue(SongsBookFragment.buildDownloadRequest(shepherd));
        long failed = dm.enqueue(SongsBookFragment.buildDownloadRequest(unknown));
        // A failed download is broadcast as well, so the count reaches 2 only when both have
        // ended.
        assertTrue(FreshApp.waitUntil(() -> completed.size() == 2));
        assertTrue(completed.contains(ok) && completed.contains(failed));

        // The expected size comes from the server's data folder: the stubserver.data property if
        // it is set, otherwise the relative default.
        long size = new File(System.getProperty("stubserver.data", "stubs/server/data"), "files/bible_songs/11923.mp3").length();
        // For a finished download, bytes so far and total size both equal the served file's
        // length.
        assertArrayEquals(new long[]{DownloadManager.STATUS_SUCCESSFUL, size, size}, state(ok));
        assertEquals(size, shepherd.getFile().length());
        assertEquals(DownloadManager.STATUS_FAILED, state(failed)[0]);
        assertArrayEquals("a failed download leaves nothing that looks downloaded",
                new String[]{"11923.mp3"}, shepherd.getFile().getParentFile().list());

        // the same id again replaces the record; removing it keeps the finished file
        dm.enqueue(SongsBookFragment.buildDownloadRequest(shepherd));
        // Still two rows, the failed one and one for the song, so enqueuing the same song again
        // did not add a row.
        assertEquals(2, dm.query(new DownloadManager.Query()).getCount());
        // Removing by the first id deletes exactly one row, so the replacement row kept that id.
        assertEquals(1, dm.remove(ok));
        assertEquals(null, state(ok));
        assertTrue(shepherd.getFile().exists());
    }

    @Test
    public void wifiOnlyDownloadWaitsOnMobileData() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current Wi-Fi info is saved so it can be restored later to let the paused download
        // resume.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // Switches the active network to connected mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Song shepherd = new Song(11923, "耶和华是我的牧者");
        long id = dm.enqueue(SongsBookFragment.buildDownloadRequest(shepherd)); // the mobile-data switch is off
        assertTrue(FreshApp.waitUntil(() -> state(id)[0] == DownloadManager.STATUS_PAUSED));
        // Waits 1.5 s more to show the download stays paused rather than only passing through that
        // state.
        Thread.sleep(1500);
        assertEquals(DownloadManager.STATUS_PAUSED, state(id)[0]);
        assertFalse(shepherd.getFile().exists());

        // With Wi-Fi active again, the paused download continues to completion.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertTrue(FreshApp.waitUntil(() -> state(id)[0] == DownloadManager.STATUS_SUCCESSFUL));
        assertTrue(shepherd.getFile().exists());
    }

    @Test
    public void runningDownloadReportsProgressAndNoFileYet() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the request URL is
        // built.
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // Declares 1000 bytes up front, so total_size is known while only 400 have been sent.
            ex.sendResponseHeaders(200, 1000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[400]);
            out.flush();
            try {
                // The response stalls here until the test counts down the latch; if interrupted,
                // it returns without sending the rest.
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(new byte[600]);
            out.close();
        });
        slow.start();
        File dest = new File(tmp.getRoot(), "RenvaRio/songs/1.mp3");
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse("http://127.0.0.1:" + slow.getAddress().getPort() + "/1.mp3"), 1000001);
        long id = dm.enqueue(r.setDestinationUri(Uri.fromFile(dest)));

        // Polls until the first 400 bytes are reported.
        assertTrue(FreshApp.waitUntil(() -> state(id)[1] == 400));
        assertArrayEquals(new long[]{DownloadManager.STATUS_RUNNING, 400, 1000}, state(id));
        // While the download runs, nothing exists at the destination path, and no completion
        // broadcast has been sent yet.
        assertFalse(dest.exists());
        assertTrue(completed.isEmpty());

        // Releases the remaining 600 bytes, after which the download must finish at 1000 of 1000
        // and the file must appear at full length.
        release.countDown();
        assertTrue(FreshApp.waitUntil(() -> completed.contains(id)));
        assertArrayEquals(new long[]{DownloadManager.STATUS_SUCCESSFUL, 1000, 1000}, state(id));
        assertEquals(1000, dest.length());
    }
}
