package cn.renvario.holy.util;

import android.content.Context;

public class MusicUtils {

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 75 gives "1:15".
     */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 0) secs = 0;
        long h = secs / 3600, m = secs / 60 % 60, s = secs % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
