/*
 * Shows one plan day's readings in a swipeable tab pager and marks each reading as done once its
 * page is shown. There is one page per comma-separated checklist entry, plus a devotion page when
 * the plan item has devotion text. onCreateView takes the plan, plan item and user plan item from
 * the target fragment. It then calls saveCheck for the opening page before building the adapter,
 * which reads the same plan item. Selecting a page marks and refreshes it, and prev and next wrap
 * around. While the view exists, its root is registered with the hosting PanelActivity.
 */
package cn.renvario.holy.fragments.plan.read;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.plan.detail.PlanDetailDayFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.model.read.plan.sync.UserPlanItem;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class PlanReadDialog extends SherlockDialogFragment implements IRefreshView, View.OnClickListener {

    public static final String TAG = "PlanReadDialog";

    /**
     * Filled from the target fragment in onCreateView; saveCheck updates and saves these objects
     * in place.
     */
    private Plan mPlan;
    private PlanItem mPlanItem;
    private UserPlanItem mUserPlanItem;

    /**
     * Index of the page to open with, read from the "pos" argument.
     */
    private int mPosition;
    private PagerAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private TabPageIndicator vTabIndicator;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Only the position goes into the arguments, so the caller must also set a
     * PlanDetailDayFragment as target fragment before the view is created.
     */
    public static PlanReadDialog newInstance(int position) {
        PlanReadDialog dialog = new PlanReadDialog();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        dialog.setArguments(args);
        return dialog;
    }

    public static PlanReadDialog newInstance(int position, Plan plan, PlanItem planItem, UserPlanItem upi) {
        PlanReadDialog dialog = new PlanReadDialog();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putSerializable("plan", plan);
        args.putSerializable("planItem", planItem);
        args.putSerializable("upi", upi);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.plan_read_window);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.plan_reader_dialog, container);
        v.setBackgroundResource(Theme.getBackgroundResId());
        // Arguments are checked after inflating; without them the dialog dismisses itself and
        // returns no view.
        if (getArguments() == null) {
            dismissAllowingStateLoss();
            return null;
        }
        v.findViewById(R.id.close).setOnClickListener(this);
        mPosition = getArguments().getInt("pos");
        // The target must be a PlanDetailDayFragment; the model objects come from it, not from the
        // arguments.
        PlanDetailDayFragment planDetailDayFragment = (PlanDetailDayFragment)this.getTargetFragment();
        mPlan =  planDetailDayFragment.getPlan();
        mPlanItem =  planDetailDayFragment.getPlanItem();
        mUserPlanItem =  planDetailDayFragment.getUserPlanItem();
        // Marks the opening page as read right away; later pages are marked from onPageSelected.
        saveCheck(mPosition);
        mViewPager = (ViewPager)v.findViewById(R.id.pager);
        // The child fragment manager keeps the page fragments nested inside this dialog.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        vTabIndicator = (TabPageIndicator)v.findViewById(R.id.titles);
        vTabIndicator.setViewPager(mViewPager);
        vTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                saveCheck(position);
                // Refreshes only when the index is inside the fragment list and that page
                // implements IRefreshView.
                if(mPagerAdapter.getFragments() != null && mPagerAdapter.getFragments().size() > position
                        && mPagerAdapter.getFragments().get(position) instanceof IRefreshView)
                    ((IRefreshView)mPagerAdapter.getFragments().get(position)).refreshView();
            }
        });
        vTabIndicator.setCurrentItem(mPosition);
        // Cleared again in onDestroyView, so the activity holds the root only while the view
        // exists.
        PanelActivity panelActivity = (PanelActivity)getSherlockActivity();
        if(panelActivity != null)
            panelActivity.setDialogFragmentRootView(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        PanelActivity panelActivity = (PanelActivity)getSherlockActivity();
        if(panelActivity != null)
            panelActivity.setDialogFragmentRootView(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                try {
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Marks checklist entry `position` as read and recomputes progress. For checklist "a,b,c" with
     * status "1,0,0" and position 2, status becomes "1,0,1" and progress 2*100/3 = 66. An empty
     * status, or one with a different count than the checklist, restarts from all "0". Each status
     * entry must parse as an integer.
     */
    private void saveCheck(int position) {
        if (!TextUtils.isEmpty(mPlanItem.getChecklist())) {
            String[] reads = mPlanItem.getChecklist().split(",");

            String[] checks = null;
            if (!TextUtils.isEmpty(mUserPlanItem.getChecklistStatus())
                    && reads.length == mUserPlanItem.getChecklistStatus().split(",").length) {
                checks = mUserPlanItem.getChecklistStatus().split(",");
            } else {
                checks = new String[reads.length];
                for (int i = 0; i < reads.length; i++) {
                    checks[i] = "0";
                }
            }

            // The devotion page's index equals checks.length, so it is never marked. An entry that
            // is already "1" skips the save entirely.
            if(position < checks.length && !"1".equals(checks[position])) {
                checks[position] = "1";
                String status = "";
                int progress = 0;
                for (int i = 0; i < checks.length; i++) {
                    if (i != 0)
                        status += ",";
                    status += checks[i];
                    progress += Integer.parseInt(checks[i]);
                }
                // Integer division rounds down, so the result stays in 0..100.
                progress = progress * 100 / checks.length;
                mUserPlanItem.setProgress(progress);
                mUserPlanItem.setChecklistStatus(status);
                // The user item is saved before the plan's progress is recomputed from its uuid.
                // The in-memory plan and plan item then take the new values.
                mUserPlanItem.markAsMod();
                mUserPlanItem.save();
                mPlan._setProgress(Plan.recalculatePlanProgress(mPlan.getUuid()));
                mPlanItem._setProgress(progress);
            }
        }
    }

    /**
     * Returns this for chaining; the listener runs from onDismiss before the superclass handles
     * the dismissal.
     */
    public PlanReadDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    /**
     * 刷新各个阅读页面
     */
    @Override
    public void refreshView() {
        // Casts every page fragment to IRefreshView, so every page type added by the adapter must
        // implement it.
        if (!ArrayUtils.isEmpty(mPagerAdapter.getFragments())) {
            for (Fragment f : mPagerAdapter.getFragments()) {
                ((IRefreshView) f).refreshView();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(onDismissListener != null)
            onDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    /**
     * Wraps from the first page to the last; with 4 pages, 0 goes to 3.
     */
    public void prev() {
        int currentItem = mViewPager.getCurrentItem();
        if (--currentItem < 0) {
            currentItem = mPagerAdapter.getCount() - 1;
        }
        mViewPager.setCurrentItem(currentItem);
    }

    /**
     * Wraps from the last page to the first; with 4 pages, 3 goes to 0.
     */
    public void next() {
        int currentItem = mViewPager.getCurrentItem();
        if (++currentItem >= mPagerAdapter.getCount()) {
            currentItem = 0;
        }
        mViewPager.setCurrentItem(currentItem);
    }

    /**
     * Builds every page fragment up front in the constructor; getItem hands out those same
     * instances.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Fragment> mFragments;
        private int count;
        private String[] titles;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<Fragment>();

            // One page per checklist entry. Reader mode 1 picks the verse view; any other mode
            // picks the Bible view, which keeps a reference back to this dialog.
            String[] reads = mPlanItem.getChecklist().split(",");
            count = reads.length;
            // The extra slot holds the devotion title; it stays null when there is no devotion
            // page. getCount is therefore count or count + 1.
            titles = new String[count + 1];
            for (int i = 0; i < count; i++) {
                if (LastReading.getPlanBibleReaderMode() == 1)
                    mFragments.add(PlanReadVerseFragment.newInstance(mPlanItem, i));
                else
                    mFragments.add(PlanBibleFragment.newInstance(mPlanItem, i).ref(PlanReadDialog.this));
                // The tab title is the abbreviation converted from that checklist entry.
                titles[i] = VerseIndexConverter.convertToAbbr(reads[i]);
            }
            if (!TextUtils.isEmpty(mPlanItem.getDevotion())) {
                mFragments.add(PlanReadDevotionFragment.newInstance(mPlanItem));
                titles[count] = "灵修";
            }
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

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList<Fragment> getFragments() {
            return mFragments;
        }
    }
}
