/*
 * Serializable base for the bible models, holding the language string and a database helper plus
 * cursor-reading helpers. mDbHelper is transient, so a deserialized object has no helper until
 * setDbHelper is called, and any query before that fails. getColString and getColInt look columns
 * up by name.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;

import cn.renvario.holy.db.BibleDBHelper;

import java.io.Serializable;

class Base implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String lang;
	protected transient BibleDBHelper mDbHelper;
	
	public void setDbHelper(BibleDBHelper h) {
		mDbHelper = h;
	}
	
	protected static String getColString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}
	
	protected static int getColInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col));
	}
	
	/**
	 * Accepts a null cursor so callers can call it from finally even when the query never ran.
	 */
	public void close(Cursor c) {
		if (c != null) { c.close(); }
	}
}
