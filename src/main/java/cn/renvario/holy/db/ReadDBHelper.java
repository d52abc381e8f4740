/*
 * Owns the app's read.db and builds its tables and indexes from SQL held in string resources.
 * onCreate builds the full schema and fills the verse table from an asset script. onUpgrade first
 * reruns a fixed group of statements and then adds the steps for each version the old file is
 * behind. It ends by fixing book names in the Bible database. One writable handle is handed out
 * through getDb, and close drops both the handle and the singleton, so the next get builds a new
 * helper.
 */
package cn.renvario.holy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.model.ISystemCode;
import cn.renvario.holy.model.read.fav.Favorite;
import cn.renvario.holy.model.read.note.Note;
import cn.renvario.holy.model.read.note.specific.DefaultNote;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.IOUtil;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.TimeUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ReadDBHelper extends SQLiteOpenHelper implements ISystemCode {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each new schema
	 * step belongs both in onCreate and under its own oldVersion check in onUpgrade.
	 */
	public static final int DB_VERSION = 7;
	private static final String DATEBASE_NAME = "read.db";
	private SQLiteDatabase mDb;
	private static ReadDBHelper thiz;

	private ReadDBHelper(Context c) {
		super(c, DATEBASE_NAME, null, DB_VERSION);
	}

	private ReadDBHelper() {
		this(App.get());
	}

	public static ReadDBHelper get() {
		if (thiz == null) thiz = new ReadDBHelper();
		return thiz;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All statements share one try, so an SQLException stops the rest and is only logged;
		// since it never leaves onCreate, the helper still records the new version.
		try {
			db.execSQL(App.get().getString(R.string.sql_note));
			db.execSQL(App.get().getString(R.string.sql_note_uuid_index));

            db.execSQL(App.get().getString(R.string.sql_note_picture));
            db.execSQL(App.get().getString(R.string.sql_note_picture_uuid_index));
			db.execSQL(App.get().getString(R.string.sql_note_rank_idx));

			db.execSQL(App.get().getString(R.string.sql_account));
			db.execSQL(App.get().getString(R.string.sql_plan));
			db.execSQL(App.get().getString(R.string.sql_plan_uuid_index));
			db.execSQL(App.get().getString(R.string.sql_plan_items));
			db.execSQL(App.get().getString(R.string.sql_plan_items_uuid_index));
			db.execSQL(App.get().getString(R.string.sql_plan_cleanup));

			db.execSQL(App.get().getString(R.string.sql_article));
			db.execSQL(App.get().getString(R.string.sql_fav));
			db.execSQL(App.get().getString(R.string.sql_fav_uuid_index));


            db.execSQL(App.get().getString(R.string.sql_verse));
            // Must follow sql_verse, since it inserts into the table that statement creates.
            insertVerse(db);

			db.execSQL(App.get().getString(R.string.sql_history));

			db.execSQL(App.get().getString(R.string.sql_history_idx));
			db.execSQL(App.get().getString(R.string.sql_songs));
			db.execSQL(App.get().getString(R.string.sql_songs_idx));
		} catch (SQLException e) {
			L.e("ReadDBHelper", e);
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// These run on every upgrade whatever oldVersion is, before the versioned steps; an
			// SQLException here skips everything below, including the book fixes.
			db.execSQL(App.get().getString(R.string.sql_account));
			db.execSQL(App.get().getString(R.string.sql_plan));
			db.execSQL(App.get().getString(R.string.sql_plan_uuid_index));
			db.execSQL(App.get().getString(R.string.sql_plan_items));
			db.execSQL(App.get().getString(R.string.sql_plan_items_uuid_index));
			db.execSQL(App.get().getString(R.string.sql_plan_cleanup));
			db.execSQL(App.get().getString(R.string.sql_article));
			db.execSQL(App.get().getString(R.string.sql_fav));

			// The blocks add up: an upgrade from version 2 runs the blocks for 3, 4, 5, 6 and 7 in
			// that order, so each block sees what the earlier ones added.
			if (oldVersion < 3) {
				// sync
				db.execSQL(App.get().getString(R.string.sql_note_add_column_rev));
				db.execSQL(App.get().getString(R.string.sql_note_picture_add_column_rev));
				// Writes into fav, so it must come after sql_fav above.
				migrateFavoriteToFav(db);
			}
			if (oldVersion < 4) {
				db.execSQL(App.get().getString(R.string.sql_fav_uuid_index));
				db.execSQL(App.get().getString(R.string.sql_note_uuid_index));
				db.execSQL(App.get().getString(R.string.sql_note_picture_uuid_index));
                db.execSQL(App.get().getString(R.string.sql_verse));
                insertVerse(db);
			}
			if (oldVersion < 5) {
				db.execSQL(App.get().getString(R.string.sql_history));
				db.execSQL(App.get().getString(R.string.sql_history_idx));
			}
			if (oldVersion < 6) {
				db.execSQL(App.get().getString(R.string.sql_songs));
				db.execSQL(App.get().getString(R.string.sql_songs_idx));
				db.execSQL(App.get().getString(R.string.sql_note_add_column_rank));
				db.execSQL(App.get().getString(R.string.sql_note_rank_idx));
			}

			if (oldVersion < 7) {
				// Placed last so notes are read after every schema step above has been applied.
				convertNote(db);
			}

			// Changes the separate Bible database; it has its own exception handling, but it is
			// skipped if an earlier statement here threw.
			BibleDBHelper.get().updateBook();

		} catch (SQLException e) {
			L.e("ReadDBHelper", e);
		}
	}

	/**
	 * getWritableDatabase is the call that triggers onCreate or onUpgrade when the file is first
	 * opened.
	 */
	public void open() {
		if (mDb == null) mDb = getWritableDatabase();
	}

	@Override
	public void close() {
		if (mDb != null) {
			if (mDb.isOpen()) mDb.close();
            // Clearing thiz lets the next get build a new helper; this one's handle is closed, and
            // open would not reopen it because mDb stays non-null.
            thiz = null;
		}
	}
	
	public SQLiteDatabase getDb() {
		open();
		return mDb;
	}

    private static void insertVerse(SQLiteDatabase db) {
        String sqls = FileHelper.getContentFromAssets("sqls/verse_insert.sql");
        InputStream is = new ByteArrayInputStream(sqls.getBytes());
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            db.beginTransaction();
            // Each line of the asset becomes one row, with its whole text put inside single quotes
            // as the verse column; ready stays true until the in-memory stream is used up.
            while (br.ready()) {
                String data = br.readLine();
                db.execSQL("INSERT INTO verse (verse) VALUES ('" + data + "');");
            }
            db.setTransactionSuccessful();
        } catch (IOException ignored) {

        } finally {
            IOUtil.close(br);
            // Also runs after an IOException; the transaction then ends without the success mark,
            // so no seed rows are kept.
            db.endTransaction();
        }
    }

	/**
	 * Folds old favorite rows into one fav row per sessionId, holding book, chapter and verse
	 * ranges plus the verses' text joined in id order.
	 */
	private static void migrateFavoriteToFav(SQLiteDatabase db) {
		List<Favorite> favorites = new ArrayList<>();
		Cursor c = null;
		try {
			// Ordering by id means each group is visited in stored order, and its first row
			// supplies the uuid, book, chapter and timestamp.
			c = db.rawQuery("SELECT id,uuid,book,bookName,chapter,verse,verseContent,sessionId,datetime(timestamp,'localtime') as timestamp,status FROM favorite ORDER BY id ASC", null);
			while (c.moveToNext()) {
				favorites.add(Favorite.from(c));
			}
		} finally {
			if (c != null) c.close();
		}

		String sql = "INSERT INTO fav (uuid,verse,verseContent,tag,title,timestamp) VALUES (?,?,?,?,?,?); ";
		List<Long> sessions = new ArrayList<>();

		try {
			db.beginTransaction();

			String content;
			String verse;
			String block;

			for (int i = 0; i < favorites.size(); i++) {
				// sessions records the groups already written, so each sessionId is handled once,
				// at its first row.
				if (sessions.contains(favorites.get(i).sessionId)) continue;

				sessions.add(favorites.get(i).sessionId);
				List<Favorite> groupFavs = new ArrayList<>();
				for (int j = i; j < favorites.size(); j++) {
					// Rows with verse 0 are left out; a group left with no rows writes nothing.
					if (favorites.get(j).sessionId == favorites.get(i).sessionId && favorites.get(j).verse != 0)
						groupFavs.add(favorites.get(j));
				}

				if (groupFavs.size() <= 0) continue;

				content = "";
				List<String> verseList = new ArrayList<>();
				block = "";
				// collapse consecutive verse numbers into ranges such as "3-5"
				for (int k = 0; k < groupFavs.size(); k++) {
					if ("".equals(block))
						block = String.valueOf(groupFavs.get(k).verse);

					// For verses 3,4,5,8: block starts as "3"; at 5 the next verse is not 6, so
					// block becomes "3-5"; 8 is last and stays "8", giving the list 3-5,8.
					if (k == groupFavs.size() - 1 || groupFavs.get(k).verse != groupFavs.get(k+1).verse - 1) {
						if (Integer.valueOf(block) != groupFavs.get(k).verse)
							block += "-" + groupFavs.get(k).verse;
						verseList.add(block);
						block = "";
					}

					content += groupFavs.get(k).verseContent;
				}
				// For chapter 2 and that list this gives "<book> 2:3-5,8", with book used as
				// stored.
				verse = groupFavs.get(0).book + " " + groupFavs.get(0).chapter + ":" + TextUtils.join(",", verseList.toArray());

				db.execSQL(sql, new Object[]{
						groupFavs.get(0).getUuid(), verse, content, "", "", groupFavs.get(0).timestamp
				});
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is reported to analytics and stops here, so onUpgrade goes on; the
			// transaction then rolls back, leaving no migrated rows in fav.
			MobclickAgent.reportError(App.get(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Notes whose raw text does not parse are skipped. Every converted note gets status 3. The
	 * later setDeviceId call replaces the note's own device id with App's getTelephonyDeviceId value. An
	 * empty list saves nothing.
	 */
	public static void convertNote(SQLiteDatabase db) {
		ArrayList<Note> notes = Note.listAll(db);
		if (!ArrayUtils.isEmpty(notes)) {
			ArrayList<cn.renvario.holy.service.sync.note.Note> _notes = new ArrayList<>();
			for (Note note : notes) {

				DefaultNote.Raw raw = DefaultNote.Raw.from(note.getRaw());
				if (raw == null) continue;

				cn.renvario.holy.service.sync.note.Note _note = new cn.renvario.holy.service.sync.note.Note();
				_note.setUuid(note.getUuid());
				_note.setStatus(3);
				_note.setRevision(note.getRev());
				_note.setVerses(raw.verses);

				// The display title becomes the summary, and only raw.content, not the full raw
				// text, becomes the new raw.
				_note.setSummary(note.getDisplayTitle());
				_note.setRaw(raw.content);
				_note.setDeviceId(note.getDeviceId());
				_note.setMethod(note.getMethod());
				_note.setRank(note.getRank());
				_note.setDeviceId(App.get().getTelephonyDeviceId());
				// The stored millisecond timestamp is turned into a GMT date-time by TimeUtil.
				_note.setTimestamp(TimeUtil.millsToGmtDateTime(note.getTimestamp()));

				_notes.add(_note);
			}

			// All converted notes are saved in one call on the handle that was passed in.
			NoteAccessor.saveNotes(db, _notes);
		}
	}
}
