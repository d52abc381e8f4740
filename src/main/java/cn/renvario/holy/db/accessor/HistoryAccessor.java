/*
 * Records reading history and reads back the newest entries; add trims old rows each time the
 * returned row ID reaches one past a multiple of 1000.
 */
package cn.renvario.holy.db.accessor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.model.read.history.SimpleHistory;

import java.util.ArrayList;

public class HistoryAccessor extends BaseAccessor {

  public static ArrayList<SimpleHistory> getLatestSimpleHistory(int max) {
    // max is also the list's initial capacity, so a negative max throws before the query runs.
    ArrayList<SimpleHistory> histories = new ArrayList<>(max);
    // SQLite's datetime(...,'localtime') converts createDateGmt to local time before it reaches
    // SimpleHistory.time.
    final String sql = "select verseLoc,source, datetime(createDateGmt,'localtime') as timestamp FROM history ORDER BY createDateGmt DESC LIMIT ?";

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      c = db.rawQuery(sql, new String[]{String.valueOf(max)});
      if (null == c) {
        return null;
      }

      while (c.moveToNext()) {
        SimpleHistory sh = new SimpleHistory();
        sh.verseLoc = c.getString(0);
        sh.source = c.getInt(1);
        sh.time = c.getString(2);
        histories.add(sh);
      }
    } finally {
      closeCursor(c);
    }

    return histories;
  }


  public static void add(History history) {
    SQLiteDatabase db = ReadDBHelper.get().getDb();

    long rowID = db.insert("history", null, history.toContentValues());

    // Trimming happens only at row IDs 1001, 2001, 3001 and so on; a failed insert returns -1 and
    // never trims.
    if (rowID != -1 && rowID > 1000 && (rowID % 1000 == 1)) {
      trimHistory(rowID);
    }
  }

  private static void trimHistory(long rowId) {
    // With rowId 2001 this deletes rows whose id is below 1001, keeping ids 1001 through 2001.
    final String TRIM_HISTORY_SQL = "DELETE FROM history WHERE id < " + (rowId - 1000);
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    db.execSQL(TRIM_HISTORY_SQL);
  }
}
