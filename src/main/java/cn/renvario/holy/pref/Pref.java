/*
 * Holds the helpers for the shared "LastReading" preferences that LastReading and Theme write
 * through. It also holds resolvers that turn a stored resource name back into a drawable or color
 * resource id, or into a color value.
 */
package cn.renvario.holy.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import cn.renvario.holy.App;
import cn.renvario.holy.R;

public class Pref {
    protected static final String NAME = "LastReading";

    /**
     * Each put helper opens the preferences, writes one key and commits synchronously on the
     * calling thread; the boolean that commit returns is ignored.
     */
    public static void putLong(String key, long value) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, value).commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).commit();
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void putFloat(String key, float value) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        prefs.edit().putFloat(key, value).commit();
    }

    /**
     * Expects the form "type.name": "color.bible_theme_night_bg" splits into "color" and
     * "bible_theme_night_bg" and is looked up as a color resource. Empty input, a string without
     * exactly one dot, a type other than color or drawable, or a name that resolves to 0 all fall
     * back to R.drawable.bible_bg_vine.
     */
    public static int getBackgroundResIdByString(String backgroundString) {
        int resId = 0;
        if (!TextUtils.isEmpty(backgroundString)) {
            String[] resIdStrings = backgroundString.split("\\.");
            if (resIdStrings.length == 2) {
                if ("color".equals(resIdStrings[0])) {
                    resId = App.get().getResources().getIdentifier(resIdStrings[1], "color", App.get().getPackageName());
                } else if ("drawable".equals(resIdStrings[0])) {
                    resId = App.get().getResources().getIdentifier(resIdStrings[1], "drawable", App.get().getPackageName());
                }

                if (resId > 0) {
                    return resId;
                }
            }
        }
        return R.drawable.bible_bg_vine;
    }

    /**
     * Takes a bare color resource name and returns the resolved color value, not the resource id.
     * An empty or unknown name gives the bible_theme_vine color.
     */
    public static int getTextColorByString(String textColorString) {
        int textColor = 0;
        if (!TextUtils.isEmpty(textColorString)) {
            textColor = App.get().getResources().getIdentifier(textColorString, "color", App.get().getPackageName());
            if (textColor > 0) {
                try {
                    return App.get().getResources().getColor(textColor);
                } catch (Resources.NotFoundException e) {
                    return App.get().getResources().getColor(R.color.bible_theme_vine);
                }
            }
        }
        return App.get().getResources().getColor(R.color.bible_theme_vine);
    }
}
