package cn.renvario.holy.util;

import cn.renvario.holy.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File and asset helpers. Failures are logged, not thrown.
 */
public class FileHelper {

    /**
     * Copies an asset into the app's files dir under its own name, e.g. "bible_v1.7z" to
     * files/bible_v1.7z, and returns that file (left incomplete or missing when the copy fails).
     */
    public static File copyAssetToFiles(String assetName) {
        File file = new File(App.get().getFilesDir(), assetName);
        InputStream in = null;
        try {
            in = App.get().getAssets().open(assetName);
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            IOUtil.close(in);
            L.e(e);
        }
        return file;
    }

    /** The asset as UTF-8 text; "" when it is missing. */
    public static String getContentFromAssets(String path) {
        return getContentFromAssets(path, "UTF-8");
    }

    public static String getContentFromAssets(String path, String charset) {
        try {
            return inputStream2String(App.get().getAssets().open(path), charset);
        } catch (IOException e) {
            return "";
        }
    }

    /** Reads the whole stream as text in the charset and closes it; null when reading fails. */
    public static String inputStream2String(InputStream in, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
            return out.toString(charset);
        } catch (IOException e) {
            L.e(e);
            return null;
        }
    }

    /** MD5 of the file's bytes as 32 lower-case hex digits; null when it cannot be read. */
    public static String md5(File f) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException e) {
            L.e(e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtil.close(in);
        }
    }

    public static void copy(File from, File to) {
        InputStream in = null;
        try {
            in = new FileInputStream(from);
            copy(in, new FileOutputStream(to));
        } catch (IOException e) {
            IOUtil.close(in);
            L.e(e);
        }
    }

    /** Copies and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            IOUtil.close(in);
            IOUtil.close(out);
        }
    }
}
