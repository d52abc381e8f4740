/*
 * Maps app files such as note images, book images and songs to paths under a RenvaRio folder. The
 * root is the storage path saved in LastReading or, when none is saved, the primary external
 * storage directory. Every path except the music lookup goes through getAllPossibleFilePath, which
 * creates the directory, or a file's parent directory, before returning it.
 * checkAllPossibleMusicPath instead looks for an existing file on each SD card.
 */
package cn.renvario.holy.db;

import android.text.TextUtils;

import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.IOUtil;
import cn.renvario.holy.util.sdcard.SdCard;

import java.io.File;
import java.util.ArrayList;

public class Storage {

	private static final String RENVARIO_DIR = "RenvaRio";
	/** 笔记图片 */
	private static final String RENVARIO_NOTE_DIR = "/RenvaRio/note/";

	private static final String RENVARIO_BOOK_IMAGE_DIR = "/RenvaRio/book/img/";
	private static final String RENVARIO_SONG_DIR = "/RenvaRio/songs/";

	private static File getAllPossibleFilePath(String fileSubfix) {
		File file;
		if (TextUtils.isEmpty(LastReading.getStoragePath()))
			file = new File(SdCard.getPrimaryExternalStorageDirectory(), fileSubfix);
		else
			file = new File(LastReading.getStoragePath(), fileSubfix);

		// A trailing slash marks a directory, which is created itself; otherwise only the parent
		// is created, and the file is never made here.
		if (fileSubfix.endsWith("/")) {
			if (!file.exists()) file.mkdirs();
		} else {
			if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
		}
		return file;
	}

	@Deprecated
	public static String getNoteImageFileUri(String fileName) {
		return "file://" + getAllPossibleFilePath(RENVARIO_NOTE_DIR + fileName);
	}

	@Deprecated
	public static File getNoteImageDir() {
		return getAllPossibleFilePath(RENVARIO_NOTE_DIR);
	}

	public static File getBookImageDir() {
		File dir = getAllPossibleFilePath(RENVARIO_BOOK_IMAGE_DIR);
		// Runs IOUtil.ensureNoMedia on the directory each time it is fetched.
		IOUtil.ensureNoMedia(dir);
		return dir;
	}

	/**
	 * Image URLs under the uploads prefix map to a relative path. For example,
	 * ".../wp-content/uploads/x/a.jpg" becomes "<root>/RenvaRio/book/img/x/a.jpg".
	 */
	public static String getBookImageUri(String fileName) {
		String localPath = fileName;
		// Other strings are used unchanged as relative paths under the image directory.
		if (fileName.startsWith("http://")) {
			localPath = fileName.replace("http://media.example/wp-content/uploads/", "");
		}
		File f = getAllPossibleFilePath(RENVARIO_BOOK_IMAGE_DIR + localPath);
		return "file://" + f.getAbsolutePath();
	}

	public static File getBookImageFile(String url) {
		// Unlike getBookImageUri, the prefix is removed without checking the scheme, and the
		// parent is created under the image directory.
		String imagePath = url.replace("http://media.example/wp-content/uploads/", "");
		File file = new File(getBookImageDir(), imagePath);
		if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
		return file;
	}

	public static File getMusicFile(String fileName) {
		return getAllPossibleFilePath("/" + RENVARIO_DIR + "/" + fileName);
	}

	/**
	 * Song files are named by id: song 12 maps to /RenvaRio/songs/12.mp3.
	 */
	public static File getSongFile(int songId) {
		// The path ends with .mp3 and no trailing slash, so only the songs directory is created,
		// not the file.
		return getAllPossibleFilePath(RENVARIO_SONG_DIR + songId + ".mp3");
	}

	public static File checkAllPossibleMusicPath(String fileName) {
		ArrayList<String> dirs = SdCard.getAllSdCards();
		File file;
		for (String dir : dirs) {
			// A leading asterisk on a card entry is dropped before the path is built.
			if (dir.startsWith("*"))
				dir = dir.substring(1);
			file = new File(dir, fileName);
			if (file.exists()) return file;
		}
		// Null when no card holds the file.
		return null;
	}

}
