/*
 * Drives the chapter song panel against a local StubServer and checks three things: the panel's
 * title, artist and highlighted lyric line during play and pause, downloading a missing MP3, and
 * sharing the song. start() launches the app and runs every started BibleService at once so the
 * song catalogue fills. It can also copy the MP3 into song storage first, and then moves the clock
 * 3 s so the first song loads. The Choreographer stays paused from then on, so tests move the main
 * looper themselves, and await steps it a frame at a time while polling. lyricLine reads the
 * LyricView's lyric by reflection, and showsPause checks which drawable the play button shows.
 * tearDown stops the server, removes song 10101's download, clears the recorded shares and resumes
 * the Choreographer.
 */
package cn.renvario.holy.fragments.bible.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.db.accessor.SongAccessor;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.sync.bible.BibleService;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.view.lyric.Lyric;
import cn.renvario.holy.view.lyric.LyricView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * D1-D3: the songs of the chapter in the slide-up panel. The catalogue comes from the Bible sync
 * (M1), the MP3s (with ID3 title, artist and lyrics) from the stand-in of d.songs.example.
 */
@RunWith(RobolectricTestRunner.class)
public class SongPanelTest {

    /**
     * The data root comes from the stubserver.data property or a default path; its files folder
     * holds the MP3 that is copied in and that downloads are compared with.
     */
    static final File FILES = new File(System.getProperty("stubserver.data", "stubs/server/data"), "files");

    private StubServer server;
    /**
     * Set only by start(), so tap and text need start() to run first.
     */
    private View songs;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 30 s length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
        // Removes the download of song 10101, the song these tests copy in or download.
        new DownloadManager(null, null).remove(DownloadManager.allocateSongId(10101));
        // The shares are kept in a static list, so clearing it lets shareTheSong read its own
        // share at index 0.
        UMSocialService.getShares().clear();
        ShadowChoreographer.setPaused(false);
    }

    /**
     * A new install on Genesis 1 whose start-up Bible sync has brought the song catalogue; the
     * chapter's first song is loaded into the panel 3 s after the chapter.
     */
    private PanelActivity start(boolean downloadedBefore) throws Exception {
        PanelActivity panel = FreshApp.start();
        Intent sync;
        // Every started service intent is drained; only BibleService is actually run, with start
        // id 1, and the other intents are dropped.
        while ((sync = shadowOf(App.get()).getNextStartedService()) != null) {
            if (sync.getComponent().getClassName().equals(BibleService.class.getName())) {
                Robolectric.buildService(BibleService.class, sync).create().startCommand(0, 1);
            }
        }
        // Waits until the catalogue holds exactly one song for book 1, chapter 1.
        assertTrue(FreshApp.waitUntil(() -> SongAccessor.match(1, 1).size() == 1));
        if (downloadedBefore) {  // as from the download centre
            // Files.copy without options throws if the target already exists, so no song file may
            // be left from an earlier test.
            Files.copy(new File(FILES, "bible_songs/10101.mp3").toPath(), Storage.getSongFile(10101).toPath());
        }
        // the cover's endless rotation would otherwise fast-forward the host's clock; paused, the
        // frames are drawn as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // The panel loads the chapter's first song 3 s after the chapter, so the clock is moved
        // past that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        songs = panel.findViewById(R.id.song_panel);
        assertTrue(await(() -> lyricLine(songs) != null));  // the MP3's tag is read in the background
        return panel;
    }

    /**
     * FreshApp.waitUntil with the host's clock moving a frame at a time, which the paused
     * frames need to be drawn (and the main looper to go on).
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds: 8 s of app time in 16 ms frames, with at least 5 s of real time
        // spent sleeping.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives background threads, such as the tag reader, time to post back
            // to the looper.
            Thread.sleep(10);
        }
        return false;
    }

    private void tap(int id) {
        songs.findViewById(id).performClick();
        FreshApp.idle();
    }

    private String text(int id) {
        return ((TextView) songs.findViewById(id)).getText().toString();
    }

    /** The lyric line the panel highlights, null before there are lyrics. */
    public static String lyricLine(View root) {
        LyricView view = (LyricView) root.findViewById(R.id.song_lyric);
        try {
            // mLyric is private, so it is read by reflection; if it is renamed, this turns into an
            // AssertionError.
            Field f = LyricView.class.getDeclaredField("mLyric");
            f.setAccessible(true);
            Lyric lyric = (Lyric) f.get(view);
            // The highlighted line is the lyric list entry at the view's current index.
            return lyric == null ? null : lyric.list.get(view.index).getContent();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean showsPause(View root) {
        // The play button's drawable is told apart by the resource it was created from.
        return shadowOf(((ImageView) root.findViewById(R.id.song_play)).getDrawable()).getCreatedFromResId() == R.drawable.music_pause;
    }

    @Test
    public void chapterSongPlaysWithItsLyrics() throws Exception {
        PanelActivity panel = start(true);
        // The title and artist come from the MP3's tag, and before playback the first lyric line
        // is highlighted.
        assertEquals("起初", text(R.id.song_title));
        assertEquals("读经小组", text(R.id.song_artist));
        assertEquals("起初　神创造天地", lyricLine(songs));
        tap(R.id.song_play);
        assertTrue(showsPause(songs));
        // Two seconds of playback move the highlight to the second line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("神说要有光", lyricLine(songs));
        tap(R.id.song_play);
        assertTrue(!showsPause(songs));
        // After the pause, the highlight is back on the first line.
        assertEquals("起初　神创造天地", lyricLine(songs));

        // Genesis 2 has no song
        panel.findViewById(R.id.nav_right).performClick();
        FreshApp.idle();
        assertEquals(App.get().getString(R.string.no_song), text(R.id.song_title));
        // INVISIBLE hides the share button but keeps its space in the layout.
        assertEquals(View.INVISIBLE, songs.findViewById(R.id.song_share).getVisibility());
    }

    @Test
    public void downloadMissingSongFromThePanel() throws Exception {
        start(false);
        // With no file in storage, the lyric area shows the not-downloaded message.
        assertEquals("《起初》尚未下载", lyricLine(songs));

        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, a tap only shows the toast; the saved info is put back so the
        // next tap can download.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(R.id.song_lyric);
        assertEquals("似乎没有网络~", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        tap(R.id.song_lyric);
        // While the download runs, the lyric area shows the downloading message.
        assertEquals("《起初》下载中...", lyricLine(songs));
        // Once the download ends, playback starts on its own, which shows as the pause icon.
        assertTrue(await(() -> showsPause(songs)));
        assertEquals("读经小组", text(R.id.song_artist));
        // the file is whole: its MD5 is the one the catalogue gave
        String md5 = SongAccessor.match(1, 1).get(0).md5;
        // The stored file and the served file must both match the catalogue's MD5, which shows the
        // download is complete and unchanged.
        assertEquals(md5, FileHelper.md5(Storage.getSongFile(10101)));
        assertEquals(md5, FileHelper.md5(new File(FILES, "bible_songs/10101.mp3")));
    }

    @Test
    public void shareTheSong() throws Exception {
        PanelActivity panel = start(true);
        tap(R.id.song_share);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(share).clickOnItem(0);  // 微信
        // The first item sends a share that UMSocialService records, with the platform, the song
        // title and a target address.
        UMSocialService.Share sent = UMSocialService.getShares().get(0);
        assertEquals(SHARE_MEDIA.WEIXIN, sent.platform);
        assertEquals("起初", sent.media.getTitle());
        assertEquals("http://www.zanmeishi.com/song/10101.html", sent.media.getTargetUrl());

        tap(R.id.song_share);
        share = ShadowAlertDialog.getLatestAlertDialog();
        // The last item is "more", which starts a chooser whose wrapped intent carries the title
        // and the MP3's address as text.
        shadowOf(share).clickOnItem(share.getListView().getCount() - 1);  // 更多
        Intent chooser = shadowOf(panel).getNextStartedActivity();
        assertEquals("起初\nhttp://d.songs.example/bible_songs/10101.mp3",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
