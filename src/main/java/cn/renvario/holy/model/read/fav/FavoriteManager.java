/*
 * Writes and reads single-verse rows of the favorite table for one chapter. batchAdd inserts one
 * row per verse and batchDelete removes rows by id, each inside one transaction, so a failure part
 * way leaves no change. listAll returns every row, newest id first, with no status filter.
 */
package cn.renvario.holy.model.read.fav;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.bible.Verse;
import cn.renvario.holy.model.read.Base;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager extends Base {

	private Chapter mChapter;

    private static final String TABLE_NAME = "favorite";

	public FavoriteManager(ReadDBHelper dbHelper, Chapter chapter) {
		mDbHelper = dbHelper;
        mChapter = chapter;
        if (mDbHelper == null) throw new IllegalStateException("NO DB,NO DATA");
        if (mChapter == null) throw new IllegalStateException("NO Chapter,NO DATA");
	}


    public void batchAdd(List<Verse> selectedVerseIds) {

		String sql = "INSERT INTO " + TABLE_NAME + " (uuid,book,bookName,chapter,verse,verseContent,sessionId) VALUES (?,?,?,?,?,?,?); ";

		int book = mChapter.book.id;
        String bookName = mChapter.book.abbr;
		int chapter = mChapter.id;
		// One millisecond timestamp for the whole call marks all its rows as one session.
		long sessionId = System.currentTimeMillis();
		SQLiteDatabase db = mDbHelper.getDb();
		db.beginTransaction();
		try {
            for (Verse verse : selectedVerseIds) {
            	// When the inherited uuid is set, every row gets that same value; otherwise each
            	// row gets its own generated UUID.
            	db.execSQL(sql, new Object[] { TextUtils.isEmpty(uuid) ? genShorterUUID() : uuid, book, bookName, chapter, verse.id, verse.content, sessionId });
            }
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void batchDelete(List<Favorite> favs) {

		String sql = "DELETE FROM " + TABLE_NAME + " WHERE id = ?;";

		SQLiteDatabase db = mDbHelper.getDb();
		db.beginTransaction();
		try {
            for (Favorite f : favs) {
				// Deletes by database id, so each Favorite needs the id it was read with.
				db.execSQL(sql, new Object[] { f.id });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public static ArrayList<Favorite> listAll() {
        ArrayList<Favorite> notes = new ArrayList<Favorite>();
		Cursor c = null;
		try {
            ReadDBHelper dbHelper = ReadDBHelper.get();
			// SQLite converts the timestamp to local time before Favorite.from reads it.
			c = dbHelper.getDb().rawQuery("SELECT id,uuid,book,bookName,chapter,verse,verseContent,sessionId,deviceId,datetime(timestamp,'localtime') as timestamp,status FROM " + TABLE_NAME + " ORDER BY id DESC", null);
			while (c.moveToNext()) {
                notes.add(Favorite.from(c));
			}

		} finally {
			close(c);
		}
		return notes;

	}
	
}
