/*
 * Inflates every layout resource found by reflection on R.layout, inside a started
 * FragmentActivity so that layouts holding fragment tags have a fragment manager to attach to.
 * Each layout's root element decides how it is inflated into a throwaway FrameLayout parent.
 * Failures are collected as text rather than thrown, so one run reports every broken layout at
 * once.
 */
package cn.renvario.holy;

import android.content.res.XmlResourceParser;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Every layout inflates (a <merge> one into its parent), in a FragmentActivity for <fragment> tags. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<String>();
        for (Field field : R.layout.class.getFields()) {
            if (field.getName().startsWith("abs__")) {
                continue; // ActionBarSherlock's own, which it inflates into its own views
            }
            int id = field.getInt(null);
            try {
                XmlResourceParser parser = activity.getResources().getLayout(id);
                // Advances past the document start to the root element, so that its tag name can
                // be read before inflating.
                while (parser.next() != XmlPullParser.START_TAG) {
                }
                boolean merge = "merge".equals(parser.getName());
                FrameLayout parent = new FrameLayout(activity);
                // A merge root can only be inflated when attached to a parent. Other roots are
                // inflated detached, with the parent supplying only layout params.
                Assert.assertNotNull(inflater.inflate(id, parent, merge));
            } catch (Exception e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // The joined failures must come out empty. When they are not, the assertion message shows
        // each failing layout name with its exception, one per line.
        Assert.assertEquals("", String.join("\n", failed));
    }
}
