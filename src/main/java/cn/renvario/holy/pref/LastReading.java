/*
 * Reads and writes the reader's settings in the preferences named by Pref.NAME: reading position,
 * text size, brightness, playback, the reading alarm, switches, sort choices and counters. Setters
 * go through the inherited put helpers or their own editor and commit synchronously. Getters read
 * the preferences directly and supply a default for each key when it is absent, so a fresh install
 * sees those defaults without any setup call. Theme writes to the same preferences, so a new key
 * name here must not clash with its keys, such as background or textcolor.
 */
package cn.renvario.holy.pref;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.renvario.holy.App;

public class LastReading extends Pref {

    private static final String KEY_BOOK = "book";
    private static final String KEY_CHAPTER = "chapter";
    private static final String KEY_VERSE = "verse";
    /**
     * Public, so callers can pass it to contains to tell a stored language apart from the default
     * of 1.
     */
    public static final String KEY_LANG = "KEY_LANG";
    private static final String KEY_FONTSIZE = "fontsize";
    private static final String KEY_BRIGHT = "key_bright";
    private static final String KEY_ALWAYS_BRIGHT = "key_always_bright";
    private static final String KEY_SYSTEM_BRIGHT = "key_system_bright";
    private static final String KEY_PLAY_MODE = "key_play_mode";
    private static final String KEY_MUSIC_VERSION = "KEY_MUSIC_VERSION";
    private static final String KEY_LAST_VERSION = "key_version";
    private static final String KEY_WEB_SCALE = "key_web_scale";
    private static final String KEY_STORAGE_PATH = "key_storage_path";
    private static final String KEY_DAILY_VERSE = "key_daily_verse";
    private static final String KEY_SEARCH_TAGS = "key_search_tags";
    private static final String KEY_BOOK_ID = "key_book_id";
    private static final String KEY_SWITCH_PUSH = "key_switch_push";
    private static final String KEY_SWITCH_NOTIFY = "key_switch_notify";
    private static final String KEY_SWITCH_ANIM = "key_switch_anim";
    private static final String KEY_SWITCH_SHAKE = "key_switch_shake";
    private static final String KEY_SWITCH_GPRS = "key_switch_gprs";
    private static final String KEY_COPY_STYLE = "key_copy_style";
    private static final String KEY_LAST_CRUSH = "key_last_crush";
    private static final String KEY_MUSIC_TIME = "key_music_time";
    private static final String KEY_PLAN_BIBLE_READER_MODE = "key_plan_bible_reader_mode";
    private static final String KEY_SWITCH_VERSE_POSITION = "key_switch_verse_position";
    private static final String KEY_SWITCH_VERSE_SELECTION = "key_switch_verse_selection";
    private static final String KEY_FIRST_USE = "key_first_use";
    private static final String KEY_OPEN_BOOK_SELECT = "key_book_select";
    private static final String KEY_LAST_EDIT_NOTE_ID = "key_last_edit_note_id";
    /**
     * Returned by getLastEditNoteID when no id has been stored, so -1 cannot serve as a real note
     * id.
     */
    public static final int LAST_EDIT_NOTE_ID_EMPTY = -1;
    private static final String KEY_READ_BIBLE_ALARM = "read_bible_alarm";
    private static final String KEY_IS_READ_BIBLE_ALARM_SETTED = "is_read_bible_alarm_setted";
    private static final String KEY_SWITCH_FULLSCREEN = "key_switch_fullscreen";
    private static final String KEY_FAV_TAG_SORT_ID = "key_fav_tag_sort_id";
    private static final String KEY_FAV_LIST_SORT_ID = "key_fav_list_sort_id";

    private static final String KEY_SPLASH_SLIDE_TIMES = "key_splash_slide_times_328";

    /**
     * Checks any raw key in the shared preferences, including keys written by Theme, since both
     * classes use the same NAME.
     */
    public static boolean contains(String key) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Goes through Pref.putInt, which opens the preferences and commits on every call, so setting
     * book, chapter and verse means three separate writes.
     */
    public static void setBook(int book) {
        putInt(KEY_BOOK, book);
    }

    /**
     * Book, chapter and verse each default to 1 when absent, so an unset position reads as book 1,
     * chapter 1, verse 1.
     */
    public static int getBook() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_BOOK, 1);
    }


    public static void setChapter(int chapter) {
        putInt(KEY_CHAPTER, chapter);
    }

    public static int getChapter() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_CHAPTER, 1);
    }

    public static void setVerse(int verse) {
        putInt(KEY_VERSE, verse);
    }

    public static int getVerse() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_VERSE, 1);
    }

    /**
     * The getter reads the same key under the name getTextSize and defaults to 20.
     */
    public static void setFontSize(float fontSize) {
        putFloat(KEY_FONTSIZE, fontSize);
    }

    public static float getTextSize() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getFloat(KEY_FONTSIZE, 20);
    }

    /**
     * There is no upper bound: 12 is stored as 30, and 80 is stored as 80.
     */
    public static void setBright(float bright) {
        if (bright <= 30) {// 亮度最低为30
            bright = 30;
        }
        putFloat(KEY_BRIGHT, bright);
    }

    /**
     * The default of 50 is above the minimum of 30 that setBright enforces.
     */
    public static float getBright() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getFloat(KEY_BRIGHT, 50);
    }

    public static void setAlwaysBright(boolean isAlways) {
        putBoolean(KEY_ALWAYS_BRIGHT, isAlways);
    }

    /**
     * Both brightness switches default to true when never set.
     */
    public static boolean getAlwaysBright() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_ALWAYS_BRIGHT, true);
    }

    public static void setSystemBright(boolean isSystem) {
        putBoolean(KEY_SYSTEM_BRIGHT, isSystem);
    }

    public static boolean getSystemBright() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SYSTEM_BRIGHT, true);
    }

    public static void setMusicMode(String playModeOrder) {
        putString(KEY_PLAY_MODE, playModeOrder);
    }

    /**
     * Returns the stored string as given; "PLAY_MODE_ORDER" is returned only when nothing has been
     * saved.
     */
    public static String getMusicMode() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_PLAY_MODE, "PLAY_MODE_ORDER");
    }

    public static void setLanguage(int lang) {
        putInt(KEY_LANG, lang);
    }

    /**
     * Returns 1 when no language code has been stored.
     */
    public static int getLanguage() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_LANG, 1);
    }

    /**
     * Returns 0 until setMusicVersion has stored a value, so 0 marks that no version has been
     * recorded.
     */
    public static int getMusicVersion() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_MUSIC_VERSION, 0);
    }

    public static void setMusicVersion(int musicVersion) {
        putInt(KEY_MUSIC_VERSION, musicVersion);
    }

    /**
     * Writes the time and its flag in one commit, so the two are stored together. Exactly "0:0"
     * clears the flag, and any other string, including "00:00", sets it.
     */
    public static void setRenvaRioAlarm(String time) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_READ_BIBLE_ALARM, time);
        boolean isAlarmTimeSetted;
        if ("0:0".equals(time)) {
            isAlarmTimeSetted = false;
        } else {
            isAlarmTimeSetted = true;
        }
        editor.putBoolean(KEY_IS_READ_BIBLE_ALARM_SETTED, isAlarmTimeSetted);
        editor.commit();
    }

    /**
     * The default "6:0" is returned even though the flag defaults to false. Read
     * getIsRenvaRioAlarmSetted to know whether an alarm is set.
     */
    public static String getRenvaRioAlarm() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_READ_BIBLE_ALARM, "6:0");
    }

    public static boolean getIsRenvaRioAlarmSetted() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_READ_BIBLE_ALARM_SETTED, false);
    }

    /**
     * Records the installed versionCode. If the package lookup fails it stores 0, which is also
     * what getLastVersion returns when nothing is stored.
     */
    public static void setLastVersion() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            PackageInfo packInfo = App.get().getPackageManager()
                    .getPackageInfo(App.get().getPackageName(), 0);
            editor.putInt(KEY_LAST_VERSION, packInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            editor.putInt(KEY_LAST_VERSION, 0);
        }

        editor.commit();
    }

    public static int getLastVersion() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_LAST_VERSION, 0);
    }

    /**
     * The default of 220 lies inside the 50 to 500 range that setWebScale enforces.
     */
    public static int getWebScale() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_WEB_SCALE, 220);
    }

    /**
     * Clamps the value to the range 50 to 500 before storing it: 30 becomes 50, 620 becomes 500,
     * and 220 is kept.
     */
    public static void setWebScale(int WebScale) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (WebScale <= 50) {
            editor.putInt(KEY_WEB_SCALE, 50);
        } else if (WebScale >= 500) {
            editor.putInt(KEY_WEB_SCALE, 500);
        } else {
            editor.putInt(KEY_WEB_SCALE, WebScale);
        }
        editor.commit();
    }

    /**
     * Returns an empty string when no path has been stored, so callers cannot tell that case apart
     * from a stored empty path.
     */
    public static String getStoragePath() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_STORAGE_PATH, "");
    }

    public static void setStoragePath(String path) {
        putString(KEY_STORAGE_PATH, path);
    }

    public static String getDailyVerse() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_DAILY_VERSE, "");
    }

    public static void setDailyVerse(String daily) {
        putString(KEY_DAILY_VERSE, daily);
    }

    /**
     * Stored and returned as one string, with no parsing done here.
     */
    public static String getSearchTags() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_SEARCH_TAGS, "");
    }

    public static void setSearchTags(String tag) {
        putString(KEY_SEARCH_TAGS, tag);
    }

    /**
     * Kept under its own key, separate from the reading position's book that setBook writes.
     */
    public static void setBookId(int bookId) {
        putInt(KEY_BOOK_ID, bookId);
    }

    public static int getBookId() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_BOOK_ID, 1);
    }

    public static void setSwitchPush(boolean enable) {
        putBoolean(KEY_SWITCH_PUSH, enable);
    }

    /**
     * The push, notify, anim and shake switches default to true, while getSwitchGprs defaults to
     * false.
     */
    public static boolean getSwitchPush() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_PUSH, true);
    }

    public static void setSwitchNotify(boolean enable) {
        putBoolean(KEY_SWITCH_NOTIFY, enable);
    }

    public static boolean getSwitchNotify() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_NOTIFY, true);
    }

    public static void setSwitchAnim(boolean enable) {
        putBoolean(KEY_SWITCH_ANIM, enable);
    }

    public static boolean getSwitchAnim() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_ANIM, true);
    }

    public static void setSwitchShake(boolean enable) {
        putBoolean(KEY_SWITCH_SHAKE, enable);
    }

    public static boolean getSwitchShake() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_SHAKE, true);
    }

    public static void setSwitchGprs(boolean enable) {
        putBoolean(KEY_SWITCH_GPRS, enable);
    }

    public static boolean getSwitchGprs() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_GPRS, false);
    }

    /**
     * Stored as an int code, and getCopyStyle returns 0 when it is unset.
     */
    public static void setCopyStyle(int mState) {
        putInt(KEY_COPY_STYLE, mState);
    }

    public static int getCopyStyle() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_COPY_STYLE, 0);
    }

    /**
     * Stored as a long, and getLastCrush returns 1 rather than 0 when nothing is stored.
     */
    public static void setLastCrush(long currentTimeInMillis) {
        putLong(KEY_LAST_CRUSH, currentTimeInMillis);
    }

    public static long getLastCrush() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getLong(KEY_LAST_CRUSH, 1);
    }

    public static void setMusicTime(int position) {
        putInt(KEY_MUSIC_TIME, position);
    }

    /**
     * Defaults to 60 when nothing is stored; the unit is whatever the caller passed to
     * setMusicTime.
     */
    public static int getMusicTime() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_MUSIC_TIME, 60);
    }

    public static void setPlanBibleReaderMode(int planBibleReaderMode) {
        putInt(KEY_PLAN_BIBLE_READER_MODE, planBibleReaderMode);
    }

    /**
     * Returns 1 when no mode has been stored.
     */
    public static int getPlanBibleReaderMode() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_PLAN_BIBLE_READER_MODE, 1);
    }

    public static void setSwitchVersePosition(boolean isVersePosition) {
        putBoolean(KEY_SWITCH_VERSE_POSITION, isVersePosition);
    }

    public static boolean getSwitchVersePosition() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_VERSE_POSITION, true);
    }

    /** @Description:禁止经文选择状态 */
    public static boolean getSwitchVerseSelectionProhibited() {
        // true means selection is prohibited; the default of false allows it.
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_VERSE_SELECTION, false);
    }

    public static void setSwitchVerseSelectionProhibited(boolean isChecked) {
        putBoolean(KEY_SWITCH_VERSE_SELECTION, isChecked);
    }

    public static void setFirstUse(boolean isFirst) {
        putBoolean(KEY_FIRST_USE, isFirst);
    }

    /**
     * Returns true until setFirstUse(false) is called, so a fresh install reads as first use.
     */
    public static boolean getFirstUse() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_FIRST_USE, true);
    }

    public static void setOpenBookSelect(boolean isShow) {
        putBoolean(KEY_OPEN_BOOK_SELECT, isShow);
    }

    /**
     * Defaults to true, so the book selector is treated as enabled until it is turned off.
     */
    public static boolean getOpenBookSelect() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_OPEN_BOOK_SELECT, true);
    }

    public static void setLastEditNoteID(int noteID) {
        putInt(KEY_LAST_EDIT_NOTE_ID, noteID);
    }

    public static int getLastEditNoteID() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_LAST_EDIT_NOTE_ID, LAST_EDIT_NOTE_ID_EMPTY);
    }

    /**
     *
     * @Description:是否全屏
     * @return: boolean
     */
    public static boolean isFullScreenSwitchOn() {
        // Defaults to false, unlike most switches in this class.
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_SWITCH_FULLSCREEN,  false);
    }

    public static void setIsFullScreenSwitchOn(boolean on) {
        putBoolean(KEY_SWITCH_FULLSCREEN, on);
    }

    /**
     * The caller supplies the value returned when no sort id is stored, and the tag sort getter
     * below works the same way.
     */
    public static int getLastFav__List__SortId(int defaultId) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_FAV_LIST_SORT_ID,defaultId);
    }

    public static void setLastFav__List__SortId(int sort) {
        putInt(KEY_FAV_LIST_SORT_ID, sort);
    }

    public static int getLastFav__Tag__SortId(int defaultId) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_FAV_TAG_SORT_ID,defaultId);
    }

    public static void setLastFav__Tag__SortId(int sort) {
        putInt(KEY_FAV_TAG_SORT_ID, sort);
    }

    /**
     * Starts at 0 when the key is absent.
     */
    public static int getSplashSlideTimes() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_SPLASH_SLIDE_TIMES, 0);
    }

    /**
     * Reads the count and then writes count + 1 in a separate commit; an absent key reads as 0 and
     * is stored as 1.
     */
    public static void incrementSplashSlideTimes() {
        int times = getSplashSlideTimes();
        times +=1;
        putInt(KEY_SPLASH_SLIDE_TIMES, times);
    }

    /**
     * Stores 0 rather than removing the key, so contains still reports the key afterwards.
     */
    public static void clearSplashSlideTimes() {
        putInt(KEY_SPLASH_SLIDE_TIMES, 0);
    }
}
