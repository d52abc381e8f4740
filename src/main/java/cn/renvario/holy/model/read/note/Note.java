/*
 * Deprecated note model whose concrete kind is chosen by a method index into the types table, with
 * getNote creating the matching subclass reflectively. The note body is kept as JSON in mRaw.
 * getSummary parses it back into the runtime class and builds labelled text from its @NoteField
 * String fields. getDisplayTitle then splits that text into a title and a one-line summary. from
 * maps a note row from a cursor, and listAll reads the note table, leaving out rows with status 2.
 */
package cn.renvario.holy.model.read.note;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.read.Base;
import cn.renvario.holy.model.read.note.specific.ChapterSummaryNote;
import cn.renvario.holy.model.read.note.specific.DefaultNote;
import cn.renvario.holy.model.read.note.specific.NoteField;
import cn.renvario.holy.model.read.note.specific.SpiritualNote;
import cn.renvario.holy.util.TimeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@Deprecated
public class Note extends Base {

    /**
     * Each METHOD_* value is an index into types, so the order of the two must stay in step.
     */
    public static final int METHOD_DEFAULT = 0;
    public static final int METHOD_SPIRITUAL = 1;
    public static final int METHOD_CHAPTER_SUMMARY = 2;
    /**
     * newInstance needs each class to have an accessible no-argument constructor and to extend
     * Note, or the cast in getNote fails.
     */
    private static Type[] types = new Type[]{DefaultNote.class, SpiritualNote.class, ChapterSummaryNote.class};
    //case-sensitive
    private static final Pattern PICTURE_REGEX = Pattern.compile("\\w{32}\\.[a-zA-Z]{3}");
    private int mId;
    private String mVerses;
    private String mSummary;
    /**
     * JSON of the concrete note class, parsed back with Gson in getSummary.
     */
    private String mRaw;
    private long mTimestamp;
    private int mMethod;
    /**
     * Marked transient so Gson leaves the chapter out of serialized notes.
     */
    private transient Chapter mChapter;
    private int rank;
    private int status;
    private int rev;
    private String deviceId;
    private String firstPicture;//use to cache first picture

    /**
     * An index outside types throws ArrayIndexOutOfBoundsException. Reflection failures are
     * printed and null is returned, so callers check for null.
     */
    public static Note getNote(int method) {
        Note note = null;
        try {
            note = (Note) ((Class) types[method]).newInstance();
            note.setMethod(method);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return note;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int mMethod) {
        this.mMethod = mMethod;
    }

    public Chapter getChapter() {
        return mChapter;
    }

    public void setChapter(Chapter chapter) {
        this.mChapter = chapter;
    }

    @Deprecated
    public void setRaw(String note) {
        mRaw = note;
    }

    public String getRaw() {
        return mRaw;
    }

    /**
     * Parses mRaw only when mSummary is empty, so a summary loaded by from or set by setSummary is
     * returned as is. getDeclaredFields lists only fields the runtime class declares itself. A
     * field not accessible here throws IllegalAccessException, which is printed, and that field is
     * left out.
     */
    public String getSummary() {
        if (TextUtils.isEmpty(mSummary)) {
            Gson gson = new Gson();
            @SuppressWarnings("unchecked")
            Note note = gson.fromJson(mRaw, getClass());
            HashMap<Integer, String> maps = new HashMap<Integer, String>();
            Class clazz = note.getClass();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                try {
                    NoteField annotation = field.getAnnotation(NoteField.class);
                    // Only declared String fields that carry @NoteField are used.
                    if (annotation != null && field.getType().equals(String.class)) {
                        String s = (String) field.get(note);
                        // Two fields with the same order share one key, so one replaces the other.
                        maps.put(annotation.order(), annotation.value() + ":\n" + s);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
            //managed in order manually by hashmap
            StringBuilder summary = new StringBuilder();

            // Expects orders 0 to n-1 with no gaps. With orders 0 and 2, the size is 2, so i reads
            // 0 and 1 and order 2 is never read. A field labelled "A" with value "x" adds
            // "A:\nx\n\n".
            for (int i = 0; i < maps.size(); i++) {
                summary.append(maps.get(i)).append("\n\n");
            }
            mSummary = summary.toString();
        }
        return mSummary;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getVerses() {
        return mVerses;
    }

    public void setVerses(String mVerses) {
        this.mVerses = mVerses;
    }

    /**
     * Display caches that getDisplayTitle fills together; null means not yet computed.
     */
    private String _title;
    private String _summary;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }

    /**
     * Searches only mSummary as stored, without calling getSummary. A null result fails the
     * isEmpty check, so with no match the search repeats on every call.
     */
    public String getFirstPicture() {
        if (!TextUtils.isEmpty(firstPicture)) {
            return firstPicture;
        }
        String result = null;
        try {
            Matcher regexMatcher = PICTURE_REGEX.matcher(mSummary == null ? "" : mSummary);
            if (regexMatcher.find())
                result = regexMatcher.group();
        } catch (PatternSyntaxException e) {
        }
        firstPicture = result;
        return firstPicture;
    }

    /**
     * Takes the text from the first newline up to the second, after removing the two label
     * prefixes. With "\nHello\n\nWorld\n\n", start is 0 and end is 6, so the title is "\nHello"
     * and the summary, with newlines removed, is "World". With a single newline after the first
     * character, end is raised to len and the summary is empty. With no newline, the title is ""
     * and the summary is the whole text. The result is computed once; setSummary does not reset
     * it.
     */
    public String getDisplayTitle() {
        if (_title == null) {
            _title = "";
            _summary = "";
            String s = getSummary().replace("内容:", "").replace("插图:", "");
            char[] ss = s.toCharArray();
            int start = 0, end = 0, len = ss.length;
            int count = 0;
            for (int i = 0; i < len; i++) {
                if (ss[i] == '\n') {
                    if (count == 0) {
                        start = i;
                    }
                    if (count == 1) {
                        end = i;
                        break;
                    } else {
                        count++;
                    }
                }
            }
            if (end < start) end = len;
            _title = s.substring(start, end);
            _summary = s.substring(end).replace("\n", "");
        }
        return _title;
    }

    /**
     * Returns the text before the first newline, so "Hello\nWorld" gives "Hello". A leading
     * newline, or no newline at all, gives "".
     */
    public static String parseTitle(String content) {
        if (TextUtils.isEmpty(content)) return "";
        String s = content.replace("内容:", "").replace("插图:", "");
        char[] ss = s.toCharArray();
        int start = 0, len = ss.length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (ss[i] == '\n') {
                if (count == 0) {
                    start = i;
                }
                if (count == 1) {
                    break;
                } else {
                    count++;
                }
            }
        }
        return start > 0 ? s.substring(0, start) : "";
    }

    public String getDisplaySummary() {
        if (_summary == null) {
            // _summary is filled only as a side effect of getDisplayTitle.
            getDisplayTitle();
        }
        return _summary;
    }

    public static Note from(Cursor c) {
        Note note = new Note();
        note.setId(getColInt(c, "id"));
        note.setUuid(getColString(c, "uuid"));
        note.setDeviceId(getColString(c, "deviceId"));
        note.setVerses(getColString(c, "verses"));
        note.setRaw(getColString(c, "raw"));
        note.setMethod(getColInt(c, "method"));
        note.setRank(getColInt(c, "rank"));
        // The stored timestamp string becomes milliseconds. The summary is set directly, so
        // getSummary skips parsing raw when that column is non-empty.
        note.setTimestamp(TimeUtil.dateToMills(getColString(c, "timestamp")));
        note.mSummary = getColString(c, "summary");
        note.setStatus(getColInt(c, "status"));
        note.setRev(getColInt(c, "rev"));
        return note;
    }

    public void setSummary(String displaySummary) {
        this.mSummary = displaySummary;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Uses the caller's database. Rows with status 2 are left out, and the rest are ordered by
     * highest rank, then newest local time.
     */
    @Deprecated
    public static ArrayList<Note> listAll(SQLiteDatabase db) {
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id,uuid,verses,method,rank,raw,summary,deviceId,datetime(timestamp,'localtime') as timestamp,status,rev FROM note WHERE status <> 2 ORDER BY rank DESC,datetime(timestamp,'localtime') DESC", null);
            while (c.moveToNext()) {
                notes.add(Note.from(c));
            }

        } finally {
            close(c);
        }
        return notes;
    }
}
