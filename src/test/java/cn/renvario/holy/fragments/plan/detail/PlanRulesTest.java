/*
 * Checks the rules behind a reading plan's detail screens. Each test saves a plan straight to the
 * database, opens it through the plans list, and then reads back calendar marks, day titles, rows
 * of the plan and plan_items tables, the day list and the reading dialog. setUp gives every test a
 * fresh PanelActivity. openMyPlan must run before any screen helper, because the shared
 * PlanJobsTest helpers (openDay, tick, read, query, webPage) work on the plan it opens.
 */
package cn.renvario.holy.fragments.plan.detail;

import static cn.renvario.holy.fragments.plan.PlanJobsTest.cell;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.content;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.day;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.openDay;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.openFirstPlan;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.openPlans;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.page;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.query;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.read;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.tick;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.title;
import static cn.renvario.holy.fragments.plan.PlanJobsTest.webPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.ReadDBHelper;
import cn.renvario.holy.fragments.plan.read.PlanReadDialog;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.util.TimeUtil;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the plan screens: due dates, progress, and the checklist's verse forms. */
@RunWith(RobolectricTestRunner.class)
public class PlanRulesTest {

    /**
     * Set afresh before each test; every helper here navigates from this activity.
     */
    private PanelActivity panel;

    @Before
    public void setUp() throws Exception {
        panel = FreshApp.start();
    }

    /** A plan of my own that starts on its first due date, one item per day from today, then opened. */
    private void openMyPlan(int[] days, String... checklists) throws Exception {
        Plan plan = new Plan();
        plan.setUuid("p");
        plan.setName("规则");
        plan.setTotalDays(days.length);
        plan.setStartType((byte) 1);
        plan.setStatus(1);
        plan.setRevision(1);
        plan.setPlanItems(new ArrayList<PlanItem>());
        for (int i = 0; i < days.length; i++) {
            PlanItem item = new PlanItem();
            item.setUuid("i" + i);
            item.setPlanUuid("p");
            item.setStatus(1);
            item.setRevision(1);
            // Due dates are stored as date strings offset from today, so a gap in the offsets
            // leaves a day with no item.
            item.setDuedate(TimeUtil.dateToStringDate(day(days[i])));
            item.setChecklist(checklists[i]);
            plan.getPlanItems().add(item);
        }
        // The plan must be stored before the plans list is opened, or the list has nothing to
        // show.
        assertTrue(plan.save());
        openPlans(panel);
        openFirstPlan(panel);
    }

    /**
     * Returns the drawable under the calendar cell that is the given number of days from today; a
     * null result means the day has no reading mark.
     */
    private Drawable mark(int fromToday) {
        View calendar = page(panel, PlanDetailMonthFragment.class).getView().findViewById(R.id.calendar_view);
        // Index 3 of getCompoundDrawables is the bottom drawable, where the cell's mark sits.
        return ((TextView) cell(calendar, day(fromToday))).getCompoundDrawables()[3];
    }

    @Test
    public void dueDatesFollowTheStartDayAndTheGapsBetweenItems() throws Exception {
        // Items on yesterday, tomorrow and the day after leave today as a one-day gap.
        openMyPlan(new int[]{-1, 1, 2}, "43 3:16", "43 3:17", "43 3:18");
        // The plan's startDay is taken from the earliest due date, which here is yesterday.
        assertEquals(TimeUtil.dateToStringDate(day(-1)), query("SELECT startDay FROM plan"));
        // Only days with an item get a mark, so the gap day today has none.
        assertTrue(mark(-1) != null && mark(0) == null && mark(1) != null);
        // Expected title endings for the offsets -2 to 3: before the plan starts, day 1, a rest
        // day for the gap, day 2, day 3, and after the plan has ended.
        String[] titles = {"计划时间还没到~", "第1天", "今天休息", "第2天", "第3天", "计划时间过去了~"};
        for (int d = -2; d <= 3; d++) {
            assertTrue(title(openDay(panel, d)).endsWith(titles[d + 2]));
        }

        // rescheduled to start today: the gap moves with it
        View calendar = page(panel, PlanDetailMonthFragment.class).getView().findViewById(R.id.calendar_view);
        // A long click on today's cell opens the plan_adjust_dialog fragment, whose setAsStartDay
        // button moves the whole plan to start on that day.
        cell(calendar, day(0)).performLongClick();
        FreshApp.idle();
        content(panel).getChildFragmentManager().findFragmentByTag("plan_adjust_dialog").getView().findViewById(R.id.setAsStartDay).performClick();
        FreshApp.idle();
        assertTrue(title(openDay(panel, 0)).endsWith("第1天"));
        assertTrue(title(openDay(panel, 1)).endsWith("今天休息"));
        assertTrue(title(openDay(panel, 3)).endsWith("第3天"));
        // Shifted by one day, the rest day now falls tomorrow, so only today carries a mark among
        // the three days checked.
        assertTrue(mark(-1) == null && mark(0) != null && mark(1) == null);
    }

    @Test
    public void progressComesFromTheChecklistStatus() throws Exception {
        // Item i0 holds three readings in one checklist, given as comma-separated references.
        openMyPlan(new int[]{0, 1, 2}, "43 3:1-3,43 3:4,43 3:5-8", "43 3:9", "43 3:10");
        ReadDBHelper.get().getDb().execSQL("UPDATE plan_items SET status = 2 WHERE uuid = 'i2'"); // a day taken out
        // The plan is opened again after the direct SQL update so the screens load the changed
        // status.
        openPlans(panel);
        openFirstPlan(panel);
        PlanDetailDayFragment day = openDay(panel, 0);
        tick(day, 0);
        tick(day, 2);
        // Ticking readings 0 and 2 of 3 stores checklistStatus 1,0,1, and progress 2 of 3 becomes
        // 66 once truncated to an integer.
        assertEquals("1,0,1 66", query("SELECT checklistStatus, progress FROM plan_items WHERE uuid = 'i0'"));
        assertEquals("33", query("SELECT progress FROM plan")); // (66 + 0) / 2: the day taken out does not count
        // A day that is only partly read shows the only_moon drawable from the calendar library as
        // its mark.
        assertEquals(com.squareup.timessquare.R.drawable.only_moon, shadowOf(mark(0)).getCreatedFromResId());

        // statuses that do not match the readings one to one start again as all unread
        ReadDBHelper.get().getDb().execSQL("UPDATE plan_items SET checklistStatus = '1,1' WHERE uuid = 'i0'");
        day = openDay(panel, 0);
        read(panel, day, 1);
        // The two-entry status does not fit three readings, so it restarts as 0,0,0; reading entry
        // 1 then gives 0,1,0, and 1 of 3 truncates to 33.
        assertEquals("0,1,0 33", query("SELECT checklistStatus, progress FROM plan_items WHERE uuid = 'i0'"));
        // The plan's progress is again averaged over the two counted days: (33 + 0) / 2 truncates
        // to 16.
        assertEquals("16", query("SELECT progress FROM plan"));
    }

    @Test
    public void checklistVerseForms() throws Exception {
        // One checklist with all three forms: a single verse, a verse range, and a whole chapter
        // with no verse part.
        openMyPlan(new int[]{0}, "43 3:16,19 23:1-3,1 1");
        PlanDetailDayFragment day = openDay(panel, 0);
        ListView list = day.getView().findViewById(R.id.list);
        String[] shown = {"约翰福音 3:16", "诗篇 23:1-3", "创世记 1"};
        for (int i = 0; i < 3; i++) {
            // List rows are read from position 1 onward, so position 0 is not one of the readings;
            // each reference is shown with the full book name in place of its number.
            assertEquals(shown[i], ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.read)).getText().toString());
        }
        PlanReadDialog dialog = read(panel, day, 0);
        ViewPager pages = dialog.getView().findViewById(R.id.pager);
        // Page titles in the reading dialog use the short book name, so the third reading's title
        // is the abbreviation and chapter.
        assertEquals("创 1", pages.getAdapter().getPageTitle(2));

        String verse = webPage(dialog, 0);
        // For a single verse, the page hides every span in the chapter and shows only the element
        // with id v16 inline, and it adds a link text for viewing the whole chapter.
        assertTrue(verse.contains(".chapter span{display:none}") && verse.contains("#v16{display:inline}</style>"));
        assertTrue(verse.contains("查看整章"));
        String range = webPage(dialog, 1); // poem lines show as blocks
        assertTrue(range.contains("#v1{display:block}#v2{display:block}#v3{display:block}</style>"));
        // A whole-chapter reading hides nothing and needs no link to the full chapter, so its page
        // holds the chapter text itself.
        String chapter = webPage(dialog, 2);
        assertFalse(chapter.contains("display:none") || chapter.contains("查看整章"));
        assertTrue(chapter.contains("起初，神创造天地。"));
    }
}
