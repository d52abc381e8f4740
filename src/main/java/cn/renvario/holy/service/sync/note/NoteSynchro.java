/*
 * Synchronizes notes with the server in two HTTP steps. update() downloads notes newer than the
 * highest local revision, upgrades their old JSON format, stores them through NoteAccessor and
 * broadcasts SYNC_NOTE_UPDATED, then calls commit(). commit() posts pending local notes and feeds
 * the per-note results back to NoteAccessor. Completion reaches the inherited onFinish once per
 * path: from commit() when it has nothing to send or its request ends, and from update() only when
 * the download did not succeed.
 */
package cn.renvario.holy.service.sync.note;

import android.content.Intent;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.App;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.service.sync.Synchro;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.L;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

public class NoteSynchro extends Synchro {

    private static final String TAG = "NoteSynchro";

    public NoteSynchro(Runnable onFinish) {
        super(onFinish);
    }

    public NoteSynchro() {
        this(null);
    }

    @Override
    public void update() {
        // A negative maximum revision skips the download entirely and only commits local changes.
        baseRevision = NoteAccessor.getMaxRevision();
        if (baseRevision < 0) {
            commit();
            return;
        }
        Type type = new TypeToken<ArrayList<Note>>() { }.getType();
        RHttpClient.getWithAuth("/note/batchUpdate?rev=" + baseRevision, new RGsonHttpResponseHandler<ArrayList<Note>>(type) {

            // This flag is set once a response is parsed, which tells onFinish that commit() now
            // owns completion.
            private boolean updateSuccessful = false;

            @Override
            public void onGsonSuccess(int statusCode, ArrayList<Note> result) {
                updateSuccessful = true;
                if (!ArrayUtils.isEmpty(result)) {
                    for (Note n : result) {
                        n.setRemote(true);
                        // Conversion runs before saving, so stored notes always have a deviceId,
                        // plus extracted content and summary when raw was in the old format.
                        n.convertFromOldJsonVersion();
                    }
                    // A failed save is logged and the broadcast is skipped, but commit still runs
                    // and the pass completes normally.
                    try {
                        NoteAccessor.saveNotes(result);
                        Intent intent = new Intent("SYNC_NOTE_UPDATED");
                        App.get().sendLocalBroadcast(intent);
                    } catch (SQLException e) {
                        L.e(TAG, e.getMessage());
                    }
                }
                commit();
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                // After a success, commit() was started and ends the pass itself. Ending it here
                // too would call onFinish twice.
                if (!updateSuccessful) NoteSynchro.this.onFinish();
            }
        });
    }

    @Override
    public void commit() {
        // notes is final because the handler reuses it when the server returns no results.
        final ArrayList<Note> notes = NoteAccessor.getBatchCommitNotes();
        if (ArrayUtils.isEmpty(notes)) {
            onFinish();
            return;
        }
        Type type = new TypeToken<ArrayList<CommitResponse>>() { }.getType();
        RHttpClient.postJsonWithAuth(App.get(), "/note/batchCommit", notes, new RGsonHttpResponseHandler<ArrayList<CommitResponse>>(type) {
            @Override
            public void onGsonSuccess(int statusCode, ArrayList<CommitResponse> commitResponses) {
                // An empty reply is read as acceptance of everything sent: each sent note yields a
                // response with its own revision, status and uuid. For example, three notes sent
                // with [] received give three mirrored responses.
                if (ArrayUtils.isEmpty(commitResponses)) {
                    ArrayList<CommitResponse> localGenerateCommitResponse = new ArrayList<CommitResponse>();
                    for (Note n : notes) {
                        CommitResponse commitResponse = new CommitResponse();
                        commitResponse.setRev(n.getRevision());
                        commitResponse.setStatus(n.getStatus());
                        commitResponse.setUuid(n.getUuid());
                        localGenerateCommitResponse.add(commitResponse);
                    }
                    NoteAccessor.commitCallback(localGenerateCommitResponse);
                } else {
                    NoteAccessor.commitCallback(commitResponses);
                }
                // The toast is posted to the main looper so it appears from the main thread
                // regardless of the callback's thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.get(), "您的笔记成功同步到服务器 :)", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                // The commit request is the pass's last step, so its end always finishes the pass,
                // after success or failure.
                NoteSynchro.this.onFinish();
            }
        });
    }

}
