/*
 * Drives the app from a fresh start through the panel activity: first-run unpacking, each
 * navigation item and the login header, the share-the-app dialog, the double back-press exit, and
 * a second splash launch. FreshApp.start supplies the panel, and FreshApp.idle drains pending work
 * after each UI action so that fragment transactions, dialogs and toasts are in place before
 * assertions. openNav is public and static so that other test classes can reuse it to reach a
 * screen.
 */
package cn.renvario.holy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.umeng.socialize.controller.UMSocialService;

import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.AroundFragment;
import cn.renvario.holy.fragments.HelpFragment;
import cn.renvario.holy.fragments.LiveNoteFragment;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.fragments.book.BookshelfFragment;
import cn.renvario.holy.fragments.fav.FavFragment;
import cn.renvario.holy.fragments.method.MethodPrayFragment;
import cn.renvario.holy.fragments.social.MyFragment;
import cn.renvario.holy.fragments.note.NoteFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.fragments.setting.SettingFragment;

/** Jobs A1–A4 (start and shell) and a second launch. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Taps the navigation grid's item with this icon and returns the content shown then. */
    public static Fragment openNav(PanelActivity panel, int icon) {
        // The grid sits under the platform list id inside nav_frame. Its item ids are the icons'
        // drawable resource ids, which is how a screen is found without knowing its position.
        GridView grid = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemIdAtPosition(i) == icon) {
                // The icon is passed as the item id, so the click handler sees the same id the
                // adapter reported for that position.
                grid.performItemClick(null, i, icon);
                // Idling lets the fragment transaction committed by the click run before
                // content_frame is queried.
                FreshApp.idle();
                return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        // Reached only when no grid position carries that icon id, so a removed or changed
        // navigation item fails loudly instead of returning the previous screen.
        throw new AssertionError("no navigation item " + icon);
    }

    @Test
    public void firstRunUnpacksTheBibleAndShowsIt() throws Exception {
        PanelActivity panel = FreshApp.start();
        // The file's existence shows that start unpacked the bundled archive; its path is the
        // sandbox folder and the database name joined directly.
        assertTrue(new File(BibleDBHelper.SANDBOX_DATABASE_PATH + BibleDBHelper.DATABASE_NAME).exists());
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BibleFragment);
    }

    @Test
    public void everyNavigationItemAndTheHeaderOpenTheirScreens() throws Exception {
        PanelActivity panel = FreshApp.start();
        // The two arrays are parallel: the icon at index i must open the fragment class at index
        // i, so both must be edited together (11 entries each).
        int[] icons = {R.drawable.nav_profile, R.drawable.nav_reader, R.drawable.nav_today, R.drawable.nav_reading_plans,
                R.drawable.nav_fav, R.drawable.nav_notes, R.drawable.nav_around, R.drawable.nav_wrench,
                R.drawable.nav_settings, R.drawable.nav_live, R.drawable.nav_help};
        Class<?>[] screens = {MyFragment.class, BibleFragment.class, BookshelfFragment.class, PlanFragment.class,
                FavFragment.class, NoteFragment.class, AroundFragment.class, MethodPrayFragment.class,
                SettingFragment.class, LiveNoteFragment.class, HelpFragment.class};
        for (int i = 0; i < icons.length; i++) {
            // Each tap replaces the screen shown by the previous one, so the loop also checks
            // moving from each screen to the next.
            assertEquals(screens[i], openNav(panel, icons[i]).getClass());
        }
        // The login header outside the grid opens the same profile screen as the nav_profile item.
        panel.findViewById(R.id.nav_login).performClick();
        FreshApp.idle();
        assertEquals(MyFragment.class, panel.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void shareTheApp() throws Exception {
        PanelActivity panel = FreshApp.start();
        List<UMSocialService.Share> shares = UMSocialService.getShares();
        // The share list keeps every share made so far, so the size is taken first and only the
        // new entry is checked.
        int before = shares.size();
        panel.findViewById(R.id.nav_frame).findViewById(R.id.share).performClick();
        FreshApp.idle();
        // The share button opens a choice dialog. Clicking item 0 must record one share tagged
        // SHARE_SOFTWARE whose text begins with the app's recommendation line.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        FreshApp.idle();
        assertEquals(before + 1, shares.size());
        UMSocialService.Share share = shares.get(before);
        assertEquals("SHARE_SOFTWARE", share.descriptor);
        assertTrue(share.text.startsWith("推荐你用《读圣经》"));
    }

    @Test
    public void backTwiceOnTheBibleLeaves() throws Exception {
        PanelActivity panel = FreshApp.start();
        // On the Bible screen the first back press only shows the exit_confirm toast and keeps the
        // activity; the second one finishes it.
        back(panel);
        assertEquals(panel.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(panel.isFinishing());
        back(panel);
        assertTrue(panel.isFinishing());
    }

    private static void back(PanelActivity panel) {
        // Both the down and up events are sent, so the key reaches handling on either event, and
        // idling afterwards lets the toast or finish take effect.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
    }

    @Test
    public void secondLaunchSkipsTheSlides() throws Exception {
        // The first start leaves the app marked as already launched, so the splash built next is a
        // second launch.
        FreshApp.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a later launch the slides fragment is present but hidden.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.slides_fragment).isHidden());
        // Advancing the main looper by three seconds lets the splash delay run out, after which
        // PanelActivity must have been started and the splash must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
