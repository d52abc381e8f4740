/*
 * A book row from the bible database: id, localized name and abbreviation, chapter count and
 * English name. from builds one from a cursor whose columns are in the order id, name, abbr,
 * bookChapterCount, nameEn. The three-argument constructor loads its own row with fill.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;

import cn.renvario.holy.db.BibleDBHelper;

public class Book extends Base {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String abbr;
	public int chapterCount;
	public String nameEn;
	
	public Book() {
		super();
	}
	
	public Book(BibleDBHelper h, int id, String lang) {
		mDbHelper = h;
		this.id = id;
		this.lang = lang;
		// fill needs mDbHelper, id and lang set first, because it builds its query from them.
		fill();
	}
	
	private void fill() {
		Cursor c = null;
		try {
			String sql = "SELECT id,name " 
					+ lang 
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book WHERE id = " + id + " limit 1";
			c = mDbHelper.getDb().rawQuery(sql, null);
			
			if (c != null && c.moveToFirst()) {
				
				// from returns a new object, so its fields are copied onto this one. If no row
				// matches, name, abbr and nameEn stay null and chapterCount stays 0.
				Book b = Book.from(c, lang);
				
				lang = b.lang;
				id = b.id;
				name = b.name;
				abbr = b.abbr;
				nameEn = b.nameEn;
				chapterCount = b.chapterCount;
			}
			
		} finally {
			close(c);
		}
	}
	
	public Book prev() {
		return null;
	}
	
	public Book next() {
		return null;
	}

	public static Book from(Cursor c, String lang) {
		// The returned Book has no DB helper; call setDbHelper before it is used for queries.
		Book b = new Book();
		
		b.lang = lang;
		b.id = c.getInt(0);
		b.name = c.getString(1);
		b.abbr = c.getString(2);
		b.chapterCount = c.getInt(3);
		b.nameEn = c.getString(4);
		
		return b;
	}
}
