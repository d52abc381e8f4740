/*
 * Holds one verse row from a Bible search query.
 */
package cn.renvario.holy.model.vo;

import android.database.Cursor;

public class BibleSearchVerseVO {
    public int book;
    public int chapter;
    public int verse;
    public String lang;
    public String con;
    public String conEn;
    public String bookAbbr;

    /**
     * Reads columns 0 to 5 by position, so the query must select book, chapter, verse, con, conEn
     * and bookAbbr in that order; lang comes from the caller and the cursor is not moved.
     */
    public static BibleSearchVerseVO from(Cursor c, String lang) {
        BibleSearchVerseVO verse = new BibleSearchVerseVO();
        verse.lang = lang;
        verse.book = c.getInt(0);
        verse.chapter = c.getInt(1);
        verse.verse = c.getInt(2);
        verse.con = c.getString(3);
        verse.conEn = c.getString(4);
        verse.bookAbbr = c.getString(5);
        return verse;
    }
}
