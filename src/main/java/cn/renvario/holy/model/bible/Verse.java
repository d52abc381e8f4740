/*
 * Represents one verse, read from a row of the chapter query with lang appended to both content
 * column names.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;

public class Verse extends Base {

    private static final long serialVersionUID = 1L;

    public int id;
    public String content;
    public String contentEn;

    public static Verse from(Cursor c, String lang) {
        Verse v = new Verse();
        v.id = getColInt(c, "verse");
        v.content = getColString(c, "con"+lang);
        v.contentEn = getColString(c, "conEn"+lang);
        return v;
    }

}
