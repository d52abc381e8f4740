/*
 * Edits one reading-plan item: its verse list, devotion text and title. The item arrives as JSON
 * in the "planItem" extra. Its comma-separated checklist becomes abbreviation-form entries in
 * mSelectedVerses, which the inner adapter shows directly. Tapping add or a row opens
 * BibleVersePicker, and onActivityResult merges the picker's answer back into that list. Saving
 * turns the list back into book-id form, copies the text fields into the item and returns it as
 * JSON with RESULT_OK before finishing.
 */
package cn.renvario.holy.fragments.plan.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.read.plan.PlanItem;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class PlanCreateContentActivity extends SherlockActivity implements
		View.OnClickListener {
	/**
	 * Verses in the abbreviation form the picker uses, in display order. The adapter reads this
	 * list instead of its own storage, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<String> mSelectedVerses = new ArrayList<String>();

	private View mAdd;
	private EditText mDevote;
	private EditText mTitle;
	private ListView mVerse;
	private SelectedVersesAdapter mAdapter;

	/**
	 * The item being edited. It is replaced by an empty PlanItem when the incoming JSON cannot be
	 * parsed, so the fields then start blank.
	 */
	private PlanItem mPlanItem;

	/**
	 * Request codes for startActivityForResult. They tell onActivityResult whether a picker result
	 * adds verses or replaces the row at "pos".
	 */
	private final int ADD_VERSE = 1;
	private final int EDIT_VERSE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.nav_reading_plans);
		actionBar.setTitle("编辑计划项目");

		setContentView(R.layout.plan_create_content);

		View v = findViewById(R.id.root);
		v.setBackgroundResource(Theme.getBackgroundResId());

		Bundle bundle = getIntent().getExtras();
		String planItemJson = bundle.getString("planItem");
		Gson gson = new Gson();
		try {
			mPlanItem = gson.fromJson(planItemJson, PlanItem.class);
		} catch (JsonSyntaxException e) {
			mPlanItem = new PlanItem();
		}

		mAdapter = new SelectedVersesAdapter(this);

		mAdd = findViewById(R.id.text_add);
		mAdd.setOnClickListener(this);

		mDevote = (EditText) findViewById(R.id.text_devote);
		mTitle = (EditText) findViewById(R.id.text_title);

		mVerse = (ListView) findViewById(R.id.list_verse);
		mVerse.setDivider(null);
		mVerse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				editSelectedVerse(pos);
			}
		});

		mVerse.setAdapter(mAdapter);

		addSelectedVerses(mPlanItem.getChecklist());
		mDevote.setText(mPlanItem.getDevotion());
		mTitle.setText(mPlanItem.getTitle());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so that repeated preparation does not inflate the delete and
		// save items twice.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.del_save, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_delete:
			// With verses selected, the item is flagged as deleted and still returned through
			// savePlanItem, so the caller can act on the flag. With none selected, savePlanItem
			// only shows its toast and the screen stays open.
			if (!mSelectedVerses.isEmpty())
				mPlanItem.markAsDel();
			savePlanItem();
			break;
		case R.id.menu_save:
			savePlanItem();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_add:
			Intent intent = new Intent(this, BibleVersePicker.class);
			startActivityForResult(intent, ADD_VERSE);
			break;
		}
	}

	private void savePlanItem() {
		// Nothing is returned while the list is empty, because getVerses yields "" in that case.
		if (getVerses() != "") {
			mPlanItem.setChecklist(toBookIds(getVerses()));
			mPlanItem.setDevotion(mDevote.getText().toString().trim());
			mPlanItem.setTitle(mTitle.getText().toString().trim());

			Gson gson = new Gson();
			String planItemJson = gson.toJson(mPlanItem);

			// The result intent carries the edited item as JSON under the same "planItem" key it
			// arrived with.
			Intent intent = new Intent(this, PlanCreateActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("planItem", planItemJson);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, "请先选择经文", Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteSelectedVerse(int position) {
		// The position comes from the minus button's tag, which is rewritten on each bind, so it
		// matches the row tapped.
		mSelectedVerses.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	private void editSelectedVerse(int pos) {
		Intent intent = new Intent(this, BibleVersePicker.class);
		// onActivityResult reads "pos" from the returned intent to find the row to replace. A
		// missing value (-1) leaves the list unchanged.
		intent.putExtra("expr", mAdapter.getItem(pos));
		intent.putExtra("pos", pos);
		startActivityForResult(intent, EDIT_VERSE);
	}

	/**
	 * 把逗号分割的经文放到选择视图里
	 */
	private void addSelectedVerses(String commaVerses) {
		if (!TextUtils.isEmpty(commaVerses)) {
			String[] toAddVerses = commaVerses.split(",");
			for (String verse : toAddVerses) {
				// A stored checklist names the book by id ("43 3:16"); the list and the picker use
				// its abbreviation ("约 3:16"). Picker results pass unchanged.
				verse = VerseIndexConverter.convertToAbbr(verse);
				// Duplicates and entries that convert to empty text are dropped, so adding "约
				// 3:16,约 3:16" gives one row.
				if (!mSelectedVerses.contains(verse) && !TextUtils.isEmpty(verse))
					mSelectedVerses.add(verse);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The picker's "约 3:16-18,诗 23" as a plan keeps it, by book id: "43 3:16-18,19 23" (the form
	 * PlanReadVerseFragment and the other plan readers parse).
	 */
	private static String toBookIds(String commaVerses) {
		String[] verses = commaVerses.split(",");
		for (int i = 0; i < verses.length; i++) {
			// Everything before the first space is the book name and is swapped for its id.
			// substring(space) keeps the space and the chapter/verse part, so "诗 23" keeps " 23".
			int space = verses[i].indexOf(' ');
			verses[i] = VerseIndexConverter.getBookIdByName(verses[i].substring(0, space)) + verses[i].substring(space);
		}
		return TextUtils.join(",", verses);
	}

	/**
	 * 获取经文
	 */
	private String getVerses() {
		String s;
		if (mSelectedVerses.size() == 0)
			s = "";
		else {
			String[] arr = mSelectedVerses.toArray(new String[mSelectedVerses
					.size()]);
			s = TextUtils.join(",", arr);
		}
		return s;
	}

	/**
	 * 从BibleVersePicker传回标记的经文列表，重新刷新到页面中
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode 0 is RESULT_CANCELED, so backing out of the picker changes nothing.
		if (resultCode != 0 && data != null) {
			if (requestCode == ADD_VERSE) {
				String verses = data.getStringExtra("verses");
				addSelectedVerses(verses);
				mAdapter.notifyDataSetChanged();

			} else if (requestCode == EDIT_VERSE) {
				String verses = data.getStringExtra("verses");
				int pos = data.getIntExtra("pos", -1);
				if (pos > -1) {
					if (verses.contains(",")) { // 如果有逗号，说明是多条经文，删去当前条目后逐条加入
						// The edited row is removed and the new verses are appended at the end, so
						// a multi-verse edit leaves its old position. Verses already listed are
						// not added again.
						mSelectedVerses.remove(pos);
						addSelectedVerses(verses);
					} else {
						// A single verse replaces the row in place and keeps its position.
						mSelectedVerses.set(pos, verses);
					}
				}
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Serves rows straight from mSelectedVerses. getView, getItem and getCount are all overridden,
	 * so the ArrayAdapter's own list and the 0 resource id are not used for display.
	 */
	class SelectedVersesAdapter extends ArrayAdapter<String> {
		public SelectedVersesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are recycled, and the ViewHolder saved as the tag spares the findViewById
			// lookups on reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.bible_picker_selected_verse_list_item, null);
				vh = new ViewHolder();
				vh.minus = (ImageView) convertView.findViewById(R.id.iv_minus);
				vh.verse = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			String verse = getItem(position);

			vh.verse.setText(verse);
			vh.verse.setTextSize(LastReading.getTextSize());
			vh.verse.setTextColor(Theme.getTextColor());

			// The tag is rewritten on each bind because a recycled view may have shown a different
			// position before.
			vh.minus.setTag(position);
			vh.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedVerse((Integer) v.getTag());
				}
			});

			return convertView;
		}

		@Override
		public String getItem(int position) {
			return mSelectedVerses.get(position);
		}

		@Override
		public int getCount() {
			return mSelectedVerses.size();
		}

		private class ViewHolder {
			ImageView minus;
			TextView verse;
		}
	}
}
