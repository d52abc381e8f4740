/*
 * Plain holder that ID3v23ParserTask fills on a worker thread and hands to its listener; tag
 * fields it cannot read stay null.
 */
package cn.renvario.holy.util.id3;

import android.graphics.Bitmap;

import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.util.dominantcolor.DominantColor;

public class ID3v23ParserResult {
	public Song		song;
	public long		duration;
	public Bitmap	cover;
	public String	album;
	public String	artist;
	public String	title;
	public String	lyric;
	public DominantColor[] colors;
	public Bitmap lyricBg;
}
