package cn.renvario.holy.fragments.book.secondary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.ArticleAccessor;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.book.BookReaderFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import java.util.ArrayList;

/**
 * 书的目录: the articles of the current book (LastReading.getBookId) grouped by month. A tap opens
 * that day's article in the BookReaderFragment.
 */
public class BookCatalogFragment extends ThemedFragment implements IRefreshView, ExpandableListView.OnChildClickListener {

	private View v;
	private ExpandableListView mExpandableListView;
	private CatalogAdapter mAdapter = new CatalogAdapter();

	/**
	 * Items are "MMDD title", one list per month.
	 */
	private ArrayList<ArrayList<String>> mCatalog = new ArrayList<ArrayList<String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_spiritual, null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		mExpandableListView = (ExpandableListView) v.findViewById(R.id.bible_spiritual);
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setOnChildClickListener(this);
		refreshView();
		return v;
	}

	@Override
	protected void changeTheme() {
		v.setBackgroundResource(Theme.getBackgroundResId());
		mTextColor = Theme.getTextColor();
		mExpandableListView.invalidateViews();
	}

	/**
	 * Reloads the catalog, e.g. after the whole book was downloaded.
	 */
	@Override
	public void refreshView() {
		mCatalog = ArticleAccessor.getBookCatalog(LastReading.getBookId());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(BookReaderFragment.class.getSimpleName());
		if (f instanceof BookReaderFragment) {
			((BookReaderFragment) f).changeDate(mCatalog.get(groupPosition).get(childPosition).substring(0, 4));
		}
		return true;
	}

	private class CatalogAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mCatalog.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mCatalog.get(groupPosition).size();
		}

		/**
		 * The month of the group, e.g. "1月" for items beginning "01".
		 */
		@Override
		public Object getGroup(int groupPosition) {
			return Integer.parseInt(mCatalog.get(groupPosition).get(0).substring(0, 2)) + "月";
		}

		/**
		 * "0105 title" is shown as "1月5日 title".
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String item = mCatalog.get(groupPosition).get(childPosition);
			return getGroup(groupPosition).toString() + Integer.parseInt(item.substring(2, 4)) + "日" + item.substring(4);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return bind(convertView, R.layout.bible_spiritual_expanable_list_group, getGroup(groupPosition));
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = bind(convertView, R.layout.bible_list_verse_item, getChild(groupPosition, childPosition));
			view.findViewById(R.id.tv_verse_en).setVisibility(View.GONE);
			return view;
		}

		private View bind(View view, int layout, Object text) {
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(layout, null);
			}
			TextView title = (TextView) view.findViewById(R.id.tv_verse);
			title.setTextColor(mTextColor);
			title.setText(text.toString());
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
