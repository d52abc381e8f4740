/*
 * Stores one boolean per navigation id in the private "notifier" preferences under keys of the
 * form nav_<id>; for example, id 3 uses "nav_3".
 */
package cn.renvario.holy.notification;

import android.content.Context;
import android.content.SharedPreferences;

import cn.renvario.holy.App;

public class Notifier {
    private static final String NAME = "notifier";

    public static void setIsNavHasNotification(int navId, boolean isNew) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nav_" + String.valueOf(navId), isNew);
        editor.commit();
    }

    /**
     * An id that was never set reads as false.
     */
    public static boolean isNavHasNotification(int navId) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("nav_" + String.valueOf(navId), false);
    }

    /**
     * Looks the string up as a key exactly as given, with no nav_ prefix added.
     */
    public static boolean contains(String navId) {
        SharedPreferences prefs = App.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.contains(navId);
    }
}
