/*
 * Opens the around and live-note screens through StartJobsTest.openNav, and checks that each shows
 * its description text and sets the activity title to its own string resource.
 */
package cn.renvario.holy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.StartJobsTest;

/** Job K11: the "around me" and "live notes" pages tell of what is to come. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderPagesTest {

    private static String shown(Fragment page) {
        // Relies on the page's root being a ViewGroup whose first child is the TextView holding
        // the description.
        return ((TextView) ((ViewGroup) page.getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void aroundAndLiveNotesDescribeTheirFeatures() throws Exception {
        PanelActivity panel = FreshApp.start();
        // Only the opening words are checked, so the rest of the description can change without
        // breaking this.
        assertTrue(shown(StartJobsTest.openNav(panel, R.drawable.nav_around)).startsWith("我周边有哪些人"));
        assertEquals(panel.getString(R.string.around), panel.getTitle().toString());
        assertTrue(shown(StartJobsTest.openNav(panel, R.drawable.nav_live)).startsWith("这里会有一个类似于微信群组的聊天室"));
        // The second page must also replace the title set by the first.
        assertEquals(panel.getString(R.string.live_note), panel.getTitle().toString());
    }
}
