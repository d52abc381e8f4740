/*
 * Runs the Bible screen under Robolectric with a local StubServer and a shadow media player, and
 * checks the link between the chapter's audio and its verse list. While the audio plays, the verse
 * being read is highlighted blue. The lyric timeline turns a playback time in ms into a lyric
 * index and a list position. setUp and tearDown set up and undo the whole environment for each
 * test: the bindRealServices property, mounted external storage, a 240 s track length for every
 * media source, and the server on port 80. rows and colourOfVerse unwrap the list's header adapter
 * and render a verse's row to read its text colour.
 */
package cn.renvario.holy.fragments.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.model.bible.Verse;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** C6: while the chapter's audio plays, the verse being read is highlighted (assets/lrc timelines). */
@RunWith(RobolectricTestRunner.class)
public class ListenAlongTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // System properties are JVM-wide, so tearDown clears this one again after each test.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 240000 ms, which is long enough to cover the last verse start of
        // Genesis 1 at 237360 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 0));
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The chapter's rows, without the pull-to-refresh header. */
    private static ListAdapter rows(ListView list) {
        // A ListView with header views wraps its adapter in HeaderViewListAdapter; unwrapping it
        // makes position 0 the chapter's first row, so these positions leave out the
        // pull-to-refresh header.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text colour of verse n's row in the chapter list. */
    private static int colourOfVerse(ListView list, int n) {
        ListAdapter adapter = rows(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not a Verse are skipped, and a Verse matches on its id (the verse
            // number), not on its row position.
            if (item instanceof Verse && ((Verse) item).id == n) {
                // Passing a null convertView inflates a fresh row, so the colour comes from the
                // adapter's current state rather than from a recycled on-screen view.
                return ((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_verse)).getCurrentTextColor();
            }
        }
        throw new AssertionError("no verse " + n);
    }

    private static boolean playing(PanelActivity panel) {
        try {
            // Any exception here counts as not playing, so the waitUntil poll keeps trying instead
            // of failing the test.
            return panel.getMusicService().isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theVerseBeingReadIsHighlighted() throws Exception {
        PanelActivity panel = FreshApp.start();
        ListView list = ((BibleFragment) panel.getSupportFragmentManager().findFragmentByTag("BibleFragment")).vListView;
        panel.findViewById(R.id.action_bar_sound).performClick();
        panel.findViewById(R.id.music_play).performClick();
        assertTrue(FreshApp.waitUntil(() -> playing(panel)));
        // idleFor advances the app's clock by 18 s and runs what the playback posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));  // Genesis 1:4 is read from 15.9 s to 20.2 s
        assertEquals(Color.BLUE, colourOfVerse(list, 4));
        assertTrue(Color.BLUE != colourOfVerse(list, 3));
        // This takes the clock to 24 s, past the 20.2 s end of verse 4, so the highlight must have
        // moved on to verse 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Color.BLUE, colourOfVerse(list, 5));
        assertTrue(Color.BLUE != colourOfVerse(list, 4));
    }

    @Test
    public void timelineOfTheChapterAndEdition() throws Exception {
        PanelActivity panel = FreshApp.start();
        BibleFragment bible = (BibleFragment) panel.getSupportFragmentManager().findFragmentByTag("BibleFragment");
        // lrc/0/1_1: the start of each verse of Genesis 1 in ms, 3000 5860 11840 ... 237360
        assertEquals(-1, bible.seekLyricIdx(2999));
        // seekLyricIdx returns the index of the last start that is at or before the time: 2999
        // comes before the first start (-1), 3000 is index 0, and 11839 falls just before the
        // third start, 11840, so it gives 1.
        assertEquals(0, bible.seekLyricIdx(3000));
        assertEquals(1, bible.seekLyricIdx(11839));
        // 237360 is the last start, index 30 (verse 31), and any later time stays on that index.
        assertEquals(30, bible.seekLyricIdx(237360));
        assertEquals(30, bible.seekLyricIdx(600000));
        assertEquals(-1, bible.seekLyricListViewPosition(0));
        // 9000 ms lies between 5860 and 11840, so it maps to lyric index 1; the returned list
        // position then gives verse 2 through the unwrapped adapter.
        assertEquals(2, ((Verse) rows(bible.vListView).getItem(bible.seekLyricListViewPosition(9000))).id);

        // the NIV edition has no timelines
        panel.findViewById(R.id.action_bar_sound).performClick();
        panel.findViewById(R.id.music_langs).performClick();
        // The child view with id 3 in the music panel is the edition button this test picks.
        panel.findViewById(R.id.music_panel).findViewById(3).performClick();
        // Once that edition is chosen, even a time inside Genesis 1's timeline gives -1.
        assertEquals(-1, bible.seekLyricIdx(9000));
    }
}
