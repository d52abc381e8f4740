/*
 * Hosts the favorites screen as a two-page pager, with the list page at index 0 and the tag page
 * at index 1, each a child fragment created once by the adapter. The favorite list is loaded from
 * FavManager when the view is created and reloaded whenever a local SYNC_FAV_UPDATED broadcast
 * arrives, after which every page is refreshed. The receiver is registered in onCreateView just
 * before a sync is started, and unregistered in onDestroyView. The current page decides which
 * options menu is built and which page a sort choice refreshes, and tag navigation and bridge
 * intents are forwarded to the matching page.
 */
package cn.renvario.holy.fragments.fav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.fav.actionprovider.FavActionProvider;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.model.read.fav.FavManager;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.util.ArrayUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FavFragment extends BaseFragment implements IBridgeIntent,
        IRefreshView, IBackStackView, ISyncBroadcast,
        FavActionProvider.OnSortSelectedListener {

    public static final String TAG = "FavFragment";

    public static final String ALL = "全部";
    
    private View v;
    private ViewPager vViewPager;
    private TabPageIndicator vTabIndicator;
    private PagerAdapter mPagerAdapter;

    /**
     * Replaced rather than changed in place on each load, so callers of getFavList must fetch it
     * again after a sync instead of keeping an old reference.
     */
    private List<Fav> mFavList = new ArrayList<Fav>();

    public List<Fav> getFavList() {
        return mFavList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        getPanelActivity().setContent(this);

        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_fav);
        getPanelActivity().setTitle(R.string.fav);

        v = inflater.inflate(R.layout.fav, null);

                // 背景图
                v.setBackgroundResource(Theme.getBackgroundResId());

        mFavList = FavManager.listAll();

        vViewPager = (ViewPager) v.findViewById(R.id.pager);
        // The state adapter adds its pages to the pager by the pager's id, so the pager gets a
        // fixed id derived from the string's hash.
        vViewPager.setId("fav".hashCode());
        // The child fragment manager ties the pages' lifetimes to this fragment.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        vViewPager.setAdapter(mPagerAdapter);

        vTabIndicator = (TabPageIndicator) v.findViewById(R.id.titles);
        vTabIndicator.setViewPager(vViewPager);
        // The indicator takes over the pager's own page change listener, so the listener is set on
        // the indicator, which passes the events on.
        vTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // 列表页面,可以触摸出菜单
                        getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
                        break;
                    case 1:
                        // 标签页,不能触摸出菜单
                        getPanelActivity().getSlidingMenu().setTouchModeAbove(2);
                        break;
                }

                // Rebuilds the menu because onCreateOptionsMenu picks the list or tag menu from
                // the current page.
                invalidateOptionsMenu();
            }
        });
        vViewPager.setCurrentItem(0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_FAV_UPDATED");
        // Registered before the sync is started, so a SYNC_FAV_UPDATED broadcast sent by that sync
        // finds the receiver in place.
        App.get().localBroadcastManager()
                .registerReceiver(mReceiver, filter);

        App.get().syncFav();

        setHasOptionsMenu();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The same menu is rebuilt on every page change and sort choice, so items from the other
        // page's menu must be removed first.
        menu.clear();

        if (vViewPager.getCurrentItem() == 0) {
            inflater.inflate(R.menu.fav_list, menu);

            MenuItem menuSort = menu.findItem(R.id.menu_fav_list_sort);
            FavActionProvider ap = (FavActionProvider) menuSort
                    .getActionProvider();
            ap.setOnSortSelectedListener(this);

            // The sort item's title shows the provider's current choice after an asterisk, so a
            // choice titled X appears as "* X".
            menuSort.setTitle("* " + ap.getSelectItemTitle());
        } else {
            inflater.inflate(R.menu.fav_tag, menu);

            MenuItem menuSort = menu.findItem(R.id.menu_fav_tag_sort);
            FavActionProvider ap = (FavActionProvider) menuSort
                    .getActionProvider();
            ap.setOnSortSelectedListener(this);

            menuSort.setTitle("* " + ap.getSelectItemTitle());
        }
    }

    @Override
    public void refreshView() {
        // Every page is cast to IRefreshView without a check, so each page must implement it. An
        // empty fragment list skips the loop.
        if (!ArrayUtils.isEmpty(mPagerAdapter.getFragments())) {
            for (Fragment f : mPagerAdapter.getFragments()) {
                ((IRefreshView) f).refreshView();
            }
        }
    }

    @Override
    public void refreshViewWhenBackStack() {
    }

    @Override
    public void setTitle() {
        // Sets the title only while the fragment is attached to its activity.
        if (isAdded()) {
            getPanelActivity().setTitle(R.string.fav);
        }
    }

    public void setTabIndicatorTitle(int idx, String title) {
        // Indices outside the page count, 0 to 1 here, are ignored. The tab text wraps the given
        // title, so "x" becomes 标签(x).
        if (idx < mPagerAdapter.getCount() && idx >= 0) {
            vTabIndicator.getTab(idx).setText("标签(" + title + ")");
        }
    }

    @Override
    public void setHasOptionsMenu() {
        setHasOptionsMenu(true);
    }

    // Sort Option Selected
    @Override
    public void onSortItemSelected(int sortItemId) {

        // Refreshes whichever page is showing: the list at 0 or the tag page at 1. Any exception
        // is reported to analytics and shown as a long toast instead of being thrown.
        if (vViewPager.getCurrentItem() == 0) {
            // 列表
            try {
                sortList();
            } catch (Exception e) {
                MobclickAgent.reportError(App.get(), e);
                longToast("您的手机似乎不支持排序，我们已经记录此错误;并在以后的版本里会改进，让排序支持更多机型。");
            }

        } else if (vViewPager.getCurrentItem() == 1) {
            // 标签
            try {
                sortTag();
            } catch (Exception e) {
                MobclickAgent.reportError(App.get(), e);
                longToast("您的手机似乎不支持排序，我们已经记录此错误;并在以后的版本里会改进，让排序支持更多机型。");
            }
        }
        // The menu is rebuilt at once and again 200 ms later. The delayed run checks isAdded
        // because the fragment may be gone by then.
        invalidateOptionsMenu();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) { // 如果不fragment已添加,用户可能已经退出应用了
                    invalidateOptionsMenu();
                }
            }
        }, 200);
    }

    private void sortList() {
        // Index 0 always holds the FavListFragment created in the adapter's constructor, so this
        // cast holds, as does the FavTagFragment cast at index 1.
        FavListFragment f = (FavListFragment) (mPagerAdapter.getFragments()
                .get(0));

        f.refreshView();
    }

    private void sortTag() {
        FavTagFragment f = (FavTagFragment) (mPagerAdapter.getFragments()
                .get(1));

        f.refreshView();
    }

    public void prevTag() {
        FavTagFragment f = (FavTagFragment) (mPagerAdapter.getFragments()
                .get(1));

        // prevTag and nextTag return null when no tag lies in that direction. The user then gets a
        // long toast and nothing else changes.
        String tag = f.prevTag();
        if (tag == null) {
            longToast("前面没有标签了");
        }
    }

    public void nextTag() {
        FavTagFragment f = (FavTagFragment) (mPagerAdapter.getFragments()
                .get(1));

        String tag = f.nextTag();
        if (tag == null) {
            longToast("后面没有标签了");
        }
    }

    /**
     * Keeps its own two fragment instances and returns them from getItem instead of creating new
     * ones, so getFragments reaches the same pages the pager shows.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Read from resources once, when the adapter is built.
         */
        private String[] titles = {
                App.get().getString(R.string.list),
                App.get().getString(R.string.tag)
        };
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(new FavListFragment());
            mFragments.add(new FavTagFragment());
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
            return titles[position];
        }

        public ArrayList<Fragment> getFragments() {
            return mFragments;
        }

        public void setTabIndicatorTitle(int idx, String title) {
            // Out-of-range indices are ignored.
            if (idx < titles.length && idx >= 0) {
                titles[idx] = title;
            }
        }
    }

    @Override
    public void handleBridgeIntent(Intent intent) {
        // An intent that arrives before onCreateView has built the adapter is dropped.
        if (mPagerAdapter != null) {
            String action = intent.getAction();
            if ("FAV_TAG_TO_LIST".equals(action)) {
                // Scrolls smoothly to the list page, then lets the list fragment act on the same
                // intent.
                vViewPager.setCurrentItem(0, true);

                FavListFragment f = (FavListFragment) (mPagerAdapter
                        .getItem(0));
                f.handleBridgeIntent(intent);
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("SYNC_FAV_UPDATED".equals(action)) {
                // Local broadcasts are delivered on the main thread, so the whole list can be
                // reloaded and both pages refreshed here directly.
                mFavList = FavManager.listAll();
                refreshView();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. Without it, the receiver would keep
        // refreshing the pages of a destroyed view.
        App.get().localBroadcastManager()
                .unregisterReceiver(mReceiver);

        // Both the activity and its sliding menu may already be null during teardown. The touch
        // mode is set back to the list page's value because leaving from the tag page would
        // otherwise keep its value.
        if (getPanelActivity() != null &&
                getPanelActivity().getSlidingMenu() != null) {
            // 支持全屏体验,slidingMenu每次出现在激活状态,来调用
            getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
        }

        super.onDestroyView();
    }
}
