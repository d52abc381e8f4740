/*
 * Keeps the fav table in step with a remote sync by uuid. saveFavs applies incoming favs by status
 * code (1 add, 2 delete, 3 update), getBatchCommitFavs collects every row whose status is not 0
 * and numbers it with a revision above the local maximum, and commitCallback applies the server's
 * responses. Status 0 marks a row with nothing left to send, so remote favs are stored with 0
 * while local changes stay pending until a response updates or deletes them.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

/**
 * Fav专用类
 *
 */
public class FavAccessor extends BaseAccessor {

  private static final String TAG = "FavAccessor";

  //书签表
  public final static String T_FAV = "fav";

  /**
   * 将fav插入到数据中
   */
  public static void saveFavs(ArrayList<Fav> favs) {
    if (ArrayUtils.isEmpty(favs)) {
      return;
    }

    SQLiteDatabase db = ReadDBHelper.get().getDb();
    ContentValues cv = null;
    int rowsAffect = 0;
    try {
      // One transaction covers the batch; if an exception escapes the loop,
      // setTransactionSuccessful is skipped and endTransaction rolls back every change.
      db.beginTransaction();
      //分类处理
      for (Fav f : favs) {
        cv = f.toContentValues();
        int syncStatus = f.getStatus();
        // Status values other than 1, 2 and 3 match no case and the fav is skipped.
        switch (syncStatus) {
          case 1: {//新增
            if (f.isRemote()) {//来源于远端
              // Remote favs are already on the server, so status 0 keeps getBatchCommitFavs from
              // sending them back.
              cv.put("status", 0);
            }
            try {
              db.insertOrThrow(T_FAV, null, cv);
            } catch (SQLException e) {
              if (e instanceof SQLiteConstraintException) {//如果主键冲突
                // A fav whose uuid already exists is overwritten; any other insert failure skips
                // only this fav.
                db.update(T_FAV, cv, "uuid = ?", new String[]{f.getUuid()});
              }
            }
            break;
          }
          case 2: {//删除
            if (f.isRemote()) {//远端删除,直接删除
              // A remote delete removes the row at once, while a local delete keeps the row,
              // updated with the fav's values, so its deletion can still be committed.
              db.delete(T_FAV, "uuid = ?", new String[]{f.getUuid()});
            } else {//本机删除
              db.update(T_FAV, cv, "uuid = ?", new String[]{f.getUuid()});
            }
            break;
          }
          case 3: {//更新
            if (f.isRemote()) {//远端更新
              cv.put("status", 0);
            }

            // update returns the number of changed rows; 0 means no row has this uuid, so the fav
            // is inserted, and a failure there rolls back the batch.
            rowsAffect = db.update(T_FAV, cv, "uuid = ?", new String[]{f.getUuid()});
            if (rowsAffect == 0) {//标准的update,0则表示没有记录
              db.insertOrThrow(T_FAV, null, cv);
            }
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


  //查询最大rev数据
  public static int getMaxRevision() {
    int serverRev = 0;
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      // On an empty table MAX(rev) is NULL; a caught error leaves the result at 0.
      c = db.rawQuery("SELECT MAX(rev) as a FROM fav", null);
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
   * 获取批量同步数据
   */
  public static ArrayList<Fav> getBatchCommitFavs() {
    ArrayList<Fav> favs = null;
    // Revisions continue from the local maximum: with a highest rev of 7 and three pending rows,
    // they get 8, 9 and 10 in cursor order.
    int serverRev = getMaxRevision();
    SQLiteDatabase db = ReadDBHelper.get().getDb();
    Cursor c = null;
    try {
      c = db.rawQuery("SELECT uuid,verse,verseContent,tag,title,deviceId,timestamp,lang,rev,status FROM fav WHERE status <> 0", null);
      // null comes back only when no cursor is obtained; with no pending rows the list is empty.
      if (null == c) return favs;

      favs = new ArrayList<Fav>();
      while (c.moveToNext()) {
        Fav f = new Fav();
        // A pending delete carries only uuid, timestamp, status 2 and its new revision.
        if (getCursorInt(c, "status") == 2) {//如果删除,则只需要uuid,timestamp,rev,status即可
          f.setUuid(getCursorString(c, "uuid"));
          f.setTimestamp(getCursorString(c, "timestamp"));
          f.setStatus(2);
          f.setRevision(++serverRev);
        } else {
          f.setUuid(getCursorString(c, "uuid"));
          f.setVerse(getCursorString(c, "verse"));
          f.setVerseContent(getCursorString(c, "verseContent"));
          f.setTag(getCursorString(c, "tag"));
          f.setTitle(getCursorString(c, "title"));
          f.setDeviceId(getCursorString(c, "deviceId"));
          f.setTimestamp(getCursorString(c, "timestamp"));
          f.setLang(getCursorInt(c, "lang"));
          f.setRevision(++serverRev);
          f.setStatus(getCursorInt(c, "status"));
        }
        favs.add(f);
      }
    } finally {
      closeCursor(c);
    }
    return favs;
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
        int status = n.getStatus();
        // Response status 0 writes the response's values to the row with that uuid, -1 deletes it,
        // and any other status leaves the row untouched.
        switch (status) {
          case 0: {
            cv = n.toContentValues();
            db.update(T_FAV, cv, "uuid = ?", new String[]{n.getUuid()});
            break;
          }
          case -1: {
            db.delete(T_FAV, "uuid = ?", new String[]{n.getUuid()});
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
}
