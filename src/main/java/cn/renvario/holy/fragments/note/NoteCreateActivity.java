/*
 * Lets the user write a note linked to a set of Bible verse references, then store it as a new
 * note or as an update to an existing one. The screen is a two-page flipper: page 0 holds the
 * date, the verse label and the note text, and page 1 lists the selected verses. Verses arrive as
 * comma-joined strings, from the launching intent or from verse picker results, and are split into
 * mSelectedVerses without duplicates; the adapter renders that same list. Saving joins the list
 * back into one string, writes the note, broadcasts the change and asks for a sync.
 */
package cn.renvario.holy.fragments.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.fragments.Anims;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.fragments.method.LastMethod;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.service.sync.note.Note;
import cn.renvario.holy.util.TimeUtil;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class NoteCreateActivity extends SherlockActivity implements ISyncBroadcast,
		View.OnClickListener {

	protected View v;
	protected ViewFlipper mFlipper;
	/**
	 * 0 means the note form is shown and 1 means the verse list; the back, home and save handlers
	 * all branch on it.
	 */
	protected int mViewLevel = 0;
	static private final String PREFIX_DATE = "日期：";
	static private final String PREFIX_VERSE = "经文：";
	protected SelectedVersesAdapter mAdapter;
	protected TextView vNoteDate;
	protected ListView mListView;
	/**
	 * Backing list shared by the adapter, getVerses and the picker results; each reference is held
	 * once.
	 */
	protected final ArrayList<String> mSelectedVerses = new ArrayList<String>();
	protected TextView vNoteVerses;
	protected TextView vNoteEditText;
	protected TextView mAddVerse;
	protected View mPictureGainPanel;
	protected Button mBtnPictureGainTake;
	protected Button mBtnPictureGainSelect;
	protected Button mBtnPictureGainCancel;
	protected int mMethod = LastMethod.getPlan();
	/**
	 * Read from the "isEditMode" extra; it picks the title, whether bindData runs, and whether
	 * save updates or inserts.
	 */
	protected boolean mIsEditMode = false;
 

	private void showNoteCreateView() {
		mViewLevel = 0;
		
		// The label refresh runs when the form page has finished sliding in, so verse edits made
		// on the list page, which don't refresh the label themselves, show up on return.
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//regard this as this.onPageSelected
				reloadVerses();
			}
		};
		Animation in = Anims.inFromLeftAnimation();
		in.setAnimationListener(listener);
		Animation out = Anims.outToRightAnimation();
		
		mFlipper.setInAnimation(in);
		mFlipper.setOutAnimation(out);
		mFlipper.showPrevious();
		
	}

	private void showSelectedVersesView() {
		mViewLevel = 1;
		mFlipper.setInAnimation(Anims.inFromRightAnimation());
		mFlipper.setOutAnimation(Anims.outToLeftAnimation());
		mFlipper.showNext();
	}

	/**
	 * Joins the list with commas, e.g. ["Gal 1:1","Gal 1:3"] gives "Gal 1:1,Gal 1:3"; an empty
	 * list gives "". This is the same form addSelectedVerses splits.
	 */
	public String getVerses() {
		String verses = "";
		if(mSelectedVerses.size() == 0) {
			verses = "";
		}
		else {
			String [] arr = mSelectedVerses.toArray(new String[mSelectedVerses.size()]);
			verses = TextUtils.join(",", arr);
		}
		return verses;
	}
	
	public void reloadVerses(){
		vNoteVerses.setText( PREFIX_VERSE + getVerses() );
	}
	
	public String getDate() {
		return TimeUtil.getCurrentDate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning on cancel or on missing data keeps a blank entry out of the list.
		if (resultCode == Activity.RESULT_CANCELED //
				|| data == null) // 注意这条就这样用户的点击取消就不会弄个空行出来
			return;

		if (requestCode == 1) {// 添加新经文
			String verses = data.getStringExtra("verses");
			addSelectedVerses(verses);
			mAdapter.notifyDataSetChanged();
		} else if (requestCode == 2) {// 修改经文
			String verses = data.getStringExtra("verses");
			// Defaults to -1 when the picker sends no position, and then the list is left
			// unchanged.
			int pos = data.getIntExtra("pos", -1);
			if(pos > -1) {
				// A multi-verse result removes the old entry and appends the new ones at the end,
				// skipping any already present; e.g. with [A,B], editing A to "C,B" gives [B,C].
				if(verses.contains(",")) { // 如果用户输入的是多节经文
					mSelectedVerses.remove(pos);
					addSelectedVerses(verses);
				} else {
					// A single verse replaces the entry in place.
					mSelectedVerses.set(pos, verses);
				}
			}
			// The label is not refreshed here; it updates when the form page slides back in.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		mIsEditMode = intent.getBooleanExtra("isEditMode", false);
		setTitle( (mIsEditMode ? "编辑" : "创建") + "笔记");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.note_create);
		v = findViewById(R.id.root);
		v.setBackgroundResource(Theme.getBackgroundResId());
		mFlipper = (ViewFlipper) v.findViewById(R.id.view_flipper);
		
		vNoteDate = (TextView) findViewById(R.id.note_date);
		vNoteVerses = (TextView) findViewById(R.id.note_verses);
		vNoteVerses.setOnClickListener(this);
		vNoteEditText = (TextView) findViewById(R.id.note_edit_text);
		mAddVerse = (TextView) v.findViewById(R.id.add_verses);
		mAddVerse.setTextSize(LastReading.getTextSize());
		mAddVerse.setTextColor(Theme.getTextColor());
		mAddVerse.setOnClickListener(this);
		mListView = (ListView) v.findViewById(R.id.verses_list);
		// Created before the intent verses are added, because addSelectedVerses notifies this
		// adapter.
		mAdapter = new SelectedVersesAdapter(this);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				editSelectedVerse(pos);
			}
		});
		
		// Any "verses" extra preloads the list, in create and edit mode alike.
		if(intent != null && intent.getExtras() != null) {
			String commaVerses = intent.getExtras().getString("verses");
			addSelectedVerses(commaVerses);
		}
		
		mPictureGainPanel = findViewById(R.id.picture_get_panel);

		mBtnPictureGainTake = (Button) mPictureGainPanel
				.findViewById(R.id.btn_picture_gain_take);
		mBtnPictureGainTake.setOnClickListener(this);

		mBtnPictureGainSelect = (Button) mPictureGainPanel
				.findViewById(R.id.btn_picture_gain_select);
		mBtnPictureGainSelect.setOnClickListener(this);

		mBtnPictureGainCancel = (Button) mPictureGainPanel
				.findViewById(R.id.btn_picture_gain_cancel);
		mBtnPictureGainCancel.setOnClickListener(this);

		// Shows today's date; in edit mode bindData replaces it with the stored date.
		vNoteDate.setText( PREFIX_DATE + getDate() );

		if (mIsEditMode) {
			bindData();
		}
	}
	
	/**
	 * Fills the form from the intent only when the raw note text is non-empty; otherwise the form
	 * keeps today's date and the label built from the list.
	 */
	private void bindData() {

		final String date = getIntent().getStringExtra("date");
		final String commaVerses = getIntent().getStringExtra("verses");
		final String raw = getIntent().getStringExtra("noteRaw");// 笔记的标题和内容的raw
		if (TextUtils.isEmpty(raw)) {
			return;
		}
		vNoteDate.setText( PREFIX_DATE + date);
		// The label uses the raw extra string, while the list already holds the same values split
		// in onCreate.
		vNoteVerses.setText( PREFIX_VERSE + commaVerses);
		vNoteEditText.setText(raw);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_verses:
			showSelectedVersesView();
			break;
		case R.id.add_verses:
			Intent intent = new Intent(this, BibleVersePicker.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Empty note text only shows a toast and keeps the screen open; otherwise the note is written
	 * from the text and the joined verse list.
	 */
	public void save() {
		boolean result = true;
		String resultInfo = null;
		if (TextUtils.isEmpty(vNoteEditText.getText().toString())) {
			resultInfo = "请输入笔记内容 :)";
			Toast.makeText(this, resultInfo,
					Toast.LENGTH_LONG).show();
		} else {

			final String content = vNoteEditText.getText().toString();
			final String verses = getVerses();
			if (mIsEditMode) {
				final int noteId = getIntent().getIntExtra("noteId", -1);

				// Without a noteId nothing is written and an error dialog is shown.
				if (noteId == -1) {
					new AlertDialog.Builder(this)
							.setTitle("保存笔记发生错误")
							.setMessage("可以联系support@mail.example看看有没有解决方案")
							.setPositiveButton("知道了", null).show();
					return;
				}

				// The loaded record keeps its other fields; only the verses, text, summary, device
				// id and method are overwritten.
				Note note = NoteAccessor.get(noteId);
				
				note.setMethod(0);
				note.setVerses(verses);
				note.setRaw(content);
				note.setSummary(Note.parseTitle(content));
				note.setDeviceId(App.get().getTelephonyDeviceId());
				result = NoteAccessor
						.update(note);
				if (result) {
					LastReading.setLastEditNoteID(noteId);
				}
			} else {
				Note note = new Note();
				note.setMethod(0);
				note.setVerses(verses);
				note.setRaw(content);
				note.setSummary(Note.parseTitle(content));
				note.setDeviceId(App.get().getTelephonyDeviceId());
				
				// The returned id is cast to int, and a negative id counts as a failed insert.
				int insertedId = (int) NoteAccessor.save( note );
				result = insertedId > -1;
				if (result) {
					LastReading.setLastEditNoteID(insertedId);
				}
			}

			if (result) {
				// The action string tells listeners whether a note was added or modified; finish
				// runs only after success, so a failed save keeps the user's input.
				Intent intent = new Intent(mIsEditMode ? "LOCAL_NOTE_MOD" : "LOCAL_NOTE_ADD");
				App.get().sendLocalBroadcast(intent);
				App.get().syncNote();	// 尝试同步
				finish();
			} else {
				MobclickAgent.reportError(this, "NoteCreateActivity：" + resultInfo);
				new AlertDialog.Builder(this)
						.setTitle("保存笔记发生错误")
						.setMessage("可以联系support@mail.example看看有没有解决方案")
						.setPositiveButton("知道了", null).show();
			}
		}
	}
	
	/**
	 * Removes by list position, so the adapter must be notified before other rows are tapped.
	 */
	private void deleteSelectedVerse(int position) {
		mSelectedVerses.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Passes the current reference as "expr" and its position as "pos"; the picker has to send
	 * "pos" back for the request code 2 branch to change anything.
	 */
	private void editSelectedVerse(Integer pos) {
		Intent intent = new Intent(this, BibleVersePicker.class);
		intent.putExtra("expr", mAdapter.getItem(pos));
		intent.putExtra("pos", pos);
		startActivityForResult(intent, 2);
	}
	
	// -> "Gal 1:1,Gal 1:3,Gal 3:4"

	private void addSelectedVerses(String commaVerses) {
		// Splits e.g. "Gal 1:1,Gal 1:3,Gal 1:1" into two entries, skipping duplicates and empty
		// pieces from input such as "a,,b"; null or empty input changes nothing and leaves the
		// label as it was.
		if(!TextUtils.isEmpty(commaVerses)) {
			String [] toAddVerses = commaVerses.split(",");
			for (String verse : toAddVerses) {
				if( !mSelectedVerses.contains(verse) && !TextUtils.isEmpty(verse))
					mSelectedVerses.add(verse);
			}
			// 刷新列表
			mAdapter.notifyDataSetChanged();
			reloadVerses();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// On the list page both home and save return to the form instead of leaving or saving.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mViewLevel == 0)
				finish();
			else if (mViewLevel == 1) {
				showNoteCreateView();
			}
			result = true;
			break;
		case R.id.menu_save:
			if (mViewLevel == 0)
				save();
			else if (mViewLevel == 1) {
				showNoteCreateView();
			}
			result = true;
			
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back on the list page also returns to the form rather than closing the screen.
		if (mViewLevel == 1) {
			showNoteCreateView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops repeated menu preparation from stacking duplicate save items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Built with no backing array; getItem and getCount read mSelectedVerses directly, so changes
	 * to that list only need a notify.
	 */
	class SelectedVersesAdapter extends ArrayAdapter<String> {
		public SelectedVersesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if(convertView == null) {
				// Rows are inflated only when no recycled view is given; a recycled row reuses its
				// stored holder.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_picker_selected_verse_list_item, null);
				vh = new ViewHolder();
				vh.minus = (ImageView) convertView.findViewById(R.id.iv_minus);
				vh.verse = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}
			String verse = getItem(position);
			vh.verse.setText(verse);
			
			// 设置样式
			vh.verse.setTextSize(LastReading.getTextSize());
			vh.verse.setTextColor(Theme.getTextColor());
			
			// Re-tagged on every bind, since a recycled row may have shown another position; the
			// click then deletes the row currently bound.
			vh.minus.setTag(position);// 保留删除对应的item 位置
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
