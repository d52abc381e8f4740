/*
 * Gives the whole process access to a prebuilt Bible SQLite file in the app's databases directory.
 * The file is opened by path, not through the helper's create and upgrade callbacks. The singleton
 * constructor opens the file read-write and deletes it from disk if it has no verse table. Callers
 * go through getDb, which reopens the handle when it is null or closed. They then read the highest
 * verse revision, apply batches of verse updates, or run fixed corrections on book names.
 */
package cn.renvario.holy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import cn.renvario.holy.App;
import cn.renvario.holy.model.ISystemCode;
import cn.renvario.holy.service.sync.bible.BibleSynchro;
import cn.renvario.holy.util.ArrayUtils;

import java.io.File;
import java.util.ArrayList;

public class BibleDBHelper extends SQLiteOpenHelper implements ISystemCode {

	/**
	 * Lazily created instance shared by every caller of get.
	 */
	private static BibleDBHelper thiz;

	/**
	 * Handle opened by file path; stays null when opening fails, which is why callers check getDb
	 * for null.
	 */
	private SQLiteDatabase mDb;
    private static final String T_VERSE				= "verse";

    private BibleDBHelper(Context c) {
        super(c, DATABASE_NAME, null, 1);
        try {

            // Opening the file directly instead of through getWritableDatabase means onCreate and
            // onUpgrade never run; any failure, including a missing file, is swallowed and leaves
            // mDb null.
            mDb = SQLiteDatabase.openDatabase(new File(SANDBOX_DATABASE_PATH, DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            ensureTableExist();
        } catch (Exception e) {

        }
    }

	/**
	 * Built once, when the class loads, from the data directory and package name, giving a path
	 * like /data/data/<package>/databases/; App.get() must already return the application at that
	 * point.
	 */
	public static String SANDBOX_DATABASE_PATH = Environment
			.getDataDirectory().getAbsolutePath()
			+ "/data/"
			+ App.get().getPackageName()
			+ "/databases/";
	public static String DATABASE_NAME = "bible_v1.db";

	private BibleDBHelper() {
		this(App.get());
	}

	/**
	 * The constructor never throws, so a failed open still yields an instance whose getDb may
	 * return null.
	 */
	public static BibleDBHelper get() {
		if (thiz == null) thiz = new BibleDBHelper();
		return thiz;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// nothing to create, the database file is opened directly
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// here we do nothing
	}

    private void ensureTableExist() {
        try {

            // Counts sqlite_master entries for a table named verse, ignoring case; zero means the
            // file lacks the table the queries below need.
            String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='verse' COLLATE NOCASE";
            Cursor cursor = null;

            try {
                cursor = mDb.rawQuery(sql, null);
                // A null cursor, no row, or a count below one all lead to the file on disk being
                // deleted.
                if (cursor == null || !cursor.moveToFirst() || cursor.getInt(0) < 1) {
                    File f = new File(SANDBOX_DATABASE_PATH, DATABASE_NAME);
                    f.delete();
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
    }



	@Override
	public void close() {
		if (mDb != null && mDb.isOpen()) {
		}
	}
	
	/**
	 * open runs first, so a closed or never-opened handle is retried on each access; the result is
	 * null if the file still can't be opened.
	 */
	public SQLiteDatabase getDb() {
		open();
		return mDb;
	}
	
	public boolean open() {
		// False is returned both when the handle is already open and when opening fails, so true
		// only means a new handle was just opened.
		if (mDb != null && mDb.isOpen()) return false;
		try {
			mDb = SQLiteDatabase.openDatabase(new File(SANDBOX_DATABASE_PATH, DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			return true;
		} catch (Exception e) {
		}
		return false;

	}

    /**
     * Returns -1 when the database can't be opened or the query yields no row.
     */
    public int getMaxRevision() {
        int rev = -1;
        Cursor c = null;
        if (getDb() == null) return rev;
        try {
            // The single aggregate row is read by column index 0; the alias a is not used for
            // lookup.
            String sql = "SELECT MAX(rev) as a FROM " + T_VERSE;
            c = getDb().rawQuery(sql, null);
            if (c != null && c.moveToFirst()) rev = c.getInt(0);
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return rev;
    }

    /**
     * Only verses with status 3 are written: they are updated by id with status reset to 0, and
     * other statuses are skipped. An empty list, or a database that can't be opened, returns before
     * any transaction. Any exception skips setTransactionSuccessful, so the whole batch rolls back.
     */
    public void save(ArrayList<BibleSynchro.Verse> verses) {
        if (ArrayUtils.isEmpty(verses)) return;

        SQLiteDatabase db = getDb();
        if (db == null) return;
        try {
            db.beginTransaction();
            for (BibleSynchro.Verse v : verses) {
                // Column values come from the verse first; status is then overridden so the stored
                // row gets 0.
                ContentValues values = v.toContentValues();
                switch (v.status) {
                    case 3:
                        values.put("status", Integer.valueOf(0));
                        // Rows are matched by id only; an id with no row changes nothing and
                        // nothing is inserted.
                        db.update(T_VERSE, values, "id = ?", new String[]{String.valueOf(v.id)});
                        break;

                }
            }

            db.setTransactionSuccessful();
        } catch (SQLException ignored) {

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs even after an exception; if setTransactionSuccessful was not reached, every
            // update in this batch rolls back.
            db.endTransaction();
        }
    }

    /**
     * Rewrites fixed name values in the book table in one transaction; because each where clause
     * matches only the old value, a second run changes nothing. ReadDBHelper's onUpgrade calls it.
     */
    public void updateBook() {
        SQLiteDatabase db = getDb();
        if (db == null) return;
        try {
            db.beginTransaction();
            db.execSQL("update book set name = '列王纪上' where name = '列王记上';");
            db.execSQL("update book set name = '列王纪下' where name = '列王记下';");
            db.execSQL("update book set nameEn = 'Ezekiel' where nameEn = 'Ezekie';");
            db.setTransactionSuccessful();
        } catch (SQLException ignore) {

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


}
