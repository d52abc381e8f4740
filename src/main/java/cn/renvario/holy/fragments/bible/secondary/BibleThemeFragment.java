/*
 * Lets the user pick a reading background from a grid and stores the choice along with a matching
 * text colour. Four public arrays are indexed by the same theme position: text colour, resource
 * name string, resource id and display name. Clicking a cell saves the background and colour
 * through Theme, sends a local ACTION_THEME_CHANGED broadcast and, if the fragment was created
 * with closeAfterSet, pops it. Drawable themes are shown as downsampled thumbnails and colour
 * themes as cell backgrounds, with a marker drawn over the current one. A static lookup maps a
 * stored name string back to its text colour.
 */
package cn.renvario.holy.fragments.bible.secondary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.pref.Theme;

public class BibleThemeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
	/**
	 * The four arrays are parallel, with 16 entries each in the same order, and must stay aligned.
	 * Index 15 is the night theme in all of them.
	 */
	public static final int[] mThemeTextColorResIds = { R.color.bible_theme_cross2, R.color.bible_theme_cross3,
			R.color.bible_theme_fish, R.color.bible_theme_worship, R.color.bible_theme_vine, R.color.bible_theme_n,
			R.color.black, R.color.black, R.color.black, R.color.black, R.color.black, R.color.black, R.color.black,
			R.color.black, R.color.black, R.color.bible_theme_night };

	/**
	 * The "drawable." or "color." prefix decides how getView renders a cell. The full string is
	 * also stored with the choice and used by getColorValueByBackgroundResIdString.
	 */
	public static final String[] Theme_ResId_Strings = { "drawable.bible_bg_cross2", "drawable.bible_bg_cross3",
			"drawable.bible_bg_fish", "drawable.bible_bg_worship", "drawable.bible_bg_vine", "drawable.bible_bg_n",
			"color.bible_theme_yellow", "color.bible_theme_cyan", "color.bible_theme_gray",
			"color.bible_theme_light_yellow", "color.bible_theme_pink", "drawable.bible_default_bg",
			"drawable.bible_wood_bg", "drawable.bible_bg_bamboo", "drawable.bible_bg_follower",
			"color.bible_theme_night_bg" };

	public static final int[] mThemeResIds = { R.drawable.bible_bg_cross2, R.drawable.bible_bg_cross3,
			R.drawable.bible_bg_fish, R.drawable.bible_bg_worship, R.drawable.bible_bg_vine, R.drawable.bible_bg_n,
			R.color.bible_theme_yellow, R.color.bible_theme_cyan, R.color.bible_theme_gray,
			R.color.bible_theme_light_yellow, R.color.bible_theme_pink, R.drawable.bible_default_bg,
			R.drawable.bible_wood_bg, R.drawable.bible_bg_bamboo, R.drawable.bible_bg_follower,
			R.color.bible_theme_night_bg };

	public static final int[] mThemeNames = { R.string.bible_theme_cross2, R.string.bible_theme_cross3,
			R.string.bible_theme_fish, R.string.bible_theme_worship, R.string.bible_theme_vine, R.string.bible_theme_n,
			R.string.bible_theme_yellow, R.string.bible_theme_cyan, R.string.bible_theme_color_gray,
			R.string.bible_theme_light_yellow, R.string.bible_theme_pink, R.string.bible_theme_scrolls,
			R.string.bible_theme_wood, R.string.bible_theme_bamboo, R.string.bible_theme_follower,
			R.string.bible_theme_night };

	private boolean mCloseAfterSet;

	private ThemesAdapter mAdapter;
	private GridView mGridView;

	private View v;

	private int mSelectionPosition;
	private int mSelectedBackgroundResId;

	public static BibleThemeFragment instance(boolean closeAfterSet) {
		BibleThemeFragment f = new BibleThemeFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("closeAfterSet", closeAfterSet);
		f.setArguments(bundle);
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_theme, null);

		// Arguments are expected from instance(). Without them this throws a NullPointerException.
		mCloseAfterSet = getArguments().getBoolean("closeAfterSet");

		mGridView = (GridView) v.findViewById(R.id.gridview);

		mSelectedBackgroundResId = Theme.getBackgroundResId();
		// The loop has no break, so the last match wins. If nothing matches, the position stays 0.
		for(int i = 0; i < mThemeResIds.length; i++) {
			if(mSelectedBackgroundResId == mThemeResIds[i]) {
				mSelectionPosition = i;
			}
		}

		mAdapter = new ThemesAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);

		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes every parallel array.
		int resId = mThemeResIds[position];
		int colorId = mThemeTextColorResIds[position];

		mSelectedBackgroundResId = resId;
		// Redraws the grid so the marker moves to the newly selected cell.
		mAdapter.notifyDataSetChanged();

		// Both the id and its name string are stored.
		Theme.setBackgroundResId(resId, Theme_ResId_Strings[position]);
		
		//更新文本颜色值
		Theme.setTextColorValue(getResources().getColor(colorId));

		//发起全局通知
		Intent intent = new Intent("ACTION_THEME_CHANGED");
		// Other screens that listen for this action refresh themselves in response to this
		// broadcast.
		App.get().sendLocalBroadcast(intent);

		if (mCloseAfterSet) {
			getPanelActivity().popContent();
		}
	}

	/**
	 * The adapter holds no items. getCount and getView read the static arrays directly, so the
	 * layout id of 0 passed to super is never inflated.
	 */
	class ThemesAdapter extends ArrayAdapter {

		public ThemesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_theme_item, null);
				vh = new ViewHolder();
				vh.image = (ImageView) convertView.findViewById(R.id.item_image);
				vh.title = (TextView) convertView.findViewById(R.id.item_text);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			int resId = mThemeResIds[position];

			if (Theme_ResId_Strings[position].startsWith("draw")) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height. For example, an
				// 800×1200 image becomes 200×300, and outWidth and outHeight then hold those
				// decoded sizes.
				opt.inSampleSize = 4;
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, opt);

				if (resId == mSelectedBackgroundResId) {
					BitmapFactory.Options opt1 = new BitmapFactory.Options();
					Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.color_picker_selected,
							opt1);

					// The marker is scaled to the thumbnail's size. The thumbnail is drawn first
					// and the marker on top, onto a fresh ARGB bitmap.
					Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, opt.outWidth, opt.outHeight, false);
					Bitmap newmap = Bitmap.createBitmap(opt.outWidth, opt.outHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(newmap);
					Drawable drawable1 = new BitmapDrawable(bitmap);
					Drawable drawable2 = new BitmapDrawable(bitmap2);
					drawable1.setBounds(0, 0, opt.outWidth, opt.outHeight);
					drawable2.setBounds(0, 0, opt.outWidth, opt.outHeight);
					drawable1.draw(canvas);
					drawable2.draw(canvas);

					vh.image.setImageBitmap(newmap);
					mSelectionPosition = position;
				} else {
					vh.image.setImageBitmap(bitmap);
				}

			} else {
				if (resId == mSelectedBackgroundResId) {
					// For colour themes the marker is the image shown over the colour background.
					// Unselected cells clear the image because a recycled view may still show an
					// old marker.
					vh.image.setImageResource(R.drawable.color_picker_selected);
					mSelectionPosition = position;
				} else {
					vh.image.setImageBitmap(null);
				}
				vh.image.setBackgroundResource(resId);
			}

			vh.title.setText(mThemeNames[position]);

			return convertView;
		}

		@Override
		public int getCount() {
			return mThemeResIds.length;
		}

		private class ViewHolder {
			ImageView image;
			TextView title;
		}
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
	}

	/**
	 * Searches the whole array without stopping early, so the last match wins. An unknown string
	 * leaves -1 and falls back to the vine colour. For example, "color.bible_theme_night_bg"
	 * matches index 15 and returns the night text colour.
	 */
	public static int getColorValueByBackgroundResIdString(String backgroundResIdString) {
		int colorValue = -1; 
		int i = 0;
		for(String s : Theme_ResId_Strings) {
			if(s.equals(backgroundResIdString)) {
				colorValue = mThemeTextColorResIds[i];
			}
			i++;
		}
		
		if(colorValue == -1) {
			return App.get().getResources().getColor(R.color.bible_theme_vine);
		}
		
		return App.get().getResources().getColor(colorValue);
	}
}
