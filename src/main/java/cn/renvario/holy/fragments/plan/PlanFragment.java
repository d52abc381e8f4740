/*
 * Lists the user's reading plans in an expandable list split into an ongoing group and a done
 * group, and opens the plan detail, browse and create screens. onCreateView wires up the list,
 * registers a local receiver for "SYNC_PLANS_UPDATED", starts a load and asks App to sync plans;
 * each update broadcast triggers another load. PlanLoadTask reads all plans in the background,
 * then, if the fragment is still added, rebuilds the shared mGroup and mChild lists that
 * PlanAdapter reads, and shows the tutorial when both groups are empty. loadData and mLoadPending
 * keep loads from overlapping. Tapping a plan that has no start day first saves a new UserPlan
 * record.
 */
package cn.renvario.holy.fragments.plan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.plan.browse.PlanOnlineIndexFragment;
import cn.renvario.holy.fragments.plan.create.PlanCreateActivity;
import cn.renvario.holy.fragments.plan.detail.PlanDetailFragment;
import cn.renvario.holy.model.ISystemCode;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.sync.UserPlan;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.util.TimeUtil;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class PlanFragment extends ThemedFragment implements View.OnClickListener, ISystemCode, ISyncBroadcast {

    private View v;
    private PlanLoadTask mLoadTask;

    private ExpandableListView mExpandableListView;
    private View mBtnBrowse;

    private PlanAdapter mPlanAdapter;
    /**
     * mGroup and mChild are parallel lists: mGroup.get(i) is the header for mChild.get(i). Each
     * holds zero to two entries, ongoing before done, and both are rebuilt together in
     * onPostExecute.
     */
    private List<String> mGroup = new ArrayList<String>();
    private List<List<Plan>> mChild = new ArrayList<List<Plan>>();
    private View mPlanTutorialLayout;
    private View mPlanTutorial;

    /**
     * Reloads the list whenever a plan sync reports updates; it is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private final BroadcastReceiver mPlanChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("SYNC_PLANS_UPDATED".equals(action)) {
                loadData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PanelActivity panelActivity = getPanelActivity();
        panelActivity.setTitle(R.string.plan);
        panelActivity.getSupportActionBar().setLogo(R.drawable.nav_reading_plans);
        panelActivity.setContent(this);
        setHasOptionsMenu(true);

        v = inflater.inflate(R.layout.plan, null);
        v.setBackgroundResource(Theme.getBackgroundResId());

        mBtnBrowse = v.findViewById(R.id.plan_browse);
        mBtnBrowse.setOnClickListener(PlanFragment.this);

        mExpandableListView = (ExpandableListView) v.findViewById(R.id.plans);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final Plan p = mPlanAdapter.getChild(groupPosition, childPosition);
                // A plan with no start day has not been started yet, so a UserPlan is filled and
                // saved first. Start type 0 starts today, and any other type starts on the plan's
                // first due date. The plan is then fetched again by uuid instead of passing p on.
                if (p != null && p.getStartDay() == null) {
                    final UserPlan userplan = UserPlan.get(p.getUuid());
                    userplan.setPlanUuid(p.getUuid());
                    if (p.getStartType() == 0) {
                        userplan.setStartDay(TimeUtil.getCurrentDate());
                    } else {
                        userplan.setStartDay(p.getFirstDuedate());
                    }
                    userplan.setProgress(0);
                    userplan.setRevision(1);
                    userplan.markAsAdd();
                    userplan.save();

                    final PlanDetailFragment detail = PlanDetailFragment.newInstance(Plan.get(p.getUuid()));
                    getPanelActivity().pushContent(detail, "PlanDetailFragment");
                } else {
                    final PlanDetailFragment detail = PlanDetailFragment.newInstance(p);
                    getPanelActivity().pushContent(detail, "PlanDetailFragment");
                }
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
        mPlanAdapter = new PlanAdapter(getActivity());

        final View emptyView = LayoutInflater.from(getPanelActivity()).inflate(R.layout.plan_empty_view, null);
        // Added as a non-selectable footer, so it stays below the groups whatever data is loaded.
        mExpandableListView.addFooterView(emptyView, null, false);

        mExpandableListView.setAdapter(mPlanAdapter);
        mExpandableListView.expandGroup(0);

        mPlanTutorial = v.findViewById(R.id.plan_tutorial);
        mPlanTutorialLayout = v.findViewById(R.id.plan_tutorial_layout);
        mPlanTutorialLayout.setOnClickListener(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_PLANS_UPDATED");

        // The receiver is registered before the first load and the sync request, so an update
        // broadcast caused by that sync is received.
        App.get().localBroadcastManager().registerReceiver(mPlanChangedReceiver, filter);

        loadData();

        // sync plan
        App.get().syncPlan();

        return v;
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so view teardown still completes.
        try {
            App.get().localBroadcastManager().unregisterReceiver(mPlanChangedReceiver);
        } catch (final IllegalArgumentException e) {
            // ignore
        }
        super.onDestroyView();
    }

    /**
     * Set when a load is requested while a task is pending or running. Any number of such requests
     * collapse into one extra load, started and cleared in onPostExecute.
     */
    private boolean mLoadPending;

    /**
     * At most one load runs at a time. A request made while a task is pending or running is
     * remembered and a new load starts when the current one finishes.
     */
    private void loadData() {
        // An AsyncTask instance can be executed only once, so a finished task is replaced by a new
        // instance rather than run again.
        if (null == mLoadTask) {
            mLoadTask = new PlanLoadTask();
            mLoadTask.execute();
        } else if (mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadTask = new PlanLoadTask();
            mLoadTask.execute();
        } else {
            mLoadPending = true;
        }
    }

    class PlanLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own lists, which are handed to mChild in onPostExecute; a later task
         * fills new lists rather than changing the ones the adapter is showing.
         */
        private final List<Plan> planUnDone = new ArrayList<Plan>();
        private final List<Plan> planDone = new ArrayList<Plan>();

        @Override
        protected Void doInBackground(Void... params) {
            planUnDone.clear();
            planDone.clear();


            // Plans are skipped when null, when no UserPlan exists for the uuid, or when the plan
            // or user-plan status is 2. Progress of exactly 100 goes to done and anything else,
            // such as 99, goes to ongoing.
            final List<Plan> plans = Plan.allPlans();
            for (final Plan p : plans) {
                if (null == p) {
                    continue;
                }
                final UserPlan u = UserPlan.get(p.getUuid());
                if (null == u) {
                    continue;
                }
                if (p.getStatus().equals(2)) {
                    continue;
                }
                if (u.getStatus().equals(2)) {
                    continue;
                }

                if (p.getProgress().equals(100)) {
                    planDone.add(p);
                } else {
                    planUnDone.add(p);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the fragment is detached, the results are dropped, but a pending reload still
            // starts below.
            if (isAdded()) {
                mGroup.clear();
                mChild.clear();

                if (planUnDone.size() > 0) {
                    mChild.add(planUnDone);
                    mGroup.add(App.get().getString(R.string.plan_my_plan_ongoing));
                }

                if (planDone.size() > 0) {
                    mChild.add(planDone);
                    mGroup.add(App.get().getString(R.string.plan_my_plan_done));
                }

                // Both branches refresh the adapter; only the tutorial visibility differs, shown
                // when no group has plans.
                if (mGroup.size() > 0 && mChild.size() > 0) {
                    if (mPlanAdapter != null) {
                        mPlanAdapter.notifyDataSetChanged();
                    }
                    mPlanTutorial.setVisibility(View.GONE);
                } else {
                    if (mPlanAdapter != null) {
                        mPlanAdapter.notifyDataSetChanged();
                    }
                    mPlanTutorial.setVisibility(View.VISIBLE);
                }
            }
            if (mLoadPending) {
                mLoadPending = false;
                mLoadTask = new PlanLoadTask();
                mLoadTask.execute();
            }
        }

    }

    public class PlanAdapter extends BaseExpandableListAdapter {
        Activity activity;

        public PlanAdapter(Activity a) {
            activity = a;
        }

        @Override
        public Plan getChild(int groupPosition, int childPosition) {
            // Returns null only when mChild is empty; otherwise an index out of range throws from
            // List.get.
            return (mChild.size() != 0 ? mChild.get(groupPosition).get(childPosition) : null);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, consistent with hasStableIds returning false.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (mChild.size() != 0 ? mChild.get(groupPosition).size() : 0);
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            ViewHolder vh;
            if (convertView == null) {
                // The holder is kept as the view's tag for reuse. Child rows fill title, days and
                // progress, while group rows fill title, icon and indicator.
                convertView = LayoutInflater.from(activity).inflate(R.layout.plan_list_item_child, null);
                vh = new ViewHolder();
                vh.title = ((TextView) convertView.findViewById(R.id.name));
                vh.days = ((TextView) convertView.findViewById(R.id.days));
                vh.progress = ((TextView) convertView.findViewById(R.id.progress));
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final Plan p = getChild(groupPosition, childPosition);

            if (null != p) {
                final String name = p.getName();

                vh.title.setText(name);
                vh.title.setTextColor(mTextColor);
                vh.title.setTextSize(mTextSize);

                // For a plan of 30 days at progress 40, this shows "天数：30天" and "进度：40%", both at
                // 0.7 times the text size.
                vh.days.setText("天数：" + p.getTotalDays() + "天");
                vh.days.setTextColor(mTextColor);
                vh.days.setTextSize(mTextSize * 0.7f);

                vh.progress.setText("进度：" + p.getProgress() + "%");
                vh.progress.setTextColor(mTextColor);
                vh.progress.setTextSize(mTextSize * 0.7f);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView title;
            public TextView days;
            public TextView progress;

            public ImageView indicator;
            public ImageView icon;

        }

        @Override
        public String getGroup(int groupPosition) {
            return (mGroup.size() != 0 ? mGroup.get(groupPosition) : null);
        }

        @Override
        public int getGroupCount() {
            return mGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.plan_list_item_group, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.name);
                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (isExpanded) {
                vh.indicator.setBackgroundResource(R.drawable.arrow_sans_down);
            } else {
                vh.indicator.setBackgroundResource(R.drawable.arrow_sans_right);
            }

            // The icon is chosen by comparing the group title with the done string; any other
            // title, including null, gets the to-do icon.
            if (!App.get().getString(R.string.plan_my_plan_done).equals(getGroup(groupPosition))) {
                vh.icon.setBackgroundResource(R.drawable.plan_todo); // 进行中
            } else {
                vh.icon.setBackgroundResource(R.drawable.plan_done); // 已经完成
            }

            vh.title.setText(getGroup(groupPosition));
            vh.title.setTypeface(null, Typeface.BOLD);
            vh.title.setTextColor(mTextColor);
            vh.title.setTextSize(mTextSize * 1.1f);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so items are not added again on each call;
        // inflation happens only while a Sherlock activity is attached.
        menu.clear();
        if (getSherlockActivity() != null) {
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.plan_list, menu);
        }
    }

    /**
     * 新建计划: the plan creator (PlanCreateActivity without a plan uuid).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_plan_create) {
            startActivity(new Intent(getActivity(), PlanCreateActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Tapping the tutorial area and tapping the browse button both open the online plan index.
        switch (v.getId()) {
            case R.id.plan_tutorial_layout:
            case R.id.plan_browse:
                getPanelActivity().pushContent(new PlanOnlineIndexFragment());
                break;
        }
    }

}
