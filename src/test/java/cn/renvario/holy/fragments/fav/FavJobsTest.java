/*
 * Saves three favourites through the reader before each test, then opens the favourites screen
 * from the nav grid and checks its two pager pages, the list and the tags. The tests cover the
 * bottom-bar stepping, the sort submenus, the long-press edit and delete dialogs, sharing, and
 * opening a favourite in FavBibleFragment. Assertions read row texts through rows and text and
 * read.db through query; favFromReader, openFav, list and query are public static so other tests
 * can reuse them. UMSocialService's recorded shares are global, so tearDown clears them.
 */
package cn.renvario.holy.fragments.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.MenuBuilder;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.model.read.fav.Fav;

/** Favourites G1–G6: from the start, favourites saved in the reader, then the favourites page. */
@RunWith(RobolectricTestRunner.class)
public class FavJobsTest {

    /**
     * A fresh activity from setUp for every test.
     */
    private PanelActivity panel;

    /** Genesis 1 as the reader shows it (row 0 is a heading): 起初 (1-2, 创造 信心), 光 (3, 信), untitled (5). */
    @Before
    public void setUp() throws Exception {
        panel = FreshApp.start();
        // The untitled favourite, saved last, is row 0 of the default list, as the first test
        // asserts.
        favFromReader(panel, new int[]{1, 2}, "起初", "创造 信心");
        favFromReader(panel, new int[]{3}, "光", "信");
        favFromReader(panel, new int[]{5}, "", "");
    }

    @After
    public void tearDown() {
        // The share test expects exactly one recorded share.
        UMSocialService.getShares().clear();
    }

    @Test
    public void browseByListAndTagWithPrevNext() throws Exception {
        openFav(panel);
        ListView list = list(FavListFragment.class);
        assertEquals(3, list.getAdapter().getCount());
        View untitled = list.getAdapter().getView(0, null, list);
        // An untitled favourite still shows a non-empty title, and the tag column shows the no-tag
        // label.
        assertTrue(text(untitled, R.id.tv_title).length() > 0);
        assertEquals("无标签", text(untitled, R.id.tv_tag));

        ListView tags = list(FavTagFragment.class);
        // The untagged favourite counts only in the all-tags row.
        assertEquals("[信心 1, 信 1, 全部 3, 创造 1]", rows(tags, R.id.tv_tag, R.id.tv_count).toString());
        // Row 1 is the tag of the second favourite; choosing it switches the pager to the list
        // page, filters to that tag and shows the bottom bar.
        tags.performItemClick(null, 1, 1);
        FreshApp.idle();
        assertEquals(0, pager().getCurrentItem());
        assertEquals("[光]", rows(list, R.id.tv_title).toString());
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.fav_list_bottom_action_bar).getVisibility());

        // Tags step in the order just asserted: from row 1, left reaches row 0, then left again
        // hits the start; right goes to row 1 and then to the all row (three items), right again
        // to the last tag, and right once more hits the end.
        bar(R.id.action_bar_left);
        assertEquals("[起初]", rows(list, R.id.tv_title).toString());
        bar(R.id.action_bar_left);
        assertEquals("前面没有标签了", ShadowToast.getTextOfLatestToast());
        bar(R.id.action_bar_right);
        bar(R.id.action_bar_right);
        assertEquals(3, list.getAdapter().getCount());
        bar(R.id.action_bar_right);
        assertEquals("[起初]", rows(list, R.id.tv_title).toString());
        bar(R.id.action_bar_right);
        assertEquals("后面没有标签了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortWithTheActionProviders() throws Exception {
        openFav(panel);
        // Sort entries are submenu item ids, not positions; entry 4 puts the two titled favourites
        // in the order asserted at rows 1 and 2, and the chosen entry's title is shown with a "* "
        // prefix.
        chooseSort(R.id.menu_fav_list_sort, 4);
        ListView list = list(FavListFragment.class);
        List<String> titles = rows(list, R.id.tv_title);
        assertEquals("[光, 起初]", titles.subList(1, 3).toString());
        assertEquals("* 收藏标题正序", menu().findItem(R.id.menu_fav_list_sort).getTitle());

        pager().setCurrentItem(1);
        FreshApp.idle();
        chooseSort(R.id.menu_fav_tag_sort, 3);
        // The regex strips the tag names and their spaces, leaving only counts, so this checks
        // that the all row comes first whatever order the single tags take.
        assertEquals("[全部 3, 1, 1, 1]", rows(list(FavTagFragment.class), R.id.tv_tag, R.id.tv_count).toString()
                .replaceAll("[信心创造]+ ", ""));
    }

    @Test
    public void openAFavouriteInTheBible() throws Exception {
        panel.findViewById(R.id.nav_right).performClick();
        FreshApp.idle();
        openFav(panel);
        Fragment shown = openTitled("起初");
        assertTrue(shown instanceof FavBibleFragment);
        assertEquals("创 - 1/50", text(shown.getView(), R.id.nav_chapter_verse));
        ListView verses = ((PullToRefreshListView) shown.getView().findViewById(R.id.bible_verses_list)).getRefreshableView();
        // Adapter indexes include header views; row 0 is a heading, so rows 2 and 3 are verses 2
        // and 3.
        View verse2 = verses.getAdapter().getView(2 + verses.getHeaderViewsCount(), null, verses);
        View verse3 = verses.getAdapter().getView(3 + verses.getHeaderViewsCount(), null, verses);
        // Only the opened favourite's verses are highlighted, so verse 3, saved as a separate
        // favourite, is not blue.
        assertEquals(Color.BLUE, ((TextView) verse2.findViewById(R.id.tv_verse)).getCurrentTextColor());
        assertTrue(Color.BLUE != ((TextView) verse3.findViewById(R.id.tv_verse)).getCurrentTextColor());
        // Opening a favourite writes a history row with source 4.
        assertEquals("[1 1:1 4]", query("SELECT verseLoc, source FROM history ORDER BY id DESC LIMIT 1").toString());

        panel.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        FreshApp.idle();
        assertEquals(3, list(FavListFragment.class).getAdapter().getCount()); // the favourites again
    }

    @Test
    public void openAWholeChapterFavourite() throws Exception {
        // Its verse has a chapter but no verse number.
        Fav john3 = new Fav();  // synced from another device, the whole chapter
        john3.setUuid("john3");
        john3.setVerse("43 3:");
        john3.setTitle("约翰福音 3");
        john3.setStatus(1);
        john3.setRemote(true);
        // saveFavs takes an ArrayList, so the immutable List.of result is copied into one.
        Fav.saveFavs(new ArrayList<Fav>(List.of(john3)));
        openFav(panel);
        Fragment shown = openTitled("约翰福音 3");
        assertTrue(shown instanceof FavBibleFragment);
        assertEquals("约 - 3/21", text(shown.getView(), R.id.nav_chapter_verse));
    }

    @Test
    public void editTitleAndTags() throws Exception {
        openFav(panel);
        ListView list = list(FavListFragment.class);
        longPress(list, rows(list, R.id.tv_title).indexOf("光"), 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("信", ((EditText) edit.findViewById(R.id.tag)).getText().toString());
        ((EditText) edit.findViewById(R.id.title)).setText(" 光明 ");
        ((EditText) edit.findViewById(R.id.tag)).setText("信，盼望  信");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FreshApp.idle();

        // Saving trims the title, drops the repeated tag, joins tags with an ASCII comma and sets
        // status 3.
        assertEquals("[光明 信,盼望 3]", query("SELECT title, tag, status FROM fav WHERE verse = '1 1:3'").toString());
        assertTrue(rows(list, R.id.tv_title).contains("光明"));
        assertTrue(rows(list(FavTagFragment.class), R.id.tv_tag, R.id.tv_count).contains("盼望 1"));
    }

    @Test
    public void deleteAFavourite() throws Exception {
        openFav(panel);
        ListView list = list(FavListFragment.class);
        // Item 1 of the long-press menu opens the delete confirmation; item 0 opens the edit
        // dialog used above.
        longPress(list, rows(list, R.id.tv_title).indexOf("起初"), 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FreshApp.idle();

        // The row stays in the table with status 2, yet the list and the tag counts leave it out.
        assertEquals("[2]", query("SELECT status FROM fav WHERE verse = '1 1:1-2'").toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("[信 1, 全部 2]", rows(list(FavTagFragment.class), R.id.tv_tag, R.id.tv_count).toString());
    }

    @Test
    public void shareTheFavouritesOfATag() throws Exception {
        openFav(panel);
        // Tag row 0 is chosen before sharing, so only its favourites go into the text.
        list(FavTagFragment.class).performItemClick(null, 0, 0);
        FreshApp.idle();
        bar(R.id.action_bar_share);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        List<UMSocialService.Share> shares = UMSocialService.getShares();
        assertEquals(1, shares.size());
        String text = shares.get(0).text;
        // The text is the tag name, then each favourite as a bracketed reference and its verses,
        // then the app link, and verse 3, which has another tag, is left out.
        assertTrue(text, text.startsWith("信心\n\n【创世记 1:1-2】\n起初"));
        assertTrue(text, text.endsWith("\n\nhttp://app.example"));
        assertTrue(text, !text.contains("1:3"));
    }

    // ---------------------------------------------------------------- what a user does

    /** As a reader saves one: tap the verse rows, 收藏 on the share panel, title and tags, 确定. */
    public static void favFromReader(PanelActivity panel, int[] rows, String title, String tags) {
        ListView list = ((PullToRefreshListView) panel.findViewById(R.id.bible_verses_list)).getRefreshableView();
        for (int row : rows) {
            // List positions count header rows, so each verse row is shifted by the header count;
            // a freshly built row view is passed as the clicked view.
            int pos = row + list.getHeaderViewsCount();
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        }
        panel.findViewById(R.id.action_fav).performClick();
        FreshApp.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.title)).setText(title);
        ((EditText) d.findViewById(R.id.tag)).setText(tags);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FreshApp.idle();
    }

    /** Nav ▸ 收藏. */
    public static void openFav(PanelActivity panel) {
        GridView grid = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Cells are matched by item id, which is the drawable id.
            if (grid.getAdapter().getItemId(i) == R.drawable.nav_fav) {
                grid.performItemClick(null, i, R.drawable.nav_fav);
            }
        }
        FreshApp.idle();
    }

    /** Taps the favourite with that title in the list; the page it opens. */
    private Fragment openTitled(String title) {
        ListView list = list(FavListFragment.class);
        int row = rows(list, R.id.tv_title).indexOf(title);
        list.performItemClick(null, row, row);
        FreshApp.idle();
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void longPress(ListView list, int row, int item) {
        // The listener is called directly with no view, then the chosen entry of the resulting
        // menu dialog is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        FreshApp.idle();
    }

    private void bar(int id) {
        // The bottom bar is found from the list page's root view.
        list(FavListFragment.class).getRootView().findViewById(id).performClick();
        FreshApp.idle();
    }

    /** The options menu as the action bar builds it. */
    private MenuBuilder menu() {
        // Every call builds a new menu, so titles read from it reflect the current sort.
        MenuBuilder menu = new MenuBuilder(panel);
        panel.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Taps the sort item (its provider fills the submenu) and then one of the submenu's entries. */
    private void chooseSort(int itemId, int entry) {
        MenuBuilder menu = menu();
        MenuItem item = menu.findItem(itemId);
        menu.performItemAction(item, 0);
        menu.performItemAction(item.getSubMenu().findItem(entry), 0);
        FreshApp.idle();
    }

    // ---------------------------------------------------------------- what a user sees

    private ViewPager pager() {
        // The pager's view id is the hash code of that string.
        return (ViewPager) panel.findViewById("fav".hashCode());
    }

    private ListView list(Class<? extends Fragment> page) {
        return list(panel, page);
    }

    /** The list of a page of the favourites screen that shows. */
    public static ListView list(PanelActivity panel, Class<? extends Fragment> page) {
        View fav = panel.getSupportFragmentManager().findFragmentByTag(FavFragment.TAG).getView();
        // The list page uses the platform list id and the tag page the app's own; this throws if
        // the favourites fragment is not added.
        return (ListView) fav.findViewById(page == FavListFragment.class ? android.R.id.list : R.id.list);
    }

    /** Each row's texts, joined by a space. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                // A space is added only after a non-empty prefix, so for a tag of "" and a count
                // of 1 the row reads "1".
                sb.append(sb.length() > 0 ? " " : "").append(text(row, id));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Rows of read.db, columns joined by a space. */
    public static List<String> query(String sql) {
        List<String> rows = new ArrayList<String>();
        Cursor c = ReadDBHelper.get().getDb().rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A SQL NULL is appended by StringBuilder as the text "null".
                sb.append(i > 0 ? " " : "").append(c.getString(i));
            }
            rows.add(sb.toString());
        }
        c.close();
        return rows;
    }
}
