package cn.renvario.holy.fragments.bible;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Test support for the Bible screen: its verse list, taps and the time a user leaves between them. */
public final class ReaderUi {

    private ReaderUi() {
    }

    /** Runs the main looper over a second of the app's time (panel and page-curl animations end). */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static ListView verses(PanelActivity panel) {
        return ((PullToRefreshListView) panel.findViewById(R.id.bible_verses_list)).getRefreshableView();
    }

    /** The shown row of adapter position i (row 0 is the chapter's first row). */
    public static View row(ListView list, int i) {
        return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    public static TextView verse(PanelActivity panel, int i) {
        return (TextView) row(verses(panel), i).findViewById(R.id.tv_verse);
    }

    public static void tap(ListView list, int i) {
        list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), 0);
        later();
    }

    /** Taps rows of the verse list, as a user selects verses. */
    public static void select(PanelActivity panel, int... rows) {
        for (int i : rows) {
            tap(verses(panel), i);
        }
    }

    /** The "book - chapter/count" label over the verses. */
    public static String title(PanelActivity panel) {
        return ((TextView) panel.findViewById(R.id.nav_chapter_verse)).getText().toString();
    }

    public static void click(PanelActivity panel, int id) {
        panel.findViewById(id).performClick();
        later();
    }

    /** A finger pulling the view down from y0 to y1, in small steps. */
    public static void pull(View v, float y0, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y0, 0));
        for (int i = 1; i <= 40; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20, y0 + (y1 - y0) * i / 40, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 20, y1, 0));
        later();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(PanelActivity panel, Class<T> type) {
        for (Fragment f : panel.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }
}
