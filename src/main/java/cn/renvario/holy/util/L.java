package cn.renvario.holy.util;

import android.util.Log;

import cn.renvario.holy.BuildConfig;

/**
 * Logging: the parts are joined with spaces (a Throwable as its stack trace). d and v print only in
 * debug builds; errors always print.
 */
public class L {

    private static final String TAG = "Renvario";

    public static void d(String tag, Object... msgs) {
        if (BuildConfig.DEBUG) Log.d(tag, join(msgs));
    }

    public static void v(String tag, Object... msgs) {
        if (BuildConfig.DEBUG) Log.v(tag, join(msgs));
    }

    public static void e(String tag, Object... msgs) {
        Log.e(tag, join(msgs));
    }

    public static void e(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }

    private static String join(Object... msgs) {
        StringBuilder sb = new StringBuilder();
        for (Object m : msgs) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(m instanceof Throwable ? Log.getStackTraceString((Throwable) m) : String.valueOf(m));
        }
        return sb.toString();
    }
}
