/*
 * Each enqueue puts a Download record in a shared insertion-ordered map and hands its run method
 * to a two-thread pool. The worker waits while its network is not allowed, streams the response to
 * a temporary file, and writes volatile status and byte counts. query copies these into a
 * MatrixCursor snapshot. remove drops a record and sets a flag that the worker checks between
 * steps, which is how downloads are stopped.
 */
package cn.renvario.holy.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.renvario.holy.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's own download manager, shaped like android.app.DownloadManager but with ids the app
 * allocates itself (allocateMusicId / allocateSongId), so a download can be found again from its
 * content. Files are fetched over HTTP on background threads into a temporary ".part" file that is
 * renamed to the destination when complete. The records live in memory for the whole process, so
 * every instance (and DownloadList) sees the same downloads. Each finished download, successful or
 * not, is announced as the local broadcast ACTION_DOWNLOAD_COMPLETE with its id in
 * EXTRA_DOWNLOAD_ID.
 */
public class DownloadManager {

    public static final String ACTION_DOWNLOAD_COMPLETE = "renvario.intent.action.DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";

    /**
     * The values are distinct bits, the same as in android.app.DownloadManager.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_TITLE, COLUMN_DESCRIPTION, COLUMN_URI,
            COLUMN_LOCAL_URI, COLUMN_STATUS, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES};

    /**
     * Insertion order is the order query returns. A replaced id is removed first, so it moves to
     * the end. All access locks on the map itself.
     */
    private static final LinkedHashMap<Long, Download> DOWNLOADS = new LinkedHashMap<Long, Download>();
    /**
     * At most two downloads run at once; the rest stay STATUS_PENDING until a thread is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * The platform's constructor shape; every instance sees the same downloads.
     */
    public DownloadManager(ContentResolver resolver, String packageName) {
    }

    /**
     * Audio of one chapter of one edition: version 0-4, book 1-66, chapter 1-150 give 101001-504150.
     */
    public static int allocateMusicId(int version, int book, int chapter) {
        // For example, version 2, book 43, chapter 3 gives 3*100000 + 43000 + 3 = 343003. The
        // fields stay apart as long as book is below 100 and chapter below 1000.
        return (version + 1) * 100000 + book * 1000 + chapter;
    }

    /**
     * Songs sit above every music id.
     */
    public static int allocateSongId(int songId) {
        // For example, song 5 gives 1000005, which is above the largest music id, 504150.
        return 1000000 + songId;
    }

    public static class Request {
        public static final int NETWORK_MOBILE = 1;
        public static final int NETWORK_WIFI = 2;

        private final Uri mUri;
        private final long mId;
        private Uri mDestinationUri;
        private CharSequence mTitle;
        private CharSequence mDescription;
        /**
         * ~0 sets every bit, so by default mobile data is allowed and the download starts at once.
         */
        private int mAllowedNetworkTypes = ~0;

        public Request(Uri uri, int id) {
            mUri = uri;
            mId = id;
        }

        /**
         * NETWORK_MOBILE | NETWORK_WIFI; without NETWORK_MOBILE the download waits, paused, for Wi-Fi.
         */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Request setDescription(CharSequence description) {
            mDescription = description;
            return this;
        }
    }

    public static class Query {
        private long[] mIds;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }
    }

    /**
     * A download with the same id is replaced by the new one.
     */
    public long enqueue(Request request) {
        // Removing first sets the old record's cancelled flag, so its worker stops and deletes its
        // partial file instead of racing the new one.
        remove(request.mId);
        final Download d = new Download(request);
        synchronized (DOWNLOADS) {
            DOWNLOADS.put(d.request.mId, d);
        }
        // The id is returned before any work starts; the record reads STATUS_PENDING until a pool
        // thread picks it up.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                d.run();
            }
        });
        return request.mId;
    }

    public void bulkEnqueue(List<Request> requests) {
        for (Request r : requests) enqueue(r);
    }

    /**
     * Stops the downloads and forgets them. A finished file stays; an unfinished one is deleted.
     */
    public int remove(long... ids) {
        int count = 0;
        synchronized (DOWNLOADS) {
            for (long id : ids) {
                // Unknown ids return null and are not counted, so the result is the number of
                // downloads actually removed.
                Download d = DOWNLOADS.remove(id);
                if (d != null) {
                    // The flag does not interrupt the thread. The worker sees it at its next check
                    // (the one-second wait loop or before the next buffer read), so a read that is
                    // blocking can delay the stop.
                    d.cancelled = true;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * All downloads in the order they were enqueued, or only those with the filtered ids.
     */
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        List<Download> downloads;
        synchronized (DOWNLOADS) {
            // The values are copied under the lock and the rows are built outside it. The fields
            // read from each record are volatile, so a row shows values a worker has already
            // published.
            downloads = new ArrayList<Download>(DOWNLOADS.values());
        }
        for (Download d : downloads) {
            // A null filter keeps every download; an empty id array keeps none.
            if (query.mIds != null && !contains(query.mIds, d.request.mId)) continue;
            Request r = d.request;
            cursor.addRow(new Object[]{r.mId, toString(r.mTitle), toString(r.mDescription), r.mUri.toString(),
                    r.mDestinationUri == null ? null : r.mDestinationUri.toString(), d.status, d.bytesSoFar, d.totalSize});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids) if (i == id) return true;
        return false;
    }

    private static String toString(CharSequence s) {
        return s == null ? null : s.toString();
    }

    private static class Download {
        final Request request;
        /**
         * These fields are volatile because a pool thread writes them while query reads them on
         * another thread.
         */
        volatile int status = STATUS_PENDING;
        volatile long bytesSoFar;
        /**
         * Stays -1 until the response arrives, and getContentLength also returns -1 when the
         * server sends no length.
         */
        volatile long totalSize = -1;
        volatile boolean cancelled;

        Download(Request request) {
            this.request = request;
        }

        void run() {
            try {
                // Checks once a second and shows STATUS_PAUSED while waiting.
                while (!cancelled && !networkAllowed()) {
                    status = STATUS_PAUSED;
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // An interrupted wait ends the download without a broadcast.
                return;
            }
            // A download removed while it was waiting also ends without a broadcast.
            if (cancelled) return;
            status = STATUS_RUNNING;
            File dest = new File(request.mDestinationUri.getPath());
            File part = null;
            HttpURLConnection conn = null;
            try {
                dest.getParentFile().mkdirs();
                // createTempFile adds a unique part to the name in the destination's directory, so
                // two downloads to one file never share a temp file, and the final rename stays on
                // one file system.
                part = File.createTempFile(dest.getName(), ".part", dest.getParentFile());
                // Non-ASCII path characters (the Chinese book names) are sent percent-encoded.
                conn = (HttpURLConnection) new URL(URI.create(request.mUri.toString()).toASCIIString()).openConnection();
                // Any code of 300 or above fails the download, including a redirect that
                // HttpURLConnection did not follow itself.
                if (conn.getResponseCode() >= 300) throw new IOException("HTTP " + conn.getResponseCode());
                totalSize = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // The flag is checked before every read, so a removed download stops after at
                    // most one more 8 KB buffer.
                    while (!cancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        bytesSoFar += n;
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    part.delete();
                    return;
                }
                // The old file is deleted first so that the rename finds nothing in its way.
                dest.delete();
                if (!part.renameTo(dest)) throw new IOException("cannot rename " + part);
                // Setting the total to the bytes actually read makes the row show 100% even when
                // the length was unknown.
                totalSize = bytesSoFar;
                status = STATUS_SUCCESSFUL;
            } catch (Exception e) {
                // Any failure deletes the temp file. A failure caused by removal, such as a closed
                // connection, returns quietly and does not report STATUS_FAILED.
                if (part != null) part.delete();
                if (cancelled) return;
                status = STATUS_FAILED;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Only success and failure reach this broadcast; every cancelled or interrupted path
            // has already returned.
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            intent.putExtra(EXTRA_DOWNLOAD_ID, request.mId);
            App.get().sendLocalBroadcast(intent);
        }

        private boolean networkAllowed() {
            // With the mobile bit set, this returns true without checking connectivity at all.
            // With no network, the connection then fails and the download ends as STATUS_FAILED.
            if ((request.mAllowedNetworkTypes & Request.NETWORK_MOBILE) != 0) return true;
            NetworkInfo info = ((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Only an active Wi-Fi network counts; no network at all, or a mobile one, keeps the
            // download waiting.
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }
}
