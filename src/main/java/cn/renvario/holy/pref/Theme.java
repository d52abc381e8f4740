/*
 * Persists the reader's background and text color in the shared preferences and switches night
 * mode on and off. openNightMode copies the current background string and text color into the prev
 * keys before writing the night values. closeNightMode resolves those prev values back into the
 * current keys, so the two calls are meant to alternate.
 */
package cn.renvario.holy.pref;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;

import cn.renvario.holy.App;
import cn.renvario.holy.R;

public class Theme extends Pref {
    public static final String ACTION_THEME_CHANGED = "ACTION_THEME_CHANGED";

    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_BACKGROUND_STRING = "background_string";
    public static final String KEY_TEXTCOLOR = "textcolor";
    public static final String PREV_KEY_BACKGROUND_STRING = "last_background_string";
    public static final String PREV_KEY_TEXTCOLOR = "last_textcolor";

    /**
     * @Description: 资源类型
     *               drawable.开头，为drawable；
     *               color.开头，为color
     */
    public static void setPrevBackgroundResIdString(String prevBackgroundRes) {
        putString(PREV_KEY_BACKGROUND_STRING, prevBackgroundRes);
    }

    public static String getPrevBackgroundResIdString() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(PREV_KEY_BACKGROUND_STRING, "drawable.bible_bg_vine");
    }

    /**
     * Stores the id and its string form in two separate commits. The string can be resolved again
     * through getBackgroundResIdByString, while the int is read back as it was stored.
     */
    public static void setBackgroundResId(int bitmapOrColor, String bitmapOrColorString) {
        putInt(KEY_BACKGROUND, bitmapOrColor);
        putString(KEY_BACKGROUND_STRING, bitmapOrColorString);
    }

    public static int getBackgroundResId() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_BACKGROUND, R.drawable.bible_bg_vine);
    }

    public static String getBackgroundResIdString() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getString(KEY_BACKGROUND_STRING, "drawable.bible_bg_vine");
    }

    public static void setTextColorValue(int colorInt) {
        putInt(KEY_TEXTCOLOR, colorInt);
    }

    /**
     * Holds a resolved color value, not a resource id; when it is unset, the vine theme color is
     * looked up on every call.
     */
    public static int getTextColor() {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(KEY_TEXTCOLOR, App.get().getResources().getColor(R.color.bible_theme_vine));
    }

    public static void setPrevTextColorValue(int colorInt) {
        putInt(PREV_KEY_TEXTCOLOR, colorInt);
    }

    public static int getPrevTextColorValue() {
        int textColor = App.get().getResources().getColor(R.color.bible_theme_vine);
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs.getInt(PREV_KEY_TEXTCOLOR, textColor);
    }

    /**
     * Resolves the saved string form again rather than reusing a stored id, and falls back to the
     * vine drawable if the name no longer resolves.
     */
    public static void closeNightMode() {
        int backgroundResId = getBackgroundResIdByString(getPrevBackgroundResIdString());
        setBackgroundResId(backgroundResId, getPrevBackgroundResIdString());
        int textColor = getPrevTextColorValue();
        setTextColorValue(textColor);
    }

    /**
     * A second call while night mode is already on copies the night values into the prev keys, so
     * a later closeNightMode would restore night colors.
     */
    public static void openNightMode() {
        setPrevBackgroundResIdString(getBackgroundResIdString());
        setPrevTextColorValue(getTextColor());
        int themeNightBgId = R.color.bible_theme_night_bg;
        setBackgroundResId(themeNightBgId, "color.bible_theme_night_bg");
        setTextColorValue(App.get().getResources().getColor(R.color.bible_theme_night));
    }
}
