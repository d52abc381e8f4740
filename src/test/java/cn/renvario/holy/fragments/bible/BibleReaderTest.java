/*
 * Runs the Bible reader through a new install's panel activity, using the ReaderUi helpers to read
 * the title, fetch verse rows, select verses, click, and let delayed work run. Each test starts
 * from FreshApp.start showing Genesis 1. Results are checked through the screen, the read database
 * (rows), the clipboard (clip), the LastReading and Theme getters, and the records kept by the
 * share and speech-dialog classes. Those classes and App hold static state, so the After method
 * resets it, keeping one test's shares, queued speech text or pending push messages out of the
 * next.
 */
package cn.renvario.holy.fragments.bible;

import static cn.renvario.holy.fragments.bible.ReaderUi.click;
import static cn.renvario.holy.fragments.bible.ReaderUi.fragment;
import static cn.renvario.holy.fragments.bible.ReaderUi.later;
import static cn.renvario.holy.fragments.bible.ReaderUi.pull;
import static cn.renvario.holy.fragments.bible.ReaderUi.select;
import static cn.renvario.holy.fragments.bible.ReaderUi.tap;
import static cn.renvario.holy.fragments.bible.ReaderUi.title;
import static cn.renvario.holy.fragments.bible.ReaderUi.verse;
import static cn.renvario.holy.fragments.bible.ReaderUi.verses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.PushWebPageDialog;
import cn.renvario.holy.fragments.bible.history.HistoryActivity;
import cn.renvario.holy.fragments.bible.select.BibleBookSelect;
import cn.renvario.holy.fragments.bible.select.BibleChapterSelect;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.iflytek.cloud.ui.RecognizerDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bible reading jobs B1, B2, B4-B10, B14 and B15, from a new install's start. */
@RunWith(RobolectricTestRunner.class)
public class BibleReaderTest {

    /**
     * Runs after every test whether it passed or not; leftover queued speech text would make a
     * later voice test hear the wrong words.
     */
    @After
    public void clearStandIns() {
        UMSocialService.getShares().clear();
        RecognizerDialog.setNextText(null);
        App.get().setMsgVerseExpr(null);
        App.get().setMsgWebPage(null);
    }

    /**
     * Flattens a query to text: columns joined by '|' and each row ended with ';', so an expected
     * string reads row by row. A null column prints as "null".
     */
    private static String rows(String sql) {
        Cursor c = ReadDBHelper.get().getDb().rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            sb.append(';');
        }
        c.close();
        return sb.toString();
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so it needs something to have been copied
        // first.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void readsTheShippedChapterAndTurnsPages() throws Exception {
        PanelActivity panel = FreshApp.start();
        // Genesis 1 of the shipped bible_v1.db, read through Chapter: its heading (verse 0), its 31
        // verses and the extra last row.
        assertEquals("创 - 1/50", title(panel));
        // Row 0 is the chapter heading and then there is one row per verse, so row n is verse n.
        assertEquals("神的创造", verse(panel, 0).getText().toString());
        assertEquals("1 起初，神创造天地。", verse(panel, 1).getText().toString());
        // The count comes from the wrapped adapter so that the list's header and footer views are
        // not counted.
        assertEquals(33, ((HeaderViewListAdapter) verses(panel).getAdapter()).getWrappedAdapter().getCount());

        // The right arrow goes to the next chapter; the page-curl view is visible only until the
        // delayed turn runs.
        panel.findViewById(R.id.action_bar_right).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.page_curl).getVisibility()); // the page curls over
        later();
        assertEquals(View.GONE, panel.findViewById(R.id.page_curl).getVisibility());
        assertEquals("创 - 2/50", title(panel));
        // Genesis 2 in the shipped data has no verse text, so it shows a single row saying so.
        assertEquals("1 （本章经文未收录）", verse(panel, 0).getText().toString());
        // Volume up turns back a chapter; the key down and key up are both delivered.
        panel.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        panel.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        later();
        assertEquals("创 - 1/50", title(panel));
        click(panel, R.id.action_bar_left); // the first chapter of the Bible has none before it
        assertEquals("创 - 1/50", title(panel));

        // Each chapter shown records a history row at verse 1: the start with source 2, then the
        // forward and back turns with source 1. The left click at Genesis 1 added no row.
        assertEquals("1 1:1|2;1 2:1|1;1 1:1|1;", rows("SELECT verseLoc, source FROM history ORDER BY id"));
        assertEquals(1, LastReading.getChapter());
    }

    @Test
    public void picksBookAndChapter() throws Exception {
        BibleFragment.VIEW_CREATED_TIMES = 0; // the first Bible screen of the process opens the book picker
        PanelActivity panel = FreshApp.start();
        // With the counter at zero this start counts as the first, so a first-use dialog appears,
        // and its negative button clears both first-use flags.
        AlertDialog firstUse = (AlertDialog) ShadowDialog.getLatestDialog();
        firstUse.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        later();
        assertFalse(LastReading.getFirstUse());
        assertFalse(LastReading.getOpenBookSelect());

        // The New Testament tab of the book picker
        View nt = fragment(panel, BibleBookSelect.class).getChildFragmentManager().getFragments().get(1).getView();
        GridView books = (GridView) nt.findViewById(R.id.grid);
        books.performItemClick(books.getChildAt(3), 3, 3); // 约翰福音, book 43
        later();
        assertEquals("约 - 1/21", title(panel));
        BibleChapterSelect chapters = fragment(panel, BibleChapterSelect.class);
        assertEquals("约翰福音", ((TextView) chapters.getView().findViewById(R.id.book)).getText().toString());
        GridView grid = (GridView) chapters.getView().findViewById(R.id.grid);
        assertEquals(21, grid.getCount());
        // Positions start at 0, so position 2 is chapter 3.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        later();
        assertEquals("约 - 3/21", title(panel));
        // Choosing a chapter closes the chapter picker.
        assertNull(fragment(panel, BibleChapterSelect.class));
        assertEquals("耶稣和尼哥底母", verse(panel, 0).getText().toString());

        // Menu: the chapter picker lists the current book's chapters
        shadowOf(panel).clickMenuItem(R.id.menu_chapter_select);
        later();
        assertEquals(21, ((GridView) fragment(panel, BibleChapterSelect.class).getView().findViewById(R.id.grid)).getCount());
    }

    @Test
    public void historyPanelAndHistoryScreenJumpBack() throws Exception {
        PanelActivity panel = FreshApp.start();
        click(panel, R.id.action_bar_right);
        click(panel, R.id.action_bar_right);
        shadowOf(panel).clickMenuItem(R.id.menu_bible_history);
        later();
        ListView recent = (ListView) panel.findViewById(R.id.bible_history_panel).findViewById(R.id.lv_history);
        assertEquals("创世记 2:1", ((TextView) ReaderUi.row(recent, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("创世记 1:1", ((TextView) ReaderUi.row(recent, 1).findViewById(R.id.tv_title)).getText().toString());
        // Tapping the older entry, row 1, jumps back to Genesis 1.
        tap(recent, 1);
        assertEquals("创 - 1/50", title(panel));

        // More than 20 entries: row 20 of the panel opens the history screen
        for (int i = 1; i <= 20; i++) {
            // Twenty more Psalm 23 entries with verses from i % 6 + 1. For the last one, i = 20
            // gives 20 % 6 = 2, plus 1, so verse 3.
            History.add("19 23:" + (i % 6 + 1), History.TO_BIBLE_NEXT);
        }
        shadowOf(panel).clickMenuItem(R.id.menu_bible_history);
        later();
        assertEquals(21, recent.getCount());
        // Position 20, the last of the 21 rows, starts the full history screen for a result.
        recent.performItemClick(null, 20, 20);
        later();
        ShadowActivity.IntentForResult started = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(HistoryActivity.class.getName(), started.intent.getComponent().getClassName());
        // The started intent is replayed into a real HistoryActivity, and its result is passed
        // back to the panel by hand, since nothing carries it between the two in this environment.
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
        ListView all = (ListView) screen.findViewById(R.id.lv_history);
        assertEquals(22, all.getCount());
        // Clicking row 0 sets a result and finishes the screen.
        all.performItemClick(all.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        shadowOf(panel).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        later();
        assertEquals("诗 - 23/150", title(panel)); // the newest entry, "19 23:3"
        // The verse jumped to, verse 3, is highlighted in blue.
        assertEquals(Color.BLUE, verse(panel, 3).getCurrentTextColor());
    }

    @Test
    public void copiesSelectedVersesInEachCopyStyle() throws Exception {
        PanelActivity panel = FreshApp.start();
        select(panel, 0, 1, 2); // the heading and verses 1-2
        assertEquals(View.VISIBLE, panel.findViewById(R.id.share_panel).getVisibility());
        click(panel, R.id.action_copy);
        // In the default style the heading is copied as is, then each verse prefixed by its short
        // reference in 【】. A success toast follows and the share panel closes.
        assertEquals("神的创造\n【创 1:1】 起初，神创造天地。\n【创 1:2】 地是空虚混沌，渊面黑暗；神的灵运行在水面上。", clip());
        assertEquals(App.get().getString(R.string.copy_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, panel.findViewById(R.id.share_panel).getVisibility());

        LastReading.setCopyStyle(2); // 仅复制英文: no heading
        select(panel, 0, 3);
        click(panel, R.id.action_copy);
        // Selecting the heading with verse 3 yields only verse 3, in English with the English book
        // abbreviation.
        assertEquals("【Gen 1:3】 And God said, Let there be light: and there was light.", clip());
        LastReading.setCopyStyle(3); // 复制中英文
        select(panel, 3);
        click(panel, R.id.action_copy);
        assertEquals("【创 1:3】 神说：“要有光”，就有了光。\n【Gen 1:3】 And God said, Let there be light: and there was light.", clip());
        LastReading.setCopyStyle(0); // 跟随经文显示: English shown
        // The font-size button opens the settings panel that holds the English language option.
        click(panel, R.id.action_bar_font_size);
        click(panel, R.id.setting_lang_english);
        select(panel, 1);
        click(panel, R.id.action_copy);
        assertEquals("【Gen 1:1】 In the beginning God created the heaven and the earth.", clip());
    }

    @Test
    public void sharesSelectedVerses() throws Exception {
        PanelActivity panel = FreshApp.start();
        select(panel, 1);
        click(panel, R.id.action_share);
        AlertDialog platforms = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(platforms).clickOnItem(1); // 朋友圈
        later();
        UMSocialService.Share share = UMSocialService.getShares().get(0);
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, share.platform);
        // The shared text is the copied verse format followed by a link line.
        assertEquals("【创 1:1】 起初，神创造天地。\nhttp://share.example/", share.text);
    }

    @Test
    public void savesSelectedVersesAsOneFavourite() throws Exception {
        PanelActivity panel = FreshApp.start();
        select(panel, 0); // a heading only: nothing to keep, the panel closes
        click(panel, R.id.action_fav);
        assertEquals(View.GONE, panel.findViewById(R.id.share_panel).getVisibility());

        // Verses 1, 2 and 4 make one favourite whose verse field is 1 1:1-2,4, with consecutive
        // numbers folded into a range, and whose content joins the three verses.
        select(panel, 1, 2, 4);
        click(panel, R.id.action_fav);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no saved tags yet, the history button only shows a toast.
        dialog.findViewById(R.id.history).performClick();
        assertEquals("您还没有'收藏标签'\n添加一些吧:)", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.title)).setText("创造");
        ((EditText) dialog.findViewById(R.id.tag)).setText("起初，光 起初");
        // Trace of the saved tag: 起初，光 起初 is split on the full-width comma and the space, the
        // repeated 起初 is dropped, and the rest is rejoined with ',' as 起初,光.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        assertEquals("1 1:1-2,4|起初，神创造天地。地是空虚混沌，渊面黑暗；神的灵运行在水面上。神看光是好的，就把光暗分开了。|起初,光|创造;",
                rows("SELECT verse, verseContent, tag, title FROM fav"));
        assertEquals(App.get().getString(R.string.fav_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notesOnSelectedVersesNameThemAsRanges() throws Exception {
        PanelActivity panel = FreshApp.start();
        // Runs 1-3, 5 and 7-8: consecutive verses fold into ranges, and each run gets its own
        // abbreviated reference, joined by commas in the verses extra.
        select(panel, 1, 2, 3, 5, 7, 8);
        click(panel, R.id.action_note);
        Intent note = shadowOf(panel).getNextStartedActivity();
        assertEquals(NoteCreateActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("创 1:1-3,创 1:5,创 1:7-8", note.getStringExtra("verses"));
    }

    @Test
    public void adjustsTextSizeBrightnessLanguageAndFullscreen() throws Exception {
        PanelActivity panel = FreshApp.start();
        click(panel, R.id.action_bar_font_size);
        ((SeekBar) panel.findViewById(R.id.setting_fontsize_seekbar)).setProgress(30);
        // The preference is saved at once, but the verse rows show size 30 only after the delayed
        // work runs.
        assertEquals(30f, LastReading.getTextSize(), 0f);
        later();
        assertEquals(30f, verse(panel, 1).getTextSize(), 0f);

        click(panel, R.id.setting_system_bright_check); // off: the bar sets the brightness
        SeekBar bright = (SeekBar) panel.findViewById(R.id.setting_bright_seekbar);
        assertTrue(bright.isEnabled());
        bright.setProgress(30);
        // Progress 30 sets window brightness 0.3, that is, progress divided by 100.
        assertEquals(0.3f, panel.getWindow().getAttributes().screenBrightness, 0.001f);
        click(panel, R.id.setting_always_bright_check); // off
        assertFalse(LastReading.getAlwaysBright());
        // The keep-screen-on flag is cleared from the window.
        assertEquals(0, panel.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        click(panel, R.id.setting_lang_english);
        assertEquals(2, LastReading.getLanguage());
        // Language 2 hides the Chinese text view and shows the English view in the same row.
        assertEquals(View.GONE, verse(panel, 1).getVisibility());
        TextView en = (TextView) ReaderUi.row(verses(panel), 1).findViewById(R.id.tv_verse_en);
        assertEquals("1 In the beginning God created the heaven and the earth.", en.getText().toString());

        click(panel, R.id.btn_setting_fullscreen);
        // Fullscreen hides the action bar and shows the chapter and verse navigation in its place.
        assertFalse(panel.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.nav_chapter_verse).getVisibility());

        click(panel, R.id.action_bar_font_size);
        // Reset restores size 20, language 1 and system brightness, and drops the window's
        // brightness override.
        click(panel, R.id.btn_setting_reset);
        assertEquals(20f, LastReading.getTextSize(), 0f);
        assertEquals(1, LastReading.getLanguage());
        assertTrue(((CheckBox) panel.findViewById(R.id.setting_system_bright_check)).isChecked());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, panel.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void pullingTheVersesTogglesNightMode() throws Exception {
        PanelActivity panel = FreshApp.start();
        int day = Theme.getTextColor();
        // Each pull on the verse list flips between the night and day themes, changing the
        // background and the verse text colour together. The second pull restores the vine
        // background and the day colour.
        pull(panel.findViewById(R.id.bible_verses_list), 20, 400);
        assertEquals(R.color.bible_theme_night_bg, Theme.getBackgroundResId());
        int night = App.get().getResources().getColor(R.color.bible_theme_night);
        assertEquals(night, verse(panel, 1).getCurrentTextColor());
        pull(panel.findViewById(R.id.bible_verses_list), 20, 400);
        assertEquals(R.drawable.bible_bg_vine, Theme.getBackgroundResId());
        assertEquals(day, verse(panel, 1).getCurrentTextColor());
    }

    @Test
    public void navigatesByVoice() throws Exception {
        PanelActivity panel = FreshApp.start();
        // The speech dialog reports this text on its next recognition; a long press on the sound
        // button starts voice navigation.
        RecognizerDialog.setNextText("约翰福音3章");
        panel.findViewById(R.id.action_bar_sound).performLongClick();
        later();
        assertEquals("约 - 3/21", title(panel));

        // A phrase beginning with 播放 also opens the music panel.
        RecognizerDialog.setNextText("播放诗篇二十三篇");
        shadowOf(panel).clickMenuItem(R.id.menu_bible_voice_nav);
        later();
        assertEquals("诗 - 23/150", title(panel));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.music_panel).getVisibility());

        RecognizerDialog.setNextText("约翰福音30章"); // past the last chapter: the book's first
        panel.findViewById(R.id.action_bar_sound).performLongClick();
        later();
        assertEquals("约 - 1/21", title(panel));
        // Words naming no passage leave the chapter unchanged and show the heard words in a toast.
        RecognizerDialog.setNextText("你好");
        panel.findViewById(R.id.action_bar_sound).performLongClick();
        assertEquals("没有听清要读的经文：你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensVersesFromTheWidgetAndPushes() throws Exception {
        FreshApp.start();
        // The widget's verse extra has the form book chapter:verse-range, so 43 3:16-18 opens John
        // 3 with verses 16 to 18 highlighted in blue and verse 19 not.
        Intent widget = new Intent(App.get(), PanelActivity.class).setAction("VERSE_WIDGET_TO_BIBLE").putExtra("verse", "43 3:16-18");
        ActivityController<PanelActivity> started = Robolectric.buildActivity(PanelActivity.class, widget).setup();
        PanelActivity panel = started.get();
        later();
        assertEquals("约 - 3/21", title(panel));
        assertEquals(Color.BLUE, verse(panel, 16).getCurrentTextColor());
        assertEquals(Color.BLUE, verse(panel, 18).getCurrentTextColor());
        assertFalse(verse(panel, 19).getCurrentTextColor() == Color.BLUE);
        // A new intent to the running activity navigates again without recreating it.
        started.newIntent(new Intent(widget).putExtra("verse", "19 23:1"));
        later();
        assertEquals("诗 - 23/150", title(panel));

        // Messages held on App are acted on at resume: a pending verse expression opens that
        // chapter, and a pending web page opens the push dialog, which loads it.
        App.get().setMsgVerseExpr("1 1:3");
        App.get().setMsgWebPage("http://app.example/push.html");
        started.pause().resume();
        later();
        assertEquals("创 - 1/50", title(panel));
        WebView page = (WebView) fragment(panel, PushWebPageDialog.class).getView().findViewById(R.id.web_view);
        assertEquals("http://app.example/push.html", shadowOf(page).getLastLoadedUrl());
    }
}
