package cn.renvario.holy;

import android.content.Context;

import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.L;

import com.umeng.analytics.MobclickAgent;

/**
 * Catches uncaught exceptions: logs the crash, reports it to Umeng, records its time
 * (LastReading.setLastCrush), then hands it on to the handler that was installed before, which
 * ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        L.e("CrashHandler", thread.getName(), ex);
        try {
            MobclickAgent.reportError(App.get(), ex);
            LastReading.setLastCrush(System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
