/*
 * Shows one month of a reading plan as a week-by-week grid inside the plan detail screen, marking
 * each day by how far that day's reading task is done. The constructor anchors the view on the
 * current month. reloadData then rebuilds the title, the grid cells in mCalDays and the per-day
 * states in that order, and the inner adapter reads those shared fields to draw each cell. The
 * arrow buttons shift the month and reload. A tap hands a day to the parent fragment through a
 * bridge intent, and a long press opens a dialog that moves the plan's start day.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.TimeUtil;
import cn.renvario.holy.view.SquareTextView;

import com.squareup.timessquare.CalendarPickerView.DateState;
import com.squareup.timessquare.CalendarPickerView.DayState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PlanDetailMonthFragmentAlternative extends BaseFragment implements
	IBridgeIntent, OnClickListener, IRefreshView, OnItemClickListener, OnItemLongClickListener {
	/**
	 * Grid sizes for four, five and six full weeks (28, 35 and 42 cells); calculateCalendarDays
	 * pads each month to one of them.
	 */
	private static final int NORM_DAYS = 5 * 7;
	private static final int MIN_DAYS = 4 * 7;
	private static final int MAX_DAYS = 6 * 7;
	
	private View mRootView;
	private PlanDetailFragment mParent;
	private Plan mPlan;

	private TextView vCalendarTitle;
	private View vLeft;
	private View vRight;

	private final Calendar mStartDayOfMonth = Calendar.getInstance();
	private final Calendar mEndDayOfMonth = Calendar.getInstance();

	private TextView vTitle;
	private TextView vDevote;
	private TextView vVerse;
	
	private GridView vGridView;
	/**
	 * Cells in grid order, shared with CalendarAdapter so that adapter position i is
	 * mCalDays.get(i).
	 */
	private final ArrayList<Day> mCalDays = new ArrayList<PlanDetailMonthFragmentAlternative.Day>(MAX_DAYS);
	private CalendarAdapter mCalendarAdapter;

	/**
	 * These starting values are overwritten by initCalendar, which the constructor runs. Months
	 * here are 1-based.
	 */
	private Integer mTodayYear = 2013;
	private Integer mTodayMonth = 7;
	private Integer mCurrentYear = 2013;
	private Integer mCurrentMonth = 7;
	private Integer mCurrentDay = 13;
	
	public PlanDetailMonthFragmentAlternative() {
		initCalendar();
	}

	/**
	 * mStartDayOfMonth starts as the current instant, so today's year, month and day are read from
	 * it before it is moved to the 1st of the month. mEndDayOfMonth becomes the last day of the
	 * same month, e.g. 30 for June or 29 for a leap February.
	 */
	private void initCalendar() {
		TimeUtil.setMidnight(mStartDayOfMonth);
		
		mTodayYear = mStartDayOfMonth.get(Calendar.YEAR);
		mTodayMonth = mStartDayOfMonth.get(Calendar.MONTH) + 1;

		mCurrentYear = mStartDayOfMonth.get(Calendar.YEAR);
		mCurrentMonth = mStartDayOfMonth.get(Calendar.MONTH) + 1;
		mCurrentDay = mStartDayOfMonth.get(Calendar.DAY_OF_MONTH);
		
		mStartDayOfMonth.set(mStartDayOfMonth.get(Calendar.YEAR),
				mStartDayOfMonth.get(Calendar.MONTH), 1);
		TimeUtil.setMidnight(mStartDayOfMonth);
		
		mEndDayOfMonth.set(mStartDayOfMonth.get(Calendar.YEAR),
				mStartDayOfMonth.get(Calendar.MONTH), mStartDayOfMonth.getActualMaximum(Calendar.DATE));
		TimeUtil.setMidnight(mEndDayOfMonth);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated without a parent view; the fragment returns it from this method.
		mRootView = inflater.inflate(R.layout.plan_detail_month_alternative, null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());
		
		mParent = (PlanDetailFragment) getParentFragment();

		// Without a parent PlanDetailFragment there is no plan to show, so the panel switches to
		// the plan list and no view is returned.
		if (mParent == null){
			getPanelActivity().switchContent(new PlanFragment());
			return null;
		} else {
			mPlan = mParent.getPlan();
			
			vLeft = mRootView.findViewById(R.id.left);
			vLeft.setOnClickListener(this);
			
			vRight = mRootView.findViewById(R.id.right);
			vRight.setOnClickListener(this);
			
			vCalendarTitle = (TextView) mRootView
					.findViewById(R.id.calendar_title);
			
			vGridView = (GridView)mRootView.findViewById(R.id.calendar_view_alternative);
			vGridView.setOnItemClickListener(this);
			vGridView.setOnItemLongClickListener(this);
			
			vTitle = (TextView) mRootView.findViewById(R.id.title);
			vTitle.setCompoundDrawablesWithIntrinsicBounds(com.squareup.timessquare.R.drawable.only_dot, 0, 0, 0);
			// Legend lines, each with the same drawable used for that day state in the grid.
			vTitle.setText(" 当天有读经任务");
			
			vDevote = (TextView) mRootView.findViewById(R.id.devote);
			vDevote.setCompoundDrawablesWithIntrinsicBounds(com.squareup.timessquare.R.drawable.only_moon, 0, 0, 0);
			vDevote.setText(" 当天读经任务完成一部分");
			
			vVerse = (TextView) mRootView.findViewById(R.id.verse);
			vVerse.setCompoundDrawablesWithIntrinsicBounds(com.squareup.timessquare.R.drawable.only_tick, 0, 0, 0);
			vVerse.setText(" 当天读经任务全部完成");

			mCalendarAdapter = new CalendarAdapter(getPanelActivity());
			vGridView.setAdapter(mCalendarAdapter);
			
			// false skips the extra notify here because the adapter was only just attached to the
			// grid.
			reloadData(false);
		}
		
		return mRootView;
	}
	
	/**
	 * Walks the plan items from the plan's start day and gives each item one calendar day. The
	 * result is a map from day-of-month to DateState for the shown month only, handed to the
	 * adapter.
	 */
	private void loadData(){
		HashMap<Integer, DateState> dateStateHashMap = new HashMap<Integer, DateState>(31);
		
		Date startDay = TimeUtil.stringDateToDate(mPlan.getStartDay());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDay);
		TimeUtil.setMidnight(calendar);
		
		int planItemsCount = mPlan.getPlanItems().size();
		ArrayList<PlanItem> planItems = mPlan.getPlanItems();
		for (int i = 0; i < planItemsCount; i++){
			PlanItem pi = planItems.get(i);
			
			// Items with status 2 are skipped without advancing the calendar, so they take up no
			// day and the next item lands on the same date.
			if (pi.getStatus() == 2){
				continue;
			}
			
			// Items come in order, so once the walk passes the month's last day no later item can
			// fall in this month.
			if (calendar.after(mEndDayOfMonth)){
				break;
			}
			
			if (TimeUtil.isSameYearMonth(calendar, mStartDayOfMonth)){
				DateState dateState = new DateState();
				dateState.setDate(calendar.getTime());
				// Progress below 1 means not started, above 99 means done; anything from 1 to 99
				// counts as partly done.
				if (pi.getProgress() < 1){
					dateState.setDayState(DayState.HASTASK);
				} else if (pi.getProgress() > 99){
					dateState.setDayState(DayState.DONE);
				} else {
					dateState.setDayState(DayState.HALFDONE);
				}
				// Keyed by day-of-month; if two items land on one date, the later item replaces
				// the earlier one.
				dateStateHashMap.put(calendar.get(Calendar.DATE), dateState);
			}
			
			Date thisDate = TimeUtil.stringDateToDate(pi.getDuedate());
			Date nextDate = null;
			if (i + 1 < planItemsCount){
				nextDate =  TimeUtil.stringDateToDate(planItems.get(i + 1).getDuedate());
			}
			// The calendar advances by the gap between this item's due date and the next one's,
			// e.g. due dates on the 3rd and 5th give span 2, and a shared due date gives 0. The
			// last item advances by 1.
			int span = 1;
			if (nextDate != null){
				span = Math.abs(TimeUtil.getDateDiff(TimeUtil.getMidnight(thisDate), TimeUtil.getMidnight(nextDate), Calendar.DATE));
			}
			calendar.add(Calendar.DATE, span);
		}
		
		mCalendarAdapter.setTick(dateStateHashMap);
	}
	
	/**
	 * Fills mCalDays with trailing days of the previous month, every day of this month, then
	 * leading days of the next month. The total is padded to 28, 35 or 42 cells.
	 */
	private void calculateCalendarDays() {
		int daysCountInMonth = mStartDayOfMonth.getActualMaximum(Calendar.DATE);
		int weekDayOfFirstDayInMonth = mStartDayOfMonth.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so a month starting on Wednesday (4) has 3
		// leading cells. A 31-day month starting on Saturday needs 31 + 7 - 1 = 37 cells, which
		// rounds up to 42.
		int weekDaysCountInMonth = daysCountInMonth + weekDayOfFirstDayInMonth - 1;
		
		mCalDays.clear();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mStartDayOfMonth.getTime());
		
		boolean first = true;
		// i counts down from weekday - 1 to 1. The first pass steps back i days from the 1st, and
		// each later pass steps forward one day, so previous-month days are added oldest first.
		for (int i = weekDayOfFirstDayInMonth; --i > 0; ){
			if (first){
				calendar.add(Calendar.DAY_OF_YEAR, 0 - i);
				first = false;
			} else {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			mCalDays.add(new Day(calendar.get(Calendar.DATE), false));
		}
		
		for (int i = 1; i <= daysCountInMonth; i++){
			mCalDays.add(new Day(i, true));
		}
		
		int textDays = MIN_DAYS;
		if (weekDaysCountInMonth > MIN_DAYS){
			textDays = NORM_DAYS;
		}
		if (weekDaysCountInMonth > NORM_DAYS){
			textDays = MAX_DAYS;
		}
		int nextMonthDays = textDays - weekDaysCountInMonth;
		for (int i = 1; i <= nextMonthDays; i++){
			mCalDays.add(new Day(i, false));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			prevMonth();
			break;
		case R.id.right:
			nextMonth();
			break;
		}
	}

	/**
	 * Only cells of the shown month respond. Returning true consumes the long press, so
	 * onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Day day = mCalDays.get(position);
		if (day.isThisMonthDay){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mStartDayOfMonth.getTime());
			calendar.set(Calendar.DATE, day.day);
			TimeUtil.setMidnight(calendar);
			final Date date = calendar.getTime();
			
			new AdjustPlanDialog()
				.setOnClickListener(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 1 makes the pressed date the new start day.
						if (which == 1){
							String startDay = TimeUtil.dateToStringDate(date);
							changePlanStartDay(startDay);
							longToast("已经把 " + TimeUtil.getYYYYMMDDFormattedDate(date) + " 设定为起始日期");
						} else if (which == 2){
							Date today = TimeUtil.getMidnight(new Date());
							int days = TimeUtil.getDateDiff(date, today, Calendar.DATE);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(TimeUtil.stringDateToDate(mPlan.getStartDay()));
							calendar.add(Calendar.DATE, days);
							String startDay = TimeUtil.dateToStringDate(calendar.getTime());
							changePlanStartDay(startDay);
							longToast("已经把 " + TimeUtil.getYYYYMMDDFormattedDate(date) + " 的读经任务调整到今天\r\n"
									+ "计划整体日期" + (days > 0? "推迟" : "提前") + Math.abs(days) + "天");
						}
					}
				})
				.show(getFragmentManager().beginTransaction(), "plan_adjust_dialog");
		}
		return true;
	}

	/**
	 * Saves the new start day on the synced UserPlan record, marked as modified, then updates the
	 * in-memory plan. Last, it asks the parent to refresh so every detail view redraws from the
	 * new start.
	 */
	private void changePlanStartDay(String startDay) {
		UserPlan userPlan = UserPlan.get(mPlan.getUuid());
		userPlan.setStartDay(startDay);
		userPlan.markAsMod();
		userPlan.save();
		
		mPlan.setStartDay(startDay);
		
		mParent.refreshView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a cell of the shown month sends its date, as the date string from TimeUtil, to
		// the parent; padding cells send nothing.
		Intent intent = new Intent("PLAN_DETAIL_MONTH_TO_DAY");
		final Day day = mCalDays.get(position);
		if (day.isThisMonthDay){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mStartDayOfMonth.getTime());
			calendar.set(Calendar.DATE, day.day);
			TimeUtil.setMidnight(calendar);
			
			intent.putExtra("date", TimeUtil.dateToStringDate(calendar.getTime()));
			handleBridgeIntent(intent);
		}
	}
	
	@Override
	public void handleBridgeIntent(Intent intent) {
		String action = intent.getAction();
		
		// Every action except PLAN_DETAIL_SETTING_TO_MONTH goes up to the parent, and only while
		// this fragment is attached.
		if (!"PLAN_DETAIL_SETTING_TO_MONTH".equals(action) && isAdded()){
			mParent.handleBridgeIntent(intent);
		}
	}

	private void nextMonth(){
		addMonth(1);
		
		reloadData(true);
	}
	
	private void prevMonth(){
		addMonth(-1);
		
		reloadData(true);
	}
	
	/**
	 * The start stays on the 1st, but the end can land on a shorter day, e.g. 28 February plus one
	 * month is 28 March. It is therefore reset to that month's last day.
	 */
	private void addMonth(int diff){
		mStartDayOfMonth.add(Calendar.MONTH, diff);
		mEndDayOfMonth.add(Calendar.MONTH, diff);
		mEndDayOfMonth.set(Calendar.DATE, mEndDayOfMonth.getActualMaximum(Calendar.DATE));
		
		mCurrentYear = mStartDayOfMonth.get(Calendar.YEAR);
		mCurrentMonth = mStartDayOfMonth.get(Calendar.MONTH) + 1;
	}
	
	private void setYearMonth() {
		vCalendarTitle.setText(TimeUtil.getYYYYMMFormattedDate(mStartDayOfMonth.getTime()));
	}
	
	/**
	 * Order matters: loadData relies on the month bounds set by addMonth or initCalendar. setTick
	 * inside loadData already notifies the adapter.
	 */
	private void reloadData(boolean notifyDataSetChanged){
		setYearMonth();
		
		calculateCalendarDays();
		
		loadData();
		
		if (notifyDataSetChanged){
			mCalendarAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshView() {
		if (isAdded()){
			reloadData(true);
		}
	}
	
	/**
	 * One grid cell: a day-of-month number, plus whether it belongs to the shown month or is
	 * padding.
	 */
	private static class Day {
		public Day(int day, boolean isThisMonthDay) {
			this.day = day;
			this.isThisMonthDay = isThisMonthDay;
		}
		
		public int day;
		public boolean isThisMonthDay;
	}

	public class CalendarAdapter extends BaseAdapter {

		/**
		 * Day states for the shown month keyed by day-of-month; setTick replaces the whole
		 * contents.
		 */
		private final HashMap<Integer, DateState> mDateStates;

		public CalendarAdapter(Context context) {
			mDateStates = new HashMap<Integer, DateState>();
		}

		@Override
		public int getCount() {
			return mCalDays.size();
		}

		@Override
		public Day getItem(int position) {
			return mCalDays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getPanelActivity()).inflate(R.layout.plan_calendar_item, null);
				vh = new ViewHolder();
				vh.day = (SquareTextView) convertView.findViewById(R.id.day);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Cells in the first column draw a left border and the top-left cell also draws a top
			// border. Cells 1 to 6 of the first row draw only a top border; recycled views need
			// the clears.
			if (position % 7 == 0){
				vh.day.drawLeftLine();
				if (position == 0){
					vh.day
					.drawTopLine();
				} else {
					vh.day.clearTopLine();
				}
			} else if (position <= 7){
				vh.day
				.drawTopLine();
				vh.day.clearLeftLine();
			} else {
				vh.day.clearTopLine();
				vh.day.clearLeftLine();
			}
			Day day = getItem(position);
			vh.day.setText(String
					.valueOf(day.day));
			if (day.isThisMonthDay) {
				vh.day.setTextColor(mTextColor);
				DateState dateState = mDateStates.get(day.day);
				if (dateState != null) {
					DayState dayState = dateState.getDayState();
					// mCurrentDay unboxes for the == check. The today look applies only while the
					// shown month is today's month.
					if (mCurrentDay == day.day 
							&& mCurrentMonth.equals(mTodayMonth)
							&& mCurrentYear.equals(mTodayYear)){
						// Set first as the fallback; the switch below replaces it with the today
						// variant of the day's state.
						convertView.setBackgroundResource(R.drawable.today);
						switch (dayState) {
						case NONE:
							convertView.setBackgroundResource(R.drawable.today);
							break;
						case HASTASK:
							convertView.setBackgroundResource(R.drawable.tick_today);
							break;
						case HALFDONE:
							convertView.setBackgroundResource(R.drawable.tick_half_today);
							break;
						case DONE:
							convertView.setBackgroundResource(R.drawable.tick_done_today);
							break;
						}
					} else {
						switch (dayState) {
						case NONE:
							convertView.setBackgroundResource(0);
							break;
						case HASTASK:
							convertView.setBackgroundResource(R.drawable.tick);
							break;
						case HALFDONE:
							convertView.setBackgroundResource(R.drawable.tick_half);
							break;
						case DONE:
							convertView.setBackgroundResource(R.drawable.tick_done);
							break;
						}
					}
				} else if (mCurrentDay == day.day 
						&& mCurrentMonth.equals(mTodayMonth)
						&& mCurrentYear.equals(mTodayYear)){
					convertView.setBackgroundResource(R.drawable.today);
				} else {
					convertView.setBackgroundResource(0);
				}
			} else {
				// Padding cells from neighbouring months are greyed out and show no task state.
				vh.day.setTextColor(parent.getContext().getResources().getColor(R.color.bible_theme_gray));
				convertView.setBackgroundResource(R.color.plan_month_background_gray);
			}

			return convertView;
		}

		/**
		 * Copies the given map instead of keeping it, then redraws the grid.
		 */
		public void setTick(
				HashMap<Integer, DateState> dateStates) {
			mDateStates.clear();
			mDateStates.putAll(dateStates);
			notifyDataSetChanged();
		}

		private class ViewHolder {
			SquareTextView day;
		}

	}
}
