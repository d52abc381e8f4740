/*
 * Started service that runs at most one bible and song sync at a time. A start request during a
 * sync only sets a flag. When the running sync finishes, its callback clears isSyncing and then
 * either calls App.syncBible() because the flag was set, or stops the service. Any number of
 * starts during one sync collapse into a single follow-up.
 */
package cn.renvario.holy.service.sync.bible;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.renvario.holy.App;

public class BibleService extends Service {

    /**
     * 是否正在同步中
     */
    private transient boolean isSyncing;
    /**
     * 是否在同步完成后应重新同步
     */
    private transient boolean isShouldSyncAgainAfterLastSync;

    public static Intent getIntent(Context context) {
        return new Intent(context, BibleService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isSyncing) {
            isSyncing = true;
            // The callback runs from BibleSynchro.onFinish after the request ends. It must clear
            // isSyncing first, or every later start would only set the rerun flag.
            BibleSynchro synchro = new BibleSynchro(
                    new Runnable() {
                        @Override
                        public void run() {
                            isSyncing = false;
                            if (isShouldSyncAgainAfterLastSync) {
                                isShouldSyncAgainAfterLastSync = false;
                                App.get().syncBible();
                            } else {
                                stopSelf();
                            }
                        }
                    }
            );
            synchro.update();
        } else {
            // Setting the flag again while it is already true changes nothing, so extra requests
            // merge.
            isShouldSyncAgainAfterLastSync = true;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
