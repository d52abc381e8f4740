/*
 * Describes one storage path and reads its total and free space through StatVFS only when first
 * asked, keeping the values after a successful read. A value of -1 marks a size not yet read. If
 * StatVFS rejects the path with IllegalArgumentException, both values stay -1 and the next getter
 * call tries again. toHumanReadableStatInformation turns the sizes into a short Chinese summary.
 */
package cn.renvario.holy.util.sdcard;

import cn.renvario.holy.util.StatVFS;

import java.io.File;

public class SdCardStat {
	private long	_totalBytes = -1;
	private long	_availableBytes = -1;
	public String	path;
	public boolean isPrimary;
	
	public SdCardStat() {
		
	}
	
	public SdCardStat(String path) {
		this.path = path;
		this.isPrimary = false;
	}
	public SdCardStat(String path, boolean isPrimary) {
		this.path = path;
		this.isPrimary = isPrimary;
	}
	
	private void stat() {
		if (_availableBytes == -1 || _totalBytes == -1) {
			try {
				final StatVFS statVFS = new StatVFS(path);
				_totalBytes = statVFS.getTotalBytes();
				_availableBytes = statVFS.getAvailableBytes();
			} catch (IllegalArgumentException e) {
			
			}
		}
	}
	
	public long getTotalBytes() {
		stat();
		return _totalBytes;
	}
	
	public long getAvailableBytes() {
		stat();
		return _availableBytes;
	}
	
	public String toHumanReadableStatInformation() {
		String 	availableBytesStr = "GB";
		float 	totalBytesNum = getTotalBytes();
		long 	availableBytes = getAvailableBytes();
		float 	availableBytesNum;
		float	totalGB = 1.0f * 1024 * 1024 * 1024;
		// Free space picks its unit by thresholds: 3 GiB shows as 3.0GB, 512 MiB as 512.0MB, and 1
		// MiB or less shows in KB. The total is always shown in GB.
		if (availableBytes > 1024L * 1024 * 1024) {
			availableBytesStr = "GB";
			availableBytesNum = availableBytes / totalGB;
		} else if (availableBytes > (1024L * 1024)) {
			availableBytesStr = "MB";
			availableBytesNum = availableBytes / (1024.0f * 1024);
		} else {
			availableBytesStr = "KB";
			availableBytesNum = availableBytes / 1024.0f;
		}
		return String.format("共%.1fG 可用：%.1f%s", totalBytesNum / totalGB, availableBytesNum, availableBytesStr);
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void secureExtendedExternalStorageDirectory() {
		// Appends the app's data subfolder to the card root, so /storage/sdcard1 becomes
		// /storage/sdcard1/Android/data/cn.renvario.holy/files. Sizes already read are not reset,
		// so values from the earlier path remain.
		path = new File(path, "Android/data/cn.renvario.holy/files").getAbsolutePath();
	}
	
}
