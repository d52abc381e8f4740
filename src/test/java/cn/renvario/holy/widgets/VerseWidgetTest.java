/*
 * Exercises the two daily-verse widget providers through Robolectric's ShadowAppWidgetManager.
 * Creating a widget runs its update, and the resulting views are then read. LastReading stores the
 * daily verse as "date,verse key". The tests check that today's stored choice is shown and opened
 * on tap, that a choice from another day is replaced under today's date, and that a widget updated
 * before the app's first launch stays blank until the app has launched.
 */
package cn.renvario.holy.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.VerseAccessor;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.TimeUtil;

/** Job L1: the daily-verse widgets, with the host's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class VerseWidgetTest {

    /**
     * Today's date in the same format that LastReading stores before the comma.
     */
    private static final String TODAY = TimeUtil.getFormattedDate(TimeUtil.getOnlyDay(new Date()));

    private static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void bothWidgetsShowTodaysVerseAndOpenIt() throws Exception {
        FreshApp.start();
        // createWidget binds a new widget id and runs the provider's update; getViewFor applies
        // the resulting RemoteViews to a real View.
        View small = host().getViewFor(host().createWidget(VerseWidget4x1.class, R.layout.verse_widget_4x1));
        View large = host().getViewFor(host().createWidget(VerseWidget4x2.class, R.layout.verse_widget_4x2));
        // The verse key is whatever the first update chose, so it is read back rather than fixed.
        String verse = LastReading.getDailyVerse().split(",")[1];
        assertEquals(TODAY + "," + verse, LastReading.getDailyVerse());
        assertTrue(text(small, R.id.verse).length() > 0);
        assertEquals(VerseAccessor.getVerseContent(verse), text(small, R.id.verse));
        assertEquals(text(small, R.id.title), text(large, R.id.title));
        assertEquals(text(small, R.id.verse), text(large, R.id.verse));

        // The tap fires the root view's PendingIntent, which Robolectric records as a started
        // activity.
        large.findViewById(R.id.root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("VERSE_WIDGET_TO_BIBLE", open.getAction());
        assertEquals(verse, open.getStringExtra("verse"));
    }

    @Test
    public void todaysVerseIsKeptAndAnOldOneReplaced() throws Exception {
        FreshApp.start();
        // A today-dated entry pins the verse to 43 3:16, so the title and the text are known in
        // advance.
        LastReading.setDailyVerse(TODAY + ",43 3:16");
        View widget = host().getViewFor(host().createWidget(VerseWidget4x1.class, R.layout.verse_widget_4x1));
        assertEquals("约翰福音 3:16", text(widget, R.id.title));
        assertTrue(text(widget, R.id.verse).startsWith("神爱世人"));

        // An entry from a past day is stale: the next update must write today's date with a verse
        // whose content exists.
        LastReading.setDailyVerse("2000-01-01,43 3:16");
        host().createWidget(VerseWidget4x1.class, R.layout.verse_widget_4x1);
        String[] saved = LastReading.getDailyVerse().split(",");
        assertEquals(TODAY, saved[0]);
        assertTrue(VerseAccessor.getVerseContent(saved[1]).length() > 0);
    }

    @Test
    public void anUpdateBeforeTheFirstRunLeavesItBlankAndTheBibleIntact() throws Exception {
        // With the app reset and not yet launched, the update shows an empty verse; after
        // FreshApp.launch a new update must show text again.
        FreshApp.reset();
        View widget = host().getViewFor(host().createWidget(VerseWidget4x1.class, R.layout.verse_widget_4x1));
        assertEquals("", text(widget, R.id.verse));
        FreshApp.launch();
        widget = host().getViewFor(host().createWidget(VerseWidget4x1.class, R.layout.verse_widget_4x1));
        assertTrue(text(widget, R.id.verse).length() > 0);
    }
}
