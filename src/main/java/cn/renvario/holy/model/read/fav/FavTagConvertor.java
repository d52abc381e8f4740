/*
 * Counts how often each tag string occurs, then turns the counts into FavTag entries ordered by
 * FavTagSortActionProvider. add is called once per tag occurrence and getSortedTagList once at the
 * end.
 */
package cn.renvario.holy.model.read.fav;

import cn.renvario.holy.App;
import cn.renvario.holy.fragments.fav.actionprovider.FavTagSortActionProvider;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavTagConvertor {

    private HashMap<String, Integer> map = new HashMap<String, Integer>();

    public void add(String tag) {
        if (!map.containsKey(tag)) {
            map.put(tag, 1);
        } else {
            int v = map.get(tag);
            map.put(tag, v + 1);
        }
    }

    public ArrayList<FavTag> getSortedTagList() {
        ArrayList<FavTag> mTagList = new ArrayList<FavTag>();
        for (Map.Entry<String, Integer> m : map.entrySet()) {
            mTagList.add(new FavTag(m.getKey(), m.getValue()));
        }
        // A failing sort is reported through MobclickAgent.reportError and the list is still
        // returned in whatever order it was left. HashMap iteration gives no defined order before
        // sorting.
        try {
            FavTagSortActionProvider.sort(mTagList);
        } catch (Exception e) {
            MobclickAgent.reportError(App.get(), e);
        }
        return mTagList;
    }

}
