/*
 * Stores and reads verse favourites in the fav table, one row per saved selection. An instance is
 * bound to a chapter and a database helper, and batchAdd collapses the chosen verses into a
 * compact reference such as "book chapter:3-5,8" before inserting. Each write path then calls
 * App.get().syncFav(). The static listAll and getAllTags read through ReadDBHelper.get() instead
 * of an instance, skip rows whose status is 2 and list newest id first; getAllTags counts
 * comma-separated tags through FavTagConvertor.
 */
package cn.renvario.holy.model.read.fav;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renvario.holy.App;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.db.accessor.FavAccessor;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.bible.Verse;
import cn.renvario.holy.model.read.Base;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class FavManager extends Base {

    private Chapter mChapter;

    private static final String TABLE_NAME = "fav";

    public FavManager(ReadDBHelper dbHelper, Chapter chapter) {
        mDbHelper = dbHelper;
        mChapter = chapter;
        // A null helper or chapter is rejected here because batchAdd uses both without further
        // checks.
        if (mDbHelper == null) throw new IllegalStateException("NO DB,NO DATA");
        if (mChapter == null)
            throw new IllegalStateException("NO Chapter,NO DATA");
    }


    /**
     * Expects verses in ascending id order, and ids that differ by one join a range. Tracing ids
     * 3,4,5,8: 3 opens a block and 4 and 5 continue it. 8 is not 5+1, so the block closes as
     * "3-5", then 8 closes alone, giving "3-5,8". Verse texts are concatenated with no separator.
     * An empty list still inserts a row with nothing after the colon.
     */
    public void batchAdd(List<Verse> verses, String tag, String title) {

        String sql = "INSERT INTO " + TABLE_NAME + " (uuid,verse,verseContent,tag,title,deviceId) VALUES (?,?,?,?,?,?); ";
        String content = "";
        List<String> verseList = new ArrayList<String>();
        int len = verses.size(), i;
        String block = "";
        for (i = 0; i < len; i++) {
            if ("".equals(block)) {
                block = String.valueOf(verses.get(i).id);
            }
            // The empty branch means the next verse continues the current run. The last element
            // always falls to the else, so the final block is always flushed.
            if (i != len - 1 && verses.get(i).id == verses.get(i + 1).id - 1) {
            } else {
                // Adds the "-end" part only when the run covers more than one verse.
                if (Integer.valueOf(block) != verses.get(i).id) {
                    block += "-" + verses.get(i).id;
                }
                verseList.add(block);
                block = "";
            }
            content += verses.get(i).content;
        }
        String verse = mChapter.book.id + " " + mChapter.id + ":" + TextUtils.join(",", verseList.toArray());
        SQLiteDatabase db = mDbHelper.getDb();
        db.beginTransaction();
        try {
            String deviceId = App.get().getTelephonyDeviceId();
            // Uses the inherited uuid when it is set, otherwise a freshly generated short UUID.
            db.execSQL(sql,
                    new Object[]{TextUtils.isEmpty(uuid) ? genShorterUUID() : uuid, verse, content, tag, title, deviceId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after the insert committed, because an exception inside the try skips it.
        App.get().syncFav();
    }

    public void batchDelete(ArrayList<Fav> favs) {
        // Same body as batchModify: the list goes to FavAccessor.saveFavs and a sync follows, and
        // no row is deleted by this method itself.
        FavAccessor.saveFavs(favs);
        App.get().syncFav();
    }

    public void batchModify(ArrayList<Fav> favs) {
        FavAccessor.saveFavs(favs);
        App.get().syncFav();
    }

    public static ArrayList<Fav> listAll() {
        ArrayList<Fav> favs = new ArrayList<Fav>();
        Cursor c = null;
        try {
            ReadDBHelper dbHelper = ReadDBHelper.get();
            // datetime(timestamp,'localtime') returns the stored time as a local-time string under
            // the alias timestamp, which from reads.
            c = dbHelper.getDb().rawQuery("SELECT id,uuid,verse,verseContent,tag,title,deviceId,datetime(timestamp,'localtime') as timestamp,lang,rev,status FROM " + TABLE_NAME + " WHERE status <> 2 ORDER BY id DESC",
                    null);
            while (c.moveToNext()) {
                favs.add(from(c));
            }

        } finally {
            close(c);
        }
        return favs;

    }

    /**
     * Columns are looked up by name, so any query feeding this must select or alias each column
     * used here.
     */
    public static Fav from(Cursor c) {
        Fav f = new Fav();
        f.setId(getColInt(c, "id"));
        f.setUuid(getColString(c, "uuid"));
        f.setVerse(getColString(c, "verse"));
        f.setVerseContent(getColString(c, "verseContent"));
        f.setTag(getColString(c, "tag"));
        f.setTitle(getColString(c, "title"));
        f.setDeviceId(getColString(c, "deviceId"));
        f.setTimestamp(getColString(c, "timestamp"));
        f.setLang(getColInt(c, "lang"));
        f.setRevision(getColInt(c, "rev"));
        f.setStatus(getColInt(c, "status"));
        return f;
    }

    public static ArrayList<FavTag> getAllTags() {
        ArrayList<FavTag> mTagList;
        Cursor c = null;
        try {
            ReadDBHelper dbHelper = ReadDBHelper.get();
            c = dbHelper
                    .getDb()
                    .rawQuery(
                            "SELECT tag FROM " + TABLE_NAME + " WHERE status <> 2 ORDER BY id DESC",
                            null);
            FavTagConvertor convertor = new FavTagConvertor();
            while (c.moveToNext()) {
                String commaTags = c.getString(0);
                // Empty tag strings and empty pieces between commas are skipped. For example, rows
                // "a,,b" and "a" count a twice and b once.
                if (!"".equals(commaTags)) {
                    String[] tags = commaTags.split(",");
                    for (String tag : tags) {
                        if (!"".equals(tag)) {
                            convertor.add(tag);
                        }
                    }
                }
            }
            mTagList = convertor.getSortedTagList();
        } finally {
            close(c);
        }
        // An empty tag list is turned into null, so callers test for null rather than size.
        if (ArrayUtils.isEmpty(mTagList)) {
            mTagList = null;
        }
        return mTagList;
    }

}
