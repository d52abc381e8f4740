/*
 * Stand-in for com.squareup.timessquare.CalendarPickerView, a never-published fork of times-square
 * (month calendar with per-day plan marks). Only what the plan screens use: init(start, end) shows
 * the month of start with the days in [start, end) selectable; a tap calls onDateSelected, a long
 * press onDateLongClicked (with the day at midnight); the arrows call onCalendarNavChanged (the
 * caller then inits the new month); setTick marks days with R.drawable.only_dot/only_moon/only_tick.
 */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lays out the month as a fixed 6×7 grid of 42 cells that starts on the Sunday on or before the
 * 1st. Every change (`init`, `setTick`, a tap) redraws the whole grid through `refresh` from three
 * shared fields: `mStart`, the tick map and `mSelected`. Only in-range cells carry their date as a
 * tag. That tag is what the tap and long-press listeners report, and a tap also sets the
 * highlight. Because `init` clears the tick map, `setTick` has to be called again after each
 * `init`.
 */
public class CalendarPickerView extends LinearLayout {

	public enum CalendarNavMode { MONTH_PREV, MONTH_NEXT }

	public enum DayState { NONE, HASTASK, HALFDONE, DONE }

	/** A day and its plan state. */
	public static class DateState {
		private Date date;
		private DayState dayState = DayState.NONE;

		public DateState() {
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public DayState getDayState() {
			return dayState;
		}

		public void setDayState(DayState dayState) {
			this.dayState = dayState;
		}
	}

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);

		void onDateLongClicked(Date date);
	}

	public interface OnCalendarNavListener {
		void onCalendarNavChanged(CalendarNavMode mode);
	}

	private static final String[] WEEKDAYS = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int SELECTED_COLOR = 0xFFB3D4FC;

	private final TextView mTitle;
	private final int mTextColor;
	private final TextView[] mCells = new TextView[42];
	private final Map<Integer, DayState> mTicks = new HashMap<Integer, DayState>();
	private Date mStart;
	private Date mEnd;
	private Date mSelected;
	private OnDateSelectedListener mDateListener;
	private OnCalendarNavListener mNavListener;

	public CalendarPickerView(Context context) {
		this(context, null);
	}

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);

		LinearLayout header = new LinearLayout(context);
		header.addView(navButton("‹", CalendarNavMode.MONTH_PREV, pad), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mTitle = cell(context, pad);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTextColor = mTitle.getCurrentTextColor();
		header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
		header.addView(navButton("›", CalendarNavMode.MONTH_NEXT, pad), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(header);

		LinearLayout names = new LinearLayout(context);
		for (String name : WEEKDAYS) {
			TextView t = cell(context, pad);
			t.setText(name);
			names.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(names);

		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelected = (Date) v.getTag();
				refresh();
				if (mDateListener != null) {
					mDateListener.onDateSelected(mSelected);
				}
			}
		};
		OnLongClickListener longClick = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mDateListener != null) {
					mDateListener.onDateLongClicked((Date) v.getTag());
				}
				return true;
			}
		};
		for (int row = 0; row < 6; row++) {
			LinearLayout week = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				TextView t = cell(context, pad);
				t.setOnClickListener(click);
				t.setOnLongClickListener(longClick);
				mCells[row * 7 + col] = t;
				week.addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(week);
		}

		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
		Date start = c.getTime();
		c.add(Calendar.MONTH, 1);
		init(start, c.getTime());
	}

	private TextView cell(Context context, int pad) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, pad, 0, pad);
		return t;
	}

	private TextView navButton(String arrow, final CalendarNavMode mode, int pad) {
		TextView t = cell(getContext(), pad);
		t.setText(arrow);
		t.setTextSize(22);
		t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNavListener != null) {
					mNavListener.onCalendarNavChanged(mode);
				}
			}
		});
		return t;
	}

	/** Shows the month of start; days from start up to (not including) end can be picked. Clears the marks. */
	public void init(Date start, Date end) {
		mStart = midnight(start);
		mEnd = end;
		mTicks.clear();
		refresh();
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mDateListener = listener;
	}

	public void setOnMonthChangedListener(OnCalendarNavListener listener) {
		mNavListener = listener;
	}

	/** Marks each given day with the icon of its state (replacing the earlier marks). */
	public void setTick(List<DateState> states) {
		mTicks.clear();
		for (DateState state : states) {
			if (state.getDate() != null) {
				mTicks.put(key(state.getDate()), state.getDayState());
			}
		}
		refresh();
	}

	private void refresh() {
		mTitle.setText(new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(mStart));
		Calendar c = Calendar.getInstance();
		c.setTime(mStart);
		int month = c.get(Calendar.MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		int today = key(new Date());
		for (TextView cell : mCells) {
			Date day = c.getTime();
			boolean shown = c.get(Calendar.MONTH) == month;
			boolean inRange = shown && !day.before(mStart) && day.before(mEnd);
			cell.setText(shown ? String.valueOf(c.get(Calendar.DAY_OF_MONTH)) : "");
			cell.setTag(inRange ? day : null);
			cell.setEnabled(inRange);
			cell.setTextColor(inRange ? mTextColor : (mTextColor & 0x00FFFFFF) | 0x60000000);
			cell.setTypeface(key(day) == today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			cell.setBackgroundColor(inRange && day.equals(mSelected) ? SELECTED_COLOR : Color.TRANSPARENT);
			DayState state = shown ? mTicks.get(key(day)) : null;
			cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon(state));
			c.add(Calendar.DATE, 1);
		}
	}

	private static int icon(DayState state) {
		if (state == DayState.HASTASK) {
			return R.drawable.only_dot;
		} else if (state == DayState.HALFDONE) {
			return R.drawable.only_moon;
		} else if (state == DayState.DONE) {
			return R.drawable.only_tick;
		}
		return 0;
	}

	private static Date midnight(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private static int key(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}
}
