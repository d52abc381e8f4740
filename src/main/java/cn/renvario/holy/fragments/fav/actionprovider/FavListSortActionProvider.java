/*
 * Shows the eight list sort orders as a submenu, marks the saved one with a leading "* ", and on a
 * click saves the item id as the new sort id and passes it to the listener. The static sort
 * reorders a list of favourites in place by whichever id is saved when it runs, so it must run
 * after the click has stored the choice. Title sorting reads the pinyin text cached in each
 * favourite's _titlePY, which sort fills in first.
 */
package cn.renvario.holy.fragments.fav.actionprovider;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.renvario.holy.App;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.read.fav.Fav;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.PyConverter;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 收藏夹按列表进行排序
 */
public class FavListSortActionProvider extends FavActionProvider implements
		MenuItem.OnMenuItemClickListener {

	public FavListSortActionProvider(Context context) {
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
		// Clearing first keeps items from piling up each time the submenu is prepared again.
		subMenu.clear();
		int selectId = getLast__List__SortId();
		for (int i = 0; i < FavActionProvider.SORT_LIST_TEXTS.length; i++) {
			// Item id and order both equal i, and onMenuItemClick later stores that id as the sort
			// id.
			subMenu.add(
					0,
					i,
					i,
					selectId == i ? "* " + FavActionProvider.SORT_LIST_TEXTS[i]
							: FavActionProvider.SORT_LIST_TEXTS[i])
					.setOnMenuItemClickListener(this);
		}
	}

	@Override
	public String getSelectItemTitle() {
		return FavActionProvider.SORT_LIST_TEXTS[getLast__List__SortId()];
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Saved before notifying, so a listener that calls sort sees the new id; returning true
		// marks the click as handled.
		LastReading.setLastFav__List__SortId(item.getItemId());
		if (onSortSelectedListener != null) {
			onSortSelectedListener.onSortItemSelected(item.getItemId());
		}
		return true;
	}

	public static void sort(List<Fav> favs) {
		PyConverter.init(App.get());
		// Fills in pinyin from the start of the list and stops at the first favourite whose
		// _titlePY is already set.
		for (Fav fav : favs) {
			if (!TextUtils.isEmpty(fav._titlePY)) {
				break;
			}
			if (!TextUtils.isEmpty(fav.getTitle())) {
				fav._titlePY = PyConverter.cn2Spell(fav.getTitle());
			} else {
				// 以1命名，ASC排序，在最前，DESC排序，在最后
				fav._titlePY = "1";
			}
		}
		int sortId = FavActionProvider.getLast__List__SortId();
		switch (sortId) {
		case FavActionProvider.SORT_LIST_TIME_ASC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					int ret = 0;
					// If either timestamp is null the pair counts as equal.
					if (rhs.getTimestamp() != null
							&& lhs.getTimestamp() != null) {
						ret = lhs.getTimestamp().compareTo(rhs.getTimestamp());
					}
					return ret;
				}
			});
			break;
		case FavActionProvider.SORT_LIST_TIME_DESC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					int ret = 0;
					if (rhs.getTimestamp() != null
							&& lhs.getTimestamp() != null) {
						ret = rhs.getTimestamp().compareTo(lhs.getTimestamp());
					}
					return ret;
				}
			});
			break;
		case FavActionProvider.SORT_LIST_BOOK_NAME_ASC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					// Orders by the strings VerseIndexConverter.convertToPy returns for each
					// verse, using String.compareTo.
					return VerseIndexConverter.convertToPy(lhs.getVerse())
							.compareTo(
									VerseIndexConverter.convertToPy(rhs
											.getVerse()));
				}
			});
			break;
		case FavActionProvider.SORT_LIST_BOOK_NAME_DESC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					return VerseIndexConverter.convertToPy(rhs.getVerse())
							.compareTo(
									VerseIndexConverter.convertToPy(lhs
											.getVerse()));
				}
			});
			break;
		case FavActionProvider.SORT_LIST_TITLE_ASC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					return lhs._titlePY.compareTo(rhs._titlePY);
				}
			});
			break;
		case FavActionProvider.SORT_LIST_TITLE_DESC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					return rhs._titlePY.compareTo(lhs._titlePY);
				}
			});
			break;
		case FavActionProvider.SORT_LIST_BOOK_ORDER_ASC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					return compareBookOrder(lhs.getVerse(), rhs.getVerse());
				}
			});
			break;
		case FavActionProvider.SORT_LIST_BOOK_ORDER_DESC:
			Collections.sort(favs, new Comparator<Fav>() {
				@Override
				public int compare(Fav lhs, Fav rhs) {
					return compareBookOrder(rhs.getVerse(), lhs.getVerse());
				}
			});
			break;
		}
	}

	/**
	 * Bible order of two verse expressions "<book> <chapter>:<verses>": book, chapter, then the
	 * verses, each compared as a number ("9 1:1" before "10 1:1").
	 */
	private static int compareBookOrder(String lhs, String rhs) {
		// Splitting on space, colon, comma or hyphen turns "1 2:3-5" into 1, 2, 3, 5; any part
		// that is not a whole number makes Integer.valueOf throw NumberFormatException.
		String[] l = lhs.split("[ :,-]"), r = rhs.split("[ :,-]");
		for (int i = 0; i < l.length && i < r.length; i++) {
			int ret = Integer.valueOf(l[i]).compareTo(Integer.valueOf(r[i]));
			if (ret != 0) {
				return ret;
			}
		}
		// When one list of numbers is a prefix of the other, the shorter comes first: "1 2:3"
		// against "1 2:3-5" gives 3 - 4 = -1.
		return l.length - r.length;
	}
}
