/*
 * Reports the total and free bytes of the file system that holds a path, read once through StatFs
 * when the object is built.
 */
package cn.renvario.holy.util;

import android.os.Build;
import android.os.StatFs;

/**
 * Size of the file system holding a path. An unknown path throws IllegalArgumentException.
 */
public class StatVFS {

    private final StatFs mStatFs;

    public StatVFS(String path) {
        mStatFs = new StatFs(path);
    }

    @SuppressWarnings("deprecation")
    public long getTotalBytes() {
        // From API 18 StatFs gives bytes directly; before that, block count times block size, cast
        // to long first so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return mStatFs.getTotalBytes();
        return (long) mStatFs.getBlockCount() * mStatFs.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    public long getAvailableBytes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return mStatFs.getAvailableBytes();
        return (long) mStatFs.getAvailableBlocks() * mStatFs.getBlockSize();
    }
}
