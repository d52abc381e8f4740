/*
 * Tests the pages in the Bible's side pane, each starting from a fresh app: picking a reading
 * theme through the settings, listing and copying the shown chapter's devotionals as the chapter
 * changes, and the quick note page. The quick note page saves into ReadDBHelper's note table and
 * remembers the row it last saved. A second save from the page updates that same row. A note saved
 * from NoteCreateActivity leaves both the page's text and its row alone. Views are driven
 * directly, followed by later() so posted work and animations finish. Results are then read back
 * from Theme, the clipboard, the latest toast and SQL queries on the note table.
 */
package cn.renvario.holy.fragments.bible.secondary;

import static cn.renvario.holy.fragments.bible.ReaderUi.click;
import static cn.renvario.holy.fragments.bible.ReaderUi.fragment;
import static cn.renvario.holy.fragments.bible.ReaderUi.later;
import static cn.renvario.holy.fragments.bible.ReaderUi.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.fragments.setting.SettingFragment;
import cn.renvario.holy.pref.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B11 reading themes, B12 devotional notes and B13 the quick note, in the Bible's side pane. */
@RunWith(RobolectricTestRunner.class)
public class BiblePaneTest {

    @Test
    public void choosesAReadingTheme() throws Exception {
        PanelActivity panel = FreshApp.start();
        // The navigation grid sits inside nav_frame; position 8 is the settings entry, and its
        // item id comes from the adapter.
        GridView nav = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        nav.performItemClick(null, 8, nav.getAdapter().getItemId(8)); // 设置
        later();
        click(panel, R.id.setting_theme_wrapper);
        // The theme picker is looked up among the fragments the settings click added.
        GridView themes = (GridView) fragment(panel, BibleThemeFragment.class).getView().findViewById(R.id.gridview);
        themes.performItemClick(themes.getChildAt(7), 7, 7); // 青色
        later();
        // Theme keeps both the resource id and a "type.name" string for the chosen background, and
        // pairs the cyan background with black text.
        assertEquals(R.color.bible_theme_cyan, Theme.getBackgroundResId());
        assertEquals("color.bible_theme_cyan", Theme.getBackgroundResIdString());
        assertEquals(App.get().getResources().getColor(R.color.black), Theme.getTextColor());
        // Choosing a theme leaves the settings page in the content frame.
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
    }

    @Test
    public void showsTheChaptersDevotionalsAndCopiesOne() throws Exception {
        PanelActivity panel = FreshApp.start();
        // The devotional page already exists right after start, so no navigation is needed to
        // reach it.
        ExpandableListView list = (ExpandableListView) fragment(panel, BibleSpiritualFragment.class).getView().findViewById(R.id.bible_spiritual);
        ExpandableListAdapter notes = list.getExpandableListAdapter();
        assertEquals(4, notes.getGroupCount()); // assets/devotionals/1_1.txt
        assertEquals("创造的次序", notes.getGroup(0));
        // The group must be expanded before its child has a row view, and later() lets the list
        // lay that row out.
        list.expandGroup(0);
        later();
        long child = ExpandableListView.getPackedPositionForChild(0, 0);
        // getChildAt(flat) is only correct while the list is scrolled to the top, because child
        // views are indexed from the first visible position.
        int flat = list.getFlatListPosition(child);
        // A true return means the long click was consumed, which is what triggers the copy.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(flat), flat, child));
        String clip = ((ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is a bracketed "book chapter" line, then the group title, the note body,
        // and a trailing attribution line.
        assertEquals("【创世记 1】\n创造的次序\n" + notes.getChild(0, 0) + "\n来自《读圣经》 http://app.example", clip);
        assertEquals(App.get().getString(R.string.copy_ok), ShadowToast.getTextOfLatestToast());

        // action_bar_right moves to the next chapter, and the page swaps in a new adapter, so it
        // is read again below.
        click(panel, R.id.action_bar_right); // Genesis 2 has none
        notes = list.getExpandableListAdapter();
        assertEquals(1, notes.getGroupCount());
        assertEquals("没有对应的灵修资料 :(", notes.getGroup(0));
        ((BibleFragment) fragment(panel, BibleFragment.class)).goTo(43, 3, 0, 0);
        assertEquals("重生", list.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void quickNoteTakesAVerseAndSavesThenUpdates() throws Exception {
        PanelActivity panel = FreshApp.start();
        View page = fragment(panel, BibleNoteFragment.class).getView();
        EditText text = (EditText) page.findViewById(R.id.et_bible_note);
        page.findViewById(R.id.bible_note_save).performClick();
        // Saving an empty note only shows this toast and opens no dialog.
        assertEquals("请输入笔记内容 :)", ShadowToast.getTextOfLatestToast());

        text.setText("主是我的牧者\n");
        // The cursor goes to the end so the picked verse is inserted after the text, on the line
        // that follows.
        text.setSelection(text.length());
        page.findViewById(R.id.bible_note_inset_verse).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(BibleVersePicker.class.getName(), picker.intent.getComponent().getClassName());
        // The pick is fed back with the picker's request code and a "verses" extra, as the picker
        // would return it.
        shadowOf(panel).receiveResult(picker.intent, BibleVersePicker.REQUEST_CODE_ADD_VERSE, new Intent().putExtra("verses", "诗 23:1"));
        later();
        assertEquals("主是我的牧者\n诗 23:1", text.getText().toString());

        page.findViewById(R.id.bible_note_save).performClick();
        // Item 0 saves and keeps the text in the page for further editing.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 保存并继续编辑
        later();
        assertEquals("笔记已保存，请继续编辑 :)", ShadowToast.getTextOfLatestToast());
        text.setText("主是我的牧者\n我必不致缺乏");
        page.findViewById(R.id.bible_note_save).performClick();
        // Item 1 saves and then clears the field for a new note.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 保存并新建笔记
        later();
        assertEquals("", text.getText().toString());
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT raw, summary FROM note", null);
        assertEquals(1, c.getCount()); // the second save updated the note being edited
        c.moveToFirst();
        assertEquals("主是我的牧者\n我必不致缺乏", c.getString(0));
        // Here the summary equals the saved text up to its first line break.
        assertEquals("主是我的牧者", c.getString(1));
        c.close();
    }

    @Test
    public void quickNoteKeepsUnsavedTextWhenANoteIsMadeElsewhere() throws Exception {
        PanelActivity panel = FreshApp.start();
        View page = fragment(panel, BibleNoteFragment.class).getView();
        EditText text = (EditText) page.findViewById(R.id.et_bible_note);
        text.setText("未保存的心得");
        // The tap on row 1 must come before action_note, which acts on the selected verses.
        select(panel, 1); // 创 1:1 ▸ 笔记: a note made in the note screen
        click(panel, R.id.action_note);
        // setup() drives the note screen through its lifecycle with the intent the panel started.
        NoteCreateActivity create = Robolectric.buildActivity(NoteCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        ((TextView) create.findViewById(R.id.note_edit_text)).setText("起初\n另一篇");
        shadowOf(create).clickMenuItem(R.id.menu_save);
        later();
        // The page's unsaved text survives the other note's save.
        assertEquals("未保存的心得", text.getText().toString());

        page.findViewById(R.id.bible_note_save).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 保存并继续编辑
        later();
        // ORDER BY id puts the other note first, because it was saved first; the page's save added
        // a second row instead of overwriting it.
        Cursor c = ReadDBHelper.get().getDb().rawQuery("SELECT raw FROM note ORDER BY id", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("起初\n另一篇", c.getString(0)); // the other note is untouched
        c.close();
    }
}
