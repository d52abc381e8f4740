/*
 * Builds a two-tab bookshelf: a ViewPager holding the book grid and the recommendation page, with
 * the tabs drawn by a TabPageIndicator inside the action bar's custom view. onCreateView registers
 * itself as the panel content and sets up the action bar before it inflates the pager. The custom
 * view must exist before bindTabPageIndicator looks up the indicator, so setTitle has to run
 * first. Tab changes switch the sliding menu's touch mode, and onDestroyView turns the custom
 * action bar view off again.
 */
package cn.renvario.holy.fragments.book;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.ActionBar;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class BookshelfFragment extends BaseFragment implements IBackStackView {

	private View v;
	private ViewPager vViewPager;
	private TabPageIndicator vTabIndicator;
	private PagerAdapter mPagerAdapter;

	@Override
	public void setTitle() {
		ActionBar actionbar = getPanelActivity().getSupportActionBar();
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setLogo(R.drawable.nav_today);
		getPanelActivity().setTitle("");
		// The custom view is set only once; later visits reuse it, and the same indicator inside
		// it.
		if (actionbar.getCustomView() == null) actionbar.setCustomView(R.layout.actionbar_spiritual);
	}

	@Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(false);
	}

	@Override
	public void refreshViewWhenBackStack() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPanelActivity().setContent(this);
		setHasOptionsMenu();
		// Must come before bindTabPageIndicator, which reads the custom view that this call
		// installs.
		setTitle();

		v = inflater.inflate(R.layout.bookshelf, null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		vViewPager = (ViewPager) v.findViewById(R.id.bookshelf_pager);
		// The child fragment manager keeps the tab fragments owned by this fragment.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		vViewPager.setAdapter(mPagerAdapter);

		bindTabPageIndicator();

		return v;
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Titles are indexed in step with mFragments, so both must have the same length.
		 */
		private int[] titles = new int[] { R.string.bible_spiritual, R.string.book_recommend };
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			// Both pages are created once per adapter, and getItem hands back these same
			// instances.
			mFragments.add(new BooksFragment());
			mFragments.add(new BookRecommendFragment());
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
			return App.get().getString(titles[position]);
		}

	}

	private void bindTabPageIndicator() {
		vTabIndicator = (TabPageIndicator) getPanelActivity().getSupportActionBar().getCustomView()
				.findViewById(R.id.titles);
		vTabIndicator.setViewPager(vViewPager);
		// Tabs 0 and 1 are colored by index, which assumes the pager has exactly two pages.
		vTabIndicator.getTab(0).setTextColor(getResources().getColor(R.color.book_tabpage_color));
		vTabIndicator.getTab(1).setTextColor(getResources().getColor(R.color.book_tabpage_color));
		vTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// sliding menu touch mode: swipe anywhere on the first tab, no swipe on the second
				switch (position) {
				case 0:
					getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
					break;
				case 1:
					getPanelActivity().getSlidingMenu().setTouchModeAbove(2);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Starts on the first tab each time the view is built.
		vViewPager.setCurrentItem(0);
	}

	@Override
	public void onDestroyView() {
		ActionBar actionbar = getPanelActivity().getSupportActionBar();
		// Hiding the custom view leaves it installed; setTitle turns display back on the next time
		// the view is created.
		actionbar.setDisplayShowCustomEnabled(false); 
		super.onDestroyView();
	}
}
