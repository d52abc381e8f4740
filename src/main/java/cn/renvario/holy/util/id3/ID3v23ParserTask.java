/*
 * Reads an MP3 file's length and ID3v2 tag on a background thread and passes the outcome to an
 * optional listener on the UI thread. Failures are not delivered as results: a missing or
 * unparseable file sets a negative status on the Song, which is published as a progress update.
 * The task then returns null, and onPostExecute drops it. On success the listener gets the
 * duration, the tag text and the decoded cover. When a positive width was given, it also gets two
 * dominant colours and a background cut to fit the screen.
 */
package cn.renvario.holy.util.id3;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.util.UiUtil;
import cn.renvario.holy.util.dominantcolor.DominantColors;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

public class ID3v23ParserTask extends AsyncTask<Song, Song, ID3v23ParserResult> {

	private ID3v23ParserListener mListener;
	private Activity mActivity;
	private int mWidth;
	/**
	 * Negative codes written to Song.status before the failure is published as progress.
	 */
	public static final int STATUS_FILE_NOT_FOUND = -1;
	public static final int STATUS_MP3TAG_PARSE_ERROR = -2;

	public interface ID3v23ParserListener {
		void onPreExecute();
		void onProgressUpdate(Song song);
		void onPostExecute(ID3v23ParserResult result);
	}

	public ID3v23ParserTask(Activity activity, ID3v23ParserListener listener, int width) {
		mActivity = activity;
		mListener = listener;
		mWidth = width;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null)
			mListener.onPreExecute();
	}

	@Override
	protected ID3v23ParserResult doInBackground(Song... params) {
		// Only the first Song is parsed; any further arguments are ignored.
		final Song song = params[0];
		if(song.getFile().exists() == false) {
			song.status = STATUS_FILE_NOT_FOUND;
			publishProgress(song);
			return null;
		}
		
		Mp3File mp3file = null;
		try {
			mp3file = new Mp3File(song.getFile().getAbsolutePath(), false);
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		}
		
		// Each of the three caught exceptions leaves mp3file null, so they all end here with the
		// same status.
		if (mp3file == null) {
			song.status = STATUS_MP3TAG_PARSE_ERROR;
			publishProgress(song);
			return null;
		}
		
		final ID3v23ParserResult result = new ID3v23ParserResult();
		result.song = song;
		result.duration = mp3file.getLengthInMilliseconds();

		if (mp3file.hasId3v2Tag()) {

			final ID3v2 id3v2Tag = mp3file.getId3v2Tag();
			result.album = id3v2Tag.getAlbum();
			result.artist = id3v2Tag.getArtist();
			result.title = id3v2Tag.getTitle();
			result.lyric = id3v2Tag.getLyrics();

			byte[] cover = id3v2Tag.getAlbumImage();
			if(cover != null) {
				result.cover = BitmapFactory.decodeByteArray(cover, 0, cover.length);
				// A width of 0 or less skips the colour and background work, leaving only the
				// cover bitmap set.
				if (result.cover != null && mWidth > 0) {
					result.colors = DominantColors.getDominantColors(result.cover, 2);
					
					result.lyricBg = UiUtil.cutPhoneWindowFitBitmap(mActivity, mWidth, result.cover);
				}
			}
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Song... values) {
		if (mListener != null)
			mListener.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(ID3v23ParserResult result) {
		if (mListener == null) return;
		// A null result means a failure that was already reported through onProgressUpdate, so the
		// listener is not called twice.
		if(result == null) return;
		mListener.onPostExecute(result);
	}
}
