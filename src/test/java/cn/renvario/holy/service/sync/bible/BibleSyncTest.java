/*
 * Runs BibleService against the StubServer on port 80 and checks what one sync stores: a corrected
 * verse text and its revision in the Bible database, and the song list. The first test seeds the
 * Bible database by hand; the second runs with no Bible file at all.
 */
package cn.renvario.holy.service.sync.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.db.accessor.SongAccessor;
import cn.renvario.holy.model.bible.Song;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** M1: on start the app pulls verse corrections and new songs from the server (the stand-in on port 80). */
@RunWith(RobolectricTestRunner.class)
public class BibleSyncTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        // tearDown stops it so the next test can bind port 80 again.
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void verseCorrectionAndNewSongReachTheDatabases() throws Exception {
        // the unpacked Bible text: two verses of the shipped bible_v1.db, at revision 0
        File dir = new File(BibleDBHelper.SANDBOX_DATABASE_PATH);
        dir.mkdirs();
        // Both rows start at revision 0 and status 0, so only a change from the server can raise
        // the maximum revision.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, BibleDBHelper.DATABASE_NAME), null);
        db.execSQL("CREATE TABLE verse (id INTEGER PRIMARY KEY, book INTEGER, chapter INTEGER, verse INTEGER, con TEXT, conEn TEXT, rev INTEGER, status INTEGER)");
        db.execSQL("INSERT INTO verse VALUES (4, 1, 1, 3, '神说：“要有光”，就有了光。', 'And God said, Let there be light: and there was light.', 0, 0)");
        db.execSQL("INSERT INTO verse VALUES (533, 19, 23, 1, '（大卫的诗。）耶和华是我的牧者，我必不至缺乏。', 'The LORD is my shepherd; I shall not want.', 0, 0)");
        db.close();

        App.get().syncBible();
        // Robolectric records started services without running them, so the test builds
        // BibleService from that Intent and delivers the start itself.
        Intent started = shadowOf(App.get()).getNextStartedService();
        assertNotNull("syncBible starts BibleService", started);
        Robolectric.buildService(BibleService.class, started).create().startCommand(0, 1);

        // Polls up to 1000 × 10 ms, about 10 s, idling the main looper each round so posted work
        // runs, until revision 2 is stored.
        for (int i = 0; i < 1000 && BibleDBHelper.get().getMaxRevision() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Cursor c = BibleDBHelper.get().getDb().rawQuery("SELECT con, rev, status FROM verse WHERE id = 533", null);
        c.moveToFirst();
        // The stored text now reads 不致 where the seed had 不至, at revision 2 with status 0.
        assertEquals("（大卫的诗。）耶和华是我的牧者，我必不致缺乏。", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertEquals(0, c.getInt(2));
        c.close();

        ArrayList<Song> songs = SongAccessor.listAll();
        assertEquals(3, songs.size());
        Song john = SongAccessor.match(43, 3).get(0);
        assertEquals(14303, john.songId);
        assertEquals("神爱世人", john.name);
        assertEquals(32, john.md5.length());
    }

    @Test
    public void aSyncBeforeTheBibleTextIsUnpackedStillBringsTheSongs() throws Exception {
        Robolectric.buildService(BibleService.class).create().startCommand(0, 1);
        assertTrue(FreshApp.waitUntil(() -> SongAccessor.listAll().size() == 3));
        // Songs arrive even though no Bible database file exists, and the sync does not create
        // one.
        assertFalse(new File(BibleDBHelper.SANDBOX_DATABASE_PATH, BibleDBHelper.DATABASE_NAME).exists());
    }
}
