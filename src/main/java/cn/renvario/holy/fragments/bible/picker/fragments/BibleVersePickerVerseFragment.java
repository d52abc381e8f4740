/*
 * Lists the verses of one chapter, lets the user mark any set of them, and turns the marks into a
 * reference string. setChapter, which onCreateView also runs, and setBook build a Chapter with
 * this fragment as its listener. onChapterChanged then resizes the flag array, marks the verses
 * named by the range from setSelected, installs a new adapter and scrolls. A tap flips one flag
 * and restyles only that row before refreshing the picker's title. selectedCommaVerses walks the
 * flags and writes one piece for each run of marked verses.
 */
package cn.renvario.holy.fragments.bible.picker.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.bible.Verse;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import java.util.ArrayList;

public class BibleVersePickerVerseFragment extends BibleVersePickerBaseFragment implements ViewPager.OnPageChangeListener,
		AdapterView.OnItemClickListener, Chapter.OnChapterChangedListener {

	private Chapter mChapter;
	private ListView mListView;
	private View v;
	private BibleVersePickerAdapter mAdapter;

	private int mSelectedBook = 1;
	private int mSelectedChapter = 1;

	/**
	 * Verse text such as "7" or "3-5"; null or empty marks nothing.
	 */
	private String mSelectedRange = null;
	private ArrayList<Verse> mVerses;
	/**
	 * One flag per list position; it stays null until the first onChapterChanged, and
	 * selectedCommaVerses reads null as no selection.
	 */
	private boolean[] mSelectedVerses = null;
	/**
	 * Text size and color are read once when the fragment is created, so later changes do not
	 * reach this list.
	 */
	private float mTextSize = LastReading.getTextSize();

	private int mTextColor = Theme.getTextColor();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_verse_picker_verse_fragment, null);
		mListView = (ListView) v.findViewById(R.id.bible_verses_list);
		mListView.setOnItemClickListener(this);

		setChapter(mSelectedBook, mSelectedChapter);

		return v;
	}

	class BibleVersePickerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mVerses.size();
		}

		@Override
		public Verse getItem(int position) {
			return mVerses.get(position);
		}

		@Override
		public long getItemId(int position) {
			Verse verse = mVerses.get(position);
			return verse.id;
		}

		private class ViewHolder {
			ImageView tick;
			TextView verse;
			TextView verseEn;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.bible_list_verse_item, null);
				vh = new ViewHolder();
				vh.verse = (TextView) convertView.findViewById(R.id.tv_verse);
				vh.verseEn = (TextView) convertView.findViewById(R.id.tv_verse_en);
				vh.tick = (ImageView) convertView.findViewById(R.id.tick);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.verseEn.setVisibility(View.GONE);

			// 经文内容
			Verse verse = getItem(position);
			String verseContent;
			// A verse with id 0 is shown without a number; a verse with id 12 shows as "12 "
			// followed by its text.
			if (verse.id == 0) {
				verseContent = verse.content;
			} else {
				verseContent = verse.id + " " + verse.content;
			}
			vh.verse.setText(verseContent);
			// Both states are set because recycled rows carry the style of the last row they
			// showed.
			if (mSelectedVerses[position]) {
				vh.verse.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				vh.tick.setVisibility(View.VISIBLE);
				vh.verse.setTextColor(ON);
			} else {
				vh.verse.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
				vh.tick.setVisibility(View.GONE);
				vh.verse.setTextColor(mTextColor);
			}

			vh.verse.setTextSize(mTextSize);
			return convertView;
		}
	}

	/**
	 * The flags are rebuilt to match the new chapter's size. For "3-5", positions 2 to 4 are
	 * marked and the list scrolls to 2. A range ignores positions outside the chapter, a
	 * single verse past the end is not marked, and text that is not a number throws
	 * NumberFormatException.
	 */
	public void onChapterChanged(Chapter chapter) {
		mChapter = chapter;
		mAdapter = new BibleVersePickerAdapter();
		// The flags are rebuilt for the new chapter, so marks made by taps in the previous chapter
		// are dropped and only the stored range is applied again.
		mSelectedVerses = new boolean[mChapter.verses.size()];
		int selectedPosition = 0;
		if (!TextUtils.isEmpty(mSelectedRange)) {
			if (mSelectedRange.contains("-")) {
				String[] arr = mSelectedRange.split("-");
				int s = Integer.parseInt(arr[0]);
				selectedPosition = s - 1;
				int e = Integer.parseInt(arr[1]);
				for (int i = 0; i < mSelectedVerses.length; i++) {
					if (i >= s - 1 && i <= e - 1) mSelectedVerses[i] = true;
				}
			} else {
				int selectedVerse = Integer.parseInt(mSelectedRange);
				selectedPosition = selectedVerse - 1;
				if (selectedVerse - 1 < mSelectedVerses.length) mSelectedVerses[selectedVerse - 1] = true;
			}
		}

		// mVerses is set before setAdapter because the list asks the adapter for its count when
		// the adapter is set.
		mVerses = chapter.verses;
		mListView.setAdapter(mAdapter);
		mListView.setSelection(selectedPosition);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row is restyled directly instead of redrawing the whole list.
		mSelectedVerses[position] = !mSelectedVerses[position];

		TextView tv = ((TextView) view.findViewById(R.id.tv_verse));
		if (mSelectedVerses[position]) {
			tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			view.findViewById(R.id.tick).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.tv_verse)).setTextColor(ON);
			((TextView) view.findViewById(R.id.tv_verse_en)).setTextColor(ON);
		} else {
			// XOR clears the underline, which is set while the verse is marked.
			tv.setPaintFlags(tv.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
			view.findViewById(R.id.tick).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.tv_verse)).setTextColor(mTextColor);
			((TextView) view.findViewById(R.id.tv_verse_en)).setTextColor(mTextColor);
		}

		getBibleVersePicker().refreshTitle();

	}

	public String selectedCommaVerses() { // 输出诸如 Job 3:5,6-7,10-11 的字符串
		if (mSelectedVerses == null) {
			return mChapter.book.abbr + " " + mChapter.id;
		}
		StringBuilder sb = new StringBuilder();

		int i = 0;
		// prevId holds the id at the previous position and closes a run; prevInId holds the id
		// that opened the current run.
		int prevId = -1;
		int prevInId = -1;
		boolean prevB = false;
		for (boolean b : mSelectedVerses) {
			Verse v = mAdapter.getItem(i);
			if (b != prevB) {
				// 状态切换
				if (b) { // false -> true
					// Each run starts with a comma and its own book and chapter prefix; the
					// leading comma is removed at the end.
					sb.append(",").append(mChapter.book.abbr).append(" ").append(mChapter.id).append(":").append(v.id);
					prevInId = v.id;
				} else {// true -> false
					// 若间隔一个以上，则追加
					if (v.id - prevInId > 1) {
						// With ids 1 to 5 and marks on positions 1, 2 and 4, the result is "Job
						// 3:2-3,Job 3:5". A run of one verse gets no dash, since 3 minus 2 is not
						// above 1.
						sb.append("-").append(prevId);
					}
				}
			} else {
				if (b) {
					// 状态未变，判断是否最后一个
					if (i == mSelectedVerses.length - 1) {
						// A run that reaches the last position ends here because no false flag
						// follows it; a run that starts on the last position stays a single verse.
						sb.append("-").append(v.id);
					}
				}
			}
			i++;
			prevId = v.id;
			prevB = b;
		}

		String s;
		// With no marks the result is only the book and chapter, the same as in the null case.
		if (sb.length() == 0) {
			s = mChapter.book.abbr + " " + mChapter.id;
		} else {
			s = sb.toString().trim().substring(1);
		}
		return s;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	/**
	 * Reloads only while attached, and keeps the current chapter number.
	 */
	public void setBook(int book) {
		this.mSelectedBook = book;
		if (isAdded()) {
			mChapter = new Chapter(BibleDBHelper.get(), this.mSelectedBook, this.mSelectedChapter, "", this, true);
		}
	}

	public void setChapter(int _book, int chapter) {
		this.mSelectedBook = _book;
		mSelectedChapter = chapter;
		mChapter = new Chapter(BibleDBHelper.get(), this.mSelectedBook, this.mSelectedChapter, "", this, true);
	}

	/**
	 * Only stores the values; the range is applied by the next onChapterChanged, after setChapter
	 * or onCreateView loads the chapter.
	 */
	public void setSelected(int bookId, int chapterId, String verseRange) {
		this.mSelectedBook = bookId;
		mSelectedChapter = chapterId;
		mSelectedRange = verseRange;
	}
}
