package cn.renvario.holy.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtil {

    /** Closes quietly; null is ignored. */
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Creates the directory and a ".nomedia" file in it, so the gallery skips its pictures. */
    public static void ensureNoMedia(File dir) {
        dir.mkdirs();
        File noMedia = new File(dir, ".nomedia");
        try {
            noMedia.createNewFile();
        } catch (IOException e) {
            L.e(e);
        }
    }

    /** Total size of the files under dir (a file gives its own length). */
    public static long sizeOfDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return dir.length();
        long size = 0;
        for (File f : files) {
            size += f.isDirectory() ? sizeOfDirectory(f) : f.length();
        }
        return size;
    }

    /** e.g. 1536 gives "1.5 KB", 10485760 gives "10.0 MB". */
    public static String getHumanReadableSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String units = "KMGT";
        double size = bytes;
        int i = -1;
        while (size >= 1024 && i < units.length() - 1) {
            size /= 1024;
            i++;
        }
        return String.format("%.1f %sB", size, units.charAt(i));
    }

    /** Deletes the folder and everything in it. */
    public static void deleteFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) delete(child);
        }
        f.delete();
    }
}
