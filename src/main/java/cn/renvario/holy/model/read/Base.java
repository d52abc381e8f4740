/*
 * Shared base for read-side models. It holds a database helper that is not serialized, a uuid and
 * a language. It gives subclasses helpers that read cursor columns by name and close cursors
 * without a null check.
 */
package cn.renvario.holy.model.read;

import android.database.Cursor;

import cn.renvario.holy.db.ReadDBHelper;

import java.util.UUID;

public class Base {
    protected transient ReadDBHelper mDbHelper;

    protected String uuid;
    public String lang;

    public void setDbHelper(ReadDBHelper dbHelper){
        this.mDbHelper = dbHelper;
    }

    protected static String getColString(Cursor c,String col) {
        return c.getString(c.getColumnIndex(col));
    }
    protected static int getColInt(Cursor c,String col) {
        return c.getInt(c.getColumnIndex(col));
    }
    protected static long getColLong(Cursor c,String col) {
        return c.getLong(c.getColumnIndex(col));
    }

    public static void close(Cursor c){
        if(c != null){
            c.close();
        }
    }

    /**
     * @return 去除'-'后的UUID字符串
     */
    public static String genShorterUUID(){
        // Strips the four hyphens from a random UUID, leaving 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("\\-","");
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
