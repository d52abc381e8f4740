/*
 * Shows all 66 books as a grid of abbreviations and full names, and keeps the chosen book as a
 * 1-based number. Grid position p stands for book p+1, which is also the index into the name
 * arrays. A tap stores the book and redraws the grid so the highlight moves. It then passes the
 * book and its abbreviation to the picker before asking the picker to refresh its title.
 * setSelected only stores a number, which takes effect the next time the view is built or redrawn.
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

public class BibleVersePickerBookFragment extends BibleVersePickerBaseFragment implements ViewPager.OnPageChangeListener,
		AdapterView.OnItemClickListener {

	private GridView mGridView;
	private View v;
	private BibleVersePickerAdapter mAdapter;
	
	/**
	 * 1-based; the Math.max calls below put a value of 0 or less at grid position 0.
	 */
	private int mSelectedBook = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_verse_picker_fragment, null);
		mGridView = (GridView) v.findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);

		mAdapter = new BibleVersePickerAdapter();

		mGridView.setAdapter(mAdapter);
		mGridView.setSelection(Math.max(0, mSelectedBook - 1));
		return v;
	}

	class BibleVersePickerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count is fixed, so positions 0 to 65 read array entries 1 to 66.
			return 66;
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
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.bible_verse_picker_book_item, null);
				vh = new ViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.item_text);
				vh.fullName = (TextView) convertView.findViewById(R.id.item_text_full_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Both branches set a background because a recycled row keeps the one it had before.
			if (position == Math.max(0, mSelectedBook - 1)) {
				convertView.setBackgroundResource(R.drawable.setting_item_bg);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			vh.title.setText(VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[position + 1]);
			vh.title.setTextColor(Theme.getTextColor());
			vh.fullName.setText(VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[position + 1]);
			vh.fullName.setTextColor(Theme.getTextColor());
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelectedBook = position + 1;
		
		mAdapter.notifyDataSetChanged();
		
		// The picker gets the new book before refreshTitle runs; for example, tapping position 0
		// passes book 1 and entry 1 of the abbreviation array.
		getBibleVersePicker().setBook(mSelectedBook, VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[mSelectedBook]);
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

	public void setSelected(int bookId) {
		mSelectedBook = bookId;
	}
}
