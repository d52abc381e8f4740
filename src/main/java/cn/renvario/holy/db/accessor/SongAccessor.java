/*
 * Reads and writes the songs table. Three queries list songs by book and chapter, by book, or all,
 * and each skips rows with status 2. getSongMaxRevision reports the highest stored revision, and
 * save applies a batch of synced songs, keyed by id, in one transaction.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.service.sync.bible.BibleSynchro;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class SongAccessor extends BaseAccessor {
  /**
   * table "songs"
   */
  private static final String T_SONGS = "songs";

  /**
   * Returns an empty list, not null, when there is no cursor or no matching row; each row becomes
   * a Song through Song.from.
   */
  public static ArrayList<Song> match(int book, int chapter) {
    ArrayList<Song> songs = new ArrayList<Song>();

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;

    try {
      String sql = "SELECT * FROM songs WHERE status <> 2 AND book = ? AND chapter = ?";
      c = db
          .rawQuery(sql, new String[] { String.valueOf(book), String.valueOf(chapter) });

      if (c == null)
        return songs;

      while (c.moveToNext()) {
        songs.add(Song.from(c));
      }
    } finally {
      closeCursor(c);
    }

    return songs;
  }
  
  public static ArrayList<Song> listBook(int book) {
    ArrayList<Song> songs = new ArrayList<Song>();

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;

    try {
      String sql = "SELECT * FROM songs WHERE status <> 2 AND book = ? ";
      c = db
          .rawQuery(sql, new String[] { String.valueOf(book) });

      if (c == null)
        return songs;

      while (c.moveToNext()) {
        songs.add(Song.from(c));
      }
    } finally {
      closeCursor(c);
    }

    return songs;
  }
  
  public static ArrayList<Song> listAll() {
    ArrayList<Song> songs = new ArrayList<Song>();

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;

    try {
      String sql = "SELECT * FROM songs WHERE status <> 2";
      c = db.rawQuery(sql, null);

      if (c == null)
        return songs;

      while (c.moveToNext()) {
        songs.add(Song.from(c));
      }
    } finally {
      closeCursor(c);
    }

    return songs;
  }
  
  /**
   * Returns -1 only when no result row is available; otherwise the aggregate's single row is read
   * by column index.
   */
  public static int getSongMaxRevision() {
    int rev = -1;
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      c = db.rawQuery("SELECT MAX(rev) as a FROM songs", null);
      if (c != null && c.moveToFirst()) {
        rev = c.getInt(0);
      }
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return rev;
  }
  
  /**
   * Applies songs by status: 1 inserts, updating on a constraint conflict; 3 updates, inserting
   * when no row matched; 2 deletes; any other status is skipped.
   */
  public static void save(ArrayList<BibleSynchro.Song> songs) {
    if (ArrayUtils.isEmpty(songs)) {
      return;
    }

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    try {
      db.beginTransaction();
      for (BibleSynchro.Song v : songs) {
        ContentValues values = v.toContentValues();

        switch (v.status) {
        case 1:
          try {
            db.insertOrThrow(SongAccessor.T_SONGS, null, values);
          } catch (SQLException e) {
            if (e instanceof SQLiteConstraintException) {
              db.update(SongAccessor.T_SONGS, values, "id = ?", new String[] { String.valueOf(v.id) });
            } else {
              // Any other SQL error is rethrown to the outer catch, so the transaction is not
              // marked successful and the whole batch is rolled back.
              throw e;
            }
          }
          break;

        case 3:
          int rowsAffect = db.update(SongAccessor.T_SONGS, values, "id = ?",
              new String[] { String.valueOf(v.id) });
          if (rowsAffect == 0) {
            db.insertOrThrow(SongAccessor.T_SONGS, null, values);
          }
          break;

        case 2:
          db.delete(SongAccessor.T_SONGS, "id = ?", new String[] { String.valueOf(v.id) });
          break;
        }// end switch
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {}
    catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }
}
