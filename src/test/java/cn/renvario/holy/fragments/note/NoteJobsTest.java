/*
 * Drives the note screens from a freshly started PanelActivity: listing, searching, creating,
 * editing, reading, pinning, deleting and sharing notes, and taking photos for a note. Notes are
 * seeded straight through NoteAccessor before the list opens. The tests then check the outcome in
 * the UI, in toasts and in the note and history tables. Dialogs, started activities and results
 * are driven by hand through Robolectric shadows.
 */
package cn.renvario.holy.fragments.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.service.sync.note.Note;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** F1–F8: the notes screens, reached from the navigation grid of a new install. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

    /**
     * A fresh activity is made before each test; the tests expect its note list to start empty,
     * apart from the notes they save first.
     */
    private PanelActivity panel;

    @Before
    public void setUp() throws Exception {
        panel = FreshApp.start();
    }

    private static void click(AbsListView list, int position) {
        // A real row view comes from the adapter, so a listener that reads the clicked view finds
        // one; idling afterwards runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        FreshApp.idle();
    }

    /** Long-presses a row of the note list and picks an entry of the menu that opens. */
    private static void longPress(ListView list, int position, int menuEntry) {
        // The long-click listener is called directly with no view. The menu it opens is an
        // AlertDialog, and clickOnItem picks its entry by index: the tests use 0 to pin, 1 to edit
        // and 3 to unpin.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuEntry);
        FreshApp.idle();
    }

    /** Nav ▸ 笔记: the note list, once it has loaded count rows. */
    private ListView openNotes(int count) throws Exception {
        GridView grid = (GridView) panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The grid's adapter gives each item the id of its icon drawable, so the notes entry
            // is found by R.drawable.nav_notes.
            if (grid.getAdapter().getItemId(i) == R.drawable.nav_notes) click(grid, i);
        }
        NoteFragment notes = (NoteFragment) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) notes.getView().findViewById(android.R.id.list);
        // The notes load in the background, so the count is polled; the assertion fails if it
        // never reaches count.
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == count));
        return list;
    }

    private static long note(String verses, String raw) {
        Note n = new Note();
        n.setVerses(verses);
        n.setRaw(raw);
        // The summary is the title that Note.parseTitle takes from the raw text, as the list shows
        // it.
        n.setSummary(Note.parseTitle(raw));
        return NoteAccessor.save(n);
    }

    private static String summaryAt(ListView list, int position) {
        return ((Note) list.getAdapter().getItem(position)).getSummary();
    }

    /** The note page after tapping row 0, and its page bridge (the page's script calls it). */
    private NoteDetailFragment.ProxyBridge openFirstNote(ListView list) {
        click(list, 0);
        WebView page = (WebView) panel.findViewById(R.id.web_view);
        // The WebView shadow hands back the object registered as "JavaBridge", so the test can
        // call what the page's script would call.
        return (NoteDetailFragment.ProxyBridge) shadowOf(page).getJavascriptInterface("JavaBridge");
    }

    private static Cursor query(String sql) {
        // The cursor is moved to its first row so callers can read columns at once; callers must
        // close it, and on an empty result the reads fail.
        Cursor c = ReadDBHelper.get().getDb().rawQuery(sql, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void createNoteWithVersesPickedInThePicker() throws Exception {
        // openNotes(0) also asserts that a new install has no notes.
        ListView list = openNotes(0);
        shadowOf(panel).clickMenuItem(R.id.menu_note_add);
        Intent next = shadowOf(panel).getNextStartedActivity();
        NoteCreateActivity create = Robolectric.buildActivity(NoteCreateActivity.class, next).setup().get();

        // Saving with no text shows the toast and leaves the form open.
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertEquals("请输入笔记内容 :)", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // 经文 ▸ 添加经文 ▸ 约 (book 43) ▸ chapter 3 ▸ verses 16 and 17 ▸ 保存
        create.findViewById(R.id.note_verses).performClick();
        create.findViewById(R.id.add_verses).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        BibleVersePicker picker = Robolectric.buildActivity(BibleVersePicker.class, pick).setup().get();
        // The picker's pages carry the id "VP".hashCode(); child 0 holds the book grid and child 1
        // the chapter grid.
        ViewGroup pages = (ViewGroup) picker.findViewById("VP".hashCode());
        // Positions count from zero: book position 42 is book 43 and chapter position 2 is chapter
        // 3; verse rows 15 and 16 below are verses 16 and 17.
        click((GridView) pages.getChildAt(0).findViewById(R.id.gridview), 42);
        click((GridView) pages.getChildAt(1).findViewById(R.id.gridview), 2);
        ListView verses = (ListView) picker.findViewById(R.id.bible_verses_list);
        click(verses, 15);
        click(verses, 16);
        shadowOf(picker).clickMenuItem(R.id.menu_save);
        // The two activities are built separately, so the picker's result is handed to the form by
        // hand.
        shadowOf(create).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(create).clickMenuItem(R.id.menu_save); // back to the form
        assertEquals("经文：约 3:16-17", ((TextView) create.findViewById(R.id.note_verses)).getText().toString());

        ((TextView) create.findViewById(R.id.note_edit_text)).setText("神爱世人\n叫一切信他的人不至灭亡");
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertTrue(create.isFinishing());
        // A new note is stored with status 1 and a 32-character uuid; its summary is the first
        // line of the raw text.
        Cursor c = query("SELECT verses, raw, summary, status, length(uuid) FROM note");
        assertEquals("约 3:16-17", c.getString(0));
        assertEquals("神爱世人\n叫一切信他的人不至灭亡", c.getString(1));
        assertEquals("神爱世人", c.getString(2));
        assertEquals(1, c.getInt(3));
        assertEquals(32, c.getInt(4));
        c.close();
        // The list in the panel refreshes on its own after the form finishes.
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 1));
    }

    @Test
    public void listAndSearchNotes() throws Exception {
        note("约 3:16", "神爱世人\n甚至将他的独生子赐给他们");
        note("诗 23:1", "耶和华是我的牧者\n我必不至缺乏");
        ListView list = openNotes(2);

        // The options menu is built by hand through the panel callbacks, so that the search field
        // exists as an action view.
        RoboMenu menu = new RoboMenu(panel);
        panel.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        panel.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        EditText search = (EditText) menu.findItem(R.id.menu_search).getActionView();
        search.setText("牧者");
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 1));
        assertEquals("耶和华是我的牧者", summaryAt(list, 0));
        search.setText("神 世人");
        // The previous query also left one row, so the count alone cannot tell the new result from
        // the old one; the summary is checked too.
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 1 && summaryAt(list, 0).equals("神爱世人")));
        search.setText("无此字");
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 0));
        // An empty query lists both notes again.
        search.setText(""); // cleared: all notes again
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 2));
    }

    @Test
    public void editAVerseIntoAShorterChapter() throws Exception {
        // Verse 31 of chapter 1 is chosen because chapter 2 has fewer verses.
        note("创 1:31", "神看着一切所造的都甚好");
        longPress(openNotes(1), 0, 1); // 编辑
        NoteCreateActivity create = Robolectric.buildActivity(NoteCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        create.findViewById(R.id.note_verses).performClick();
        click((ListView) create.findViewById(R.id.verses_list), 0); // 创 1:31 opens in the picker
        BibleVersePicker picker = Robolectric.buildActivity(BibleVersePicker.class, shadowOf(create).getNextStartedActivity()).setup().get();
        click((GridView) picker.findViewById(R.id.gridview), 1); // 章 ▸ 2: fewer than 31 verses
        shadowOf(picker).clickMenuItem(R.id.menu_save);
        // When the picked chapter is too short for the kept verse, the picker returns the chapter
        // alone.
        assertEquals("创 2", shadowOf(picker).getResultIntent().getStringExtra("verses"));
    }

    @Test
    public void readANoteWithItsVerseLinks() throws Exception {
        // The raw text writes "约3:16" without a space and "罗 5:8" with one; both come back as
        // "book chapter:verse" links in the page content.
        note("约 3:16,罗 5:8", "神爱世人\n参看约3:16与罗 5:8");
        NoteDetailFragment.ProxyBridge bridge = openFirstNote(openNotes(1));

        JSONObject data = new JSONObject(bridge.getNoteJsonRaw());
        // The content field is URL-encoded inside the JSON, so it is decoded before comparing.
        assertEquals("神爱世人\n参看<a>约 3:16</a>与<a>罗 5:8</a>", URLDecoder.decode(data.getString("content"), "UTF-8"));
        assertEquals("约 3:16,罗 5:8", bridge.getVerses());
        panel.findViewById(R.id.action_bar_left).performClick();
        // With a single note there is no earlier one, so the left arrow only shows a toast.
        assertEquals("没有更早的笔记了", ShadowToast.getTextOfLatestToast());

        // the verse line: pick one to see it in the picker
        bridge.showVerses(bridge.getVerses());
        // Item 1 of the verse dialog is the second expression, which the picker receives as
        // "expr".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(panel).getNextStartedActivity();
        assertEquals(BibleVersePicker.class.getName(), picker.getComponent().getClassName());
        assertEquals("罗 5:8", picker.getStringExtra("expr"));

        // a link in the text opens the chapter and is kept in the history (source 4)
        bridge.gotoVerse("约 3:16");
        FreshApp.idle();
        assertTrue(panel.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NoteBibleFragment);
        // The rows are sorted newest first, so the cursor's first row is the visit just made; its
        // location is stored as book number 43.
        Cursor c = query("SELECT verseLoc, source FROM history ORDER BY id DESC");
        assertEquals("43 3:16", c.getString(0));
        assertEquals(4, c.getInt(1));
        c.close();
    }

    @Test
    public void editANoteFromTheList() throws Exception {
        note("约 3:16", "神爱世人\n旧的心得");
        ListView list = openNotes(1);
        longPress(list, 0, 1); // 编辑
        Intent edit = shadowOf(panel).getNextStartedActivity();
        NoteCreateActivity create = Robolectric.buildActivity(NoteCreateActivity.class, edit).setup().get();
        TextView text = (TextView) create.findViewById(R.id.note_edit_text);
        assertEquals("神爱世人\n旧的心得", text.getText().toString());
        // The date label must be built from a date that is present, not from a missing value.
        assertFalse(((TextView) create.findViewById(R.id.note_date)).getText().toString().contains("null"));

        text.setText("神爱世人\n新的心得");
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertTrue(create.isFinishing());
        Cursor c = query("SELECT raw, verses, status FROM note");
        assertEquals("神爱世人\n新的心得", c.getString(0));
        assertEquals("约 3:16", c.getString(1));
        assertEquals(1, c.getInt(2)); // never synced: still an addition
        c.close();
        // The list reloads in the background, so its first row is polled until it holds the new
        // text.
        assertTrue(FreshApp.waitUntil(() -> "神爱世人\n新的心得".equals(((Note) list.getAdapter().getItem(0)).getRaw())));
    }

    @Test
    public void deleteANoteFromItsPage() throws Exception {
        note("约 3:16", "神爱世人\n心得");
        note("诗 23:1", "耶和华是我的牧者\n心得");
        openFirstNote(openNotes(2));
        // Deleting from the note page asks first; the positive button confirms, and the panel
        // returns to the note list.
        shadowOf(panel).clickMenuItem(R.id.menu_note_del);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FreshApp.idle();

        NoteFragment notes = (NoteFragment) panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) notes.getView().findViewById(android.R.id.list);
        assertTrue(FreshApp.waitUntil(() -> list.getAdapter().getCount() == 1));
        Cursor c = query("SELECT count(*) FROM note");
        assertEquals(1, c.getInt(0)); // never synced: removed outright
        c.close();
    }

    @Test
    public void pinAndUnpinANote() throws Exception {
        note("约 3:16", "神爱世人\n心得");
        note("诗 23:1", "耶和华是我的牧者\n心得");
        ListView list = openNotes(2);
        // The summary in row 1 is kept so the test can find that note again after pinning moves
        // it.
        String second = summaryAt(list, 1);
        longPress(list, 1, 0); // 置顶
        assertEquals("已置顶", ShadowToast.getTextOfLatestToast());
        assertEquals(second, summaryAt(list, 0));
        // The summary is pasted into the SQL, which works only because it holds no quote mark.
        Cursor c = query("SELECT rank FROM note WHERE summary = '" + second + "'");
        // The pinned note gets rank 2 here; unpinning in the next step brings every rank back to
        // 0.
        assertEquals(2, c.getInt(0));
        c.close();

        longPress(list, 0, 3); // 取消置顶
        assertEquals("已取消置顶", ShadowToast.getTextOfLatestToast());
        c = query("SELECT max(rank) FROM note");
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void shareANote() throws Exception {
        note("约 3:16", "神爱世人\n心得");
        openFirstNote(openNotes(1));
        panel.findViewById(R.id.action_bar_share).performClick();
        // The share button shows a panel of share targets; copying closes it again.
        assertTrue(panel.findViewById(R.id.note_detail_share).isShown());

        panel.findViewById(R.id.note_detail_share_copy).performClick();
        ClipboardManager cm = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the summary, two CRLF pairs, then the raw text.
        assertEquals("神爱世人\r\n\r\n神爱世人\n心得", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(panel.findViewById(R.id.note_detail_share).isShown());

        panel.findViewById(R.id.action_bar_share).performClick();
        panel.findViewById(R.id.note_detail_share_email).performClick();
        // The email intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(panel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("神爱世人", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("神爱世人\n心得", mail.getStringExtra(Intent.EXTRA_TEXT));

        // a phone without an SMS app
        shadowOf(App.get()).checkActivities(true);
        panel.findViewById(R.id.note_detail_share_sms).performClick();
        assertEquals("您没有安装sim卡？", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photosFromCameraAndGallery() throws Exception {
        // nothing in the app starts this screen; it is declared and started here as the host would
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NoteCreateWithPictureActivity create = Robolectric.buildActivity(NoteCreateWithPictureActivity.class).setup().get();
        // The Media provider is registered under the MediaStore authority, so the app's calls to
        // the media store reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // ProxyBridge is an inner class, so it is created through its activity.
        NoteCreateWithPictureActivity.ProxyBridge bridge = create.new ProxyBridge();

        create.findViewById(R.id.btn_picture_gain_take).performClick();
        Intent camera = shadowOf(create).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera target is a file Uri inside the note image directory; the test writes a PNG
        // there in place of a shot.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(Storage.getNoteImageDir(), shot.getParentFile());
        png(shot);
        // A camera that wrote to EXTRA_OUTPUT returns no data intent, so null is passed.
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);

        File picked = new File(App.get().getCacheDir(), "gallery.png");
        png(picked);
        create.findViewById(R.id.btn_picture_gain_select).performClick();
        Intent gallery = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answers with a file Uri of the picked image.
        shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The bridge joins the picture names with commas; each name is 32 word characters plus
        // .jpg, and the file must not be empty.
        String[] pictures = bridge.getPictures().split(",");
        assertEquals(2, pictures.length);
        for (String p : pictures) {
            assertTrue(p, p.matches("\\w{32}\\.jpg"));
            assertTrue(new File(Storage.getNoteImageDir(), p).length() > 0);
        }
        assertFalse(shot.exists()); // moved, not copied
    }

    /** The system's media store: Android has it scan a camera's file:// target; the file stays where it is. */
    public static class Media extends ContentProvider {
        /**
         * Returns a bundle whose EXTRA_STREAM is a file Uri of the given path; every other method
         * returns an empty or zero default.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void png(File f) throws Exception {
        // The parent directories are created first, and try-with-resources closes the stream once
        // the 8×8 PNG is written.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
