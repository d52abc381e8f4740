/*
 * A query layer over the bible SQLite database reached through the inherited mDbHelper. The book
 * lookups build SQL that splices lang in right after the name and abbr columns. They turn each row
 * into a Book with Book.from, which reads by position, so the column order id, name, abbr,
 * bookChapterCount, nameEn must be kept. searchVerse and searchVerseTotal share one filter: an id
 * range for the chosen scope, plus one LIKE clause per keyword.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import cn.renvario.holy.App;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.model.vo.BibleSearchVerseVO;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class Bible extends Base {
	
	private static final long serialVersionUID = 1L;

	public Bible(BibleDBHelper h, String lang) {
		mDbHelper = h;
		this.lang = lang;
	}
	
	/*
	 * get all the books in bible
	 */
	public ArrayList<Book> getAllBibleBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor c = null;
		try {
			String sql = "SELECT id,name " 
					+ lang 
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book ORDER BY id";
			c = mDbHelper.getDb().rawQuery(sql, null);
			
			// Each query closes its cursor in finally, so the lists are complete copies that do
			// not depend on the cursor.
			while (c != null && c.moveToNext()) {
				Book b = Book.from(c, lang);
				books.add(b);
			}
			
		} finally {
			close(c);
		}
		return books;
	}
	
	public Book getBookByAbbr(String abbrN) {
		Book b = null;
		Cursor c = null;
		try {
			String sql = "SELECT id,name " 
					+ lang 
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book WHERE abbr" 
					+ lang
					+ " = ?;";
			c = mDbHelper.getDb().rawQuery(sql, new String[] { abbrN });
			
			if (c != null && c.moveToFirst()) {
				b = Book.from(c, lang);
			}
			
		} finally {
			close(c);
		}
		return b;
	}
	
	public Book getBookById(int id) {
		Book b = null;
		Cursor c = null;
		try {
			String sql = "SELECT id,name " 
					+ lang 
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book WHERE id = " 
					+ id 
					+ ";";
			c = mDbHelper.getDb().rawQuery(sql, null);
			
			if (c != null && c.moveToFirst()) {
				b = Book.from(c, lang);
			}
			
		} finally {
			close(c);
		}
		return b;
	}
	
	public List<Book> getOldTestamentBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor c = null;
		try {
			String sql = "SELECT id,name "
					+ lang
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book where id < 40";
			c = mDbHelper.getDb().rawQuery(sql, null);

			while (c != null && c.moveToNext()) {
				Book b = Book.from(c, lang);
				books.add(b);
			}

		} finally {
			close(c);
		}
		return books;
	}
	
	public List<Book> getNewTestamentBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor c = null;
		try {
			String sql = "SELECT id,name "
					+ lang
					+ ",abbr "
					+ lang
					+ ",bookChapterCount,nameEn FROM book where id > 39";
			c = mDbHelper.getDb().rawQuery(sql, null);

			while (c != null && c.moveToNext()) {
				Book b = Book.from(c, lang);
				books.add(b);
			}

		} finally {
			close(c);
		}
		return books;
	}
	
	/**
	 * Scope codes 0–12 double as indexes into BOOK_SCOPE, so the labels' order must match these
	 * values.
	 */
	public static final int WHOLE_BOOK = 0;
	public static final int OLD_TESTAMENT = 1;
	public static final int NEW_TESTAMENT = 2;
	
	public static final int PENTATEUCH = 3;
	public static final int HISTORY = 4;
	public static final int WISDOM_AND_POETRY = 5;
	public static final int MAJOR_PROPHETS = 6;
	public static final int MINOR_PROPHETS = 7;
	
	public static final int GOSPELS = 8;
	public static final int ACTS_OF_APOSTLES = 9;
	public static final int PAULINE_EPISTLES = 10;
	public static final int GENERAL_EPISTLES = 11;
	public static final int APOCALYPTIC = 12;
	
	public static final String[] BOOK_SCOPE = {
		"全书", "旧约", "新约", "摩西五经（创-申）", "历史书（书-斯）", "诗歌及智慧书（伯-歌）",
		"大先知书（赛-但）", "小先知书（何-玛）", "四福音（太-约）", "教会历史（徒）", "保罗书信（罗-门）",
		"其他书信（来-犹）", "启示录（启）"
	};
	
	public ArrayList<BibleSearchVerseVO> searchVerse(
			String keyword, 
			int start, 
			int limit, 
			int bookScope, 
			boolean isChinese
			) {
		ArrayList<BibleSearchVerseVO> verses = new ArrayList<BibleSearchVerseVO>();
		Cursor c = null;
		String kw = "";
		String scope = getSearchScopeString(bookScope);
		// This local lang shadows the field; it picks the Chinese (con) or English (conEn) text
		// column and is also passed to BibleSearchVerseVO.from.
		String lang = isChinese ? "con" : "conEn";
		List<String> args = new ArrayList<String>();
		// Every space-separated word must match. "love God" gives two clauses with args "%love%"
		// and "%God%". A double space yields an empty word whose "%%" matches any non-null text.
		for (String k : keyword.split(" ")) {
			kw += " AND " + lang + " LIKE ? ";
			args.add("%" + k + "%");
		}
		
		String sql = "SELECT book,chapter,verse,con,conEn,b.abbr FROM verse v INNER JOIN book b on v.book = b.id " +
		" WHERE v.verse > -1 " 
		+ scope 
		+ kw 
		+ " limit " 
		+ start
		+ ","
		+ limit
		+ ";";
		try {
			c = mDbHelper.getDb().rawQuery(sql, args.toArray(new String[args.size()]));

			while (c != null && c.moveToNext()) {
				BibleSearchVerseVO v = BibleSearchVerseVO.from(c, lang);
				verses.add(v);
			}
			
		} catch (SQLiteException e) {
			// Errors are reported through MobclickAgent and not rethrown; the caller gets whatever
			// rows were read, often an empty list.
			MobclickAgent.reportError(App.get(), e);
		} catch (Exception e) {
			MobclickAgent.reportError(App.get(), e);
		} finally {
			close(c);
		}
		return verses;
	}
	
	public int searchVerseTotal(
			String keyword, 
			int bookScope, 
			boolean isChinese
			) {
		Cursor c = null;
		String kw = "";
		String scope = getSearchScopeString(bookScope);
		String lang = isChinese ? "con" : "conEn";
		List<String> args = new ArrayList<String>();
		for (String k : keyword.split(" ")) {
			kw += " AND " + lang + " LIKE ? ";
			args.add("%" + k + "%");
		}
		
		// Uses the same scope and keyword clauses as searchVerse, so the count matches its paged
		// results. Without the join, scope's bare book refers to verse.book.
		String sql = "SELECT COUNT(id) FROM verse WHERE verse > -1 " 
		+ scope 
		+ kw 
		+ " limit 1";
		try {
			c = mDbHelper.getDb().rawQuery(sql, args.toArray(new String[args.size()]));

			if (c != null && c.moveToFirst()) {
				return c.getInt(0);
			}
			
		} catch (SQLiteException e) {
			MobclickAgent.reportError(App.get(), e);
		} catch (Exception e) {
			MobclickAgent.reportError(App.get(), e);
		} finally {
			close(c);
		}
		// Reached when there is no row or the query failed, so 0 means either no match or an
		// error.
		return 0;
	}

	private String getSearchScopeString(int bookScope) {
		String q = "";
		switch (bookScope) {
		case WHOLE_BOOK:
			// An unknown scope code hits the default and returns "", which applies no book filter
			// at all.
			q = " AND book >= 1 AND book <= 66 ";
			break;
		case OLD_TESTAMENT:
			q = " AND book >= 1 AND book <= 39 ";
			break;
		case NEW_TESTAMENT:
			q = " AND book >= 40 AND book <= 66 ";
			break;
		case PENTATEUCH:
			q = " AND book >= 1 AND book <= 5 ";
			break;
		case HISTORY:
			q = " AND book >= 6 AND book <= 17 ";
			break;
		case WISDOM_AND_POETRY:
			q = " AND book >= 18 AND book <= 22 ";
			break;
		case MAJOR_PROPHETS:
			q = " AND book >= 23 AND book <= 27 ";
			break;
		case MINOR_PROPHETS:
			q = " AND book >= 28 AND book <= 39 ";
			break;
		case GOSPELS:
			q = " AND book >= 40 AND book <= 43 ";
			break;
		case ACTS_OF_APOSTLES:
			q = " AND book = 44 ";
			break;
		case PAULINE_EPISTLES:
			q = " AND book >= 45 AND book <= 57 ";
			break;
		case GENERAL_EPISTLES:
			q = " AND book >= 58 AND book <= 65 ";
			break;
		case APOCALYPTIC:
			q = " AND book = 66 ";
			break;
		default:
			break;
		}
		
		return q;
	}
	
}
