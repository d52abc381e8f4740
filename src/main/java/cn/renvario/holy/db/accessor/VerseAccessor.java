/*
 * Reads verse text from two databases. getVerse looks up one row of the verse table by id through
 * the read database. getVerseContent parses a reference string and joins the matching verse texts
 * of a chapter built from the Bible database. getVerse returns an empty string when no row
 * matches, and getVerseContent returns one when the reference lacks a space or a colon.
 */
package cn.renvario.holy.db.accessor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.bible.Chapter;

public class VerseAccessor extends BaseAccessor {
    /**
     * Only the first matching row is read, and the finally block passes the cursor to closeCursor
     * even when the query throws.
     */
    public static String getVerse(int id) {
        String result = "";

        SQLiteDatabase db = ReadDBHelper.get().getDb();
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT id,verse from verse where id = ?",
                    new String[]{String.valueOf(id)});
            if (c != null && c.moveToFirst()) {
                result = getCursorString(c, "verse");
            }
        } finally {
            closeCursor(c);
        }

        return result;
    }

    public static String getVerseContent(String result) {
        String content = "";
        // Expects references like "1 2:3" or "1 2:3-5": a book number, a space, a chapter, a
        // colon, then one verse or an inclusive range.
        if (result.contains(" ") && result.contains(":")) {
            int book = Integer.valueOf(result.split(" ")[0]);
            int chapterId = Integer.valueOf(result.split(" ")[1].split(":")[0]);
            Chapter chapter = new Chapter(BibleDBHelper.get(), book, chapterId, "", null, true);
            String tmp = result.split(" ")[1].split(":")[1];
            if (tmp.contains("-")) {
                String[] range = tmp.split("-");
                int s = Integer.valueOf(range[0]);
                int e = Integer.valueOf(range[1]);
                // For "1 2:3-5" this appends verses 3, 4 and 5 from list positions 2 to 4, since
                // the list is zero-based, with no separator between them.
                for (int i = s; i <= e; i++) {
                    content = content + chapter.verses.get(i - 1).content;
                }
            } else {
                content = content + chapter.verses.get(Integer.valueOf(tmp) - 1).content;
            }
        }
        return content;
    }
}
