/*
 * Starts the app fresh, opens the method page from the navigation, then reads and applies the
 * second method. It then checks that the list and the detail page still show that choice after a
 * back press and after the activity is re-created.
 */
package cn.renvario.holy.fragments.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.StartJobsTest;

/** Job K10: the study methods, from the navigation's method page. */
@RunWith(RobolectricTestRunner.class)
public class MethodJobsTest {

    private static Fragment content(PanelActivity panel) {
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The method list (the fragment's view is wrapped by the support library). */
    private static ListView list(PanelActivity panel) {
        // The code casts the root's first child, so the method list must stay the first child of
        // the fragment's view.
        return (ListView) ((ViewGroup) content(panel).getView()).getChildAt(0);
    }

    @Test
    public void aMethodIsReadAndApplied() throws Exception {
        PanelActivity panel = FreshApp.start();
        assertTrue(StartJobsTest.openNav(panel, R.drawable.nav_wrench) instanceof MethodPrayFragment);
        panel.findViewById(R.id.btn_explore).performClick();
        FreshApp.idle();
        // Before any method is applied, row 0 is the checked row.
        assertEquals(0, list(panel).getCheckedItemPosition());
        list(panel).performItemClick(null, 1, 1);
        FreshApp.idle();
        assertTrue(content(panel) instanceof MethodDetailFragment);
        assertEquals(panel.getResources().getStringArray(R.array.renvario_methods_intro)[1],
                ((TextView) panel.findViewById(R.id.tv_content)).getText().toString());
        panel.findViewById(R.id.btn_apply).performClick();
        // Applying stores the index of the method on show, here 1.
        assertEquals(1, LastMethod.getPlan());

        // A back press is a down event then an up event; after it the list marks row 1, the
        // applied method.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
        assertEquals(1, list(panel).getCheckedItemPosition());

        // the system re-creates a method's page, as after a rotation
        list(panel).performItemClick(null, 2, 2);
        FreshApp.idle();
        // The re-created activity is a new object, so the checks after it read from again, not
        // from panel.
        PanelActivity again = FreshApp.recreate(panel);
        FreshApp.idle();
        assertEquals(panel.getResources().getStringArray(R.array.renvario_methods_intro)[2],
                ((TextView) again.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("章总结", again.getTitle().toString());
    }
}
