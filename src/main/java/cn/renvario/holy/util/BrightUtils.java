package cn.renvario.holy.util;

import android.app.Activity;
import android.view.WindowManager;

public class BrightUtils {

    /**
     * 屏幕常亮: sets or clears the keep-screen-on flag of the activity's window.
     */
    public static void setAlwaysBright(Activity activity, boolean always) {
        if (always) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
