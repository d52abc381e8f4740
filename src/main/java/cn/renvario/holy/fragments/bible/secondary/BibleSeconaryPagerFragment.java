/*
 * Hosts a three-page pager under a title indicator: page 0 shows devotional notes, page 1 search
 * and page 2 notes. When a page is selected, the event is passed on to every page fragment, and an
 * add-note button is shown only while page 2 is current. Bridge intents from the reader are routed
 * by their action to page 0 or page 1. The optional "mode" argument decides whether the page
 * fragments live in this fragment's child manager or in the activity's manager.
 */
package cn.renvario.holy.fragments.bible.secondary;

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
import cn.renvario.holy.fragments.book.secondary.BookNoteFragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class BibleSeconaryPagerFragment extends SherlockFragment implements IBridgeIntent, View.OnClickListener {

	private View v;

	private ViewPager vViewPager;
	private TitlePageIndicator vTitleIndicator;
	private PagerAdapter mPagerAdapter;
	
	private View vBtnBibleNoteAdd;

	public static BibleSeconaryPagerFragment instance(int mode) {
		BibleSeconaryPagerFragment f = new BibleSeconaryPagerFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);

		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_secondnary_pager, null);

		vViewPager = (ViewPager) v.findViewById(R.id.pager);
		// Gives the pager a fixed id derived from the string's hash. The state adapter attaches
		// page fragments to the container with this id.
		vViewPager.setId("VP".hashCode());
		// With three pages, a limit of 2 keeps every page alive from any position. For example,
		// from page 0, pages 1 and 2 both fall within the limit.
		vViewPager.setOffscreenPageLimit(2);
		
		// A non-zero mode nests the pages in this fragment's child manager. Missing arguments or
		// mode 0 fall back to the activity's manager.
		if(getArguments() != null && (getArguments().getInt("mode", 0) != 0)) {
			mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		} else {
			mPagerAdapter = new PagerAdapter(getSherlockActivity().getSupportFragmentManager());
		}
		
		vViewPager.setAdapter(mPagerAdapter);

		vTitleIndicator = (TitlePageIndicator) v.findViewById(R.id.titles);
		vTitleIndicator.setViewPager(vViewPager);

		// The indicator registers itself as the pager's listener and forwards events, so page
		// listeners must be set on the indicator rather than on the pager.
		vTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int page) {
				// Each page fragment is cast to OnPageChangeListener, so a page that does not
				// implement it throws ClassCastException here.
				for (Fragment f : mPagerAdapter.getFragments()) {
					((ViewPager.OnPageChangeListener) f).onPageSelected(page);
				}
				// Page 2 is the notes page, the only one where adding a note applies.
				if(page == 2) {
					vBtnBibleNoteAdd.setVisibility(View.VISIBLE);
				} else {
					vBtnBibleNoteAdd.setVisibility(View.GONE);
				}
			}
		});
		// The listener reads this field only when a page is selected, which is why it can be
		// looked up after the listener is registered.
		vBtnBibleNoteAdd  = v.findViewById(R.id.bible_note_add);
		vBtnBibleNoteAdd.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		if(v == vBtnBibleNoteAdd) {
			if(vViewPager.getCurrentItem() == 2) {
				// getItem returns the stored instance built in the adapter's constructor, not a
				// fresh fragment.
				Fragment fragment = mPagerAdapter.getItem(2);
				if (fragment instanceof BibleNoteFragment) {
					BibleNoteFragment bibleNoteFragment = (BibleNoteFragment) fragment;
					bibleNoteFragment.justNew();
				}
			}
		}

	}
	@Override
	public void handleBridgeIntent(Intent intent) {
		// A bridge intent can arrive before onCreateView has built the adapter, so it is ignored
		// until then.
		if(mPagerAdapter == null) return;
		String action = intent.getAction();
		if ("BIBLE_TO_BIBLESECONDNARY_SPIRITUAL".equals(action)) {
			BibleSpiritualFragment bibleFragment = (BibleSpiritualFragment) mPagerAdapter.getItem(0);
			bibleFragment.handleBridgeIntent(intent);
		} else if ("BIBLE_TO_BIBLESECONDNARY_SEARCH".equals(action)) {
			// Switches to the search page first, so the query is handled on the page the user will
			// see.
			vViewPager.setCurrentItem(1, true);
			BibleSearchFragment bibleSearchFragment = (BibleSearchFragment) mPagerAdapter.getItem(1);
			bibleSearchFragment.handleBridgeIntent(intent);
		}
	}

	@Override
	public void onDestroyView() {
		// The page is asked to save only when the pager is on page 2 and that page is a
		// BookNoteFragment. This happens before super tears the view down.
		if(vViewPager.getCurrentItem() == 2) {
			Fragment fragment = mPagerAdapter.getItem(2);
			if (fragment instanceof BookNoteFragment) {
				BookNoteFragment f = (BookNoteFragment)fragment;
				f.saveOnDestroyView();
			}
		}
		super.onDestroyView();
	}

	/**
	 * Builds all three page fragments eagerly in the constructor. Their order must match the
	 * titles array and the hard-coded positions 0, 1 and 2 used above.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Indexed by position, parallel to mFragments.
		 */
		private int[] titles = { R.string.bible_ref, R.string.search, R.string.note};

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new BibleSpiritualFragment());
			mFragments.add(new BibleSearchFragment());
			mFragments.add(new BibleNoteFragment());
			
		}

		public int getCount() {
			return mFragments.size();
		}

		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}

		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}

	}
}
