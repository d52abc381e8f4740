/*
 * Runs at most one favourite sync at a time. Each start either begins a FavSynchro
 * download-then-commit pass or, if a pass is already running, only flags that another pass is
 * wanted. The finish callback clears the busy flag, then either asks App for that extra pass or
 * stops the service.
 */
package cn.renvario.holy.service.sync.fav;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.renvario.holy.App;
import cn.renvario.holy.model.user.User;

public class FavService extends Service {

    private transient boolean isSyncing;

    private transient boolean isShouldSyncAgainAfterLastSync;

    public static Intent getIntent(Context context) {
        return new Intent(context, FavService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When logged out with nothing running, only this start is stopped. stopSelf(startId)
        // leaves the service up if a newer start has arrived.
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
                    // The flag is cleared before asking again, so one extra request made during a
                    // pass leads to exactly one follow-up pass, and the service is not stopped.
                    App.get().syncFav();
                    return;
                }
                stopSelf();
            }
        };
        new FavSynchro(onFinish).update();
        return super.onStartCommand(intent, flags, startId);
    }

}
