package cn.renvario.holy;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start, and no more: launches the manifest's launcher activity, runs the main
 * looper, starts the activity the app asks for next (FreshApp.launch), and prints what is showing.
 * Run it with the README's start command (mvn -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        print(FreshApp.launch());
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
