package cn.renvario.holy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.renvario.holy.App;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.sdcard.SdCard;

/**
 * The device's state: network, external storage, API level.
 */
public class Env {

    public static int apiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the storage the app writes to (the chosen storage path, else primary external
     * storage) has less than mb megabytes free, or cannot be read.
     */
    public static boolean isSdCardNotAvailableFor(int mb) {
        String path = LastReading.getStoragePath();
        if (TextUtils.isEmpty(path)) path = SdCard.getPrimaryExternalStorageDirectory();
        try {
            return new StatVFS(path).getAvailableBytes() < mb * 1024L * 1024L;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
