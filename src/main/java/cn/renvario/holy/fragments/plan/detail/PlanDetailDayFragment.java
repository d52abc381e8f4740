/*
 * Shows one day of a reading plan inside a parent PlanDetailFragment: a dated title, a tip or day
 * number, an optional header and footer, and a checklist of readings whose checkboxes save
 * progress. loadData is the central path: it maps mCurrentDate to a plan item index with
 * findPlanItemIndexByDate, builds mChecklist with getChecklist (which also sets mPlanItem and
 * mUserPlanItem), then updates title, tip, header, footer and the adapter. The arrow buttons, a
 * month-view bridge intent and refreshView each re-run loadData. Checkbox taps write through
 * saveCheck and ask the parent to refresh; mChecklist is shared by loadData, DayAdapter and
 * saveCheck.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.read.PlanReadDialog;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanDetailDayFragment extends ThemedFragment implements AdapterView.OnItemClickListener,
		IBridgeIntent, View.OnClickListener, IRefreshView {

	/**
	 * Negative codes returned by findPlanItemIndexByDate in place of a list index; because they
	 * are below zero, the range check in getChecklist rejects them and mPlanItem stays null.
	 */
	private static final int CURRENT_DATE_TOO_LATE = -1;
	private static final int CURRENT_DATE_REST_DAY = -2;
	private static final int CURRENT_DATE_TOO_EARLY = -3;
	
	private View mLeft;
	private View mRight;
	private ListView mListView;
	
	/**
	 * Rows shown by DayAdapter; null when the day has no plan item, no user item or no checklist
	 * text, in which case the adapter shows no rows.
	 */
	private List<ChecklistItem> mChecklist;

	private Plan mPlan;
	
	private PlanItem mPlanItem;
	
	private UserPlanItem mUserPlanItem;
	
	public Plan getPlan() {
		return mPlan;
	}
	
	public PlanItem getPlanItem() {
		return mPlanItem;
	}
	
	public UserPlanItem getUserPlanItem() {
		return mUserPlanItem;
	}
	
	private PlanDetailFragment mParent;

	private View mView;

	private TextView mTitle;
	private TextView mPlanTip;
	
	private TextView mHeader;
	private TextView mFooter;
	private View mFooterView;
	private View mHeaderView;

	/**
	 * Starts at today; later arrow clicks shift it one day at a time.
	 */
	private Calendar mCurrentDate = TimeUtil.getOnlyDay(Calendar.getInstance());

	private DayAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.plan_detail_day, null);
		mView.setBackgroundResource(Theme.getBackgroundResId());
		mParent = (PlanDetailFragment) getParentFragment();
		// Without a parent there is no plan to read, so no view is built; refreshView later stops
		// at its mPlan null check.
		if(mParent == null) {
			return null;
		}
		mPlan = mParent.getPlan();
		mLeft = mView.findViewById(R.id.left);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mTitle.setTextColor(Theme.getTextColor());
		mRight = mView.findViewById(R.id.right);
		mListView = (ListView) mView.findViewById(R.id.list);
		mPlanTip = (TextView) mView.findViewById(R.id.plan_tip);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		
		mHeaderView = LayoutInflater.from(getPanelActivity()).inflate(
				R.layout.plan_detail_day_header, null);
		mFooterView = LayoutInflater.from(getPanelActivity()).inflate(
				R.layout.plan_detail_day_footer, null);
		mHeader = (TextView) mHeaderView.findViewById(R.id.text);
		mHeader.setTextColor(Theme.getTextColor());
		mFooter = (TextView) mFooterView.findViewById(R.id.text);
		mFooter.setTextColor(Theme.getTextColor());
		// The header is added as not selectable and the footer as selectable, so footer taps reach
		// onItemClick; the header still takes list position 0.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.addFooterView(mFooterView, null, true);
		mAdapter = new DayAdapter(getPanelActivity());
		mListView.setAdapter(mAdapter);
		// False keeps the adapter just set instead of replacing it.
		loadData(false);
		return mView;
	}
	
	private String getFinishedTip() {
		// The second element of the pair from PlanUtil.getPlanPeriod is used as the finish date.
		Calendar finishedCal = PlanUtil.getPlanPeriod(mPlan).second;
		// One is added to the month because Calendar months start at zero.
		return "恭喜您，您已于 " + finishedCal.get(Calendar.YEAR) + "年"
				+ (finishedCal.get(Calendar.MONTH) + 1) + "月"
				+ finishedCal.get(Calendar.DATE)
				+ "日 完成了此读经计划。\n\n"
				+ "如果您需要重新再读一遍，请在“设置”中点击“再读一遍”按钮 :)";
	}
	
	// 当天没有计划任务时，在标题后追加状态并显示提示
	private String showPlanTip(String title, int planItemIndex) {

		// Only the three negative codes set tip text; any other index, such as a valid day whose
		// user item is missing, leaves the old text but still makes the tip visible.
		switch (planItemIndex) {
		case CURRENT_DATE_TOO_LATE:
				
				// A progress above 99 is treated as a finished plan, so the congratulation
				// replaces the hint.
				if(mPlan.getProgress() > 99) {
					title += "恭喜您";
					mPlanTip.setText(getFinishedTip());
				} else {
					title += "计划时间过去了~";
					mPlanTip
					.setText("小贴士：\n如果您要调整计划日期，在 月历 中长按任意一天。\n可设置选中日期为计划的开始日期。\n或者调整任意一天的计划任务到今天，从而调整整体读经计划。");
				}
			break;
		case CURRENT_DATE_TOO_EARLY:
				
				if(mPlan.getProgress() > 99) {
					title += "恭喜您";
					mPlanTip.setText(getFinishedTip());
				} else {
					title += "计划时间还没到~";
					mPlanTip
					.setText("小贴士：\r\n如果您要调整计划日期，在 月历 中长按任意一天。\r\n可设置选中日期为计划的开始日期。\n或者调整任意一天的计划任务到今天，从而调整整体读经计划。");
				}
			break;
		case CURRENT_DATE_REST_DAY:
			title += "今天休息";
			mPlanTip
					.setText("今天计划中没有读经任务哦，利用休息的时间可以安静感恩总结一下\n\n :)");
			break;
		default:
			break;
		}
		mPlanTip.setVisibility(View.VISIBLE);
		return title;
	}
	
	/**
	 * Walks the plan items from the start day: forFindCalendar is the day covered by item i, then
	 * advances by the day gap between item i's due date and item i+1's (one after the last item).
	 * Example: start on the 1st, items due the 1st and 3rd; for the 2nd, i=0 misses and jumps to
	 * the 3rd, i=1 misses and moves to the 4th, and the 2nd is before the 4th, so the result is a
	 * rest day.
	 */
	private int findPlanItemIndexByDate(Date date) {
		Calendar toFindCalendar = Calendar.getInstance();
		toFindCalendar.setTime(date);
		TimeUtil.setMidnight(toFindCalendar);
		
		Date startDay = TimeUtil.stringDateToDate(mPlan.getStartDay());
		Calendar forFindCalendar = Calendar.getInstance();
		forFindCalendar.setTime(startDay);
		TimeUtil.setMidnight(forFindCalendar);
		
		// 当前日期是否开始日期之前
		if( toFindCalendar.before(forFindCalendar)) {
			return CURRENT_DATE_TOO_EARLY;
		}
		
		final int planItemsCount = mPlan.getPlanItems().size();
		ArrayList<PlanItem> planItems = mPlan.getPlanItems();
		for( int i = 0 ; i < planItemsCount ; i++) {
			PlanItem pi = planItems.get(i);
			// Items with status 2 are skipped without moving the calendar, but their position
			// still counts in the returned index.
			if(pi.getStatus().intValue() == 2) {
				continue;
			}
			if(TimeUtil.isSameDay(forFindCalendar, toFindCalendar)) {
				return i;
			} else {
				Date thisDate = TimeUtil.stringDateToDate(pi.getDuedate());
				Date nextDate = null;
				// The gap is measured to the next item even when that item has status 2.
				if(i + 1 < planItemsCount) {
					nextDate = TimeUtil.stringDateToDate(planItems.get(i + 1).getDuedate());
				}
				int step = 1;
				
				if(nextDate != null) {
					step = Math.abs(TimeUtil.getDateDiff(
							TimeUtil.getMidnight(thisDate), TimeUtil.getMidnight(nextDate), Calendar.DATE));
				}
				
				forFindCalendar.add(Calendar.DATE, step);
			}
		}
		
		// After the loop the calendar sits one step past the last item, so an earlier date fell in
		// a gap and a later one is past the plan.
		if(toFindCalendar.before(forFindCalendar)) {
			return CURRENT_DATE_REST_DAY;
		} else {
			return CURRENT_DATE_TOO_LATE;
		}
	}
	
	private void changeHeader() {
		if (mPlanItem != null) {
			if (!TextUtils.isEmpty(mPlanItem.getTitle())) {
				mHeader.setText(mPlanItem.getTitle());
				mHeader.setVisibility(View.VISIBLE);
			} else {
				mHeader.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(mPlanItem.getDevotion())) {
				mFooter.setText("灵修");
				mFooter.setVisibility(View.VISIBLE);
			} else {
				mFooter.setVisibility(View.GONE);
			}
		} else {
			mHeader.setVisibility(View.GONE);
			mFooter.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also sets mPlanItem and mUserPlanItem, which loadData reads right after; an empty plan-item
	 * list returns before they are cleared, so they keep their previous values.
	 */
	private List<ChecklistItem> getChecklist(int planItemIndex) {
		if (ArrayUtils.isEmpty(mPlan.getPlanItems())) {
			return null;
		}
		
		List<ChecklistItem> checklist = null;
		mPlanItem = null;
		mUserPlanItem = null;
		if (planItemIndex > -1 && planItemIndex < mPlan.getPlanItems().size()) {
			mPlanItem = mPlan.getPlanItems().get(planItemIndex); 
		}
		
		if (mPlanItem == null) {
			return null;
		}
		
		mUserPlanItem = UserPlanItem.get(mPlanItem.getUuid());
		
		if (mUserPlanItem == null) {
			return null;
		}
		
		if (!TextUtils.isEmpty(mPlanItem.getChecklist())) {
			checklist = new ArrayList<PlanDetailDayFragment.ChecklistItem>();
			
			// Checklist text is comma separated; each entry is kept raw and also passed through
			// VerseIndexConverter for display.
			String[] reads = mPlanItem.getChecklist().split(",");
			String[] readsHumanReadable = new String[reads.length];
			
			for (int i = 0; i < readsHumanReadable.length; ++i) {
				readsHumanReadable[i] = VerseIndexConverter.convert(reads[i]);
			}
			
			String[] checks;
			
			// Saved statuses are used only when their count matches the readings; for example
			// readings a,b,c with status 1,0 fall back to 0,0,0.
			if (!TextUtils.isEmpty(mUserPlanItem.getChecklistStatus()) 
					&& mUserPlanItem.getChecklistStatus().split(",").length == reads.length) {
				checks = mUserPlanItem.getChecklistStatus().split(",");
			} else {
				checks = new String[reads.length];
				
				for (int i = 0; i < reads.length; ++i) {
					checks[i] = "0";
				}
			}
			
			for (int i = 0; i < reads.length; ++i) {
				ChecklistItem checklistItem = new ChecklistItem();
				checklistItem.item = reads[i];
				checklistItem.itemDisplay = readsHumanReadable[i];
				checklistItem.status = checks[i];
				
				checklist.add(checklistItem);
			}
		}
		
		return checklist;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// Calendar.add rolls over month and year boundaries.
			mCurrentDate.add(Calendar.DATE, -1);
			loadData(true);
			break;
		case R.id.right:
			mCurrentDate.add(Calendar.DATE, 1);
			loadData(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Called only from a row checkbox, so mChecklist has at least one entry and mUserPlanItem is
	 * set. Progress is the share of entries with status 1, in whole percent by integer division:
	 * two of three checked gives 200 / 3 = 66.
	 */
	public void saveCheck() {
		String status = "";
		
		int progress = 0;
		
		for (int i = 0; i < mChecklist.size(); ++i) {
			if (i != 0) {
				status += "," ;
			}
			status += mChecklist.get(i).status; 
			progress += Integer.parseInt(mChecklist.get(i).status.toString());
		}
		
		progress = progress * 100 / mChecklist.size();
		
		mUserPlanItem.setProgress(progress);
		mUserPlanItem.setChecklistStatus(status);
		mUserPlanItem.markAsMod();
		mUserPlanItem.save();
		
		// The plan total is recomputed from stored items, so it runs after save so that this day's
		// new value is included.
		mPlan._setProgress(Plan.recalculatePlanProgress(mPlan.getUuid()));
		mPlanItem._setProgress(progress);
		
		mParent.refreshView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting one removes the header row; a footer tap passes the checklist size.
		PlanReadDialog planReadDialog = PlanReadDialog.newInstance(position - 1);
		planReadDialog.setTargetFragment(this, 0);
		planReadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						PlanDetailDayFragment.this.refresh();
					}
				})
				.show(getFragmentManager()
						.beginTransaction(), "PlanReadDialog");
	}
	
	private void refresh() {
		// The parent refresh runs 300 ms after the dialog closes; isAdded guards against the
		// fragment having been detached in the meantime.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(isAdded()) {
					mParent.refreshView();
				}
			}
		}, 300);
	}
	
	@Override
	public void refreshView() {
		// Skips work when the fragment is detached or its view was never built.
		if(!isAdded() || mPlan == null) {
			return;
		}
		loadData(false);
	}
	
	private void loadData(boolean isDateChange) {
		// The weekday text is wrapped by these separators, so it sits on its own line under the
		// date.
		final String OTHERS_START_SPLITTER = "\r\n星期";
		final String OTHERS_START_END_SPLITTER = "\r\n";
		String title = mCurrentDate.get(Calendar.YEAR) + "/"
				+ (mCurrentDate.get(Calendar.MONTH) + 1) + "/"
				+ mCurrentDate.get(Calendar.DATE)
				+ TimeUtil.getWeekDay(OTHERS_START_SPLITTER, mCurrentDate, OTHERS_START_END_SPLITTER);
		int planItemIndex = findPlanItemIndexByDate(mCurrentDate.getTime());
		mChecklist = getChecklist(planItemIndex);
		
		// A null mPlanItem covers both the negative codes and a valid day without a user item.
		if (mPlanItem == null) {
			title = showPlanTip(title, planItemIndex);
		} else {
			// The day number is the list index plus one, so skipped status-2 items still count.
			title = title + "第" + (planItemIndex + 1) + "天";
			mPlanTip.setVisibility(View.GONE);
		}
		mTitle.setText(title);
		changeHeader();
		// A new adapter on a date change sends the list back to its top; otherwise the rows are
		// redrawn in place.
		if(isDateChange) {
			mAdapter = new DayAdapter(getPanelActivity());
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void handleBridgeIntent(Intent intent) {
		final String action = intent.getAction();
		if ("PLAN_DETAIL_MONTH_TO_DAY".equals(action)) {
			final String date = intent.getStringExtra("date");
			mCurrentDate = Calendar.getInstance();
			// The date extra is parsed with TimeUtil.stringDateToDate; findPlanItemIndexByDate
			// sets it to midnight before comparing.
			mCurrentDate.setTime(TimeUtil.stringDateToDate(date));
			loadData(true);
		} else if("PLAN_DETAIL_SETTING_TO_DAY".equals(action)) {
			// 设置页发来的此消息在这里不处理
		} else if(getActivity() != null && getActivity() instanceof PanelActivity) {
			mParent.handleBridgeIntent(intent);
		}
	}
	
	/**
	 * item holds the raw reading entry, itemDisplay its converted text, and status "1" for checked
	 * or "0" for unchecked.
	 */
	private static class ChecklistItem {
		public String item;
		public String itemDisplay;
		public String status;
	}
	
	class DayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DayAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.plan_detail_day_item, null);
				vh.check = (CheckBox) convertView.findViewById(R.id.check);
				vh.read = (TextView) convertView.findViewById(R.id.read);
				vh.read.setTextColor(mTextColor);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Recycled rows get a fresh click listener each time, so it always targets the
			// position being drawn.
			vh.check.setChecked(mChecklist.get(position).status.equals("1"));
			vh.read.setText(mChecklist.get(position).itemDisplay + "");
			vh.check.setOnClickListener(
					new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox)view;
					// The status is set before saveCheck, because saveCheck rebuilds the whole
					// status string and progress from mChecklist.
					mChecklist.get(position).status = cb.isChecked() ? "1" : "0";
					// 保存勾选
					saveCheck();
				}
			});
			return convertView;
		}

		private class ViewHolder {
			CheckBox check;
			TextView read;
		}

		@Override
		public int getCount() {
			// A null checklist shows no rows.
			return mChecklist == null ? 0 : mChecklist.size();
		}

		@Override
		public Object getItem(int position) {
			return mChecklist == null ? null : mChecklist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
}
