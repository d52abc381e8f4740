/*
 * Finds external storage locations: the primary one from Environment, and extra card mount points
 * found by running shell commands and filtering their mount-table output. getAllSdCards puts the
 * primary path first, then the results of the mount-command scan. The /proc/mounts variant is a
 * separate scan keyed on .android_secure entries. On a read failure the error is logged and
 * whatever was collected so far is returned, possibly an empty set. generateExternalDataDir
 * returns the app's external files directory only above API 18, otherwise null.
 */
package cn.renvario.holy.util.sdcard;

import android.os.Build;
import android.os.Environment;

import cn.renvario.holy.App;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.IOUtil;
import cn.renvario.holy.util.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SdCard {
	// 默认主存虚拟路径
	public static String getPrimaryExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	// 所有其它虚拟存储路径
	public static Set<String> getExtendedExternalStorageDirectory() {
		// A TreeSet drops duplicate mount points and keeps them sorted, so getAllSdCards lists the
		// extra paths in path order.
		final Set<String> ret = new TreeSet<String>();
		final Runtime runtime = Runtime.getRuntime();
		BufferedReader br = null;
		try {
			final Process proc = runtime.exec("mount");
			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			final String primarySdCard = getPrimaryExternalStorageDirectory();
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("secure") || line.contains("asec")) continue; // 跳过加密/安全挂载

				if (line.contains("fat") || line.contains("fuse")) {
					final String[] cols = line.split(" ");
					if (cols != null && cols.length > 1) {
						// For a line such as "/dev/fuse /storage/sdcard1 fuse rw", cols[1] is
						// "/storage/sdcard1". It contains "sdcard" and differs from the primary
						// path, so it is added.
						final String sdCardPath = cols[1]; // 挂载点
						// The primary path is excluded so getAllSdCards does not list it twice;
						// the "sdcard" test ignores case.
						if (!sdCardPath.equals(primarySdCard) && sdCardPath.toLowerCase().contains("sdcard"))
							ret.add(sdCardPath);
					}
				}
			}
		} catch (IOException e) {
			L.e(e);
		} finally {
			IOUtil.close(br);
		}
		return ret;
	}
	
	public static Set<String> getExtendedExternalStorageDirectories() {
		final Set<String> ret = new HashSet<String>();
		
		final String sdcard = "sdcard";
		BufferedReader br = null;
		final Runtime runtime = Runtime.getRuntime();
		try {
			Process process = runtime.exec("cat /proc/mounts");
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				final String l = line.toLowerCase();
				// Only a card's .android_secure mount line is used. Stripping that suffix gives
				// the card root, so /mnt/sdcard/.android_secure becomes /mnt/sdcard.
				if (l.contains(sdcard) && l.contains(".android_secure")) {
					final String[] cols = line.split(" ");
					// At least five columns are required before column 1 is read as the mount
					// point.
					if(cols != null && cols.length >= 5) {
						final String sdcardPath = cols[1].replace("/.android_secure", "");
						ret.add(sdcardPath);
					}
				}
			}
		} catch (Exception e) {
			L.e(e);
		} finally {
			IOUtil.close(br);
		}
		
		return ret;
	}

	public static ArrayList<String> getAllSdCards() {
		final String primary = getPrimaryExternalStorageDirectory();
		final Set<String> extends_ = getExtendedExternalStorageDirectory();
		final ArrayList<String> result = new ArrayList<String>();
		result.add(primary);
		for(String ext : extends_)
			result.add(ext);
		return result;
	}
	
	public static String generateExternalDataDir() {
		String path = null;
		// getExternalFilesDir can also return null when storage is unavailable, in which case this
		// method returns null.
		if (Env.apiLevel() > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final File dir = App.get().getExternalFilesDir(null);
			if (dir != null) {
				path = dir.getAbsolutePath();
			}
		}
		return path;
	}
	
}
