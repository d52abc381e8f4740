/*
 * Robolectric tests that drive the download-centre pages through the real navigation grid and
 * check the files written into a temporary folder registered as the storage path. Before each
 * test, setUp starts the StubServer on port 80 and a fresh PanelActivity, and points storage at
 * the folder. After each test, tearDown clears the online config params, removes every download
 * record and stops the server. The helpers find list rows by flattening each row's views to
 * pipe-joined text, then click a row at its own position. Downloaded sizes are compared with the
 * lengths of the matching files under FILES.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.providers.downloads.ui.DownloadList;
import cn.renvario.holy.service.sync.bible.BibleService;
import cn.renvario.holy.util.FileHelper;

import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** E1–E5: Nav ▸ Settings ▸ Download centre, files downloaded from the stand-in into a temporary storage folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {

    /**
     * Root of the files the server hands out; the system property stubserver.data overrides the
     * default data directory, and the tests compare downloaded lengths against files under it.
     */
    static final File FILES = new File(System.getProperty("stubserver.data", "stubs/server/data"), "files");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private PanelActivity panel;
    private File sd;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(80);
        panel = FreshApp.start();
        sd = tmp.newFolder("sd");
        // Registers the folder with 100000 total, free and available blocks so space checks pass;
        // e4 depends on a card that has no registered stats being left out of the list.
        ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
        // Downloads land under this folder, for example sd/RenvaRio/songs/10101.mp3 in e2 and e4.
        LastReading.setStoragePath(sd.getPath());
    }

    @After
    public void tearDown() {
        // e5 sets config params; clearing them keeps later tests from reading its MD5 lists.
        MobclickAgent.setConfigParams(null);
        forgetDownloads();
        server.stop();
    }

    /** The download records live as long as the process; a test leaves none behind. */
    static void forgetDownloads() {
        // The manager is built with null arguments; the unfiltered Query lists every record, and
        // column 0 of each row is read as the id passed to remove.
        DownloadManager dm = new DownloadManager(null, null);
        Cursor c = dm.query(new DownloadManager.Query());
        while (c.moveToNext()) dm.remove(c.getLong(0));
        c.close();
    }

    private Fragment content() {
        // Idling first runs pending fragment transactions, so the fragment returned is the page
        // the last click opened rather than the one before it.
        FreshApp.idle();
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Nav ▸ Settings ▸ Download centre ▸ the entry. */
    private Fragment open(int entry) {
        // Nav items are matched by item id equal to the drawable id; the loop has no break, so
        // every matching item is clicked.
        AdapterView<?> grid = (AdapterView<?>) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == R.drawable.nav_settings) grid.performItemClick(null, i, R.drawable.nav_settings);
        }
        // Each content() call idles, so the settings page has its view before the download-centre
        // click, and the next page exists before the entry click.
        content().getView().findViewById(R.id.setting_download_center).performClick();
        content().getView().findViewById(entry).performClick();
        return content();
    }

    /** The row of the page's list whose text contains the words, or null. */
    private static View row(Fragment page, String words) {
        AdapterView<?> list = (AdapterView<?>) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row from its current data, which
            // is why waitUntil can poll row() to see status changes.
            View v = list.getAdapter().getView(i, null, list);
            if (text(v).contains(words)) {
                // The first row whose text contains the words wins; its position is kept in the
                // tag under key R.id.list for click().
                v.setTag(R.id.list, i);
                return v;
            }
        }
        return null;
    }

    private static void click(Fragment page, String words) {
        View v = row(page, words);
        ((AdapterView<?>) page.getView().findViewById(android.R.id.list)).performItemClick(v, (Integer) v.getTag(R.id.list), 0);
    }

    private static String text(View v) {
        // Returning an empty string for null lets text(row(...)) be polled safely before the row
        // exists.
        if (v == null) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Every child's text is followed by '|' and nested groups recurse, so a group holding
            // TextViews "a" and "b" gives "a|b|", and a leaf that is neither a TextView nor a
            // group adds only its separator; this is where the trailing "||" in e3's expected
            // strings comes from.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    @Test
    public void e1DownloadAndDeleteBibleAudio() throws Exception {
        click(open(R.id.setting_music_management), "国语朗读");
        click(content(), "创世记");
        Fragment chapters = content();
        File mp3 = new File(sd, "RenvaRio/chinesebible_hk/mp3/创世记/创世记第1章.mp3");

        // without a network nothing is queued
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the tap shows a dialog, and the query below confirms that nothing
        // was enqueued.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(chapters, "创世记第1章");
        assertEquals("无网络，不下载。o(∩_∩)o", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new DownloadManager(null, null).query(new DownloadManager.Query()).getCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(chapters, "创世记第1章");
        assertTrue(FreshApp.waitUntil(() -> text(row(chapters, "创世记第1章")).equals("创世记第1章(已下载)")));
        assertEquals(new File(FILES, "bible/chinesebible_hk/mp3/创世记/创世记第1章.mp3").length(), mp3.length());

        click(chapters, "创世记第1章");
        // Item 1 of the dialog's list is the delete action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 删除
        assertTrue(FreshApp.waitUntil(() -> text(row(chapters, "创世记第1章")).equals("创世记第1章(点击下载)")));
        assertFalse(mp3.exists());
    }

    @Test
    public void e2DownloadAndSwipeDeleteSong() throws Exception {
        Fragment books = open(R.id.setting_bible_songs);
        // The page only asks for the sync, so the service is created and started here with start
        // id 1; the song count appears in the row once the sync has run.
        Robolectric.buildService(BibleService.class).create().startCommand(0, 1); // the sync the page asks for (M1)
        assertTrue(FreshApp.waitUntil(() -> text(row(books, "创世记")).contains("经文诗歌:0/1首")));
        click(books, "出埃及记");
        assertEquals("本卷书暂时没有经文诗歌 :(", ShadowToast.getTextOfLatestToast());

        click(books, "创世记");
        Fragment songs = content();
        ((SlidingMenu) row(songs, "起初(点击下载)")).getContent().performClick();
        File mp3 = new File(sd, "RenvaRio/songs/10101.mp3");
        assertTrue(FreshApp.waitUntil(() -> row(songs, "起初(已下载)") != null));
        assertEquals(new File(FILES, "bible_songs/10101.mp3").length(), mp3.length());

        // a tap on a downloaded song slides its delete button out
        SlidingMenu item = (SlidingMenu) row(songs, "起初");
        // On a row that is already downloaded, the same tap opens the secondary menu instead, and
        // tapping that menu deletes the file.
        item.getContent().performClick();
        assertTrue(item.isSecondaryMenuShowing());
        item.getMenu().performClick();
        assertEquals("《起初》已删除!", ShadowToast.getTextOfLatestToast());
        assertFalse(mp3.exists());
        assertTrue(FreshApp.waitUntil(() -> row(songs, "起初(点击下载)") != null));
    }

    @Test
    public void e3DownloadQueue() throws Exception {
        click(open(R.id.setting_music_management), "摇滚圣经");
        click(content(), "创世记");
        Fragment chapters = content();
        // The activity's menu item queues every chapter; the wait checks both the first row and
        // the last of the 50 rows.
        shadowOf(panel).clickMenuItem(R.id.menu_chapter_download_all);
        assertTrue(FreshApp.waitUntil(() -> row(chapters, "创世记第1章(已下载)") != null
                && row(chapters, "创世记第50章(点击重新下载)") != null));

        open(R.id.setting_download_management);
        // This entry starts the DownloadList activity instead of pushing a fragment, so the test
        // builds that activity from the recorded intent.
        Intent started = shadowOf(panel).getNextStartedActivity();
        assertEquals(DownloadList.class.getName(), started.getComponent().getClassName());
        DownloadList queue = Robolectric.buildActivity(DownloadList.class, started).setup().get();
        FreshApp.idle();
        ListView list = queue.getListView();
        assertEquals(50, list.getAdapter().getCount());
        // Integer division by 1024 matches the KB figure shown, for example 5000 bytes gives 4KB.
        long kb = new File(FILES, "bible/rock/创世记第1章.mp3").length() / 1024;
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("创世记 第1章 摇滚|已完成  100%  " + kb + "KB / " + kb + "KB||", text(first));
        assertEquals(100, ((android.widget.ProgressBar) first.findViewById(R.id.download_progress)).getProgress());
        assertEquals("创世记 第2章 摇滚|下载失败  0%  0KB||", text(list.getAdapter().getView(1, null, list)));
    }

    @Test
    public void e4MoveDataToAnotherStorage() throws Exception {
        File song = new File(sd, "RenvaRio/songs/10101.mp3");
        // The song is queued directly through the page's static request builder, so the file
        // exists before any storage page is opened.
        panel.getDownloadManager().enqueue(SongsBookFragment.buildDownloadRequest(new Song(10101, "起初")));
        assertTrue(FreshApp.waitUntil(song::exists));
        // The primary card has no registered stats at first, so the storage list below is empty.
        String primary = Environment.getExternalStorageDirectory().getPath();

        // a card that reports no size is not offered
        assertEquals(0, ((ListView) open(R.id.setting_storage_management).getView().findViewById(R.id.list)).getCount());

        // the primary card, too full to take the data
        ShadowStatFs.registerStats(primary, 1000, 1000, 1000);
        // Reopening the page rebuilds the list with the stats just registered; 1000 blocks is too
        // little for the data, so a dialog appears while the file and the storage path stay as
        // they were.
        Fragment page = open(R.id.setting_storage_management);
        ListView list = (ListView) page.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(FreshApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("目标磁盘空间不足")));
        assertTrue(song.exists());
        assertEquals(sd.getPath(), LastReading.getStoragePath());

        // With 100000 blocks the same item now migrates: the path switches to primary, the song is
        // copied at full length and the old RenvaRio folder is removed.
        ShadowStatFs.registerStats(primary, 100000, 100000, 100000);
        list.performItemClick(null, 0, 0);
        assertTrue(FreshApp.waitUntil(() -> "数据迁移成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(primary, LastReading.getStoragePath());
        assertEquals(new File(FILES, "bible_songs/10101.mp3").length(), new File(primary, "RenvaRio/songs/10101.mp3").length());
        assertFalse(new File(sd, "RenvaRio").exists());
    }

    @Test
    public void e5HealthCheckByMd5() throws Exception {
        DownloadManager dm = panel.getDownloadManager();
        File hk = new File(sd, "RenvaRio/chinesebible_hk/mp3/创世记/创世记第1章.mp3");
        File hmr = new File(sd, "RenvaRio/haomuren/mp3/创世记/创世记第1章.mp3");
        // The first argument is the audio version; the assertions below map version 0 to
        // tip_audio_version_0 and version 1 to tip_audio_version_1.
        dm.enqueue(BibleListFragment.buildDownloadRequest(0, 1, 1, hk));
        dm.enqueue(BibleListFragment.buildDownloadRequest(1, 1, 1, hmr));
        assertTrue(FreshApp.waitUntil(() -> hk.exists() && hmr.exists()));

        // the online lists: one MD5 line per chapter; the haomuren file no longer matches its line
        String rest = new String(new char[1188]).replace("\0", "\n0");
        Map<String, String> params = new HashMap<>();
        params.put("audio_hk", FileHelper.md5(new File(FILES, "bible/chinesebible_hk/mp3/创世记/创世记第1章.mp3")) + rest);
        params.put("audio_hmr", "00000000000000000000000000000000" + rest);
        // The health check reads the lists under the keys audio_hk and audio_hmr; no list is given
        // for version 2, so its tip stays empty.
        MobclickAgent.setConfigParams(params);

        View page = open(R.id.setting_health_check).getView();
        page.findViewById(R.id.btn_start).performClick();
        // The button is disabled while a check runs, so its being enabled again marks the end of
        // the check.
        assertTrue(FreshApp.waitUntil(() -> page.findViewById(R.id.btn_start).isEnabled()));
        assertEquals("校验失败0个，正常1个，缺失1188个", ((TextView) page.findViewById(R.id.tip_audio_version_0)).getText().toString());
        assertEquals("校验失败1个，正常0个，缺失1188个", ((TextView) page.findViewById(R.id.tip_audio_version_1)).getText().toString());
        assertEquals("", ((TextView) page.findViewById(R.id.tip_audio_version_2)).getText().toString());
        assertTrue(hk.exists());
        assertFalse("a file that fails the check is deleted", hmr.exists());

        // checked again, and the page left before the check ends
        page.findViewById(R.id.btn_start).performClick();
        // Leaving the page straight after starting the check; the wait only requires the check to
        // finish and re-enable the button on the detached view.
        panel.popContent();
        assertTrue(FreshApp.waitUntil(() -> page.findViewById(R.id.btn_start).isEnabled()));
    }
}
