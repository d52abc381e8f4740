/*
 * Manages the note table for both the editing screens and the remote sync. User actions go through
 * save, update and delete, which set status to new, a transformed update value, or a pending
 * delete instead of removing the row at once. The sync side mirrors the fav accessor: saveNotes
 * applies incoming notes by status, getBatchCommitNotes gathers pending rows with fresh revisions,
 * and commitCallback clears or removes them by uuid. Listing, search and next/previous navigation
 * all skip status 2 rows and share one order: rank descending, then local timestamp descending.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.service.sync.note.Note;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

/**
 * Note笔记的select，update，远端逻辑等Accessor
 * <p/>
 */

public class NoteAccessor extends BaseAccessor {

  private static final String TAG = "NoteAccessor";

  //note表名
  public final static String T_NOTE = "note";

  /**
   * Names the same table as T_NOTE; the sync methods use T_NOTE and the user-facing queries use
   * TABLE_NAME.
   */
  private static final String TABLE_NAME = "note";

  /**
   * 将note插入到数据中
   */
  public static void saveNotes(ArrayList<Note> notes) {
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    saveNotes(db, notes);
  }

  /**
   * Taking the database as a parameter lets a caller apply notes to a handle it already holds; the
   * one-argument form uses the shared ReadDBHelper database.
   */
  public static void saveNotes(SQLiteDatabase db, ArrayList<Note> notes) {
    if (ArrayUtils.isEmpty(notes)) {
      return;
    }

    ContentValues cv = null;
    int rowsAffect = 0;
    try {
      // One transaction covers the batch, so a failure escaping the loop rolls back every note in
      // it.
      db.beginTransaction();
      //分类处理
      for (Note n : notes) {
        cv = n.toContentValues();
        int noteStatus = n.getStatus();
        // Status 1 adds, 2 deletes and 3 updates; any other value is skipped.
        switch (noteStatus) {
          case 1: {//新增
            if (n.isRemote()) {//来源于远端
              // Remote notes are already on the server, so status 0 keeps them out of the next
              // batch commit.
              cv.put("status", 0);
            }
            try {
              db.insertOrThrow(T_NOTE, null, cv);
            } catch (SQLException e) {
              // An existing uuid is overwritten; any other insert failure skips only this note.
              if (e instanceof SQLiteConstraintException) {//如果主键冲突
                db.update(T_NOTE, cv, "uuid = ?", new String[]{n.getUuid()});
              }
            }
            break;
          }
          case 2: {//删除
            // A remote delete removes the row at once; a local delete keeps the row with the
            // note's values so the deletion can still be committed.
            if (n.isRemote()) {//服务器端删除,直接删除
              db.delete(T_NOTE, "uuid = ?", new String[]{n.getUuid()});
            } else {//本机删除
              db.update(T_NOTE, cv, "uuid = ?", new String[]{n.getUuid()});
            }
            break;
          }
          case 3: {//更新
            if (n.isRemote()) {//远端更新
              cv.put("status", 0);
            }

            // Zero changed rows means no note has this uuid, so it is inserted; a failed insert
            // here rolls back the batch.
            rowsAffect = db.update(T_NOTE, cv, "uuid = ?", new String[]{n.getUuid()});
            if (rowsAffect == 0) {//标准的update,0则表示没有记录
              db.insertOrThrow(T_NOTE, null, cv);
            }
            break;
          }
        }
      }
      db.setTransactionSuccessful();
    } catch (SQLException se) {
      // Unlike the fav and article batches, a SQLException reaches the caller, after the finally
      // block has ended the transaction without success.
      throw se;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }


  //查询最大rev数据
  public static int getMaxRevision() {
    int serverRev = 0;
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      // An empty table gives NULL; a caught error leaves the result at 0.
      c = db.rawQuery("SELECT MAX(rev) as a FROM " + T_NOTE, null);
      if (c != null && c.moveToNext()) {
        serverRev = c.getInt(0);
      }
    } catch (SQLException se) {
    } catch (Exception e) {
    } finally {
      closeCursor(c);
    }
    return serverRev;
  }


  /**
   * 获取批量同步Note数据
   */
  public static ArrayList<Note> getBatchCommitNotes() {
    ArrayList<Note> notes = null;

    // Pending notes get consecutive revisions above the local maximum, e.g. with max rev 4 and two
    // pending rows they get 5 and 6.
    int serverRev = getMaxRevision();

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      c = db.rawQuery("SELECT uuid,verses,rank,method,raw,summary,deviceId,timestamp,rev,status FROM note WHERE status <> 0", null);
      // null only when no cursor is obtained; no pending notes gives an empty list.
      if (null == c) return notes;

      notes = new ArrayList<>();
      while (c.moveToNext()) {
        Note n = new Note();
        // A pending delete sends only uuid, timestamp, status 2 and its new revision.
        if (getCursorInt(c, "status") == 2) {//如果删除,则只需要uuid,timestamp,rev,status即可
          n.setUuid(getCursorString(c, "uuid"));
          n.setTimestamp(getCursorString(c, "timestamp"));
          n.setStatus(2);
          n.setRevision(++serverRev);
        } else {
          n.setUuid(getCursorString(c, "uuid"));
          n.setVerses(getCursorString(c, "verses"));
          n.setRank(getCursorInt(c, "rank"));
          n.setMethod(getCursorInt(c, "method"));
          n.setRaw(getCursorString(c, "raw"));
          n.setSummary(getCursorString(c, "summary"));
          n.setDeviceId(getCursorString(c, "deviceId"));
          n.setTimestamp(getCursorString(c, "timestamp"));
          n.setRevision(++serverRev);
          n.setStatus(getCursorInt(c, "status"));
        }
        notes.add(n);
      }
    } finally {
      closeCursor(c);
    }
    return notes;
  }

  /**
   * 远端commit回调
   */
  public static void commitCallback(ArrayList<CommitResponse> commitResponses) {
    if (ArrayUtils.isEmpty(commitResponses)) {
      return;
    }

    ContentValues cv = null;
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    try {
      db.beginTransaction();
      for (CommitResponse n : commitResponses) {
        int noteStatus = n.getStatus();
        // Status 0 writes the response's values to the note with that uuid, -1 deletes it, and
        // other values leave it alone.
        switch (noteStatus) {
          case 0: {
            cv = n.toContentValues();
            db.update(T_NOTE, cv, "uuid = ?", new String[]{n.getUuid()});
            break;
          }
          case -1: {
            db.delete(T_NOTE, "uuid = ?", new String[]{n.getUuid()});
            break;
          }
        }
      }
      db.setTransactionSuccessful();
    } catch (SQLException se) {
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }


  /**
   * 列出所有笔记
   */
  public static ArrayList<Note> listAll() {
    ArrayList<Note> notes = null;

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      // Notes marked deleted are hidden; this ordering is the one navId walks for nextId.
      c = db.rawQuery("SELECT id,uuid,verses,method,rank,raw,summary,deviceId,datetime(timestamp,'localtime') as timestamp,status,rev FROM note WHERE status <> 2 ORDER BY rank DESC,datetime(timestamp,'localtime') DESC", null);
      if (c == null) return notes;

      notes = new ArrayList<>();
      while (c.moveToNext()) {
        Note n = from(c);
        notes.add(n);
      }
    } finally {
      closeCursor(c);
    }
    return notes;
  }

  public static ArrayList<Note> search(String words) {
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    ArrayList<Note> notes = new ArrayList<>();
    Cursor c = null;
    try {
      String strSQL = "";
      // Each space-separated word must appear in the summary, e.g. "grace faith" adds two LIKE
      // clauses with "%grace%" and "%faith%"; an empty word, as from a double space, becomes "%%"
      // and matches every non-null summary.
      String[] keywords = words.split(" ");
      String[] args = new String[keywords.length];
      for (int i = 0; i < keywords.length; i++) {
        strSQL = strSQL + " AND summary LIKE ? ";
        args[i] = "%" + keywords[i] + "%";
      }
      String str = "SELECT id,uuid,verses,method,rank,raw,summary,deviceId,datetime(timestamp,'localtime') as timestamp,status,rev FROM " + TABLE_NAME + " WHERE status <> 2 " + strSQL + " ORDER BY rank DESC,datetime(timestamp,'localtime') DESC";
      c = db.rawQuery(str, args);
      while (c.moveToNext()) {
        notes.add(from(c));
      }
    } finally {
      closeCursor(c);
    }

    return notes;
  }

  /**
   * Reads columns by name, so the query must select all eleven, with timestamp already converted
   * to local time as the listing queries do.
   */
  public static Note from(Cursor c) {
    Note note = new Note();
    note.setId(getCursorInt(c, "id"));
    note.setUuid(getCursorString(c, "uuid"));
    note.setDeviceId(getCursorString(c, "deviceId"));
    note.setStatus(getCursorInt(c, "status"));
    note.setRevision(getCursorInt(c, "rev"));
    note.setVerses(getCursorString(c, "verses"));
    note.setSummary(getCursorString(c, "summary"));
    note.setRaw(getCursorString(c, "raw"));
    note.setMethod(getCursorInt(c, "method"));
    note.setRank(getCursorInt(c, "rank"));
    note.setTimestamp(getCursorString(c, "timestamp"));
    return note;
  }

  public static void delete(Note note) {
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    // When the transform returns -1 the row is removed; any other result marks it status 2 so the
    // deletion can be committed later.
    int mode = SyncBase.syncStateTransform(note.getStatus(), 2);
    if (mode == -1) {//真删除
      db.delete(TABLE_NAME, " id = " + note.getId(), null);
    } else {
      ContentValues cv = new ContentValues();
      cv.put("status", 2);
      db.update(TABLE_NAME, cv, "id = " + note.getId(), null);
    }
  }

  public static void markAsHighestRank(Note note) {
    // SQL adds one and the code adds one more, so a highest rank of 4 gives the note rank 6; rows
    // of every status count, and only the Note object changes, not the table.
    final String sql = "SELECT MAX(rank) + 1 AS seed FROM note";
    ReadDBHelper dbHelper = ReadDBHelper.get();
    SQLiteDatabase db = dbHelper.getDb();
    Cursor c = db.rawQuery(sql, null);
    try {
      if (c.moveToFirst()) {
        note.setRank(c.getInt(0) + 1);
      }
    } finally {
      closeCursor(c);
    }
  }

  public static boolean update(Note note) {
    ContentValues cv = new ContentValues();
    cv.put("verses", note.getVerses());
    cv.put("method", note.getMethod());
    cv.put("rank", note.getRank());
    cv.put("raw", note.getRaw());
    cv.put("summary", note.getSummary());
    // status comes from the sync state transform, so an edit can leave the note pending; uuid and
    // timestamp are not written.
    int newStatus = SyncBase.syncStateTransform(note.getStatus(), 3);
    cv.put("status", newStatus);
    cv.put("deviceId", note.getDeviceId());

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    // True when at least one row has the note's id.
    return db.update(TABLE_NAME, cv, "id = " + note.getId(), null) > 0;
  }

  public static long save(Note note) {//返回新记录ID
    ContentValues cv = new ContentValues();
    // A note without a uuid gets a fresh hyphen-free one, so every saved row can be matched by
    // uuid during sync.
    cv.put("uuid", TextUtils.isEmpty(note.getUuid()) ? genShorterUUID() : note.getUuid());
    cv.put("verses", note.getVerses());
    cv.put("method", note.getMethod());
    cv.put("rank", note.getRank());
    cv.put("raw", note.getRaw());
    cv.put("summary", note.getSummary());
    // Status 1 marks the note as new, so getBatchCommitNotes picks it up.
    cv.put("status", 1);
    cv.put("deviceId", note.getDeviceId());

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    // SQLiteDatabase.insert returns -1 when the insert fails.
    return db.insert(TABLE_NAME, null, cv);
  }

  private static int navId(int id, boolean isNext) {
    int res = -1;
    Cursor c = null;
    // DESC matches the listAll order, so next means the note after this one on screen; ASC
    // reverses it, e.g. listed ids 5, 3, 9 give nextId(3) = 9 and prevId(3) = 5.
    String dir = isNext ? "DESC" : "ASC";
    try {
      ReadDBHelper dbHelper = ReadDBHelper.get();
      c = dbHelper.getDb().rawQuery("SELECT id FROM " + TABLE_NAME + " WHERE status <> 2 ORDER BY rank " + dir + ",datetime(timestamp,'localtime') " + dir, null);
      while (c.moveToNext()) {
        // Returns -1 when the id is not among the listed notes or is the last one in this
        // direction.
        if (id == c.getInt(0)) {
          if (c.moveToNext()) {
            return c.getInt(0);
          } else {
            return res;
          }
        }
      }
    } finally {
      closeCursor(c);
    }

    return res;
  }


  public static int nextId(Note note) {
    return navId(note.getId(), true);
  }

  public static int prevId(Note note) {
    return navId(note.getId(), false);
  }

  public static Note get(int id) {
    Note note = null;
    Cursor c = null;
    try {
      ReadDBHelper dbHelper = ReadDBHelper.get();
      // null when no note has this id; deleted notes are still returned here.
      c = dbHelper.getDb().rawQuery("SELECT id,uuid,verses,method,rank,raw,summary,deviceId,datetime(timestamp,'localtime') as timestamp,status,rev FROM " + TABLE_NAME + " WHERE id = " + id, null);
      if (c.moveToNext()) {
        note = from(c);
      }
    } finally {
      closeCursor(c);
    }

    return note;
  }


}
