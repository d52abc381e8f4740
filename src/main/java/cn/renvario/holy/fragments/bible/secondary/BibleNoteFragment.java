/*
 * Hosts a single-note editor beside the Bible reader: text typed into a lined edit field is saved
 * through NoteAccessor, either updating the note whose id LastReading holds as the last-edited
 * note or inserting a new one. isEditMode is the shared lookup: it reads that id and loads the
 * note into mLastEditNote, so refresh, save and the broadcast receiver all depend on LastReading
 * being kept current after each save. Saves announce themselves with local LOCAL_NOTE_ADD or
 * LOCAL_NOTE_MOD broadcasts flagged as coming from this fragment, and the receiver ignores flagged
 * ones while reacting to note changes made elsewhere. A save dialog offers three follow-ups: keep
 * editing, start a new note, or open the note list.
 */
package cn.renvario.holy.fragments.bible.secondary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.bible.picker.BibleVersePicker;
import cn.renvario.holy.fragments.note.NoteFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.service.sync.note.Note;
import cn.renvario.holy.util.TimeUtil;
import cn.renvario.holy.view.LineEditText;

public class BibleNoteFragment extends BaseFragment implements ISyncBroadcast, IBridgeIntent,
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private LineEditText vNote;
	private View v, vTopBar, vSave, vAddVerse;

	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts sent by save carry this flag, so the fragment does not reload over its
			// own saves.
			boolean isFromBibleNoteFragment = intent.getBooleanExtra(
					"isFromBibleNoteFragment", false);

			if (!isFromBibleNoteFragment) {
				final String action = intent.getAction();

				if ("LOCAL_NOTE_ADD".equals(action) || "LOCAL_NOTE_MOD".equals(action)
						|| "LOCAL_NOTE_DEL".equals(action)) {
					// Text that differs from the stored version is unsaved, so it is kept, still
					// tied to the note it was typed into.
					String stored = mLastEditNote != null ? mLastEditNote.getRaw() : "";
					if (TextUtils.equals(vNote.getText().toString(), stored)) {
						reset();
						refresh();
					} else {
						// Writing the id back, or the empty marker when no note is loaded, keeps
						// the next isEditMode lookup pointed at the note the unsaved text belongs
						// to.
						LastReading.setLastEditNoteID(mLastEditNote != null ? mLastEditNote.getId() : LastReading.LAST_EDIT_NOTE_ID_EMPTY);
					}
				}
			}
		}
	};

	/**
	 * Reports whether the last-edited id names a note still in the store, loading it into
	 * mLastEditNote as a side effect. When the id is the empty marker the field is left as it was;
	 * when the id is set but the lookup returns null, the field becomes null.
	 */
	private boolean isEditMode() {
		boolean r = false;

		// edit mode
		int lastEditNoteId = LastReading.getLastEditNoteID();
		if (lastEditNoteId != LastReading.LAST_EDIT_NOTE_ID_EMPTY) {
			mLastEditNote = NoteAccessor.get(lastEditNoteId);

			if (mLastEditNote != null) {
				r = true;
			}
		}

		return r;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.bible_note, null);
		vNote = (LineEditText) v.findViewById(R.id.et_bible_note);

		vTopBar = v.findViewById(R.id.bible_note_top_bar);

		vSave = v.findViewById(R.id.bible_note_save);
		vSave.setOnClickListener(this);

		vAddVerse = v.findViewById(R.id.bible_note_inset_verse);
		vAddVerse.setOnClickListener(this);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getPanelActivity());

		IntentFilter filter = new IntentFilter();
		filter.addAction("LOCAL_NOTE_ADD");
		filter.addAction("LOCAL_NOTE_MOD");
		filter.addAction("LOCAL_NOTE_DEL");

		// Registered here and unregistered in onDestroyView, so the receiver lives only as long as
		// the view.
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// refresh runs 150 ms later through vNote's message queue rather than during
		// onActivityCreated itself.
		vNote.postDelayed(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		}, 150);
	}

	@Override
	public void onDestroyView() {
		// Any exception from unregistering is swallowed so teardown still reaches
		// super.onDestroyView.
		try {
			if (mLocalBroadcastManager != null) {
				mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}

		super.onDestroyView();
	}

	/**
	 * Loads only when an edit id is set; otherwise the editor text is left untouched, so callers
	 * wanting a blank page call reset first.
	 */
	private void refresh() {
		if (isEditMode()) {
			bindEditNote();
		}
	}

	/**
	 * mLastEditNote must be cleared here because isEditMode does not clear it when the stored id
	 * is empty.
	 */
	private void reset() {
		mLastEditNote = null;
		vNote.setText("", TextView.BufferType.EDITABLE);
	}

	/**
	 * The note bound to the editor, or null for text not yet saved; reloaded on every isEditMode
	 * call.
	 */
	private Note mLastEditNote;

	private void bindEditNote() {

		if (mLastEditNote != null) {
			String content = mLastEditNote.getRaw();

			// Each time an existing note is bound, the top bar shows for 2500 ms and then hides.
			vNote.setText(content);

			if (vTopBar != null) {
				vTopBar.setVisibility(View.VISIBLE);
				vTopBar.postDelayed(new Runnable() {

					@Override
					public void run() {
						vTopBar.setVisibility(View.GONE);
					}
				}, 2500);
			}
		}
	}

	/**
	 * Set the first time onPageSelected shows the top bar, so page changes show it at most once
	 * per fragment instance.
	 */
	private boolean isTiped;

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		// Unlike bindEditNote, this path is gated by isTiped and also rechecks vTopBar inside the
		// delayed hide.
		if (!isTiped && isEditMode() && vTopBar != null) {

			isTiped = true;

			vTopBar.setVisibility(View.VISIBLE);
			vTopBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (vTopBar != null) {
						vTopBar.setVisibility(View.GONE);
					}
				}
			}, 2500);
		}
	}

	@Override
	public void handleBridgeIntent(Intent intent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bible_note_inset_verse:
			final Intent intent = new Intent(getPanelActivity(), BibleVersePicker.class);
			// Request code 1 is the value onActivityResult matches to insert the picked verses.
			startActivityForResult(intent, 1);

			break;
		case R.id.bible_note_save:
			showSaveDialog();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode 0 is Activity.RESULT_CANCELED, so a cancelled picker inserts nothing.
		if (resultCode != 0 && data != null) {
			if (requestCode == 1) {
				final String verses = data.getStringExtra("verses");

				vNote.insertText(verses);
			}
		}
	}

	public String getDate() {
		return TimeUtil.getCurrentDate();
	}

	private void showSaveDialog() {
		// Empty text only shows a toast; no dialog and no save.
		if (TextUtils.isEmpty(vNote.getText().toString())) {
			Toast.makeText(getPanelActivity(), "请输入笔记内容 :)", Toast.LENGTH_LONG).show();
		} else {
			final String content = vNote.getText().toString();

			new AlertDialog.Builder(getPanelActivity()).setItems(new String[] {
					"1、保存并继续编辑", "2、保存并新建笔记", "3、保存并显示笔记列表" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index of the tapped item in the array above, 0 to 2.
							switch (which) {
							case 0: // edit after save
								editAfterSave(content);
								break;
							case 1: // new note
								createAfterSave(content);
								break;

							case 2: // goto note list
								gotoNoteListAfterSave(content);
								break;
							}
						}
					}).show();
		}
	}

	// ///////////////////////////////////////////////////////
	// save //
	// ///////////////////////////////////////////////////////
	public int save(String content) {

		// Updates the loaded note when isEditMode finds one, else inserts a new note with method 0
		// and empty verses; returns the note's id or the insert's result cast to int.
		int saveId;
		boolean b;

		if (isEditMode()) {
			mLastEditNote.setRaw(content);
			mLastEditNote.setSummary(Note.parseTitle(content));
			mLastEditNote.setDeviceId(App.get().getTelephonyDeviceId());

			b = NoteAccessor.update(mLastEditNote);
			saveId = mLastEditNote.getId();
		} else {
			mLastEditNote = new Note();
			mLastEditNote.setMethod(0);
			mLastEditNote.setVerses("");
			mLastEditNote.setRaw(content);
			mLastEditNote.setSummary(Note.parseTitle(content));
			mLastEditNote.setDeviceId(App.get().getTelephonyDeviceId());
			// NoteAccessor.save returns a long; any value above -1 is taken as the new id and
			// success.
			saveId = (int)NoteAccessor.save(mLastEditNote);

			if (saveId > -1) {
				b = true;
			} else {
				b = false;
			}
		}

		if (b) {
			// isEditMode runs again and reloads mLastEditNote; after an update the id is still
			// set, giving LOCAL_NOTE_MOD, while an insert leaves LastReading unchanged, so with an
			// empty id the action is LOCAL_NOTE_ADD.
			final Intent intent = new Intent(isEditMode() ? "LOCAL_NOTE_MOD" : "LOCAL_NOTE_ADD");
			intent.putExtra("isFromBibleNoteFragment", true);

			if (mLocalBroadcastManager != null) {
				mLocalBroadcastManager.sendBroadcast(intent);
			}

			// Sync is triggered only after a successful write.
			App.get().syncNote();
		} else {
			Toast.makeText(getPanelActivity(),
					"您如果看到这条消息，意味着您需要把您记录的笔记复制到其他地方去..然后保存起来，并卸载并重装安装《读圣经》 :(", Toast.LENGTH_SHORT).show();
		}

		return saveId;
	}

	// ///////////////////////////////////////////////////////
	// new note //
	// ///////////////////////////////////////////////////////
	public void justNew() {
		// Starts a blank note without saving: with the id cleared, refresh finds no note and
		// leaves the emptied editor as it is.
		reset();

		LastReading.setLastEditNoteID(LastReading.LAST_EDIT_NOTE_ID_EMPTY);
		refresh();
		Toast.makeText(getPanelActivity(), "已准备好新的笔记页，愿 神带领您 :)", Toast.LENGTH_SHORT)
				.show();
	}

	// ///////////////////////////////////////////////////////
	// save after actions(create/edit) //
	// ///////////////////////////////////////////////////////
	protected void createAfterSave(String content) {
		// The returned id is not kept, since the editor is cleared and the last-edit id reset
		// right after.
		save(content);

		reset();
		LastReading.setLastEditNoteID(LastReading.LAST_EDIT_NOTE_ID_EMPTY);
		refresh();

		Toast.makeText(getPanelActivity(), "笔记已保存 :)", Toast.LENGTH_LONG).show();
	}

	protected void editAfterSave(String content) {
		int saveId = save(content);

		// Storing the id makes the next isEditMode load this note, so a further save updates it
		// instead of inserting another.
		LastReading.setLastEditNoteID(saveId);
		Toast.makeText(getPanelActivity(), "笔记已保存，请继续编辑 :)", Toast.LENGTH_LONG).show();
	}
	
	protected void editAfterSaveSilently() {
		String content = vNote.getText().toString();
		
		// Empty text is not saved and LastReading is left unchanged.
		if(!TextUtils.isEmpty(content)) {
			int saveId = save(content);
			LastReading.setLastEditNoteID(saveId);
		}
	}

	private void gotoNoteListAfterSave(String content) {
		int saveId = save(content);
		LastReading.setLastEditNoteID(saveId);

		Toast.makeText(getPanelActivity(), "笔记已保存:)", Toast.LENGTH_LONG).show();

		// The id stored above lets this editor reopen on the same note when it is shown again.
		getPanelActivity().switchContent(new NoteFragment());
	}
	
	/**
	 * Public entry for saving on teardown; it saves without a dialog or toast, and only when the
	 * editor holds text.
	 */
	public void saveOnDestroyView() {
		editAfterSaveSilently();
	}
}
