/*
 * Synchronizes favourites with the server in two HTTP steps. update() downloads favourites newer
 * than the highest local revision, saves them and broadcasts SYNC_FAV_UPDATED, then calls
 * commit(). commit() posts locally pending favourites and applies the server's per-item results.
 * The pass ends through the inherited onFinish: commit() calls it when it has nothing to send or
 * its request ends, and update() calls it only when its request did not succeed.
 */
package cn.renvario.holy.service.sync.fav;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import cn.renvario.holy.App;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.service.sync.CommitResponse;
import cn.renvario.holy.service.sync.Synchro;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.L;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

public class FavSynchro extends Synchro {

    private static final String TAG = "FavSynchro";

    public FavSynchro(Runnable onFinish) {
        super(onFinish);
    }

    public FavSynchro() {
        this(null);
    }

    @Override
    public void update() {
        // A negative maximum revision skips the download and goes straight to committing.
        // Otherwise the value is sent as the rev query parameter.
        baseRevision = Fav.getMaxRevision();
        if (baseRevision < 0) {
            commit();
            return;
        }
        // The anonymous TypeToken subclass keeps the generic ArrayList<Fav> type, which Gson needs
        // to build typed elements.
        Type type = new TypeToken<ArrayList<Fav>>() { }.getType();
        RHttpClient.getWithAuth("/fav/batchUpdate?rev=" + baseRevision, new RGsonHttpResponseHandler<ArrayList<Fav>>(type) {

            // This flag is set once a response is parsed. From then on commit() owns completion,
            // so onFinish below must not end the pass as well.
            private boolean updateSuccessful = false;

            @Override
            public void onGsonSuccess(int statusCode, ArrayList<Fav> result) {
                updateSuccessful = true;
                if (!ArrayUtils.isEmpty(result)) {
                    for (Fav f : result) f.setRemote(true);
                    Fav.saveFavs(result);
                    // The broadcast goes out only when something was saved. An empty download
                    // still continues to commit.
                    Intent intent = new Intent("SYNC_FAV_UPDATED");
                    App.get().sendLocalBroadcast(intent);
                }
                commit();
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                // This only logs. updateSuccessful stays false, so onFinish ends the pass and
                // nothing is committed.
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                // After a success, commit() was started and reports completion itself. Calling
                // onFinish here too would end the pass twice.
                if (!updateSuccessful) FavSynchro.this.onFinish();
            }
        });
    }

    @Override
    public void commit() {
        // favs is final because the response handler below reads it to build fallback results.
        final ArrayList<Fav> favs = Fav.getBatchCommitFavs();
        if (ArrayUtils.isEmpty(favs)) {
            onFinish();
            return;
        }
        Type type = new TypeToken<ArrayList<CommitResponse>>() { }.getType();
        RHttpClient.postJsonWithAuth(App.get(), "/fav/batchCommit", favs, new RGsonHttpResponseHandler<ArrayList<CommitResponse>>(type) {
            @Override
            public void onGsonSuccess(int statusCode, ArrayList<CommitResponse> commitResponses) {
                L.d(TAG, statusCode);
                // An empty reply is treated as acceptance of everything sent: one response per
                // sent favourite is built from its own revision, status and uuid. For example,
                // sending two favourites and receiving [] yields two responses that mirror them.
                if (ArrayUtils.isEmpty(commitResponses)) {
                    ArrayList<CommitResponse> localGenerateCommitResponse = new ArrayList<CommitResponse>();
                    for (Fav f : favs) {
                        CommitResponse commitResponse = new CommitResponse();
                        commitResponse.setRev(f.getRevision());
                        commitResponse.setStatus(f.getStatus());
                        commitResponse.setUuid(f.getUuid());
                        localGenerateCommitResponse.add(commitResponse);
                    }
                    Fav.commitCallback(localGenerateCommitResponse);
                } else {
                    Fav.commitCallback(commitResponses);
                }
                // The toast is posted to the main looper so it is shown from the main thread,
                // whatever thread runs this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.get(), "您的收藏成功同步到服务器 :)", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String responseString) {
                L.e(TAG, e.getMessage());
            }

            @Override
            public void onFinish() {
                // The commit is the last step, so its end finishes the pass whatever the outcome.
                FavSynchro.this.onFinish();
            }
        });
    }

}
