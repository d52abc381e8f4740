/*
 * Screen that lists up to DB_MAX_COUNT recent reading-history entries, using the theme's
 * background, the theme's text color and the reader's text size. More mode is turned off, so every
 * loaded entry gets its own row. Tapping an entry returns its verse expression as the "verseExpr"
 * extra and closes the screen.
 */
package cn.renvario.holy.fragments.bible.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.adapter.ReadHistoryAdapter;
import cn.renvario.holy.model.read.history.SimpleHistory;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class HistoryActivity extends SherlockActivity implements OnItemClickListener {
	
	/**
	 * <ul>
	 *   <li>[extras] verseExpr: String, 经文位置表达</li>
	 * </ul>
	 */
	public final static int REQUEST_CODE_HISTORY_ITEM = 9999;
	private ReadHistoryAdapter mAdapter;
	private ListView vListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("圣经翻阅历史");
		
		setContentView(R.layout.bible_history_activity);

		vListView = (ListView) findViewById(R.id.lv_history);
		vListView.setBackgroundResource(Theme.getBackgroundResId());
		
		mAdapter = new ReadHistoryAdapter(this);
		mAdapter.setTextAppearance(Theme.getTextColor(), LastReading.getTextSize());
		// With more mode off, getCount reports every loaded entry and no footer appears, so each
		// clicked position maps to a real item.
		mAdapter.setMoreMode(false);
		vListView.setAdapter(mAdapter);
		vListView.setOnItemClickListener(this);
		
		loadData();
	}
	
	private void loadData() {
		ArrayList<SimpleHistory> histories = SimpleHistory.getLatestSimpleHistory(ReadHistoryAdapter.DB_MAX_COUNT);
		// Clearing first ensures a reload never duplicates entries.
		mAdapter.clear();
		for (SimpleHistory h : histories) {
			mAdapter.add(h);
		}
		
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SimpleHistory history = mAdapter.getItem(position);
		// The request-code constant is also used as the result code, so callers must compare the
		// result code against it and not against RESULT_OK.
		setResult(REQUEST_CODE_HISTORY_ITEM, new Intent().putExtra("verseExpr", history.verseLoc));
		finish();
	}
	
}
