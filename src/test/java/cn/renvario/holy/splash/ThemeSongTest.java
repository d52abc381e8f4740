/*
 * Walks from the navigation grid to the settings page and opens the theme song panel, with the
 * StubServer on port 80 serving the song. It checks the panel's lyric line and buttons through the
 * not-downloaded, downloading and playing states, then checks that a tap pauses it. tearDown
 * removes the downloaded song and unpauses the Choreographer, so later tests start without the
 * file and with frames running.
 */
package cn.renvario.holy.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.view.SongPanelTest;
import cn.renvario.holy.providers.DownloadManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** D4: Nav ▸ Settings ▸ theme song: the song is downloaded from the page, then plays with its lyrics. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSongTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 30000 ms duration with a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
        new DownloadManager(null, null).remove(DownloadManager.allocateSongId(23772));
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void themeSongPage() throws Exception {
        PanelActivity panel = FreshApp.start();
        AdapterView<?> grid = (AdapterView<?>) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getCount(); i++) {
            // Clicks the grid item whose adapter id is the settings icon drawable, passing that
            // same id to performItemClick.
            if (grid.getAdapter().getItemId(i) == R.drawable.nav_settings) grid.performItemClick(null, i, R.drawable.nav_settings);
        }
        FreshApp.idle();
        panel.findViewById(R.id.setting_theme_song_wrapper).performClick();
        View page = panel.getWindow().getDecorView();
        assertTrue(FreshApp.waitUntil(() -> page.findViewById(R.id.song_lyric) != null
                && "《牵我的手》尚未下载".equals(SongPanelTest.lyricLine(page))));
        ShadowChoreographer.setPaused(true);  // see SongPanelTest.start

        page.findViewById(R.id.song_lyric).performClick();
        FreshApp.idle();
        assertEquals("《牵我的手》下载中...", SongPanelTest.lyricLine(page));
        assertTrue(SongPanelTest.await(() -> SongPanelTest.showsPause(page)));
        assertEquals("牵我的手", ((TextView) page.findViewById(R.id.song_title)).getText().toString());
        assertEquals("读经小组", ((TextView) page.findViewById(R.id.song_artist)).getText().toString());
        // Advancing the paused main looper by 2 s runs the lyric updates due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("走过每一天", SongPanelTest.lyricLine(page));

        // A tap on play while the song is playing pauses it, so the button no longer shows the
        // pause state.
        page.findViewById(R.id.song_play).performClick();
        FreshApp.idle();
        assertFalse(SongPanelTest.showsPause(page));
    }
}
