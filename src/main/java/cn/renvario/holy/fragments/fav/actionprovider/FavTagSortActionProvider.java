/*
 * Offers the four tag orders as a submenu, marks the saved one with "* ", stores a clicked item's
 * id through LastReading and forwards it to the listener. The static sort reorders tags in place
 * by the saved id, either by item count or by the pinyin of the tag name cached in each tag's py
 * field. Item ids equal array positions, which equal the SORT_TAG_ constants, so the stored id
 * selects both the label and the comparator.
 */
package cn.renvario.holy.fragments.fav.actionprovider;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.renvario.holy.App;
import cn.renvario.holy.model.read.fav.FavTag;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.PyConverter;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 收藏夹按标签分类进行排序
 */
public class FavTagSortActionProvider extends FavActionProvider implements
		MenuItem.OnMenuItemClickListener {

	public FavTagSortActionProvider(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		int selectId = getLast__Tag__SortId();
		for (int i = 0; i < FavActionProvider.SORT_TAG_TEXTS.length; i++) {
			subMenu.add(
					0,
					i,
					i,
					selectId == i ? "* " + FavActionProvider.SORT_TAG_TEXTS[i]
							: FavActionProvider.SORT_TAG_TEXTS[i])
					.setOnMenuItemClickListener(this);
		}
	}

	@Override
	public String getSelectItemTitle() {
		return FavActionProvider.SORT_TAG_TEXTS[getLast__Tag__SortId()];
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		LastReading.setLastFav__Tag__SortId(item.getItemId());
		// The listener is optional; the id is saved even when none is set.
		if (onSortSelectedListener != null) {
			onSortSelectedListener.onSortItemSelected(item.getItemId());
		}
		return true;
	}

	public static void sort(List<FavTag> favTags) {
		PyConverter.init(App.get());
		// Converts names from the start of the list and stops at the first tag that already has
		// py, which the name comparators then read.
		for (FavTag favTag : favTags) {
			if (!TextUtils.isEmpty(favTag.py)) {
				break;
			}
			favTag.py = PyConverter.cn2Spell(favTag.name);
		}
		int sortId = FavActionProvider.getLast__Tag__SortId();
		switch (sortId) {
		case FavActionProvider.SORT_TAG_ITEM_NUMBER_ASC:
			Collections.sort(favTags, new Comparator<FavTag>() {
				@Override
				public int compare(FavTag lhs, FavTag rhs) {
					// Smallest count first, using the number field's own compareTo; the DESC case
					// swaps the operands.
					return lhs.number.compareTo(rhs.number);
				}
			});
			break;
		case FavActionProvider.SORT_TAG_ITEM_NUMBER_DESC:
			Collections.sort(favTags, new Comparator<FavTag>() {
				@Override
				public int compare(FavTag lhs, FavTag rhs) {
					return rhs.number.compareTo(lhs.number);
				}
			});
			break;
		case FavActionProvider.SORT_TAG_NAME_ASC:
			Collections.sort(favTags, new Comparator<FavTag>() {
				@Override
				public int compare(FavTag lhs, FavTag rhs) {
					// A tag whose py is still null at this point would throw here, since the loop
					// above may stop before reaching it.
					return lhs.py.compareTo(rhs.py);
				}
			});
			break;
		case FavActionProvider.SORT_TAG_NAME_DESC:
			Collections.sort(favTags, new Comparator<FavTag>() {
				@Override
				public int compare(FavTag lhs, FavTag rhs) {
					return rhs.py.compareTo(lhs.py);
				}
			});
			break;
		}
	}
}
