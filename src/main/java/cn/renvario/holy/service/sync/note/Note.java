/*
 * A note record exchanged with the server during note sync. It converts itself to ContentValues
 * for local storage and upgrades downloaded notes from an older raw format. It also builds a JSON
 * payload whose content has verse references turned into links and is then URI-encoded.
 */
package cn.renvario.holy.service.sync.note;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.renvario.holy.App;
import cn.renvario.holy.fragments.note.AutoVerseRefLinker;
import cn.renvario.holy.fragments.note.VerseHref;
import cn.renvario.holy.model.read.SyncBase;
import cn.renvario.holy.model.read.note.specific.DefaultNote;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.EncodingUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends SyncBase {

    private String verses; // 笔记对应的经文
    private int method;
    private int rank;
    private String raw; // 笔记内容
    private String summary; // 笔记概要
    private String timestamp;
    private String deviceId;
    /**
     * Being transient, id is skipped by Gson, so it never travels in sync JSON.
     */
    private transient int id;

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        sync(cv);
        cv.put("verses", verses);
        cv.put("method", method);
        cv.put("rank", rank);
        cv.put("raw", raw);
        cv.put("summary", summary);
        cv.put("timestamp", timestamp);
        cv.put("deviceId", deviceId);
        // This drops createDateGmt, which sync(cv) may have added, so these values never store it.
        // Removing an absent key does nothing.
        cv.remove("createDateGmt");
        return cv;
    }

    public String getVerses() {
        return verses;
    }

    public void setVerses(String verses) {
        this.verses = verses;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDeviceId() {
        return deviceId;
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

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void convertFromOldJsonVersion() {
        // Only a missing deviceId is filled in. A deviceId received from the server is kept.
        if (deviceId == null) setDeviceId(App.get().getTelephonyDeviceId());
        // If raw parses in the older DefaultNote.Raw format, its content replaces raw and the
        // summary is taken from that content. When parsing gives null, raw and summary stay as
        // received.
        DefaultNote.Raw raw = DefaultNote.Raw.from(getRaw());
        if (raw != null) {
            setRaw(raw.content);
            setSummary(cn.renvario.holy.model.read.note.Note.parseTitle(raw.content));
        }
    }

    public String getJsonRaw() {
        JSONObject json = new JSONObject();
        // A JSONException is swallowed, so the result may hold only the keys put before the
        // failure.
        try {
            json.put("end", timestamp);
            json.put("verses", verses);
            // Links are inserted before encoding, so the link markup is encoded together with the
            // text.
            String content = autoVerseLink(raw);
            content = EncodingUtil.encodeURIComponent(content);
            json.put("content", content);
        } catch (JSONException ignored) {

        }
        return json.toString();
    }

    /**
     * After each replacement, everything up to the end of the new link moves to sb. The next
     * search then looks only in the remaining tail and cannot hit an earlier link. Example:
     * "a X b X" with both X found gives sb "a L1" and tail " b X", then "a L1 b L2".
     */
    private String autoVerseLink(String content) {
        AutoVerseRefLinker autoVerseRefLinker = new AutoVerseRefLinker();
        ArrayList<VerseHref> verseHrefs = autoVerseRefLinker.autoLink(content);
        if (ArrayUtils.isEmpty(verseHrefs)) return content;
        StringBuilder sb = new StringBuilder();
        for (VerseHref verseHref : verseHrefs) {
            String link = verseHref.toNoteVerseLink();
            // The search covers only the unprocessed tail. A reference not found there, such as a
            // repeat that was already linked, is skipped and leaves no link.
            int start = content.indexOf(verseHref.original);
            if (start < 0) continue;
            content = content.substring(0, start) + link + content.substring(start + verseHref.original.length());
            // move everything up to the inserted link into the result
            int end = start + link.length();
            sb.append(content.substring(0, end));
            content = content.substring(end);
        }
        // Text after the last link is appended unchanged.
        return sb.append(content).toString();
    }

    /**
     * The title is the text before the first newline. Text with no newline, or one that starts
     * with a newline, gives an empty title. For example, "Psalm\nbody" gives "Psalm", and "\nbody"
     * gives "".
     */
    public static String parseTitle(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        String title = "";
        int spaceIndex = raw.indexOf("\n");
        if (spaceIndex > 0) title = raw.substring(0, spaceIndex);
        return title;
    }

}
