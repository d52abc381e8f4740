/*
 * A grid page listing books 40 to 66, each cell showing an abbreviation and a name from the
 * VerseIndexConverter tables, coloured by book group. The language is read from LastReading once,
 * in the constructor, so getData uses the language current when the fragment was created. Tapping
 * a cell sends a BIBLE_BOOK_SELECT_TO_BIBLE intent for chapter 1 of that book through
 * PanelActivity, then dismisses the parent when it is a BibleBookSelect.
 */
package cn.renvario.holy.fragments.bible.select;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BibleBookSelectNt extends BaseFragment implements IBridgeIntent, AdapterView.OnItemClickListener {

	private GridView vGridView;
	private View v;
	/**
	 * A value of 2 gives English abbreviations and names; 3 gives Chinese abbreviations with
	 * English names; any other value gives Chinese for both.
	 */
	private int mLanguage;

	public BibleBookSelectNt() {
		super();
		mLanguage = LastReading.getLanguage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated with a null root and returned, so the fragment manager attaches it.
		v = inflater.inflate(R.layout.bible_book_select_tm, null);
		v.setBackgroundResource(Theme.getBackgroundResId());
		vGridView = (GridView) v.findViewById(R.id.grid);

		// The keys "abbr" and "name" map to R.id.abbr and R.id.name in that order; getView below
		// rebinds the text itself through a ViewHolder.
		SimpleAdapter adapter = new SimpleAdapter(getPanelActivity(), getData(), R.layout.bible_book_select_item, new String[] { "abbr", "name" }, new int[] { R.id.abbr,
				R.id.name }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					// super.getView is called only to inflate a new cell; recycled cells skip it,
					// so the text and colour are set below on both paths.
					convertView = super.getView(position, convertView, parent);
					holder = new ViewHolder();
					holder.abbr = (TextView) convertView.findViewById(R.id.abbr);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Grid position 0 maps to book 40; for example position 4 gives 44, which takes
				// the cyan branch. The final vine branch is reached only for positions outside
				// 0..26, which getData never produces.
				int book = position + 40;

				if (book >= 40 && book <= 43) { //四福音书
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_worship));
				} else if (book >= 44 && book <= 44) { //教会历史书籍
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_cyan));
				} else if (book >= 45 && book <= 57) { //保罗书信
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_pink));
				} else if (book >= 58 && book <= 65) { //普通书信
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_light_yellow));
				} else if (book >= 66 && book <= 66) { //预示未来书籍
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_gray));
				} else {
					convertView.setBackgroundColor(getResources().getColor(R.color.bible_theme_vine));
				}

				// This cast holds because getData puts a HashMap in every row.
				HashMap<String, String> data = (HashMap<String, String>) getItem(position);
				holder.abbr.setText(data.get("abbr"));
				holder.name.setText(data.get("name"));

				return convertView;
			}

		};

		vGridView.setAdapter(adapter);
		vGridView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The pressed colour stays on the cell until getView repaints it.
		v.setBackgroundColor(getResources().getColor(R.color.pressed));
		Intent intent = new Intent("BIBLE_BOOK_SELECT_TO_BIBLE");
		// Tapping the first cell sends book 40, chapter 1.
		intent.putExtra("book", position + 40);
		intent.putExtra("chapter", 1);
		handleBridgeIntent(intent);
		Fragment f = getParentFragment();
		// instanceof is false for null as well, so only a BibleBookSelect parent is dismissed.
		if (f != null && f instanceof BibleBookSelect)
			((BibleBookSelect) f).dismiss();
	}

	private ArrayList<Map<String, String>> getData() {
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// Book numbers index the tables directly, producing 27 rows for books 40 through 66.
		for (int i = 40; i <= 66; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("abbr", (mLanguage == 2) ? VerseIndexConverter.EN_BIBLE_BOOK_ABBR[i]
					: VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[i]);
			map.put("name", (mLanguage == 2) ? VerseIndexConverter.EN_BIBLE_BOOK_NAME[i]
					: ((mLanguage == 3) ? VerseIndexConverter.EN_BIBLE_BOOK_NAME[i]
							: VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[i]));
			data.add(map);
		}
		return data;
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
		((PanelActivity) getSherlockActivity()).handleBridgeIntent(intent);
	}

	public final class ViewHolder {
		public TextView abbr;
		public TextView name;
	}

}
