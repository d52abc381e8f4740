/*
 * Shows one reading plan, passed in through the fragment arguments, as a pager of three child
 * pages (day, month, settings) with a tab strip above it. The pages do not call each other
 * directly: they send named bridge intents up to this fragment, which switches page and hands the
 * intent to the day or month page. The back key first returns to the month page, and the sliding
 * menu's touch mode is set per page and reset when the view is destroyed. The month page reads the
 * plan through getPlan, so mPlan must be set before the pager creates its pages.
 */
package cn.renvario.holy.fragments.plan.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IOnKeyDown;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.PlanFragment;
import cn.renvario.holy.fragments.plan.create.PlanCreateActivity;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.user.User;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class PlanDetailFragment extends ThemedFragment implements IBridgeIntent, IRefreshView, IOnKeyDown {
	public static final String TAG = "PlanDetailFragment";

	private View v;
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TabPageIndicator mTabIndicator;
	private Plan mPlan;

	/**
	 * The plan travels as a Serializable under "plan"; onCreateView reads it back only while mPlan
	 * is still null.
	 */
	public static PlanDetailFragment newInstance(Plan plan) {
		PlanDetailFragment f = new PlanDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("plan", plan);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getPanelActivity().setContent(this);
		getPanelActivity().getSupportActionBar().setLogo(
				R.drawable.nav_reading_plans);
		if (User.isLogin())
			setHasOptionsMenu(true);
		if (mPlan == null && getArguments() != null)
			mPlan = (Plan) getArguments().get("plan");
		// With no plan there is nothing to show: the error is reported, a null view is returned,
		// and the switch back to the plan list plus a toast are posted to run 50 ms later rather
		// than during view creation.
		if(mPlan == null){
			MobclickAgent.reportError(App.get(), "I don't know why the mPlan is null~!");
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					getPanelActivity().switchContent(new PlanFragment());
					Toast.makeText(App.get(), "似乎发生了点儿小故障 :(", Toast.LENGTH_SHORT).show();
				}
			}, 50);
			return null;
		}
		getPanelActivity().setTitle(mPlan.getName());
		v = inflater.inflate(R.layout.plan_detail, null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		mViewPager.setId("PlanDetail".hashCode());
		// With three pages and a limit of 2, every page stays within range of whichever page is
		// current, so none of them is torn down while switching tabs.
		mViewPager.setOffscreenPageLimit(2);
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);

		mTabIndicator = (TabPageIndicator) v.findViewById(R.id.titles);
		mTabIndicator.setViewPager(mViewPager);
		mTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Touch mode 1 (full screen) is kept only on the day page; the other pages get
				// mode 0 so that swipes inside them are left to the pager and calendar.
				switch (position) {
				case 0:
					getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
					break;
				default:
					getPanelActivity().getSlidingMenu().setTouchModeAbove(0);
					break;
				}
				// The settings page is refreshed each time it is selected; the size check keeps
				// get(2) in range.
				if (position == 2 && mPagerAdapter.getFragments() != null && mPagerAdapter.getFragments().size() > 2)
					((IRefreshView) mPagerAdapter.getFragments().get(2))
							.refreshView();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});

		// Opens on the month page, which is also where the back key returns to.
		mViewPager.setCurrentItem(1);
		return v;

	}
	
	@Override
	protected void changeTheme(){
		v.setBackgroundResource(Theme.getBackgroundResId());
		mTextSize = LastReading.getTextSize();
		mTextColor = Theme.getTextColor();
	}
	
	@Override 
	public void onPrepareOptionsMenu(Menu menu){
		menu.clear();
		if(getSherlockActivity() == null)
			return;
		// The user's own plan can be edited in the plan creator, which uploads it again.
		if (User.isLogin() && mPlan != null && User.get().getUid().equals(mPlan.getOwner()))
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.plan_detail, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_plan_edit:
			// mPlan is non-null here because the edit menu is only inflated when mPlan is set.
			startActivity(new Intent(getActivity(), PlanCreateActivity.class).putExtra("planUuid", mPlan.getUuid()));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}


	@Override
	public void refreshView() {
		// Every adapter page is cast to IRefreshView, so each of them must implement it. isAdded
		// also covers the early-return case, where mPagerAdapter was never created.
		if (isAdded() && !ArrayUtils.isEmpty(mPagerAdapter.getFragments())) {
			for (Fragment f : mPagerAdapter.getFragments())
				((IRefreshView) f).refreshView();
		}
	}

	public Plan getPlan() {
		return mPlan;
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The title resources are indexed in the same order as the pages in mFragments.
		 */
		private int[] titles = { R.string.plan_detail_day,
				R.string.plan_detail_month, R.string.plan_detail_setting };
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		/**
		 * The three pages are created once and getItem returns those same instances, so
		 * getFragments always refers to the objects the pager is showing. The month slot is chosen
		 * by failover.
		 */
		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new PlanDetailDayFragment());
			mFragments.add(PlanDetailMonthFragment.failover());
			mFragments.add(new PlanDetailSettingFragment());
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

		public ArrayList<Fragment> getFragments() {
			return mFragments;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true when the key is consumed. For example, back on the day page (0) moves to
		// page 1 and returns true; back on page 1 returns false so the host can handle it.
		boolean intercept = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mViewPager.getCurrentItem() != 1)// BACK 先回到月视图页
				mViewPager.setCurrentItem(1);
			else
				intercept = false;
		} else
			intercept = false;
		return intercept;
	}

	public void setCurrentViewPager(int item) {
		if (isAdded())
			mViewPager.setCurrentItem(item);
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
		// MONTH_TO_DAY moves to the day page with animation before forwarding the intent.
		// SETTING_TO_DAY is forwarded without switching page, and SETTING_TO_MONTH goes to page 1.
		// Other actions, and calls before the adapter exists, are ignored.
		if (mPagerAdapter != null) {
			String action = intent.getAction();
			if ("PLAN_DETAIL_MONTH_TO_DAY".equals(action)) {
				mViewPager.setCurrentItem(0, true);
				((PlanDetailDayFragment) mPagerAdapter.getItem(0))
						.handleBridgeIntent(intent);
			} else if ("PLAN_DETAIL_SETTING_TO_DAY".equals(action)) {
				((PlanDetailDayFragment) mPagerAdapter.getItem(0))
						.handleBridgeIntent(intent);
			} else if ("PLAN_DETAIL_SETTING_TO_MONTH".equals(action)) {
				((PlanDetailMonthFragment) mPagerAdapter.getItem(1))
						.handleBridgeIntent(intent);
			}
		}
	}

	@Override
	public void onDestroyView() {// 离开之前将侧边栏还原为全屏
		// The pager may have left touch mode at 0, so it is set back to 1 before the view goes
		// away.
		if (getPanelActivity() != null
				&& getPanelActivity().getSlidingMenu() != null)
			getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
		super.onDestroyView();
	}

}
