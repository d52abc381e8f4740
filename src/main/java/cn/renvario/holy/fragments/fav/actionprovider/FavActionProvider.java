/*
 * Defines the sort ids and menu labels shared by the favourites list and tag sort menus, plus the
 * listener through which a chosen id is passed on. Subclasses build a submenu from one of the
 * label arrays, where an item's position is its sort id, so each array index must stay aligned
 * with the matching SORT_ constants. The static getters read the last chosen id from LastReading
 * and repair stored values that lie past the highest constant.
 */
package cn.renvario.holy.fragments.fav.actionprovider;

import android.content.Context;
import android.view.View;

import cn.renvario.holy.pref.LastReading;

import com.actionbarsherlock.view.ActionProvider;

/**
 * 收藏夹--ActionProvider
 */
public abstract class FavActionProvider extends ActionProvider {

	public static final int SORT_LIST_TIME_ASC = 0;
	public static final int SORT_LIST_TIME_DESC = 1;
	public static final int SORT_LIST_BOOK_NAME_ASC = 2;
	public static final int SORT_LIST_BOOK_NAME_DESC = 3;
	public static final int SORT_LIST_TITLE_ASC = 4;
	public static final int SORT_LIST_TITLE_DESC = 5;
	public static final int SORT_LIST_BOOK_ORDER_ASC = 6;
	public static final int SORT_LIST_BOOK_ORDER_DESC = 7;

	/**
	 * Index i is the label for list sort id i, so the eight entries follow SORT_LIST_TIME_ASC
	 * through SORT_LIST_BOOK_ORDER_DESC in that order.
	 */
	public static final String[] SORT_LIST_TEXTS = { "收藏时间正序", "收藏时间倒序",
			"书卷名拼音正序", "书卷名拼音倒序", "收藏标题正序", "收藏标题倒序", "按圣经书卷顺序正序",
			"按圣经书卷顺序倒序" };

	public static final int SORT_TAG_NAME_ASC = 0;
	public static final int SORT_TAG_NAME_DESC = 1;
	public static final int SORT_TAG_ITEM_NUMBER_ASC = 2;
	public static final int SORT_TAG_ITEM_NUMBER_DESC = 3;

	public static final String[] SORT_TAG_TEXTS = { "标签名称正序", "标签名称倒序", "包含个数正序",
			"包含个数倒序" };

	protected OnSortSelectedListener onSortSelectedListener;

	protected Context mContext;

	public void setOnSortSelectedListener(OnSortSelectedListener listener) {
		this.onSortSelectedListener = listener;
	}

	public interface OnSortSelectedListener {
		void onSortItemSelected(int sortId);
	}

	public FavActionProvider(Context context) {
		super(context);
	}

	public static int getLast__List__SortId() {
		int ret = LastReading.getLastFav__List__SortId(1);
		// An id above 7 would index past SORT_LIST_TEXTS in getSelectItemTitle, so the stored
		// value is overwritten with 0 (time ascending) and 0 is returned.
		if (ret > SORT_LIST_BOOK_ORDER_DESC) {
			LastReading.setLastFav__List__SortId(0);
			ret = 0;
		}
		return ret;
	}

	public static int getLast__Tag__SortId() {
		int ret = LastReading.getLastFav__Tag__SortId(1);
		// Same repair for tag ids, where 3 is the highest valid one.
		if (ret > SORT_TAG_ITEM_NUMBER_DESC) {
			LastReading.setLastFav__Tag__SortId(0);
			ret = 0;
		}
		return ret;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	public abstract String getSelectItemTitle();
}
