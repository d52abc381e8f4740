/*
 * Simulates two pulls of server notes into read.db and checks each stored row by uuid through
 * state, which returns raw, status and rev, or null when the row is absent. The pulled status
 * decides the outcome: 1 and 3 store the note, 2 removes it, and every stored note ends with
 * status 0. getMaxRevision then reports the highest revision among the remaining rows.
 */
package cn.renvario.holy.db.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.service.sync.note.Note;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a pull does to read.db: the server's notes stored as synced, and the revision the next pull asks from. */
@RunWith(RobolectricTestRunner.class)
public class NoteAccessorTest {

    /**
     * Every note built here is marked remote, as a pull would deliver it.
     */
    private static Note remote(String uuid, int status, int rev, String raw) {
        Note n = new Note();
        n.setUuid(uuid);
        n.setStatus(status);
        n.setRevision(rev);
        n.setRaw(raw);
        n.setRemote(true);
        return n;
    }

    private static String state(String uuid) {
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT raw, status, rev FROM note WHERE uuid = ?", new String[]{uuid});
        // Null when no row has the uuid, which is how a removal is detected.
        String s = c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) : null;
        c.close();
        return s;
    }

    @Test
    public void pulledNotesAreStoredAsSyncedAndSetTheNextRevision() throws Exception {
        FreshApp.reset();
        assertEquals(0, NoteAccessor.getMaxRevision()); // an empty table: pull everything

        ArrayList<Note> first = new ArrayList<>();
        first.add(remote("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 1, 1, "甲"));
        first.add(remote("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", 1, 2, "乙"));
        first.add(remote("cccccccccccccccccccccccccccccccc", 1, 3, "丙"));
        // The first pull stores three notes at revisions 1 to 3.
        NoteAccessor.saveNotes(first);

        ArrayList<Note> second = new ArrayList<>();
        second.add(remote("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 1, 4, "甲又加")); // added again: overwrites
        second.add(remote("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", 3, 5, "乙改"));
        second.add(remote("dddddddddddddddddddddddddddddddd", 3, 6, "丁")); // modified, never seen here: added
        // c arrives with status 2 and no raw text, and it is the only note that disappears.
        second.add(remote("cccccccccccccccccccccccccccccccc", 2, 7, null));
        NoteAccessor.saveNotes(second);

        assertEquals("甲又加 0 4", state("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"));
        assertEquals("乙改 0 5", state("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"));
        assertEquals("丁 0 6", state("dddddddddddddddddddddddddddddddd"));
        assertNull(state("cccccccccccccccccccccccccccccccc"));
        // 6 rather than c's 7, because c's row is gone.
        assertEquals(6, NoteAccessor.getMaxRevision());
        assertEquals(0, NoteAccessor.getBatchCommitNotes().size()); // nothing pulled goes back
    }
}
