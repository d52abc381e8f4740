/*
 * Drives reading plans from a fresh app: browsing and searching plans, starting one, the detail's
 * month, day and settings pages, the reading dialog, ticks, the plan creator, and plan sync
 * through PlanService. A StubServer on port 80 runs for each test. The results are checked in
 * toasts, in views and in the plan and plan_items tables. The helpers are public and static and
 * each builds on the previous ones: search leads to introduce, then startPlan, openFirstPlan,
 * openDay and read. Most of them idle the main looper or poll with FreshApp.waitUntil, because
 * loading happens in the background.
 */
package cn.renvario.holy.fragments.plan;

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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.fragments.plan.create.PlanCreateActivity;
import cn.renvario.holy.fragments.plan.create.PlanCreateContentActivity;
import cn.renvario.holy.fragments.plan.detail.PlanDetailDayFragment;
import cn.renvario.holy.fragments.plan.detail.PlanDetailFragment;
import cn.renvario.holy.fragments.plan.detail.PlanDetailMonthFragment;
import cn.renvario.holy.fragments.plan.detail.PlanDetailSettingFragment;
import cn.renvario.holy.fragments.plan.read.PlanBibleFragment;
import cn.renvario.holy.fragments.plan.read.PlanReadDialog;
import cn.renvario.holy.fragments.plan.read.PlanReadVerseFragment;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.service.sync.plan.PlanService;
import cn.renvario.holy.util.TimeUtil;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Reading plans H1–H13 and plan sync M4, from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // App state is reset before the server starts, so no test sees another test's plans or
        // login.
        FreshApp.reset();
        server = StubServer.start(80);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees port 80 for the next.
        server.stop();
    }

    public static void click(AbsListView list, int position) {
        list.measure(0, 0);
        // Unlike the note tests' click, this one measures the list and lays it out at 1080×1920
        // before clicking.
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        FreshApp.idle();
    }

    public static Fragment content(PanelActivity panel) {
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static <T extends View> T view(PanelActivity panel, int id) {
        // The return type comes from the caller, so a wrong view type fails with a
        // ClassCastException at the call site.
        return content(panel).getView().findViewById(id);
    }

    /** Nav ▸ 读经计划. */
    public static PlanFragment openPlans(PanelActivity panel) {
        GridView grid = panel.findViewById(R.id.nav_frame).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The grid items carry their icon drawable ids as item ids, so the plans entry is
            // found by R.drawable.nav_reading_plans.
            if (grid.getAdapter().getItemId(i) == R.drawable.nav_reading_plans) click(grid, i);
        }
        return (PlanFragment) content(panel);
    }

    /** 浏览更多 ▸ search the word: the list of plans found. */
    public static ListView search(PanelActivity panel, String word) throws Exception {
        openPlans(panel);
        view(panel, R.id.plan_browse).performClick();
        FreshApp.idle();
        AutoCompleteTextView input = view(panel, R.id.plan_search_input);
        input.setText(word);
        // The search runs on IME_ACTION_SEARCH; typing alone does not start it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        FreshApp.idle();
        ListView found = view(panel, R.id.search_result_listview);
        // The wait ends once there is either an adapter or a no-results text; its outcome is not
        // asserted, so callers check which one they got.
        FreshApp.waitUntil(() -> found.getAdapter() != null || ((TextView) view(panel, R.id.no_results_label)).length() > 0);
        return found;
    }

    /** The introduction of the first plan found. */
    public static void introduce(PanelActivity panel, String word) throws Exception {
        click(search(panel, word), 0);
    }

    public static void startPlan(PanelActivity panel, String word) throws Exception {
        introduce(panel, word);
        view(panel, R.id.plan_start).performClick();
        // Starting downloads the plan and returns to PlanFragment, which the wait polls for.
        FreshApp.waitUntil(() -> content(panel) instanceof PlanFragment);
    }

    /** The first plan of my plans (loaded in the background): its detail, on the month page. */
    public static PlanDetailFragment openFirstPlan(PanelActivity panel) throws Exception {
        ExpandableListView plans = view(panel, R.id.plans);
        FreshApp.waitUntil(() -> plans.getExpandableListAdapter().getGroupCount() > 0);
        // Flat position 0 is the first group's header and 1 is its first child, so this needs the
        // first group expanded.
        click(plans, 1);
        return (PlanDetailFragment) content(panel);
    }

    /** The open plan detail's page of that type. */
    public static <T extends Fragment> T page(PanelActivity panel, Class<T> type) {
        T page = null;
        for (Fragment f : content(panel).getChildFragmentManager().getFragments()) {
            // If several fragments match, the last one wins.
            if (type.isInstance(f)) page = type.cast(f);
        }
        return page;
    }

    public static Date day(int fromToday) {
        Calendar c = Calendar.getInstance();
        // Midnight matters because cells are found by a Date tag, and Date equality compares exact
        // milliseconds; day(-1) is yesterday at midnight.
        TimeUtil.setMidnight(c);
        c.add(Calendar.DATE, fromToday);
        return c.getTime();
    }

    /** The calendar's cell of that day, turning its months (‹ ›) until it shows. */
    public static View cell(View calendar, Date day) {
        // Header children 0 and 2 are the back and forward month buttons.
        ViewGroup header = (ViewGroup) ((ViewGroup) calendar).getChildAt(0);
        // The loop turns at most twice, backwards for past days and forwards otherwise; if the day
        // is still not shown, null is returned.
        for (int turn = 0; calendar.findViewWithTag(day) == null && turn < 2; turn++) {
            header.getChildAt(day.before(day(0)) ? 0 : 2).performClick();
            FreshApp.idle();
        }
        return calendar.findViewWithTag(day);
    }

    /** Month page ▸ the day ▸ the day page. */
    public static PlanDetailDayFragment openDay(PanelActivity panel, int fromToday) {
        // Tapping a cell also switches the detail's pager to the day page.
        cell(page(panel, PlanDetailMonthFragment.class).getView().findViewById(R.id.calendar_view), day(fromToday)).performClick();
        FreshApp.idle();
        return page(panel, PlanDetailDayFragment.class);
    }

    public static String title(PlanDetailDayFragment day) {
        return ((TextView) day.getView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps a reading of the day: the reading dialog. */
    public static PlanReadDialog read(PanelActivity panel, PlanDetailDayFragment day, int reading) {
        // Readings sit from row 1 onwards, so reading n is row n + 1.
        click(day.getView().findViewById(R.id.list), reading + 1);
        return (PlanReadDialog) content(panel).getChildFragmentManager().findFragmentByTag("PlanReadDialog");
    }

    /** Turns the dialog to the page: its fragment. */
    public static Fragment turn(PlanReadDialog dialog, int page) {
        ViewPager pager = dialog.getView().findViewById(R.id.pager);
        pager.setCurrentItem(page);
        FreshApp.idle();
        // Turning to a page is what marks that reading as read; the tests below check the tables
        // after each turn.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page);
    }

    public static String webPage(PlanReadDialog dialog, int page) {
        // The page HTML is the last string given to loadDataWithBaseURL.
        return shadowOf((WebView) turn(dialog, page).getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** 关闭, and the day page's refresh after it. */
    public static void close(PlanReadDialog dialog) {
        dialog.getView().findViewById(R.id.close).performClick();
        // The main looper's clock is advanced one second, so the day page's delayed refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void tick(PlanDetailDayFragment day, int reading) {
        ListView list = day.getView().findViewById(R.id.list);
        // The check is clicked on a row view freshly made by the adapter, not on the row on
        // screen.
        list.getAdapter().getView(reading + 1, null, list).findViewById(R.id.check).performClick();
    }

    public static String query(String sql) {
        Cursor c = ReadDBHelper.get().getDb().rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // Columns are joined with a space and rows with "|". For three rows of an empty status
            // and progress 0 this gives " 0| 0| 0", and a null value prints as "null". A row whose
            // whole output is empty adds no separator.
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? sb.length() == 0 ? "" : "|" : " ").append(c.getString(i));
        }
        c.close();
        return sb.toString();
    }

    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FreshApp.idle();
    }

    @Test
    public void myPlansAndBrowsingCategories() throws Exception { // H1, H2, H4
        PanelActivity panel = FreshApp.start();
        PlanFragment plans = openPlans(panel);
        assertTrue(FreshApp.waitUntil(() -> plans.getView().findViewById(R.id.plan_tutorial).getVisibility() == View.VISIBLE));
        plans.getView().findViewById(R.id.plan_tutorial_layout).performClick();
        FreshApp.idle();
        ListView tags = view(panel, R.id.listview);
        assertTrue(FreshApp.waitUntil(() -> tags.getAdapter() != null));
        // Two tags are listed, and row 1 opens a category.
        assertEquals(2, tags.getAdapter().getCount());
        click(tags, 1);
        ExpandableListView category = view(panel, android.R.id.list);
        assertTrue(FreshApp.waitUntil(() -> category.getExpandableListAdapter() != null));
        assertEquals("子类别", category.getExpandableListAdapter().getGroup(0));
        click(category, 2);
        ExpandableListView sub = view(panel, android.R.id.list);
        assertTrue(FreshApp.waitUntil(() -> sub.getExpandableListAdapter() != null));
        assertEquals("计划", sub.getExpandableListAdapter().getGroup(0));
        click(sub, 1);
        assertTrue(((TextView) view(panel, R.id.plan_introduce)).getText().toString().startsWith("神爱世人"));
        view(panel, R.id.plan_start).performClick();
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof PlanFragment));
        assertEquals("下载读经计划成功~", ShadowToast.getTextOfLatestToast());
        // The plan was downloaded with 3 items, all at status 0.
        assertEquals("3 0", query("SELECT COUNT(*), MIN(status) FROM plan_items"));
        ExpandableListView mine = view(panel, R.id.plans);
        assertTrue(FreshApp.waitUntil(() -> mine.getExpandableListAdapter().getGroupCount() == 1));
        assertEquals("进行中的计划", mine.getExpandableListAdapter().getGroup(0));
        assertEquals("神爱世人", ((Plan) mine.getExpandableListAdapter().getChild(0, 0)).getName());
    }

    @Test
    public void searchOnlinePlans() throws Exception { // H3, and H4 twice
        PanelActivity panel = FreshApp.start();
        // A search with no results leaves the adapter null and fills the no-results label.
        assertNull(search(panel, "没有这样的计划").getAdapter());
        assertEquals("没有找到相关的计划", ((TextView) view(panel, R.id.no_results_label)).getText().toString());
        AutoCompleteTextView input = view(panel, R.id.plan_search_input);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done: no key event, no crash
        input.setText("牧者");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = view(panel, R.id.search_result_listview);
        assertTrue(FreshApp.waitUntil(() -> found.getAdapter() != null));
        assertEquals(1, found.getAdapter().getCount());
        // the system re-creates the page, as after a rotation
        PanelActivity again = FreshApp.recreate(panel);
        ListView foundAgain = view(again, R.id.search_result_listview);
        // The re-created activity reloads the last search on its own, with the same single result.
        assertTrue(FreshApp.waitUntil(() -> foundAgain.getAdapter() != null && foundAgain.getAdapter().getCount() == 1));
        click(found, 0);
        assertTrue(((TextView) view(panel, R.id.plan_introduce)).getText().toString().startsWith("耶和华是我的牧者"));
        view(panel, R.id.plan_start).performClick();
        assertTrue(FreshApp.waitUntil(() -> content(panel) instanceof PlanFragment));
        introduce(panel, "牧者");
        view(panel, R.id.plan_start).performClick();
        // Starting the same plan again only shows the toast, so the plan table keeps one row.
        assertEquals("您已经下载过此计划，无需重复开启 :)", ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("SELECT COUNT(*) FROM plan"));
    }

    @Test
    public void calendarDayReadingAndTicks() throws Exception { // H5, H6, H7
        PanelActivity panel = FreshApp.start();
        startPlan(panel, "神爱世人");
        PlanDetailFragment detail = openFirstPlan(panel);
        // The detail's tab pager carries the id "PlanDetail".hashCode(); page 1 is the month and
        // page 0 the day.
        ViewPager tabs = detail.getView().findViewById("PlanDetail".hashCode());
        assertEquals(1, tabs.getCurrentItem());
        PlanDetailDayFragment day = openDay(panel, 0);
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(title(day).endsWith("第1天"));
        day.getView().findViewById(R.id.right).performClick();
        day.getView().findViewById(R.id.right).performClick();
        assertTrue(title(day).endsWith("第3天"));
        assertEquals(4, ((ListView) day.getView().findViewById(R.id.list)).getAdapter().getCount());
        // onKeyDown returns true because back is used to go from the day page to the month page.
        assertTrue(panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, tabs.getCurrentItem());

        PlanReadDialog dialog = read(panel, day, 1);
        // Reading 1 of day 3 has three pages in the dialog.
        assertEquals(3, ((ViewPager) dialog.getView().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("诗 23", ((ViewPager) dialog.getView().findViewById(R.id.pager)).getAdapter().getPageTitle(1));
        assertTrue(webPage(dialog, 1).contains("耶和华是我的牧者"));
        // Showing page 1 marks the second of the item's two entries, so its progress is half, 50.
        assertEquals("0,1 50", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '他必兴旺'"));
        assertEquals("16", query("SELECT progress FROM plan"));
        assertTrue(webPage(dialog, 0).contains("#v22{display:inline}"));
        // Turning to page 0 marks the first entry as well, so the item reaches 100.
        assertEquals("1,1 100", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '他必兴旺'"));
        close(dialog);
        tick(day, 0);
        // Ticking reading 0 after the dialog closes clears the first entry again, back to "0,1"
        // and 50.
        assertEquals("0,1 50", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '他必兴旺'"));
        assertEquals("16", query("SELECT progress FROM plan"));
        day.getView().findViewById(R.id.left).performClick();
        tick(day, 0);
        // Ticking day 2 completes its single-entry item, and plan progress rises to 50.
        assertEquals("1 100", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '独生子'"));
        assertEquals("50", query("SELECT progress FROM plan"));

        // finishing: the day after the plan congratulates, and the plan is listed as done (H1)
        day.getView().findViewById(R.id.left).performClick();
        tick(day, 0);
        day.getView().findViewById(R.id.right).performClick();
        day.getView().findViewById(R.id.right).performClick();
        tick(day, 0);
        assertEquals("100", query("SELECT progress FROM plan"));
        day.getView().findViewById(R.id.right).performClick();
        assertTrue(title(day).endsWith("恭喜您"));
        assertTrue(((TextView) day.getView().findViewById(R.id.plan_tip)).getText().toString().startsWith("恭喜您，您已于 "));
        openPlans(panel);
        ExpandableListView plans = view(panel, R.id.plans);
        assertTrue(FreshApp.waitUntil(() -> plans.getExpandableListAdapter().getGroupCount() > 0));
        assertEquals("已完成的计划", plans.getExpandableListAdapter().getGroup(0));
        View done = plans.getExpandableListAdapter().getGroupView(0, false, null, plans).findViewById(R.id.icon);
        // The done icon is checked by the resource its background was created from.
        assertEquals(R.drawable.plan_done, shadowOf(done.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rescheduleByLongPress() throws Exception { // H8
        PanelActivity panel = FreshApp.start();
        startPlan(panel, "起初");
        openFirstPlan(panel);
        View calendar = page(panel, PlanDetailMonthFragment.class).getView().findViewById(R.id.calendar_view);
        cell(calendar, day(1)).performLongClick();
        // A long press opens the adjust dialog, which is found by its tag in the detail's child
        // fragment manager.
        FreshApp.idle();
        Fragment adjust = content(panel).getChildFragmentManager().findFragmentByTag("plan_adjust_dialog");
        adjust.getView().findViewById(R.id.setAsStartDay).performClick();
        FreshApp.idle();
        assertEquals(TimeUtil.dateToStringDate(day(1)), query("SELECT startDay FROM plan"));
        assertEquals("已经把 " + TimeUtil.getYYYYMMDDFormattedDate(day(1)) + " 设定为起始日期", ShadowToast.getTextOfLatestToast());
        // With the start moved to tomorrow, today comes before the plan.
        assertTrue(title(openDay(panel, 0)).endsWith("计划时间还没到~"));

        cell(calendar, day(2)).performLongClick();
        FreshApp.idle();
        content(panel).getChildFragmentManager().findFragmentByTag("plan_adjust_dialog").getView().findViewById(R.id.offsetToToday).performClick();
        FreshApp.idle();
        // Moving day(2), day 2 of the plan, onto today moves the start from day(1) back to
        // day(-1), two days earlier; today then is day 2.
        assertEquals(TimeUtil.dateToStringDate(day(-1)), query("SELECT startDay FROM plan"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("计划整体日期提前2天"));
        assertTrue(title(openDay(panel, 0)).endsWith("第2天"));
    }

    public static PlanDetailFragment detail(PanelActivity panel) {
        return (PlanDetailFragment) content(panel);
    }

    @Test
    public void settingsReaderModeReadAgainAndStop() throws Exception { // H9, H10, H11
        PanelActivity panel = FreshApp.start();
        startPlan(panel, "起初");
        openFirstPlan(panel);
        PlanDetailDayFragment day = openDay(panel, 0);
        tick(day, 0);
        // One of the plan's three items is ticked, giving progress 33.
        assertEquals("33", query("SELECT progress FROM plan"));

        View settings = page(panel, PlanDetailSettingFragment.class).getView();
        settings.findViewById(R.id.radio_btn2).performClick();
        // The second radio button stores reader mode 2, and the dialog's page 0 then shows a
        // PlanBibleFragment.
        assertEquals(2, LastReading.getPlanBibleReaderMode());
        PlanReadDialog dialog = read(panel, day, 0);
        assertTrue(turn(dialog, 0) instanceof PlanBibleFragment);
        close(dialog);

        // Page 2 of the detail's pager holds the settings.
        detail(panel).setCurrentViewPager(2);
        settings.findViewById(R.id.read_again).performClick();
        confirm();
        assertEquals(" 再读一遍 已生效 :)", ShadowToast.getTextOfLatestToast());
        // Read again empties every checklist and zeroes every progress; the plan restarts from
        // today.
        assertEquals(" 0| 0| 0", query("SELECT checklistStatus, progress FROM plan_items"));
        assertTrue(query("SELECT progress, startDay FROM plan").startsWith("0 " + TimeUtil.getFormattedDate(new Date())));

        stop(panel);
        // Stopping deletes the plan row and returns to the plans page.
        assertEquals("0", query("SELECT COUNT(*) FROM plan"));
        assertTrue(content(panel) instanceof PlanFragment);
        startPlan(panel, "起初"); // a stopped plan starts again
        assertEquals("1 3", started());
    }

    /** Plans and items started: "plans items". */
    public static String started() {
        // Counts the distinct plans that have items, and the joined item rows.
        return query("SELECT COUNT(DISTINCT plan.uuid), COUNT(*) FROM plan JOIN plan_items ON plan.uuid = planUuid");
    }

    /** The plan detail's 设置 ▸ 终止此计划 ▸ 确定. */
    public static void stop(PanelActivity panel) {
        detail(panel).setCurrentViewPager(2);
        page(panel, PlanDetailSettingFragment.class).getView().findViewById(R.id.stop).performClick();
        confirm();
    }

    @Test
    public void aPlanStoppedOnAnotherPhoneStartsAgain() throws Exception {
        PanelActivity panel = FreshApp.start();
        // A logged-in user is needed so that the stop can reach the server through sync.
        FreshApp.logIn(panel, server, "reader@example.com");
        startPlan(panel, "起初");
        openFirstPlan(panel);
        stop(panel);
        sync();
        // A second FreshApp.start stands for another phone of the same user.
        PanelActivity other = FreshApp.start();
        openPlans(other);
        sync();
        startPlan(other, "起初");
        assertEquals("1 3", started());
    }

    @Test
    public void copyFavouriteAndNoteFromAVersePage() throws Exception { // H12
        PanelActivity panel = FreshApp.start();
        startPlan(panel, "神爱世人");
        openFirstPlan(panel);
        PlanReadDialog dialog = read(panel, openDay(panel, 0), 0);
        PlanReadVerseFragment page = (PlanReadVerseFragment) turn(dialog, 0);
        PlanReadVerseFragment.ProxyBridge bridge = (PlanReadVerseFragment.ProxyBridge)
                shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getJavascriptInterface("JavaBridge");

        bridge.setSelectedVerses("2 这人夜里来见耶稣");
        FreshApp.idle();
        ClipboardManager clipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is a header with the book name in brackets and the chapter, then a line
        // break, then the selected verses.
        assertEquals("【约翰福音】 第3章\n2 这人夜里来见耶稣", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // The argument pairs verse numbers with texts, each part separated by "$"; the fav row
        // joins them into one range, 43 3:2-3, and one text.
        bridge.favVerses("2$这人夜里来见耶稣$3$耶稣回答说");
        FreshApp.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.title)).setText("重生");
        ((EditText) ask.findViewById(R.id.tag)).setText("信心");
        confirm();
        assertEquals("43 3:2-3 这人夜里来见耶稣耶稣回答说 信心 重生", query("SELECT verse, verseContent, tag, title FROM fav"));

        bridge.note("36", "2,3");
        FreshApp.idle();
        Intent note = shadowOf(panel).getNextStartedActivity();
        assertEquals(NoteCreateActivity.class.getName(), note.getComponent().getClassName());
        // The note form receives the verses as the short range "约 3:2-3".
        assertEquals("约 3:2-3", note.getStringExtra("verses"));
    }

    /** In the plan creator: a date tapped twice ▸ the item editor ▸ verses picked ▸ saved back. */
    public static void addDay(PlanCreateActivity create, int fromToday, String title) {
        View calendar = create.findViewById(R.id.calendar_view);
        // The first tap on a date selects it and the second opens the item editor.
        cell(calendar, day(fromToday)).performClick();
        cell(calendar, day(fromToday)).performClick();
        Intent edit = shadowOf(create).getNextStartedActivity();
        PlanCreateContentActivity item = Robolectric.buildActivity(PlanCreateContentActivity.class, edit).setup().get();
        shadowOf(item).clickMenuItem(R.id.menu_save);
        // The editor refuses to save before verses are picked.
        assertEquals("请先选择经文", ShadowToast.getTextOfLatestToast());
        item.findViewById(R.id.text_add).performClick();
        Intent pick = shadowOf(item).getNextStartedActivity();
        BibleVersePicker picker = Robolectric.buildActivity(BibleVersePicker.class, pick).setup().get();
        FreshApp.idle();
        ViewGroup pages = (ViewGroup) picker.findViewById("VP".hashCode());
        // As in the note tests: book 43, chapter 3, verses 16 and 17.
        click(pages.getChildAt(0).findViewById(R.id.gridview), 42);
        click(pages.getChildAt(1).findViewById(R.id.gridview), 2);
        ListView verses = (ListView) picker.findViewById(R.id.bible_verses_list);
        click(verses, 15);
        click(verses, 16);
        shadowOf(picker).clickMenuItem(R.id.menu_save);
        shadowOf(item).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) item.findViewById(R.id.text_title)).setText(title);
        shadowOf(item).clickMenuItem(R.id.menu_save);
        // Each result is handed up by hand, from picker to editor and from editor to creator.
        shadowOf(create).receiveResult(edit, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
    }

    /** 保存 ▸ the name dialog ▸ 确定. */
    public static void savePlan(PlanCreateActivity create, String name) {
        // Saving opens a dialog asking for the plan's name; a blank name is refused with a toast.
        shadowOf(create).clickMenuItem(R.id.menu_save);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) named.findViewById(R.id.name)).setText(name);
        confirm();
    }

    @Test
    public void createMyOwnPlanLoggedOutAndReadIt() throws Exception { // H13 without an account, then H6
        PanelActivity panel = FreshApp.start();
        openPlans(panel);
        shadowOf(panel).clickMenuItem(R.id.menu_plan_create);
        PlanCreateActivity create = Robolectric.buildActivity(PlanCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertEquals("计划不能为空", ShadowToast.getTextOfLatestToast());
        addDay(create, 0, "神爱世人");
        // The creator shows the day's verses in book-number form.
        assertEquals("43 3:16-17", ((TextView) create.findViewById(R.id.verse)).getText().toString());
        savePlan(create, " ");
        assertEquals("计划名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        savePlan(create, "我的计划");
        assertEquals("尚未登录，会保存到本地，登录后上传至服务器", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        // Logged out, the plan is saved locally with 1 day and no owner, printed as "null".
        assertEquals("我的计划 1 null", query("SELECT name, totalDays, owner FROM plan"));

        openPlans(panel);
        openFirstPlan(panel);
        PlanReadDialog dialog = read(panel, openDay(panel, 0), 0);
        String page = webPage(dialog, 0);
        // The reading page shows verses 16 and 17 through inline CSS rules.
        assertTrue(page.contains("#v16{display:inline}#v17{display:inline}"));
        assertTrue(page.contains("神爱世人"));
    }

    @Test
    public void createAndEditMyPlanLoggedIn() throws Exception { // H13 with an account: uploaded
        PanelActivity panel = FreshApp.start();
        FreshApp.logIn(panel, server, "maker@example.com");
        openPlans(panel);
        shadowOf(panel).clickMenuItem(R.id.menu_plan_create);
        PlanCreateActivity create = Robolectric.buildActivity(PlanCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        addDay(create, 0, "神爱世人");
        savePlan(create, "我的计划");
        assertTrue(FreshApp.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("计划已保存至网络")));
        // The server's short code is stored on the plan and quoted in the toast.
        String code = query("SELECT code FROM plan");
        assertEquals("计划已保存至网络\r\n短代码为" + code, ShadowToast.getTextOfLatestToast());

        openPlans(panel);
        openFirstPlan(panel);
        shadowOf(panel).clickMenuItem(R.id.menu_plan_edit);
        PlanCreateActivity edit = Robolectric.buildActivity(PlanCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        addDay(edit, 1, "再读一遍");
        savePlan(edit, "我的新计划");
        // Saving an edit uploads again and keeps the same code.
        assertTrue(FreshApp.waitUntil(() -> ShadowToast.getTextOfLatestToast().equals("计划已保存至网络\r\n短代码为" + code)));
        ListView found = search(panel, code);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("我的新计划", ((Plan) found.getAdapter().getItem(0)).getName());
        // After the edit the plan found by its code carries the new name and two days.
        assertEquals(2, ((Plan) found.getAdapter().getItem(0)).getTotalDays().intValue());

        // a day's item deleted, then the day filled again: the deletion is still saved, to sync
        openPlans(panel);
        openFirstPlan(panel);
        shadowOf(panel).clickMenuItem(R.id.menu_plan_edit);
        PlanCreateActivity again = Robolectric.buildActivity(PlanCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        cell(again.findViewById(R.id.calendar_view), day(0)).performClick();
        cell(again.findViewById(R.id.calendar_view), day(0)).performClick();
        Intent open = shadowOf(again).getNextStartedActivity();
        PlanCreateContentActivity item = Robolectric.buildActivity(PlanCreateContentActivity.class, open).setup().get();
        shadowOf(item).clickMenuItem(R.id.menu_delete);
        shadowOf(again).receiveResult(open, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        addDay(again, 0, "又读一遍");
        savePlan(again, "我的新计划");
        // The deleted item stays as a row with status 2, beside the new item for the same day.
        assertEquals("1", query("SELECT COUNT(*) FROM plan_items WHERE status = 2"));
    }

    @Test
    public void aPlanMadeLoggedOutIsUploadedAfterLogin() throws Exception {
        PanelActivity panel = FreshApp.start();
        openPlans(panel);
        shadowOf(panel).clickMenuItem(R.id.menu_plan_create);
        PlanCreateActivity create = Robolectric.buildActivity(PlanCreateActivity.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        addDay(create, 0, "神爱世人");
        savePlan(create, "我的计划");
        FreshApp.logIn(panel, server, "maker@example.com");
        // Logging in starts a plan sync, which the sync helper then runs.
        FreshApp.idle();
        sync();
        // After the sync the plan belongs to the user and has status 0.
        assertEquals(User.get().getUid() + " 0", query("SELECT owner, status FROM plan"));
        openPlans(FreshApp.start()); // another phone
        sync();
        assertEquals("我的计划 " + User.get().getUid(), query("SELECT name, owner FROM plan"));
    }

    /** Runs the plan sync the app asked for last (App.syncPlan starts PlanService) to its end. */
    public static void sync() throws Exception {
        Intent started = null;
        // Every started service is drained and the last PlanService intent is kept.
        for (Intent i; (i = shadowOf(App.get()).getNextStartedService()) != null; ) {
            if (PlanService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        PlanService service = Robolectric.buildService(PlanService.class, started).create().get();
        // onStartCommand is called by hand, with flags 0 and start id 1; the wait then ends once
        // the service stops itself.
        service.onStartCommand(started, 0, 1);
        assertTrue(FreshApp.waitUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void planSyncForALoggedInUser() throws Exception { // M4
        PanelActivity panel = FreshApp.start();
        FreshApp.logIn(panel, server, "reader@example.com");
        startPlan(panel, "神爱世人");
        openFirstPlan(panel);
        // Day 2 of the plan carries the item with two entries, and the two ticks mark one entry
        // each across two syncs.
        tick(openDay(panel, 2), 0);
        openPlans(panel);
        sync();
        openFirstPlan(panel);
        tick(openDay(panel, 2), 1);
        openPlans(panel);
        sync(); // the second tick, made after the first sync, is not undone by the server's older copy
        assertEquals("1,1 100", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '他必兴旺'"));

        PanelActivity other = FreshApp.start(); // another phone of the same user
        openPlans(other);
        sync();
        ExpandableListView plans = view(other, R.id.plans);
        assertTrue(FreshApp.waitUntil(() -> plans.getExpandableListAdapter().getGroupCount() > 0));
        View row = plans.getExpandableListAdapter().getChildView(0, 0, true, null, plans);
        // The other phone shows the synced state: one of three items done, 33%.
        assertEquals("进度：33%", ((TextView) row.findViewById(R.id.progress)).getText().toString());
        assertEquals("1,1 100", query("SELECT checklistStatus, progress FROM plan_items WHERE title = '他必兴旺'"));
    }
}
