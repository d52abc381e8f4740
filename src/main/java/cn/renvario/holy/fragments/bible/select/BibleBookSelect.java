/*
 * A frameless dialog for picking a Bible book, with two tabs: the first holds BibleBookSelectOt
 * and the second BibleBookSelectNt. A ViewPager pages between them and a TabPageIndicator labels
 * them. onCreateView inflates the layout, picks a background from Theme, wires the close and voice
 * navigation buttons, and opens the tab that holds the last book read. While the view exists its
 * root is registered with PanelActivity, and onDestroyView clears it again, so the two calls
 * always come in pairs. On first use a confirm dialog appears 500 ms after the view is built.
 */
package cn.renvario.holy.fragments.bible.select;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.view.Dialogs;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class BibleBookSelect extends SherlockDialogFragment implements View.OnClickListener {

	private View v;
	private View vClose, vVoiceNav;
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TabPageIndicator mTabIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style is set here in onCreate, before the dialog itself is created.
		setStyle(STYLE_NO_FRAME, R.style.bible_book_select_window);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.bible_book_select, container);
		// Only the night background is swapped for the vine drawable in this dialog; every other
		// theme background is used unchanged.
		if (Theme.getBackgroundResId() == R.color.bible_theme_night_bg) {
			v.setBackgroundResource(R.drawable.bible_bg_vine);
		} else {
			v.setBackgroundResource(Theme.getBackgroundResId());
		}
		vClose = v.findViewById(R.id.close);
		vVoiceNav = v.findViewById(R.id.voice_nav);
		vClose.setOnClickListener(this);
		vVoiceNav.setOnClickListener(this);

		mViewPager = (ViewPager) v.findViewById(R.id.pager);

		// The child fragment manager is used because the pages are nested fragments, and they call
		// getParentFragment to dismiss this dialog.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mTabIndicator = (TabPageIndicator) v.findViewById(R.id.titles);
		mTabIndicator.setViewPager(mViewPager);
		// All three callbacks are empty, so a page change triggers nothing beyond the indicator's
		// own handling.
		mTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// New Testament books are 40..66
		if (LastReading.getBook() >= 40 && LastReading.getBook() <= 66) {
			// For example, a last book of 43 opens tab 1, while 12, or any value outside 40..66,
			// opens tab 0.
			mTabIndicator.setCurrentItem(1);
		} else {
			mTabIndicator.setCurrentItem(0);
		}

		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			// This hands the dialog's root view to the activity; it is cleared in onDestroyView.
			panelActivity.setDialogFragmentRootView(v);
		}

		if (panelActivity != null) {
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The check runs 500 ms later, so isAdded() stops the confirm dialog if this
					// fragment was dismissed in the meantime.
					if (LastReading.getFirstUse() == true && isAdded())
						Dialogs.showBookSelectorConfirmDialog(panelActivity);
				}
			}, 500);
		}
		
		return v;
	}

	@Override
	public void onDestroyView() {
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			// The registration is cleared before super tears down the view, so the activity never
			// keeps a reference to a dead root.
			panelActivity.setDialogFragmentRootView(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == vClose) {
			vClose.setBackgroundResource(R.drawable.vpi__tab_selected_pressed_holo);
			dismiss();
		}else if (v == vVoiceNav) {
			vVoiceNav.setBackgroundResource(R.drawable.vpi__tab_selected_pressed_holo);
			// The pressed background is reverted after 250 ms, but the voice dialog opens at once
			// without waiting for it.
			vVoiceNav.postDelayed(new Runnable() {
				@Override
				public void run() {
					vVoiceNav.setBackgroundResource(R.drawable.transparent);
				}
			}, 250);
			PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
			panelActivity.showVoiceNavDialog();
		}
	}

	/**
	 * Both page fragments are created once in the constructor, and getItem returns those same
	 * instances; the order in mFragments must match titles, index 0 being the Old Testament and 1
	 * the New.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {

		private int[] titles = new int[] {R.string.old_testament, R.string.new_testament};
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			BibleBookSelectOt ot = new BibleBookSelectOt();
			BibleBookSelectNt nt = new BibleBookSelectNt();

			mFragments.add(ot);
			mFragments.add(nt);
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
			// position indexes titles directly, so only 0 and 1 are valid, which matches getCount
			// of 2.
			return App.get().getString(titles[position]);
		}

		/**
		 * This returns the adapter's own list, not a copy.
		 */
		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}

	}

}
