/*
 * Converts between dp and pixels and measures the screen, all through the display metrics of the
 * resources reached via App.get(). The usable height takes away the status bar and the theme's
 * action bar. The other helpers hide the soft keyboard, show a bitmap in a full-screen dialog that
 * a tap closes, and crop a bitmap to the window's shape.
 */
package cn.renvario.holy.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.renvario.holy.App;

/**
 * Screen metrics (of the app's display) and small UI helpers. Pairs are (width, height).
 */
public class UiUtil {

    private static DisplayMetrics metrics() {
        return App.get().getResources().getDisplayMetrics();
    }

    public static int dip2px(int dip) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative input; e.g. 3 dip at
        // density 1.5 gives (int)(4.5 + 0.5) = 5.
        return (int) (dip * metrics().density + 0.5f);
    }

    public static int px2dip(int px) {
        // Same rounding the other way: 16 px at density 1.5 gives (int)(10.67 + 0.5) = 11.
        return (int) (px / metrics().density + 0.5f);
    }

    /**
     * Unlike dip2px, returns the unrounded float pixel value.
     */
    public static float getDisplayDimension(int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics());
    }

    public static Pair<Integer, Integer> screenSizeInPixel() {
        return new Pair<Integer, Integer>(metrics().widthPixels, metrics().heightPixels);
    }

    /** The screen less the status bar and the action bar. */
    public static Pair<Integer, Integer> screenSizeWidthoutActionBarInPixel() {
        Resources res = App.get().getResources();
        // The status bar height is looked up by name as a framework dimen; when there is none the
        // id is 0 and nothing is subtracted.
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = statusBarId > 0 ? res.getDimensionPixelSize(statusBarId) : 0;
        // The action bar height is resolved against the application's theme here, not an
        // activity's.
        return new Pair<Integer, Integer>(metrics().widthPixels, metrics().heightPixels - statusBar - actionBarHeight(App.get()));
    }

    public static Pair<Integer, Integer> screenSizeWidthoutActionBarInDip() {
        Pair<Integer, Integer> px = screenSizeWidthoutActionBarInPixel();
        // Each side is converted and rounded on its own.
        return new Pair<Integer, Integer>(px2dip(px.first), px2dip(px.second));
    }

    public static int getActionBarHeight(Activity a) {
        return actionBarHeight(a);
    }

    /** The theme's actionBarSize, or 48dp when the theme has none. */
    private static int actionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true a theme reference is followed to the dimension, which is then
        // converted with this context's metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return dip2px(48);
    }

    public static void hideInputSoftWindow(EditText et) {
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /** Shows the picture over the whole screen; a tap closes it. */
    public static void displayFullScreenImage(Activity a, Bitmap b) {
        // Held in a final local so the click listener can dismiss it.
        final Dialog dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(a);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(b);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        dialog.show();
    }

    /**
     * The middle of src cut to the shape of the activity's window and scaled to width pixels wide
     * (a background for the lyrics page).
     */
    public static Bitmap cutPhoneWindowFitBitmap(Activity a, int width, Bitmap src) {
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // ratio is window height over width; the source loses height if it is taller than that
        // shape, else width.
        float ratio = (float) dm.heightPixels / dm.widthPixels;
        int w = src.getWidth(), h = src.getHeight();
        // E.g. a 1080x1920 window gives ratio 1.78; a 1000x1000 source is not taller than 1778, so
        // w becomes 1000 / 1.78 = 562 and h stays 1000.
        if (h > w * ratio) {
            h = Math.max(1, (int) (w * ratio));
        } else {
            w = Math.max(1, (int) (h / ratio));
        }
        // The offsets centre the cut in the source.
        Bitmap cut = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        // The output keeps the window's ratio: width 540 at ratio 1.78 gives 960 rows; Math.max
        // keeps each size at least 1.
        return Bitmap.createScaledBitmap(cut, width, Math.max(1, (int) (width * ratio)), true);
    }
}
