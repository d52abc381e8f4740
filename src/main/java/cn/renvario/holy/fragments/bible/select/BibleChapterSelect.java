/*
 * A frameless dialog that shows the chapters of the book last read as a numbered grid. GetData
 * loads that book's metadata through a Chapter built from PanelActivity's Bible database. It
 * creates one entry per chapter and, as a side effect, fills the book name header, so it must run
 * after vBookName is found. Tapping a chapter sends BIBLE_CHAPTER_SELECT_TO_BIBLE with the book
 * and chapter to PanelActivity, then closes the dialog. The root view is registered with
 * PanelActivity while the view exists and cleared in onDestroyView.
 */
package cn.renvario.holy.fragments.bible.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BibleChapterSelect extends SherlockDialogFragment implements IBridgeIntent, AdapterView.OnItemClickListener, View.OnClickListener {

	private GridView vGridView;
	private TextView vBookName;
	private View v;
	private View vClose, vVoiceNav;
	/**
	 * A value of 2 shows the book's nameEn; any other value, including 3, uses the Chinese name
	 * table.
	 */
	private int mLanguage;

	public BibleChapterSelect() {
		mLanguage = LastReading.getLanguage();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.bible_book_select_window);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.bible_chapter_select, container);
		if (Theme.getBackgroundResId() == R.color.bible_theme_night_bg) {
			v.setBackgroundResource(R.drawable.bible_bg_vine);
		} else {
			v.setBackgroundResource(Theme.getBackgroundResId());
		}
		vClose = v.findViewById(R.id.close);
		vVoiceNav = v.findViewById(R.id.voice_nav);
		vClose.setOnClickListener(this);
		vVoiceNav.setOnClickListener(this);
		
		// vBookName is looked up here, before GetData runs in the adapter constructor below,
		// because GetData writes to it.
		vBookName = (TextView) v.findViewById(R.id.book);

		vGridView = (GridView) v.findViewById(R.id.grid);
		vGridView.setBackgroundResource(Theme.getBackgroundResId());
		// SimpleAdapter shows each Integer under "chapter" as text in R.id.chapter.
		SimpleAdapter adapter = new SimpleAdapter(getSherlockActivity(), GetData(), R.layout.bible_chapter_select_item, new String[] { "chapter" }, new int[] { R.id.chapter });

		vGridView.setAdapter(adapter);
		vGridView.setOnItemClickListener(this);

		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			panelActivity.setDialogFragmentRootView(v);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
		if (panelActivity != null) {
			panelActivity.setDialogFragmentRootView(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		v.setBackgroundColor(getResources().getColor(R.color.pressed));
		Intent intent = new Intent("BIBLE_CHAPTER_SELECT_TO_BIBLE");
		// The book is read from LastReading at tap time, not when the grid was built.
		intent.putExtra("book", LastReading.getBook());
		// Position 0 is chapter 1.
		intent.putExtra("chapter", position + 1);
		handleBridgeIntent(intent);
		dismiss();
	}

	private ArrayList<Map<String, Object>> GetData() {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		BibleDBHelper dbHelper = ((PanelActivity) getSherlockActivity()).getBibleDb();
		// Chapter 1 is loaded only to reach the book's data, chapterCount and id.
		Chapter chapter = new Chapter(dbHelper, LastReading.getBook(), 1, "", null);
		// A chapterCount of 50 yields entries 1 to 50, and a count of 0 yields an empty grid.
		for (int i = 0; i < chapter.book.chapterCount; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("chapter", i + 1);
			data.add(map);
		}
		vBookName.setText(mLanguage == 2 ? chapter.book.nameEn : VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[chapter.book.id]);
		return data;
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
		((PanelActivity) getSherlockActivity()).handleBridgeIntent(intent);
	}

	@Override
	public void onClick(View v) {
		// The close button dismisses the dialog, and the voice button opens the voice dialog at
		// once while its pressed background reverts after 250 ms, the same as in BibleBookSelect.
		if (v == vClose) {
			vClose.setBackgroundResource(R.drawable.vpi__tab_selected_pressed_holo);
			dismiss();
		}else if (v == vVoiceNav) {
			vVoiceNav.setBackgroundResource(R.drawable.vpi__tab_selected_pressed_holo);
			vVoiceNav.postDelayed(new Runnable() {
				@Override
				public void run() {
					vVoiceNav.setBackgroundResource(R.drawable.transparent);
				}
			}, 250);

			PanelActivity panelActivity = (PanelActivity) getSherlockActivity();
			panelActivity.showVoiceNavDialog();
		}
	}

}
