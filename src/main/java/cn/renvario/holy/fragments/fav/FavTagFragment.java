/*
 * Lists the tags found in the parent's favourites with their counts, plus a "全部" entry whose count
 * is the total number of favourites. getTagList rebuilds the list, sorts it, and links the entries
 * into a chain holding each one's index, so prevTag and nextTag can step to a neighbour. Choosing
 * a tag, by tap or by step, highlights it, sets tab title 1 on the parent, and sends a
 * FAV_TAG_TO_LIST intent carrying the tag name to the parent. refreshView repeats the rebuild
 * after favourites change.
 */
package cn.renvario.holy.fragments.fav;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IRefreshView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.fav.actionprovider.FavTagSortActionProvider;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.model.read.fav.FavTag;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavTagFragment extends ThemedFragment implements IBridgeIntent, IRefreshView,
        AdapterView.OnItemClickListener {

    private View v;
    private FavFragment mParent;
    private FavTagAdapter mAdapter;
    private ListView mList;
    private List<FavTag> mTagList;
    /**
     * Starts as an unlinked "全部" placeholder with count 0, so prevTag and nextTag return null
     * until an entry from the list is selected.
     */
    private FavTag mSelectedTag;

    public FavTagFragment() {
        super();
        mTagList = new ArrayList<FavTag>();
        mSelectedTag = new FavTag("全部", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fav_tag, null);
        mParent = (FavFragment) getParentFragment();
        if (mParent == null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MobclickAgent.reportError(App.get(), "FavTagFragment 中为什么mParent为null了！");
                    Toast.makeText(App.get(), "似乎出了点儿小故障~", Toast.LENGTH_SHORT).show();
                }
            }, 300);
            return null;
        }

        mList = (ListView) v.findViewById(R.id.list);
        mList.setOnItemClickListener(this);

        getTagList();
        mAdapter = new FavTagAdapter(getPanelActivity());
        mList.setAdapter(mAdapter);

        return v;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleTagPositionClicked(position);
    }

    /**
     * @param pos position in the tag list; also passed from prevTag and nextTag
     */
    private void handleTagPositionClicked(int pos) {
        // The entry is read through the adapter by position. notifyDataSetChanged repaints the
        // rows so the blue highlight moves to the new selection.
        mSelectedTag = mAdapter.getItem(pos);
        mAdapter.notifyDataSetChanged();
        mParent.setTabIndicatorTitle(1, mSelectedTag.name);

        Intent intent = new Intent();
        intent.setAction("FAV_TAG_TO_LIST");
        intent.putExtra("tag", mSelectedTag.name);
        // The intent goes through this fragment's own handleBridgeIntent, which passes it on to
        // the parent.
        handleBridgeIntent(intent);
    }

    class FavTagAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FavTagAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        class ViewHolder {
            TextView tag;
            TextView count;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fav_tag_item, null);
                vh.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                vh.count = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            FavTag favTag = mTagList.get(position);
            vh.tag.setText(favTag.name);
            vh.tag.setTextSize(mTextSize);
            // The selection is compared by name, so the highlight survives a rebuild that creates
            // new FavTag objects.
            if (favTag.name.equals(mSelectedTag.name)) {
                vh.tag.setTextColor(Color.BLUE);
            } else {
                vh.tag.setTextColor(mTextColor);
            }
            vh.count.setTextColor(mTextColor);
            vh.count.setTextSize(mTextSize);
            vh.count.setText(String.valueOf(favTag.number));

            return convertView;
        }

        public int getCount() {
            return mTagList == null ? 0 : mTagList.size();
        }

        public FavTag getItem(int position) {
            return mTagList == null ? null : mTagList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
    }

    private void getTagList() {
        if (mParent != null) {
            List<Fav> favList = mParent.getFavList();
            Map<String, Integer> map = new HashMap<String, Integer>();
            // The total includes untagged favourites. For example, favourites tagged "a,b", "a"
            // and "" give 全部 3, a 2 and b 1, and the empty tag is skipped.
            map.put("全部", favList.size());
            for (Fav f : favList) {
                if ("".equals(f.getTag()))
                    continue;
                String tags[] = f.getTag().split(",");
                for (String tag : tags) {
                    if ("".equals(tag))
                        continue;
                    if (!map.containsKey(tag)) {
                        map.put(tag, 1);
                    } else {
                        int v = map.get(tag);
                        map.put(tag, v + 1);
                    }
                }
            }
            mTagList.clear();
            for (Map.Entry<String, Integer> m : map.entrySet()) {
                mTagList.add(new FavTag(m.getKey(), m.getValue()));
            }
            // If sorting throws, the error is reported and a toast is shown, and the list keeps
            // the HashMap's iteration order.
            try {
                FavTagSortActionProvider.sort(mTagList);
            } catch (Exception e) {
                MobclickAgent.reportError(App.get(), e);
                longToast("您的手机似乎不支持排序，我们已经记录此错误;并在以后的版本里会改进，让排序支持更多机型。");
            }
            // Each adjacent pair is linked, and each entry's i is set to its index, so the first
            // entry has no prev and the last has no next. A list with a single entry gets no links
            // at all.
            for (int it = 0; it < mTagList.size() - 1; it++) {
                FavTag favTag1 = mTagList.get(it);
                FavTag favTag2 = mTagList.get(it + 1);
                favTag1.i = it;
                favTag1.next = favTag2;
                favTag2.i = it + 1;
                favTag2.prev = favTag1;
            }
            // A linked selection is moved to the rebuilt entry of the same name, or unlinked if
            // that tag is gone, so prevTag/nextTag never follow links into the old list.
            if (mSelectedTag.prev != null || mSelectedTag.next != null) {
                // This placeholder with count 0 remains the selection only when the selected name
                // no longer appears in the rebuilt list.
                FavTag selected = new FavTag(mSelectedTag.name, 0);
                for (FavTag t : mTagList) {
                    if (t.name.equals(mSelectedTag.name)) {
                        selected = t;
                        break;
                    }
                }
                mSelectedTag = selected;
            }
        }
    }

    /**
     * The intent is forwarded only when the host activity is a PanelActivity. Otherwise it is
     * dropped.
     */
    public void handleBridgeIntent(Intent intent) {
        intent.getAction();
        if (getActivity() != null && getActivity() instanceof PanelActivity) {
            mParent.handleBridgeIntent(intent);
        }
    }

    /**
     * Steps by the index stored on the neighbour, which goes through the same path as a tap.
     * Returns the neighbour's name, or null when there is no named neighbour.
     */
    public String prevTag() {
        if (mSelectedTag != null && mSelectedTag.prev != null
                && !TextUtils.isEmpty(mSelectedTag.prev.name)) {
            String prevName = mSelectedTag.prev.name;
            handleTagPositionClicked(mSelectedTag.prev.i);
            return prevName;
        }
        return null;
    }

    public String nextTag() {
        if (mSelectedTag != null && mSelectedTag.next != null
                && !TextUtils.isEmpty(mSelectedTag.next.name)) {
            String nextName = mSelectedTag.next.name;
            handleTagPositionClicked(mSelectedTag.next.i);
            return nextName;
        }
        return null;
    }

    public void refreshView() {
        // Rebuild the tag list and refresh the view
        if (isAdded() && mList != null) {
            getTagList();
            mAdapter = new FavTagAdapter(getPanelActivity());
            mList.setAdapter(mAdapter);
        }
    }
}
