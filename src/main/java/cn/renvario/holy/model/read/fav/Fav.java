package cn.renvario.holy.model.read.fav;

import android.content.ContentValues;

import cn.renvario.holy.db.accessor.FavAccessor;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.service.sync.CommitResponse;

import java.util.ArrayList;

/**
 * One favourite: a verse range "<book> <chapter>:3-5,8" with its text, in table fav and synced
 * with the server. The statics hand on to FavAccessor (sync persistence) and FavManager (tags).
 */
public class Fav extends SyncBase {

    /** Local row id, not sent. */
    private transient int id;
    private String verse;
    private String verseContent;
    private String tag; // 逗号分隔的标签
    private String title;
    private String deviceId;
    private String timestamp;
    private int lang;
    /** 标题拼音, only for sorting. */
    public transient String _titlePY;

    /**
     * Shared sync fields, then the fav columns; createDateGmt is removed (table fav has no such
     * column). A null tag or title is written as "", the table's default. Only a remote fav brings
     * its timestamp: a local row keeps its own (a new one gets the default, now), since listAll
     * reads it converted to local time.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        sync(cv);
        cv.put("verse", verse);
        cv.put("verseContent", verseContent);
        cv.put("tag", tag == null ? "" : tag);
        cv.put("title", title == null ? "" : title);
        cv.put("deviceId", deviceId);
        if (timestamp != null && isRemote()) cv.put("timestamp", timestamp);
        cv.put("lang", lang);
        cv.remove("createDateGmt");
        return cv;
    }

    public static int getMaxRevision() {
        return FavAccessor.getMaxRevision();
    }

    public static void saveFavs(ArrayList<Fav> favs) {
        FavAccessor.saveFavs(favs);
    }

    public static ArrayList<Fav> getBatchCommitFavs() {
        return FavAccessor.getBatchCommitFavs();
    }

    public static void commitCallback(ArrayList<CommitResponse> commitResponses) {
        FavAccessor.commitCallback(commitResponses);
    }

    public static ArrayList<FavTag> getAllTags() {
        return FavManager.getAllTags();
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVerse() {
        return verse;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public String getVerseContent() {
        return verseContent;
    }

    public void setVerseContent(String verseContent) {
        this.verseContent = verseContent;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }
}
