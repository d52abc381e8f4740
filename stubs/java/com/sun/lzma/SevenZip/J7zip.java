/*
 * Stand-in for com.sun.lzma.SevenZip.J7zip (the J7zip 7-Zip extractor, not on any registry).
 * Only what SplashActivity calls: new J7zip(outDir), stop(boolean), dowork(archive, 2).
 * The extraction itself is done by commons-compress's SevenZFile (LZMA/LZMA2 through org.tukaani:xz).
 */
package com.sun.lzma.SevenZip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class J7zip {

	/** Mode of dowork that extracts every entry into the output folder. */
	public static final int MODE_EXTRACT = 2;

	private final File mOutDir;
	private volatile boolean mStop;

	public J7zip(String outDir) {
		mOutDir = new File(outDir);
	}

	/** Sets or clears the flag that makes a running dowork stop before the next entry. */
	public void stop(boolean stop) {
		mStop = stop;
	}

	/** Extracts the archive into the output folder (mode 2); returns the number of files written. */
	public int dowork(String archivePath, int mode) throws IOException {
		if (mode != MODE_EXTRACT) {
			throw new IllegalArgumentException("unsupported mode " + mode);
		}
		String root = mOutDir.getCanonicalPath() + File.separator;
		int count = 0;
		SevenZFile archive = SevenZFile.builder().setFile(new File(archivePath)).get();
		try {
			SevenZArchiveEntry entry;
			while (!mStop && (entry = archive.getNextEntry()) != null) {
				File out = new File(mOutDir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root)) {
					throw new IOException("entry outside the output folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = archive.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					byte[] buf = new byte[64 * 1024];
					int n;
					while ((n = in.read(buf)) != -1) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
				count++;
			}
		} finally {
			archive.close();
		}
		return count;
	}
}
