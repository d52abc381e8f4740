/*
 * Shows one month of a reading plan as a list with a month/year header and a footer.
 * initCalendarData loads the GBK asset lines into mData keyed by month, and CalendarAdapter serves
 * the lines for mCurrentMonth. The previous, next and back-to-today controls and the today menu
 * item move mCal, update the header through setYearMonth and redraw through reloadData. The
 * adapter reads mCal, the mCurrent* fields and the mToday* fields on every getView, so they are
 * updated before notifyDataSetChanged. resetCalendar runs in the constructor, so the list starts
 * at the month in which the fragment was created.
 */
package cn.renvario.holy.fragments.plan.old;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.util.TimeUtil;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PlanDetailFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private View v;
	private ListView vListView;
	private TextView mTvMonth;
	private TextView mTvYear;

	private ImageView mPrevMonth;
	private ImageView mNextMonth;
	private ImageView mBackToToday;

	/**
	 * Plan lines keyed by 1-based month; each list keeps the asset's line order for that month.
	 */
	private HashMap<Integer, ArrayList<String>> mData = new HashMap<Integer, ArrayList<String>>(
			12);
	private CalendarAdapter mCalendarAdapter;

	/**
	 * Fixed at construction, so resetCalendar and every "today" check refer to the moment the
	 * fragment was created, not the time of the call.
	 */
	private final Date mCurDate = new Date();
	private final Calendar mCal = Calendar.getInstance();
	/**
	 * These starting values are overwritten by resetCalendar in the constructor.
	 */
	private Integer mTodayYear = 2013;
	private Integer mTodayMonth = 7;
	private Integer mCurrentYear = 2013;
	private Integer mCurrentMonth = 7;
	private Integer mCurrentDay = 13;
	private Integer mTodayDay;

	public PlanDetailFragment() {
		resetCalendar();
	}


	private void resetCalendar() {
		// The today fields and the displayed month both come from mCurDate; months are stored
		// 1-based, unlike Calendar.MONTH.
		mCal.setTime(mCurDate);
		mTodayYear = mCal.get(Calendar.YEAR);
		mTodayMonth = mCal.get(Calendar.MONTH) + 1;
		mTodayDay = mCal.get(Calendar.DAY_OF_MONTH);
		mCurrentYear = mCal.get(Calendar.YEAR);
		mCurrentMonth = mCal.get(Calendar.MONTH) + 1;
		mCurrentDay = mCal.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		getPanelActivity().setContent(this);
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_reading_plans);
		setHasOptionsMenu(true);
		v = inflater.inflate(R.layout.plan_detail_old, null);
		getPanelActivity().setTitle(R.string.plan_reading);

		vListView = (ListView) v.findViewById(R.id.days);
		LayoutInflater _inflater = getPanelActivity().getLayoutInflater();
		final View header = _inflater.inflate(
				R.layout.plan_listview_item_header, null);
		mTvMonth = (TextView) header.findViewById(R.id.month);
		mTvYear = (TextView) header.findViewById(R.id.year);
		// The header takes list position 0, so adapter entry i appears at list position i + 1;
		// onItemClick and reloadData depend on this offset.
		vListView.addHeaderView(header);
		setYearMonth();
		final View footer = _inflater.inflate(
				R.layout.plan_listview_item_footer, null);
		vListView.addFooterView(footer);

		// The data is loaded before the adapter is created, because getCount reads mData for
		// mCurrentMonth.
		initCalendarData();

		mCalendarAdapter = new CalendarAdapter(getPanelActivity());

		vListView.setAdapter(mCalendarAdapter);
		vListView.postDelayed(new Runnable() {			
			@Override
			public void run() {
			}
		}, 1000);


		vListView.setOnItemClickListener(this);

		mPrevMonth = (ImageView) v.findViewById(R.id.action_bar_left);
		mPrevMonth.setOnClickListener(this);
		mNextMonth = (ImageView) v.findViewById(R.id.action_bar_right);
		mNextMonth.setOnClickListener(this);
		mBackToToday = (ImageView) v
				.findViewById(R.id.action_bar_back_to_today);
		mBackToToday.setOnClickListener(this);

		return v;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    setHasOptionsMenu(true);
	}

	private void setYearMonth() {
		// The "MMM" pattern in the Simplified Chinese locale gives a localized month name from
		// mCal, while the year label uses mCurrentYear.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.SIMPLIFIED_CHINESE);
		String m = sdf.format(mCal.getTime());
		mTvMonth.setText(m);
		mTvMonth.setTextColor(mTextColor);
		mTvYear.setText(String.valueOf(mCurrentYear));
		mTvYear.setTextColor(mTextColor);
	}

	// Groups the lines of the asset file ("month-day name range") by month
	private void initCalendarData() {
		String url = "plan/reading.txt";
		AssetManager am = getActivity().getAssets();
		mData.clear();
		InputStream is = null;
		try {
			is = am.open(url);
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"gbk"));
			String line = null;
			Integer month;
			do {
				line = br.readLine();
				// readLine returns null at the end of the file, and isEmpty treats null as empty.
				// A continue inside a do-while jumps to the while test, which then ends the loop;
				// blank lines are skipped the same way.
				if (TextUtils.isEmpty(line)) {
					continue;
				}
				// The key is the text before the first hyphen, so "3-15 name range" goes under
				// month 3.
				month = Integer.parseInt(line.substring(0, line.indexOf("-")));
				if (mData.containsKey(month)) {
					mData.get(month).add(line);
				} else {
					ArrayList<String> days = new ArrayList<String>(30);
					days.add(line);
					mData.put(month, days);
				}
			} while (line != null);
		} catch (IOException e) {
			MobclickAgent.reportError(getSherlockActivity(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void monthOperation(int month) {
		// Calendar.add carries across years and clamps the day, so one month after January 31
		// lands on the last day of February.
		mCal.add(Calendar.MONTH, month);
		mCurrentYear = mCal.get(Calendar.YEAR);
		mCurrentMonth = mCal.get(Calendar.MONTH) + 1;
		mCurrentDay = mCal.get(Calendar.DAY_OF_MONTH);
	}

	private void nextMonth() {
		monthOperation(1);
		setYearMonth();
		reloadData(false);
	}

	private void prevMonth() {
		monthOperation(-1);
		setYearMonth();
		reloadData(false);
	}

	private void backToToday() {
		resetCalendar();
		setYearMonth();
		reloadData(true);
	}
	
	private void reloadData(boolean scroolToPosition) {
		// Measured before notifyDataSetChanged, so it counts the rows currently on screen,
		// including the header or footer when visible.
		int visibleItemCount = (vListView.getLastVisiblePosition() - vListView
				.getFirstVisiblePosition()) + 1;
		mCalendarAdapter.notifyDataSetChanged();
		if (!scroolToPosition) {
			// Paging to another month always returns to the top of the list, where the header
			// sits.
			vListView.setSelection(0);
			return;
		}
		// Centering applies only when the shown month is today's month and year.
		if (!(mCurrentMonth.equals(mTodayMonth) && mCurrentYear
				.equals(mTodayYear))) {
			return;
		}
		// Try to keep today's row around the middle of the screen
		int backPostion = visibleItemCount / 2;
		// Example: 9 visible rows give backPostion 4. With 31 entries and today the 13th, 31 - 13
		// = 18 > 3, so position 10 goes to the top and position 13 sits four rows below it. Near
		// the month's end, the else branch selects position mCurrentDay instead.
		if (mCalendarAdapter.getCount() - mCurrentDay > (backPostion - 1)) {
			vListView.setSelection(Math.max((mCurrentDay - backPostion) + 1, 0));
		} else {
			vListView.setSelection(mCurrentDay);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left:
			prevMonth();
			break;
		case R.id.action_bar_right:
			nextMonth();
			break;
		case R.id.action_bar_back_to_today:
			backToToday();
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
		// Header and footer rows carry no plan entry
		if (pos < 1 || pos > mCalendarAdapter.getCount()) {
			return;
		}
		// pos - 1 removes the header offset. Each line splits on spaces into month-day, name and
		// range, so the name and the range must contain no spaces.
		String[] item = mCalendarAdapter.getItem(pos - 1).split(" ");
		String day = item[0].split("-")[1];

		PlanRange range = new PlanRange(item[2], true);
		range.setName(item[1]);
		range.setMonthDay(item[0].replace("-", "月") + "号");
		int startBookId = range.getStart().book;
		int startChapterNum = range.getStart().chapter;

	}

	public class CalendarAdapter extends BaseAdapter {
		public CalendarAdapter(Context context) {
		}

		private static final int VIEW_TYPE_NORMAL = 0;
		private static final int VIEW_TYPE_REVERSE = 1;

		@Override
		public int getItemViewType(int position) {
			// Even and odd entries use two different layouts; declaring two view types keeps
			// ListView from recycling a row into the other layout.
			return position % 2 == 0 ? VIEW_TYPE_NORMAL : VIEW_TYPE_REVERSE;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// Every month that can be shown needs at least one line in the asset; otherwise get
			// returns null here.
			return mData.get(mCurrentMonth).size();
		}

		@Override
		public String getItem(int pos) {
			return mData.get(mCurrentMonth).get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			int type = getItemViewType(pos);
			ViewHolder holder;
			if (view == null) {
				switch (type) {
				case VIEW_TYPE_NORMAL:
					view = LayoutInflater.from(getPanelActivity()).inflate(
							R.layout.plan_listview_item, null);
					break;
				case VIEW_TYPE_REVERSE:
					view = LayoutInflater.from(getPanelActivity()).inflate(
							R.layout.plan_listview_item_reverse, null);
					break;
				}
				holder = new ViewHolder();
				holder.day = (TextView) view.findViewById(R.id.day);
				holder.weekday = (TextView) view.findViewById(R.id.weekday);
				holder.text = (TextView) view.findViewById(R.id.text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String[] item = getItem(pos).split(" ");
			String day = item[0].split("-")[1];
			// The weekday is computed from the displayed year and month and the day parsed from
			// the line.
			String weekday = TimeUtil.getWeekDay(mCurrentYear, mCurrentMonth,
					Integer.parseInt(day));
			PlanRange range = new PlanRange(item[2]);
			String text = range.getDispalyRangeText();
			text = item[1] + " (" + text + ")";

			holder.day.setText(day);
			holder.day.setTextColor(mTextColor);
			holder.weekday.setText(weekday);
			holder.weekday.setTextColor(mTextColor);
			holder.text.setText(text);
			holder.text.setTextColor(mTextColor);
			// Only the entry whose day, month and year all match today gets the highlight; every
			// other row clears its background, which recycled views need.
			if (mTodayDay == Integer.parseInt(day)) {
				if (!mCurrentMonth.equals(mTodayMonth)) {
					view.setBackgroundResource(0);
				} else if (mCurrentYear.equals(mTodayYear)) {
					view.setBackgroundResource(R.drawable.plan_listview_item_selected);
				} else {
					view.setBackgroundResource(0);
				}
			} else {
				view.setBackgroundResource(0);
			}
			return view;
		}

		private class ViewHolder {
			TextView day;
			TextView weekday;
			TextView text;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each prepare, and it is inflated only while an
		// activity is attached.
		menu.clear();
		if (getSherlockActivity() != null) {
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.plan, menu);			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_plan_today:
			backToToday();			
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
