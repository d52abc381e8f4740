/*
 * Runs at most one note sync at a time. A start while idle and logged in launches a NoteSynchro
 * pass. A start during a pass only records that another pass is needed. When the pass finishes,
 * the service either asks App for that pass or stops itself.
 */
package cn.renvario.holy.service.sync.note;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.renvario.holy.App;
import cn.renvario.holy.model.user.User;

public class NoteService extends Service {

    private transient boolean isSyncing;

    private transient boolean isShouldSyncAgainAfterLastSync;

    public static Intent getIntent(Context context) {
        return new Intent(context, NoteService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a pass runs, repeated starts collapse into a single pending flag. A logged-out
        // start with nothing running stops only that start id.
        if (!User.isLogin() || isSyncing) {
            if (isSyncing) {
                isShouldSyncAgainAfterLastSync = true;
            } else {
                stopSelf(startId);
            }
            return super.onStartCommand(intent, flags, startId);
        }
        isSyncing = true;
        Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                isSyncing = false;
                if (isShouldSyncAgainAfterLastSync) {
                    isShouldSyncAgainAfterLastSync = false;
                    // The service is not stopped here, so the follow-up sync requested through App
                    // runs while the pending flag is already cleared.
                    App.get().syncNote();
                    return;
                }
                stopSelf();
            }
        };
        new NoteSynchro(onFinish).update();
        return super.onStartCommand(intent, flags, startId);
    }

}
