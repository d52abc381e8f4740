package cn.renvario.holy.util;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.view.View;

/**
 * Shims over API-level differences.
 */
public class Compatibility {

    /**
     * Software layer for views that draw badly with hardware acceleration (WebViews). No-op below
     * API 11, where there is no hardware layer.
     */
    public static void disableHardwareAcceleration(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        } else {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }
    }
}
