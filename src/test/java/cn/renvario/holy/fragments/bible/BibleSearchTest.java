package cn.renvario.holy.fragments.bible;

import static cn.renvario.holy.fragments.bible.ReaderUi.fragment;
import static cn.renvario.holy.fragments.bible.ReaderUi.later;
import static cn.renvario.holy.fragments.bible.ReaderUi.row;
import static cn.renvario.holy.fragments.bible.ReaderUi.tap;
import static cn.renvario.holy.fragments.bible.ReaderUi.title;
import static cn.renvario.holy.fragments.bible.ReaderUi.verse;
import static cn.renvario.holy.fragments.bible.ReaderUi.verses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.secondary.BibleSearchFragment;
import cn.renvario.holy.pref.LastReading;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3: searching the shipped text in the search dialog and in the side pane. */
@RunWith(RobolectricTestRunner.class)
public class BibleSearchTest {

    /** Types into a search page (the dialog or the pane), or picks a scope (>= 0) for the words typed. */
    private static void search(View page, String text, int scope) {
        if (scope < 0) {
            ((EditText) page.findViewById(R.id.bible_search_input)).setText(text);
        } else {
            ((Spinner) page.findViewById(R.id.spinner)).setSelection(scope);
        }
    }

    /**
     * Waits for the search to show this tip ("shown/total" once its query has run), and for a query
     * the input started while another ran (the page runs it next) to show it again.
     */
    private static void tip(View page, final String expected) throws Exception {
        final TextView tip = (TextView) page.findViewById(R.id.tv_search_tip);
        for (int i = 0; i < 2; i++) {
            FreshApp.waitUntil(() -> expected.equals(tip.getText().toString()));
            Thread.sleep(300);
        }
        later();
        assertEquals(expected, tip.getText().toString());
    }

    private static ListView hits(View page) {
        return ((PullToRefreshListView) page.findViewById(R.id.bible_search_result)).getRefreshableView();
    }

    private static String hit(View page, int i) {
        return ((TextView) row(hits(page), i).findViewById(R.id.tv_verse)).getText().toString();
    }

    @Test
    public void searchDialogFindsChineseWordsAndJumpsToTheVerse() throws Exception {
        PanelActivity panel = FreshApp.start();
        panel.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        later();
        View dialog = fragment(panel, BibleSearch.class).getView();
        search(dialog, " ，", -1);
        tip(dialog, "请输入关键字，多关键字可用空格隔开");

        // Every word must be in the verse: only John 3:16 has both
        search(dialog, "神，爱", -1);
        tip(dialog, "1/1");
        assertEquals("约 3:16  神爱世人，甚至将他的独生子赐给他们，叫一切信他的，不至灭亡，反得永生。", hit(dialog, 0));
        tap(hits(dialog), 0);
        assertNull(fragment(panel, BibleSearch.class));
        assertEquals("约 - 3/21", title(panel));
        assertEquals(Color.BLUE, verse(panel, 16).getCurrentTextColor());
        assertEquals("神 爱", LastReading.getSearchTags());
    }

    @Test
    public void searchScopeLimitsTheBooksSearched() throws Exception {
        PanelActivity panel = FreshApp.start();
        panel.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        later();
        View dialog = fragment(panel, BibleSearch.class).getView();
        // 神 is in 26 rows of Genesis 1 and Psalm 23 and in 10 of John 3; 30 are shown at first
        search(dialog, "神", -1);
        tip(dialog, "30/36");
        search(dialog, null, 2); // 新约
        tip(dialog, "10/10");
        assertTrue(hit(dialog, 0).startsWith("约 3:"));
        search(dialog, null, 1); // 旧约
        tip(dialog, "26/26");
        search(dialog, null, 12); // 启示录
        tip(dialog, "0/0");
    }

    @Test
    public void searchPaneFindsEnglishWordsAndShowsBothLanguages() throws Exception {
        PanelActivity panel = FreshApp.start();
        shadowOf(panel).clickMenuItem(R.id.menu_bible_search);
        later();
        assertTrue(panel.getSlidingMenu().isSecondaryMenuShowing());
        View pane = fragment(panel, BibleSearchFragment.class).getView();
        // ASCII words search the English text
        search(pane, "shepherd", -1);
        tip(pane, "1/1");
        assertEquals("Ps 23:1  The LORD is my shepherd; I shall not want.", hit(pane, 0));
        tap(hits(pane), 0);
        assertFalse(panel.getSlidingMenu().isSecondaryMenuShowing());
        assertEquals("诗 - 23/150", title(panel));
        View shown = row(verses(panel), 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_verse).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tv_verse_en).getVisibility());
        assertEquals(Color.BLUE, verse(panel, 1).getCurrentTextColor());
    }
}
