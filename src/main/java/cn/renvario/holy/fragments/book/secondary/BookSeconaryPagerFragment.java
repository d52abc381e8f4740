/*
 * Pages between a book catalog and book notes under a title indicator, with an add-note button
 * shown only on the notes page. Each page selection is forwarded to every page fragment, so each
 * one must implement ViewPager.OnPageChangeListener for the unchecked cast to succeed. refreshView
 * passes the refresh on to the pages that implement IRefreshView. Leaving the view while the notes
 * page is current asks the note fragment to save.
 */
package cn.renvario.holy.fragments.book.secondary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class BookSeconaryPagerFragment extends SherlockFragment implements IBridgeIntent, IRefreshView,
		View.OnClickListener {

	private View v;
	private PagerAdapter mPagerAdapter;
	private TitlePageIndicator mTitleIndicator;
	private ViewPager mViewPager;
	private View vBtnBibleNoteAdd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_secondnary_pager, null);

		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		// Replaces the layout id with a value taken from the string's hash, which is the same on
		// every run.
		mViewPager.setId("VP".hashCode());

		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);

		mTitleIndicator = (TitlePageIndicator) v.findViewById(R.id.titles);
		mTitleIndicator.setViewPager(mViewPager);
		mTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Every page gets the selection, including pages that are not the one selected.
				for (Fragment f : mPagerAdapter.getFragments()) {
					((ViewPager.OnPageChangeListener) f).onPageSelected(position);
				}
				// Index 1 is the notes page, the only one where adding a note applies.
				if (position == 1) {
					vBtnBibleNoteAdd.setVisibility(View.VISIBLE);
				} else {
					vBtnBibleNoteAdd.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}
		});

		vBtnBibleNoteAdd = v.findViewById(R.id.bible_note_add);
		vBtnBibleNoteAdd.setOnClickListener(this);

		return v;
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Titles are indexed in step with mFragments, so both must have the same length.
		 */
		private int[] titles = new int[] { R.string.book_catalog, R.string.note };
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new BookCatalogFragment());
			mFragments.add(new BookNoteFragment());
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}

		/**
		 * Returns the adapter's own list, not a copy.
		 */
		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}

	}

	@Override
	public void refreshView() {
		if (mPagerAdapter != null) {
			for (Fragment v : mPagerAdapter.getFragments()) {
				// Pages that do not implement IRefreshView are skipped.
				if (v != null && v instanceof IRefreshView) ((IRefreshView) v).refreshView();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == vBtnBibleNoteAdd && mViewPager.getCurrentItem() == 1) {
			// getItem returns the stored instance, so justNew acts on the notes fragment the pager
			// holds.
			Fragment fragment = mPagerAdapter.getItem(1);
			if (fragment instanceof BookNoteFragment) {
				BookNoteFragment f = (BookNoteFragment) fragment;
				f.justNew();
			}
		}
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
		if (mPagerAdapter == null) return;
	}

	@Override
	public void onDestroyView() {
		// save editing note
		if (mViewPager.getCurrentItem() == 1) {
			// Runs before super.onDestroyView, so the save happens before this fragment's view is
			// torn down.
			Fragment fragment = mPagerAdapter.getItem(1);
			if (fragment instanceof BookNoteFragment) {
				BookNoteFragment f = (BookNoteFragment) fragment;
				f.saveOnDestroyView();
			}
		}
		super.onDestroyView();
	}
}
