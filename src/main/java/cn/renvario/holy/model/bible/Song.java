/*
 * Represents a song tied to a book and chapter, either read from a cursor row by column name or
 * built from an id and a name. songId alone derives the download address, the web page address and
 * the local file. Listing songs by book and matching them by book and chapter are handed to
 * SongAccessor.
 */
package cn.renvario.holy.model.bible;

import android.database.Cursor;

import cn.renvario.holy.db.Storage;
import cn.renvario.holy.db.accessor.SongAccessor;

import java.io.File;
import java.util.ArrayList;

public class Song extends Base {
    public int songId;
    public String name;
    public String md5;
    public int book;
    public int chapter;
    public String verses;
    public String colors;
    /**
     * Transient, like continuePlay, so playback state is not serialized with the song.
     */
    public transient int status;
    /**
     * 播放完一首，是否要继续播放下一首
     */
    public transient boolean continuePlay;

    /**
     * Reads each field from the column of the same name, so the cursor must include all seven
     * columns.
     */
    public static Song from(Cursor c) {
        Song f = new Song();
        f.songId = getColInt(c, "songId");
        f.name = getColString(c, "name");
        f.md5 = getColString(c, "md5");
        f.book = getColInt(c, "book");
        f.chapter = getColInt(c, "chapter");
        f.verses = getColString(c, "verses");
        f.colors = getColString(c, "colors");
        return f;
    }

    public Song() {
    }

    public Song(int sgId, String songName){
        songId = sgId;
        name = songName;
    }

    public String getUrl() {
        // Appends songId and the .mp3 extension to a fixed download path.
        return "http://d.songs.example/bible_songs/" + songId + ".mp3";
    }

    public String getZmsUrl() {
        return "http://www.zanmeishi.com/song/" + songId + ".html";
    }

    public File getFile() {
        return Storage.getSongFile(songId);
    }

    public static ArrayList<Song> listBook(int book) {
        return SongAccessor.listBook(book);
    }

    public static ArrayList<Song> match(int book, int chapter) {
        return SongAccessor.match(book, chapter);
    }
}
