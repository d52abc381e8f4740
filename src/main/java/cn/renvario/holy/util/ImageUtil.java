/*
 * Each decoder reads twice. The first pass uses inJustDecodeBounds to learn only the size; the
 * second uses the options from sampled, which picks the sample factor from that size.
 * getImagePathFromWebViewCache is a separate lookup in the WebView's cache database.
 */
package cn.renvario.holy.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.renvario.holy.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Decoders that subsample a picture (by a power of two) so that it is still at least size pixels
 * on both sides; null when it cannot be decoded.
 */
public class ImageUtil {

    public static Bitmap decodeFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return BitmapFactory.decodeFile(path, sampled(options, size));
    }

    public static Bitmap decodeUri(Uri uri, int size) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = App.get().getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        IOUtil.close(in);
        in = App.get().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, sampled(options, size));
        } finally {
            IOUtil.close(in);
        }
    }

    public static Bitmap decodeBytes(byte[] data, int size) {
        // Empty data is turned away here, before decodeByteArray is given a zero length.
        if (ArrayUtils.isEmpty(data)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return BitmapFactory.decodeByteArray(data, 0, data.length, sampled(options, size));
    }

    /**
     * The file the WebView cached for url (the cache table of webviewCache.db, files under
     * cache/webviewCache); null when it has none.
     */
    public static File getImagePathFromWebViewCache(Context context, String url) {
        File db = context.getDatabasePath("webviewCache.db");
        if (url == null || !db.exists()) return null;
        SQLiteDatabase sqlite = null;
        Cursor c = null;
        try {
            sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            c = sqlite.rawQuery("SELECT filepath FROM cache WHERE url = ?", new String[]{url});
            // The stored filepath is relative to cache/webviewCache; with no matching row the
            // cursor is empty and the result is null.
            return c.moveToFirst() ? new File(new File(context.getCacheDir(), "webviewCache"), c.getString(0)) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
            if (sqlite != null) sqlite.close();
        }
    }

    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int size) {
        int sample = 1;
        // The factor doubles while the next halving still leaves both sides at least size. For
        // 4000x3000 with size 1000 it goes from 1 to 2, then 3000/4 = 750 stops it, decoding
        // 2000x1500. A size of 0 or less keeps 1.
        while (size > 0 && bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        // Fresh options, so the second decode reads pixels with inJustDecodeBounds off.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return options;
    }
}
