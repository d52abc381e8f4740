/*
 * Each start request checks login and the isSyncing flag, then runs one PlanSynchro update with a
 * callback. That callback clears the flag and either asks App for another sync or stops the
 * service. Both flags live on this one service instance and are only touched by onStartCommand and
 * the callback.
 */
package cn.renvario.holy.service.sync.plan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.renvario.holy.App;
import cn.renvario.holy.model.user.User;

/**
 * Started service that runs at most one plan sync at a time. A start request that arrives during
 * a sync is remembered and replayed once after that sync ends.
 */
public class PlanService extends Service {

    private transient boolean isSyncing;

    /**
     * One flag, not a count: three requests during a sync still give a single replay.
     */
    private transient boolean isShouldSyncAgainAfterLastSync;

    public static Intent getIntent(Context context) {
        return new Intent(context, PlanService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!User.isLogin() || isSyncing) {
            if (isSyncing) {
                isShouldSyncAgainAfterLastSync = true;
            } else {
                // Not logged in, so this start id is handed back and the service can end.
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
                    App.get().syncPlan();
                    return;
                }
                stopSelf();
            }
        };
        new PlanSynchro(onFinish).update();
        return super.onStartCommand(intent, flags, startId);
    }

}
