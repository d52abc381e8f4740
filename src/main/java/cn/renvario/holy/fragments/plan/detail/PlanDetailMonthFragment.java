/*
 * Month page of the plan detail pager: it draws one month of a calendar and marks each plan day as
 * having a task, partly done or done, based on the plan items' progress. The plan comes from the
 * parent PlanDetailFragment. Tapping a date sends a bridge intent up to the parent, which opens
 * the day page. Long-pressing a date opens a dialog that moves the plan's start day, saves it and
 * refreshes every page through the parent. mStart and mEnd bound the shown month; month navigation
 * shifts them, and loadData uses them as its window.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.Failover;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.TimeUtil;

import com.squareup.timessquare.CalendarPickerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PlanDetailMonthFragment extends ThemedFragment implements
		IBridgeIntent, CalendarPickerView.OnDateSelectedListener,
		CalendarPickerView.OnCalendarNavListener, IRefreshView {
	private PlanDetailFragment mParent;
	private CalendarPickerView mCalendarView;
	/**
	 * mStart is the first day of the shown month and mEnd the day after the value returned by
	 * getMonthLastDay in that month. Calendar.set is lenient, so a day past the month's length
	 * rolls into the next month.
	 */
	private final Calendar mStart = Calendar.getInstance();
	private final Calendar mEnd = Calendar.getInstance();
	private Plan mPlan;
	private TextView mTitle;
	private TextView mDevote;
	private TextView mVerse;
    private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.plan_detail_month, null);
        v.setBackgroundResource(Theme.getBackgroundResId());

		// The parent is the fragment whose pager holds this page. If there is none, the app falls
		// back to the plan list and returns no view.
		mParent = (PlanDetailFragment) getParentFragment();
		if (mParent == null){
			getPanelActivity().switchContent(new PlanFragment());
			return null;
		}
		mPlan = mParent.getPlan();
		if (mPlan == null) {
            Toast.makeText(App.get(), "貌似除了点儿小问题~~", Toast.LENGTH_SHORT).show();
            MobclickAgent.reportError(App.get(), "why the mPlan is null in PlanDetailMonthFragment");
			getPanelActivity().switchContent(new PlanFragment());
			return null;
		}

		Calendar c = Calendar.getInstance();
		mStart.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
		mEnd.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				TimeUtil.getMonthLastDay() + 1);

		mCalendarView = (CalendarPickerView) v
				.findViewById(R.id.calendar_view);
		mCalendarView.init(mStart.getTime(), mEnd.getTime());
		mCalendarView.setOnDateSelectedListener(this);
		mCalendarView.setOnMonthChangedListener(this);

		mTitle = (TextView) v.findViewById(R.id.title);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(
				com.squareup.timessquare.R.drawable.only_dot, 0, 0, 0);
		mTitle.setText(" 当天有读经任务");

		mDevote = (TextView) v.findViewById(R.id.devote);
		mDevote.setCompoundDrawablesWithIntrinsicBounds(
				com.squareup.timessquare.R.drawable.only_moon, 0, 0, 0);
		mDevote.setText(" 当天读经任务完成一部分");
		mVerse = (TextView) v.findViewById(R.id.verse);
		mVerse.setCompoundDrawablesWithIntrinsicBounds(
				com.squareup.timessquare.R.drawable.only_tick, 0, 0, 0);
		mVerse.setText(" 当天读经任务全部完成");
		// loadData runs last because it needs mCalendarView and mStart/mEnd to be set.
		loadData();
		return v;
	}

	@Override
	public void onDateSelected(Date date) {
		// Going through handleBridgeIntent sends the intent up to the parent, which switches to
		// the day page for that date.
		Intent intent = new Intent("PLAN_DETAIL_MONTH_TO_DAY");
		intent.putExtra("date", TimeUtil.dateToStringDate(date));
		handleBridgeIntent(intent);
	}

	@Override
	public void onDateLongClicked(final Date date) {
		// Option 1 makes the pressed date the new start day. Option 2 shifts the current start day
		// by the day difference between the pressed date and today's midnight, so that the pressed
		// day's task lands on today; with a diff of 3, a start of day 1 becomes day 4.
		AdjustPlanDialog menu = new AdjustPlanDialog()
				.setOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String day;
						if (which == 1) {
							day = TimeUtil.dateToStringDate(date);
							changePlanStartDay(day);
							longToast("已经把 "
									+ TimeUtil.getYYYYMMDDFormattedDate(date)
									+ " 设定为起始日期");
						} else if (which == 2) {
							Date now = TimeUtil.getMidnight(new Date());
							int diff = TimeUtil.getDateDiff(date, now,
									Calendar.DATE);// 推迟/提前几天，正数推迟，负数提前

							Calendar c = Calendar.getInstance();
							c.setTime(TimeUtil.stringDateToDate(mPlan
									.getStartDay()));
							c.add(Calendar.DATE, diff);
							day = TimeUtil.dateToStringDate(c.getTime());

							changePlanStartDay(day);
							String ts = "已经把 "
									+ TimeUtil.getYYYYMMDDFormattedDate(date)
									+ " 的读经任务调整到今天"
									+ "\r\n计划整体日期"
									+ (diff > 0 ? "推迟" : "提前") + Math.abs(diff)
									+ "天";
							longToast(ts);
						}

					}
				});
		menu.show(getFragmentManager().beginTransaction(),
				"plan_adjust_dialog");

	}

	/**
	 * The new start day is saved on the synced UserPlan and marked as modified; only after that is
	 * the in-memory plan updated.
	 */
	private void changePlanStartDay(String day) {
		UserPlan up = UserPlan.get(mPlan.getUuid());
		up.setStartDay(day);
		up.markAsMod();
		up.save();
		mPlan.setStartDay(day);
		mParent.refreshView();// 要在更新 mPlan 之后调用，refreshView 会用到 mPlan
	}

	@Override
	public void onCalendarNavChanged(CalendarPickerView.CalendarNavMode calendarNavMode) {
		// Both bounds move by one month together. Re-initialising the calendar clears the old
		// marks, and loadData then marks the new month.
		switch (calendarNavMode) {
		case MONTH_PREV:
			mStart.add(Calendar.MONTH, -1);
			mEnd.add(Calendar.MONTH, -1);
			break;
		case MONTH_NEXT:
			mStart.add(Calendar.MONTH, 1);
			mEnd.add(Calendar.MONTH, 1);
			break;
		}
		mCalendarView.init(mStart.getTime(), mEnd.getTime());
		loadData();
	}

	/**
	 * A cursor starts at the plan's start day. Each item whose status is not 2 occupies the
	 * cursor's date, and the cursor then advances by the gap between that item's due date and the
	 * next item's due date, or by 1 for the last item. Items with status 2 are skipped without
	 * moving the cursor. The walk stops once the cursor passes mEnd.
	 */
	private void loadData() {
		if (mPlan.getStartDay() == null)
			return;
		ArrayList<CalendarPickerView.DateState> dateStates = new ArrayList<CalendarPickerView.DateState>();
		int total = mPlan.getPlanItems().size();
		Date start = TimeUtil.stringDateToDate(mPlan.getStartDay());
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		ArrayList<PlanItem> planItems = mPlan.getPlanItems();
		for (int i = 0; i < total; i++) {
			PlanItem pi = planItems.get(i);
			if (pi.getStatus() == 2)
				continue;

			if (c.after(mEnd)) // 结束日期晚于月末，停止循环。
				break;

			if (TimeUtil.isSameYearMonth(c, mStart)) { // 仅导入与日历月份年份相同的日期。避免不同月份导入导致显示错误
				CalendarPickerView.DateState day = new CalendarPickerView.DateState();
				day.setDate(c.getTime());
				// Progress below 1 gives HASTASK, above 99 gives DONE, and anything from 1 to 99
				// (for example 50) gives HALFDONE.
				if (pi.getProgress() < 1) {
					day.setDayState(CalendarPickerView.DayState.HASTASK);
				} else {
					if (pi.getProgress() > 99)
						day.setDayState(CalendarPickerView.DayState.DONE);
					else
						day.setDayState(CalendarPickerView.DayState.HALFDONE);
				}
				dateStates.add(day);
			}

			Date updateType = TimeUtil.stringDateToDate(pi.getDuedate());

			// 日历前进的天数取本项与下一项到期日之差
			int spread = 1;

			Date next;
			if (i + 1 < total)
				next = TimeUtil.stringDateToDate(planItems.get(i + 1)
						.getDuedate());
			else
				next = null;
			if (next != null)
				spread = Math.abs(TimeUtil.getDateDiff(
						TimeUtil.getMidnight(updateType),
						TimeUtil.getMidnight(next), Calendar.DATE));
			c.add(Calendar.DATE, spread);

		}
		// Marks are applied only when the first collected date falls in the shown month.
		if (!ArrayUtils.isEmpty(dateStates)
				&& TimeUtil.isSameMonth(mStart.getTime(), dateStates.get(0)
						.getDate()))
			mCalendarView.setTick(dateStates);
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
		// The parent routes SETTING_TO_MONTH to this method, so passing it back up would bounce
		// between the two forever; it is dropped here instead.
		String action = intent.getAction();
		if ("PLAN_DETAIL_SETTING_TO_MONTH".equals(action))
			return;
		if (isAdded())
			mParent.handleBridgeIntent(intent);
	}

	@Override
	public void refreshView() {
		// Re-init clears the existing marks first, so a plan without a start day ends up with an
		// empty month.
		if (isAdded()) {
			mCalendarView.init(mStart.getTime(), mEnd.getTime());
			if (mPlan == null || mPlan.getStartDay() == null)
				return;
			loadData();
		}
	}
	
	/**
	 * The parent calls this for its month slot; once Failover.getPlanStep() reaches DONE, the
	 * alternative month page is used instead.
	 */
	public static Fragment failover(){
		return Failover.getPlanStep() >= Failover.DONE ? new PlanDetailMonthFragmentAlternative() : new PlanDetailMonthFragment();
	}

}
