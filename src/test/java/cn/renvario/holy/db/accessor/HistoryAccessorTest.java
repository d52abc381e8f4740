/*
 * Adds 2001 reading-history entries one at a time and samples the oldest verse location together
 * with the row count, which oldestAndCount reads in one aggregate query. A checkpoint inside the
 * loop and the final checks pin where trimming has and has not happened.
 */
package cn.renvario.holy.db.accessor;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.history.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reading history keeps its newest 1001 rows: every 1000th insert drops the older ones. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAccessorTest {

    private static String oldestAndCount() {
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT MIN(verseLoc), COUNT(*) FROM history", null);
        c.moveToFirst();
        String r = c.getString(0) + " " + c.getInt(1);
        c.close();
        return r;
    }

    @Test
    public void historyIsTrimmedEveryThousandInserts() throws Exception {
        FreshApp.reset();
        // Trace: i runs from 1000 to 3000, 2001 inserts in all. After the 1001st insert (i = 2000)
        // rows 1:1000 to 1:2000 remain, 1001 of them. After the last insert the oldest is 1:2000,
        // again with 1001 rows. Every verse number has four digits, so MIN on the text column
        // matches numeric order.
        for (int i = 1000; i < 3001; i++) {
            History.add("1 1:" + i, History.TO_BIBLE_NEXT);
            if (i == 2000) {
                assertEquals("1 1:1000 1001", oldestAndCount());
            }
        }
        assertEquals("1 1:2000 1001", oldestAndCount());
        // getLatestSimpleHistory(1) yields the newest entry, the last one inserted.
        assertEquals("1 1:3000", HistoryAccessor.getLatestSimpleHistory(1).get(0).verseLoc);
    }
}
