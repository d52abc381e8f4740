/*
 * Downloads one chapter's audio over HTTP into local storage, or reuses a copy already on disk,
 * and reports to a TaskListener. get() does the work: an existing file at the derived path or at
 * another storage path counts as fully downloaded and fires taskStarted at once. Otherwise
 * initDownload opens the request and reads the content length, and the body is streamed into a
 * file preallocated to that length. The listener hears taskStarted once the first part is written,
 * taskProgress after each buffer and taskCancelled when the inherited cancel flag stops the loop.
 * getDownloadedSize and getTotalSize expose the two counters to callers that poll.
 */
package cn.renvario.holy.service.music;

import cn.renvario.holy.db.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MusicDownloadTask extends Task<MusicDownloadTask> {
    private final int BUFFER_SIZE = 4096;

    /**
     * Byte count (100 KiB) a fresh download must reach before taskStarted fires; with 4096-byte
     * reads that is after 25 full buffers.
     */
    public static final long FIRST_PART_SIZE = 102400;
    public static final long PART_SIZE = 409600;

    private final DefaultHttpClient mHttpClient = new DefaultHttpClient();
    private HttpResponse mHttpRes;
    private HttpGet mHttpGet;
    private String mDownloadUrl;
    private RandomAccessFile mRandFile = null;

    /**
     * Total size: the local file's length for a reused file, or the HTTP content length for a
     * fresh download.
     */
    public long mMusicContentLength;
    private long mDownloadedSize;

    private File mFilePath;
    private String mFileName;

    public File getFilePath(){
        return mFilePath;
    }

    /**
     * Strips the server prefix so the name keeps the version folder, e.g. an NIV URL gives
     * "niv/<book>_1.mp3". A URL without that prefix is kept whole as the name.
     */
    private void ensureFilePath(String downloadUrl){
        mFileName = downloadUrl.replace("http://d.scripture-audio.example/bible/", "");
        mFilePath = Storage.getMusicFile(mFileName);
    }
    
    public MusicDownloadTask(String musicUrl, TaskListener taskListener) {
        super(taskListener);

        // get() calls the listener on every path that reaches it, so a null listener is rejected
        // here.
        if (mListener == null)
            throw new IllegalArgumentException("MusicDownloadTask must have a none-null taskListener");

        mDownloadUrl = musicUrl;
        ensureFilePath(mDownloadUrl);
    }

    @Override
    public int compareTo(Object another) {
        // Every task compares as equal, so ordering among tasks does not depend on them.
        return 0;
    }

    @Override
    public MusicDownloadTask get() throws Exception {

        if (mDownloadUrl == null || mDownloadUrl.length() == 0) {
            throw new IllegalStateException("MusicDownloadTask,the downLoad url is null");
        }

        // A file already present is taken as complete, so both counters equal its length and
        // progress reads full.
        if (mFilePath.exists()) {
            mMusicContentLength = mFilePath.length();
            mDownloadedSize = mFilePath.length();
            mListener.taskStarted(MusicDownloadTask.this);
        } else {
            File allPossibleMusicPath = Storage.checkAllPossibleMusicPath(mFileName);
            if (allPossibleMusicPath != null){
                mFilePath = allPossibleMusicPath;
                mMusicContentLength = mFilePath.length();
                mDownloadedSize = mFilePath.length();
                mListener.taskStarted(MusicDownloadTask.this);
            } else {
                // False when the server gives no positive length (for example -1 for unknown). In
                // that case nothing is written and no listener call is made.
                if (initDownload()) {
                    mRandFile = new RandomAccessFile(mFilePath,"rw");
                    // The file takes its full length before any data arrives, which is why a
                    // failure below must delete it.
                    mRandFile.setLength(mMusicContentLength);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    HttpEntity entity = mHttpRes.getEntity();
                    InputStream is = entity.getContent();
                    boolean started = false;
                    try {
                        // Ends when read reports end of stream (or returns 0) or when the cancel
                        // flag is set between reads.
                        for (int readed = 0; (readed = is.read(buffer)) > 0 && !mIsCanceled;) {
                            // Seeking to the running total places each chunk directly after the
                            // previous one.
                            mRandFile.seek(mDownloadedSize);
                            mRandFile.write(buffer, 0, readed);
                            mDownloadedSize += readed;
                            // The started flag makes taskStarted fire once; a file shorter than
                            // FIRST_PART_SIZE never reaches this call.
                            if (mDownloadedSize >= FIRST_PART_SIZE && !started) {
                                mListener.taskStarted(MusicDownloadTask.this);
                                started = true;
                            }
                            mListener.taskProgress(MusicDownloadTask.this, mDownloadedSize, mMusicContentLength);
                        }
                        // A stream that ends early without a cancel is handled as an I/O failure,
                        // so the catch removes the partial file.
                        if (!mIsCanceled && mDownloadedSize < mMusicContentLength) {
                            throw new IOException("download ended at " + mDownloadedSize + " of " + mMusicContentLength);
                        }
                    } catch (IOException e) {
                        // A broken download leaves no file that a later request would take as
                        // complete, and a retry writes from the start.
                        mRandFile.close();
                        mFilePath.delete();
                        mDownloadedSize = 0;
                        throw e;
                    }
                    // Reads any rest of the entity so the client's connection is released.
                    entity.consumeContent();
                    mRandFile.close();
                    if (mIsCanceled){
                        mListener.taskCancelled(MusicDownloadTask.this, null);
                    }
                }
            }
        }


        // The result always arrives through the listener and the getters, never through the return
        // value.
        return null;
    }


    /**
     * Runs the GET and records the content length before checking the status. A status of 300 or
     * above becomes an HttpResponseException. Each failure aborts the request before rethrowing,
     * so the connection does not stay open. Returns true only for a response with a positive
     * length.
     */
    private boolean initDownload() throws Exception {

        try {
            mHttpGet = new HttpGet(mDownloadUrl);
            mHttpRes = mHttpClient.execute(mHttpGet);
            mMusicContentLength = mHttpRes.getEntity().getContentLength();
            int statusCode = mHttpRes.getStatusLine().getStatusCode();
            if (statusCode >= 300) {
                mHttpGet.abort();
                throw new HttpResponseException(statusCode, String.valueOf(statusCode));
            }
        } catch (IllegalArgumentException e) {
            mHttpGet.abort();
            throw e;
        } catch (IOException e) {
            mHttpGet.abort();
            throw e;
        } catch (Exception e) {
            mHttpGet.abort();
            throw e;
        }
        return mHttpRes != null && mMusicContentLength > 0;
    }

    public long getDownloadedSize(){
        return mDownloadedSize;
    }

    public long getTotalSize(){
        return mMusicContentLength;
    }
}
