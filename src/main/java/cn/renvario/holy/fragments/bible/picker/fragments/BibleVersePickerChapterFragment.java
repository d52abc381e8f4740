/*
 * Shows the chapters of one book as a numbered grid, with the book's name under each number, and
 * keeps the chosen book and chapter as 1-based numbers. The cell count comes from the
 * chapter-count array at the book's index, so a change of book needs a fresh adapter, which
 * setBook builds. A tap stores the chapter, passes the book and chapter to the picker, redraws the
 * grid for the highlight and refreshes the title. setSelected only stores values, and onCreateView
 * applies them through setBook.
 */
package cn.renvario.holy.fragments.bible.picker.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.Theme;

public class BibleVersePickerChapterFragment extends BibleVersePickerBaseFragment implements ViewPager.OnPageChangeListener,
		AdapterView.OnItemClickListener {

	private GridView mGridView;
	private View v;
	private BibleVersePickerAdapter mAdapter;

	private int mSelectBook = 1;
	private int mSelectChapter = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_verse_picker_fragment, null);
		mGridView = (GridView) v.findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		setBook(mSelectBook);
		return v;
	}
	
	/**
	 * Needs the grid from onCreateView. The chapter is kept, so after chapter 5 was picked the new
	 * book scrolls to position 4 and highlights chapter 5.
	 */
	public void setBook(int _book) {
		this.mSelectBook = _book;
		mAdapter = new BibleVersePickerAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setSelection(Math.max(0, mSelectChapter - 1));
	}

	class BibleVersePickerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Indexed by book number, like the name arrays.
			return VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[mSelectBook];
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			TextView title;
			TextView fullName;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.bible_verse_picker_book_item,
						null);
				vh = new ViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.item_text);
				vh.fullName = (TextView) convertView.findViewById(R.id.item_text_full_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Position 0 shows chapter 1; the comparison below unboxes ch and compares the
			// numbers.
			Integer ch = position + 1;
			vh.title.setText(String.valueOf(ch));
			
			// Both branches set a background because recycled cells keep the old one.
			if (mSelectChapter == ch) {
				convertView.setBackgroundResource(R.drawable.setting_item_bg);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			vh.title.setTextColor(Theme.getTextColor());
			vh.fullName.setText(VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[mSelectBook]);
			vh.fullName.setTextColor(Theme.getTextColor());
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectChapter = position + 1;
		getBibleVersePicker().setChapter(mSelectBook, mSelectChapter);
		
		mAdapter.notifyDataSetChanged();
		
		getBibleVersePicker().refreshTitle();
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
	 * These values are read only when setBook next runs, as it does in onCreateView.
	 */
	public void setSelected(int bookId, int chapterId) {
		this.mSelectBook = bookId;
		mSelectChapter = chapterId;
	}
}
