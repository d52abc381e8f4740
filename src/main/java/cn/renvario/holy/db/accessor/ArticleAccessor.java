/*
 * Reads and writes the article table for one book: the newest edit time, the article for a date, a
 * downloaded check, a catalog grouped by date prefix, and a batch save that inserts or overwrites
 * by id. Every read opens its own cursor on the shared ReadDBHelper database and closes it in a
 * finally block, so the cursor is released even when the query throws.
 */
package cn.renvario.holy.db.accessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.book.Article;
import cn.renvario.holy.util.ArrayUtils;

import java.util.ArrayList;

public class ArticleAccessor extends BaseAccessor {

	private static final String TAG = "ArticleAccessor";

	//article表名
	public final static String T_ARTICLE = "article";


	/**
	 * 获取已下载书,最后一篇更新时间
	 */
	public static String getMaxArticleModifiedDate(int bookId) {
		String date = null;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;

		try {
			// MAX always yields one row; when the book has no articles its value is SQL NULL
			// rather than a date.
			c = db.rawQuery("SELECT MAX(lastEditTime) as maxDate FROM " + T_ARTICLE + " WHERE bookId = ?", new String[]{String.valueOf(bookId)});
			if (c != null && c.moveToFirst()) {
				date = getCursorString(c, "maxDate");
			}
		} finally {
			closeCursor(c);
		}
		return date;
	}


	//获取某一天的经文
	public static Article getArticleByDate(int bookId, String date) {
		Article article = null;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;

		try {
			// Only the first matching row is used; null is returned when the book has no article
			// for that date.
			c = db.rawQuery("SELECT * FROM " + T_ARTICLE + " WHERE bookId = ? AND date = ?", new String[]{String.valueOf(bookId), date});
			if (c != null && c.moveToFirst()) {
				article = cursorToArticle(c);
			}
		} finally {
			closeCursor(c);
		}
		return article;
	}


	/**
	 * Columns are read by name, so the cursor must come from a query that selects all six, as
	 * SELECT * does.
	 */
	private static Article cursorToArticle(Cursor c) {
		Article article = new Article();
		article.setBookId(getCursorInt(c, "bookId"));
		article.setId(getCursorInt(c, "id"));
		article.setTitle(getCursorString(c, "title"));
		article.setContent(getCursorString(c, "content"));
		article.setDate(getCursorString(c, "date"));
		article.setLastEditTime(getCursorString(c, "lastEditTime"));
		return article;
	}


	/**
	 * 处理批量下载article
	 */
	public static void saveArticles(ArrayList<Article> articles) {
		if (ArrayUtils.isEmpty(articles)) {
			return;
		}

		SQLiteDatabase db = ReadDBHelper.get().getDb();
		try {
			// The whole batch shares one transaction; success is marked only after the loop ends,
			// so any exception escaping the loop rolls back every article in it.
			db.beginTransaction();
			ContentValues cv = null;
			for (Article article : articles) {
				cv = article.toContentValues();
				try {
					db.insertOrThrow(T_ARTICLE, null, cv);
				} catch (SQLException e) {
					// An article whose key already exists is overwritten by id; any other insert
					// failure skips just that article.
					if (e instanceof SQLiteConstraintException) {//如果主键冲突
						db.update(T_ARTICLE, cv, "id = ?", new String[]{String.valueOf(article.getId())});
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException se) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * 检测书是否已有下载的文章
	 */
	public static boolean isBookDownloaded(int bookId) {
		boolean downloaded = true;
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;

		try {
			c = db.rawQuery("SELECT count(*) as c FROM " + T_ARTICLE + " WHERE bookId = ?", new String[]{String.valueOf(bookId)});
			if (c != null && c.moveToFirst()) {
				// count(*) always returns one row, so a book with no articles gives 0 and false.
				downloaded = c.getInt(0) > 0 ? true : false;
			} else {
				return false;
			}
		} finally {
			closeCursor(c);
		}
		return downloaded;
	}


	public static ArrayList<ArrayList<String>> getBookCatalog(int bookId) {
		ArrayList<ArrayList<String>> catalog = new ArrayList<>();
		SQLiteDatabase db = ReadDBHelper.get().getDb();
		Cursor c = null;

		try {
			c = db.rawQuery("SELECT date,title FROM " + T_ARTICLE + " WHERE bookId = ? ORDER BY date ASC", new String[]{String.valueOf(bookId)});
			if (c != null) {
				ArrayList<String> items = null;
				String month = null;

				while (c.moveToNext()) {
					String date = c.getString(0);
					// month starts as null, so the first row always opens a group; rows are sorted
					// by date, so a new group starts whenever the first two characters change,
					// e.g. dates beginning "03", "03", "04" give groups of two and one.
					if (!date.substring(0, 2).equals(month)) {
						items = new ArrayList<>();
						month = date.substring(0, 2);
						catalog.add(items);
					}
					items.add(date + " " + c.getString(1));
				}
			}
		} finally {
			closeCursor(c);
		}
		return catalog;
	}

}
