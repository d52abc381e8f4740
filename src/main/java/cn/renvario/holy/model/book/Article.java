package cn.renvario.holy.model.book;

import android.content.ContentValues;

import cn.renvario.holy.db.accessor.ArticleAccessor;

import java.util.ArrayList;

/**
 * One daily article of a book (JSON from /book/book/..., table article). content is HTML; date is
 * "MMDD". The statics hand on to ArticleAccessor.
 */
public class Article {

    private static final int SUMMARY_LENGTH = 100;
    private static final int SMS_LENGTH = 50;

    private int id;
    private int bookId;
    private String title;
    private String content;
    private String date;
    private String lastEditTime;

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("bookId", bookId);
        cv.put("title", title);
        cv.put("content", content);
        cv.put("date", date);
        cv.put("lastEditTime", lastEditTime);
        return cv;
    }

    /** The content as plain text: tags dropped, common entities decoded, white space collapsed. */
    private String getPlainText() {
        if (content == null) return "";
        return content.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&").replaceAll("[ \\t\\u3000]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
    }

    private static String cut(String s, int length) {
        return s.length() > length ? s.substring(0, length) + "…" : s;
    }

    /** The first 100 characters of the text on one line. */
    public String getSummary() {
        return cut(getPlainText().replace('\n', ' '), SUMMARY_LENGTH);
    }

    /** The whole text, then a link to the article. */
    public String getMailShareContent(String url) {
        return getPlainText() + "\n\n原文：" + url;
    }

    /** 《title》, a short start of the text, and the link. */
    public String getSmsShareContent(String url) {
        return "《" + title + "》" + cut(getPlainText().replace('\n', ' '), SMS_LENGTH) + " " + url;
    }

    public static boolean isBookDownloaded(int bookId) {
        return ArticleAccessor.isBookDownloaded(bookId);
    }

    public static Article getArticleByDate(int bookId, String date) {
        return ArticleAccessor.getArticleByDate(bookId, date);
    }

    public static String getMaxArticleModifiedDate(int bookId) {
        return ArticleAccessor.getMaxArticleModifiedDate(bookId);
    }

    public static void saveArticles(ArrayList<Article> articles) {
        ArticleAccessor.saveArticles(articles);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLastEditTime(String lastEditTime) {
        this.lastEditTime = lastEditTime;
    }
}
