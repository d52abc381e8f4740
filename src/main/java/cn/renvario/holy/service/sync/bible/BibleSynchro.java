/*
 * Pulls new bible verses and songs newer than the highest local revisions, stores them and
 * announces the change. update reads both maximum revisions, sends them as "verse|song" in the rev
 * parameter of GET /bible/up, and has Gson parse the reply into a BibleResponse. Each non-empty
 * list is saved through its accessor and followed by its own local broadcast. The handler's finish
 * hook calls Synchro.onFinish, which hands control back to the caller's callback, such as
 * BibleService. commit does nothing here.
 */
package cn.renvario.holy.service.sync.bible;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.App;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.db.accessor.SongAccessor;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.service.sync.Synchro;
import cn.renvario.holy.util.ArrayUtils;

import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

public class BibleSynchro extends Synchro {
    public BibleSynchro(Runnable runnable) {
        super(runnable);
    }

    @Override
    public void update() {
        int verseRevision = BibleDBHelper.get().getMaxRevision();
        int songsRevision = SongAccessor.getSongMaxRevision();
        // The request is skipped only when both revisions are negative; if just one is, it is
        // still sent, e.g. "-1|25".
        if (verseRevision < 0 && songsRevision < 0) {
            onFinish();
        } else {
            // The anonymous TypeToken subclass captures the BibleResponse type so the handler can
            // give it to Gson.
            Type type = new TypeToken<BibleResponse>() {}.getType();
            RequestParams params = new RequestParams();
            // Example: verse revision 120 and song revision 7 give rev=120|7.
            params.put("rev", String.valueOf(verseRevision) + "|" + String.valueOf(songsRevision));
            RHttpClient.get("/bible/up", params, new RGsonHttpResponseHandler<BibleResponse>(type) {
                @Override
                public void onGsonSuccess(int statusCode, BibleResponse response) {
                    // A null response saves nothing, but the finish hook below still runs the
                    // callback.
                    if (response != null) {
                        if (!ArrayUtils.isEmpty(response.verses)) {
                            BibleDBHelper.get().save(response.verses);

                            Intent i = new Intent(SYNC_BIBLE_UPDATED);
                            App.get().sendLocalBroadcast(i);
                        }

                        if (!ArrayUtils.isEmpty(response.songs)) {
                            SongAccessor.save(response.songs);

                            Intent i = new Intent(SYNC_SONGS_UPDATED);
                            App.get().sendLocalBroadcast(i);
                        }
                    }
                }

                @Override
                public void onHttpFailure(HttpResponseException error, String content) {

                }

                @Override
                public void onFinish() {
                    // The outer class is named so that Synchro.onFinish runs, not this handler
                    // method calling itself.
                    BibleSynchro.this.onFinish();
                }
            });
        }

    }


    @Override
    public void commit() {
    }

    /**
     * Gson fills these public fields by matching JSON keys to field names; a missing key leaves
     * the list null, which the isEmpty checks handle.
     */
    public static class BibleResponse {
        public ArrayList<Verse> verses;
        public ArrayList<Song> songs;
    }

    public static class Verse {
        public int id;
        public String con;
        public String conEn;
        public int rev;
        public int status;

        /**
         * id is left out; only the text, English text, revision and status go into the values.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("con", this.con);
            cv.put("conEn", this.conEn);
            cv.put("rev", this.rev);
            cv.put("status", this.status);
            return cv;
        }
    }

    public static class Song {
        public int id;
        public int songId;
        public String name;
        public String md5;
        public int book;
        public int chapter;
        public String verses;
        public String colors;
        public int rev;
        public int status;

        /**
         * Unlike Verse, every field, id included, is written into the values.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("id", this.id);
            cv.put("songId", this.songId);
            cv.put("name", this.name);
            cv.put("md5", this.md5);
            cv.put("book", this.book);
            cv.put("chapter", this.chapter);
            cv.put("verses", this.verses);
            cv.put("colors", this.colors);
            cv.put("rev", this.rev);
            cv.put("status", this.status);
            return cv;
        }
    }
}
