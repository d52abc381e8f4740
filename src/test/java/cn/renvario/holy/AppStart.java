package cn.renvario.holy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renvario.holy.db.BibleDBHelper;

/**
 * The host's part of a start, and no more: launches the manifest's launcher activity, runs the main
 * looper, starts the activity and the services the app asks for, and prints what is showing.
 * Run it with the README's start command (mvn -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = FreshApp.launch();
        print(activity);
        // the host runs the services the app starts (the Bible sync) for a few seconds
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("service: " + intent.getComponent().getClassName());
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        }
        for (int i = 0; i < 50; i++) {
            FreshApp.idle();
            Thread.sleep(100);
        }
        System.out.println("Bible text revision: " + BibleDBHelper.get().getMaxRevision());
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("showing: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof FragmentActivity) {
            Object fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Field added = fm.getClass().getDeclaredField("mAdded");
            added.setAccessible(true);
            List<?> fragments = (List<?>) added.get(fm);
            if (fragments == null) return;
            for (Object f : fragments) {
                Fragment fragment = (Fragment) f;
                System.out.println("  fragment: " + fragment.getClass().getName()
                        + (fragment.isVisible() ? " (visible)" : "") + (fragment.getTag() != null ? " tag=" + fragment.getTag() : ""));
            }
        }
    }
}
