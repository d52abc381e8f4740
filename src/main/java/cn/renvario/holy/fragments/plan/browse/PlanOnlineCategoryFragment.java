/*
 * Shows one plan tag's contents, fetched from "/plan/tag/{id}", as an expandable list with up to
 * two sections: child tags and plans. onCreateView reads the Tag stored by instance and either
 * starts loadData or reattaches the adapter kept from an earlier load. loadData's success callback
 * fills mChildCategories and mChildPlans, adds a section title to mGroup for each non-empty list,
 * builds the adapter and expands every section. The adapter and onChildClick both map a group
 * position to a list by comparing its title in mGroup, so the order of mGroup decides which list
 * each position reads. Tapping a child tag opens another instance of this fragment for that tag,
 * and tapping a plan opens PlanOnlineIntroduceFragment.
 */
package cn.renvario.holy.fragments.plan.browse;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.http.RGsonHttpResponseHandler;
import cn.renvario.holy.http.RHttpClient;
import cn.renvario.holy.model.read.plan.Plan;
import cn.renvario.holy.model.read.plan.Tag;
import cn.renvario.holy.model.read.plan.TagResponse;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class PlanOnlineCategoryFragment extends ThemedFragment implements ExpandableListView.OnChildClickListener {
    /**
     * Read from the "tag" argument in onCreateView; its id picks the request path in loadData.
     */
    private Tag mTag;/*总分类*/
    private View v;
    private OnlineCategoryAdapter mOnlineCategoryAdapter;
    /**
     * Section titles in display order, each present at most once; with both sections, the
     * subcategory one comes first because loadData adds it first.
     */
    private List<String> mGroup = new ArrayList<String>();
    private List<Tag> mChildCategories = new ArrayList<Tag>();/*子类别*/
    private List<Plan> mChildPlans = new ArrayList<Plan>();/*计划*/
    /**
     * Cached here and reread in changeTheme; group titles are drawn at 0.9 times this size, so 20
     * becomes 18.
     */
    private float mTextSize = LastReading.getTextSize();
    private int mTextColor = Theme.getTextColor();
    private ExpandableListView mExpandableListView;
    /**
     * Set only after a non-null response has been applied, so a failed request or a null body is
     * retried the next time the view is created.
     */
    private boolean isDataLoaded;/*避免视图重建后重复载入数据*/
    private static final String SECTION_NAME_SUBCATEGORY = "子类别";
    private static final String SECTION_NAME_PLAN = "计划";
    private Dialog mDialog;

    /**
     * Stores the tag under the "tag" key, which onCreateView needs before it returns a view.
     */
    public static PlanOnlineCategoryFragment instance(Tag TAG) {
        PlanOnlineCategoryFragment f = new PlanOnlineCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tag", TAG);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.plan_online_category, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        // Without a "tag" argument, null is returned instead of the inflated view, so nothing is
        // shown.
        if (getArguments() != null && getArguments().getSerializable("tag") != null) {
            mTag = (Tag) getArguments().getSerializable("tag");

            mExpandableListView = (ExpandableListView) v.findViewById(android.R.id.list);

            // On a rebuilt view the lists and adapter are still held in fields, so the existing
            // adapter is reattached instead of sending the request again.
            if (!isDataLoaded) {
                loadData();
            } else {
                mExpandableListView.setAdapter(mOnlineCategoryAdapter);
            }

            mExpandableListView.setOnChildClickListener(this);

            return v;
        }
        return null;
    }

    private void loadData() {
        // The path ends in the tag id, so a tag with id 7 requests "/plan/tag/7".
        RHttpClient.get("/plan/tag/" + mTag.id, new RGsonHttpResponseHandler<TagResponse>(TagResponse.class) {
            @Override
            public void onStart() {
                // Shows the loading dialog that onFinish later dismisses.
                mDialog = Dialogs.dove(getActivity());
                mDialog.show();
            }

            @Override
            public void onGsonSuccess(int statusCode, TagResponse tag) {
                // A response that arrives after the fragment is detached is dropped without
                // touching views.
                if (isAdded()) {
                    if (tag == null) {
                        Toast.makeText(App.get(), "似乎网络故障~ :(", Toast.LENGTH_SHORT).show();
                    } else {
                        // Lists are appended, not replaced; the contains checks keep a section
                        // title from being added twice.
                        if (!ArrayUtils.isEmpty(tag.getTags())) {
                            mChildCategories.addAll(tag.getTags());

                            if (!mGroup.contains(SECTION_NAME_SUBCATEGORY)) {
                                mGroup.add(SECTION_NAME_SUBCATEGORY);
                            }
                        }

                        if (!ArrayUtils.isEmpty(tag.getPlans())) {
                            mChildPlans.addAll(tag.getPlans());

                            if (!mGroup.contains(SECTION_NAME_PLAN)) {
                                mGroup.add(SECTION_NAME_PLAN);
                            }
                        }

                        // A new adapter is built over the shared lists and set on the view, so
                        // rows reflect what was just added.
                        mOnlineCategoryAdapter = new OnlineCategoryAdapter();
                        mExpandableListView.setAdapter(mOnlineCategoryAdapter);

                        // Every section starts expanded; with no sections the loop does nothing
                        // and the list stays empty.
                        if (mGroup.size() > 0) {
                            for (int i = 0; i < mGroup.size(); i++) {
                                mExpandableListView.expandGroup(i);
                            }
                        }

                        isDataLoaded = true;
                    }
                }
            }

            @Override
            public void onHttpFailure(HttpResponseException error, String content) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFinish() {
                mDialog.dismiss();
            }
        });
    }

    @Override
    protected void changeTheme() {
        // Rereads background, text size and colour; invalidateViews then rebinds the rows so
        // getGroupView and getChildView apply the new values.
        v.setBackgroundResource(Theme.getBackgroundResId());
        mTextSize = LastReading.getTextSize();
        mTextColor = Theme.getTextColor();

        mExpandableListView.invalidateViews();
    }

    /**
     * Reads the fragment's lists directly, so it shows whatever loadData has added to them.
     */
    public class OnlineCategoryAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mGroup.size();
        }

        /**
         * A title that matches neither section name gives zero children.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            String groupTitle = getGroup(groupPosition);

            if (groupTitle.equals(SECTION_NAME_SUBCATEGORY)) {
                return mChildCategories.size();
            } else if (groupTitle.equals(SECTION_NAME_PLAN)) {
                return mChildPlans.size();
            } else {
                return 0;
            }
        }

        @Override
        public String getGroup(int groupPosition) {
            return mGroup.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String groupTitle = getGroup(groupPosition);

            if (groupTitle.equals(SECTION_NAME_SUBCATEGORY)) {
                return mChildCategories.get(childPosition);
            } else if (groupTitle.equals(SECTION_NAME_PLAN)) {
                return mChildPlans.get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Folds both positions into one number, so group 1, child 5 gives 1005; the ids are
         * positional because hasStableIds returns false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 1000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getPanelActivity()).inflate(R.layout.plan_online_category_list_group_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setTextColor(mTextColor);
            holder.name.setTextSize(mTextSize * 0.9f);
            holder.name.setText(mGroup.get(groupPosition));
            holder.name.setTypeface(null, Typeface.BOLD);
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String groupTitle = getGroup(groupPosition);

            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getPanelActivity()).inflate(R.layout.plan_online_category_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.plan_name);
                holder.days = (TextView) convertView.findViewById(R.id.plan_days);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setTextColor(mTextColor);
            // Child names use the current preference size directly, not the cached mTextSize.
            holder.name.setTextSize(LastReading.getTextSize());
            holder.days.setTextColor(mTextColor);

            Object object = null;
            if (groupTitle.equals(SECTION_NAME_SUBCATEGORY)) {
                object = mChildCategories.get(childPosition);
            } else if (groupTitle.equals(SECTION_NAME_PLAN)) {
                object = mChildPlans.get(childPosition);
            }

            // Rows are recycled between plans and tags, so each branch resets the arrow drawable
            // and the visibility of the days field: a plan shows its name and day count, a tag
            // shows name(count) with an arrow.
            if (object instanceof Plan) {
                Plan p = (Plan) object;
                holder.name.setText(p.getName());
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.days.setText(p.getTotalDays() + "天");
                holder.days.setVisibility(View.VISIBLE);
            } else if (object instanceof Tag) {
                Tag t = (Tag) object;
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mail_attach_item_arrow, 0);
                holder.name.setText(t.name + "(" + t.count + ")");
                holder.days.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so taps on any row reach onChildClick.
            return true;
        }

        class ViewHolder {
            public TextView name;
            public TextView days;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id) {
        String groupTitle = mOnlineCategoryAdapter.getGroup(groupPosition);
        if (groupTitle.equals(SECTION_NAME_SUBCATEGORY)) {
            Tag model = mChildCategories.get(childPosition);
            getPanelActivity().pushContent(PlanOnlineCategoryFragment.instance(model));
        } else if (groupTitle.equals(SECTION_NAME_PLAN)) {
            Plan model = mChildPlans.get(childPosition);
            getPanelActivity().pushContent(PlanOnlineIntroduceFragment.instance(model));
        }
        return false;
    }
}
