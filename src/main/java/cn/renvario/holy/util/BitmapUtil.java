/*
 * Static helpers that move pictures between Bitmap, JPEG bytes, drawables, resources and files;
 * resources are read through App's context.
 */
package cn.renvario.holy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.renvario.holy.App;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /** JPEG bytes at the given quality (0-100). */
    public static byte[] bitmap2Bytes(Bitmap b, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** Decodes a drawable resource at its own pixel size, without density scaling. */
    public static Bitmap loadBitmapFromResWithoutResizing(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(App.get().getResources(), resId, options);
    }

    public static Bitmap drawableToBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            // A bitmap-backed drawable gives back its own Bitmap object, not a copy.
            return ((BitmapDrawable) d).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so for example -1 becomes a 1x1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Bounds cover the whole canvas, so the drawable is drawn at the bitmap's size.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return b;
    }

    public static void saveBitmap(Bitmap b, Bitmap.CompressFormat format, int quality, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            b.compress(format, quality, out);
        } catch (IOException e) {
            // A path that cannot be opened is logged and nothing is written; the finally still
            // closes any stream that was opened.
            L.e(e);
        } finally {
            IOUtil.close(out);
        }
    }
}
