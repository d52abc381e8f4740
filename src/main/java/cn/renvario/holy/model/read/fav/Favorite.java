/*
 * Holds one row of the favorite table, one verse per row. from fills it from a cursor by column
 * name, and uuid is the inherited field, so columns the cursor has but from does not read are
 * ignored.
 */
package cn.renvario.holy.model.read.fav;

import android.database.Cursor;

import cn.renvario.holy.model.read.Base;

public class Favorite extends Base {

    public int id;
    public int book;
    public String bookName;
    public int chapter;
    public int verse;
    public String verseContent;
    /**
     * Shared by every row inserted in one FavoriteManager.batchAdd call.
     */
    public long sessionId;
    public String timestamp;
    public int status;

    public static Favorite from(Cursor c) {
        Favorite f = new Favorite();
        f.id = getColInt(c, "id");
        f.uuid = getColString(c, "uuid");
        f.book = getColInt(c, "book");
        f.bookName = getColString(c, "bookName");
        f.chapter = getColInt(c, "chapter");
        f.verse = getColInt(c, "verse");
        f.verseContent = getColString(c, "verseContent");
        f.sessionId = getColLong(c, "sessionId");
        f.timestamp = getColString(c, "timestamp");
        f.status = getColInt(c, "status");
        return f;
    }

}
