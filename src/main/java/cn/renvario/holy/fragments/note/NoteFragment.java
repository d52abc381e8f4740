/*
 * Displays notes from NoteAccessor in a list and reloads them through NoteLoadTask when the search
 * text changes, when the fragment returns from the back stack, or when a local broadcast reports a
 * sync or a local add, delete or change. refreshData lets at most one load run at a time and folds
 * later requests into one pending reload. A long press opens a dialog that changes a note's rank,
 * opens NoteCreateActivity in edit mode, or deletes the note after confirmation, then asks App to
 * sync notes. The search EditText exists only after the options menu is prepared, so the load task
 * reads a null box as an empty keyword.
 */
package cn.renvario.holy.fragments.note;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.NoteAccessor;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.bible.BibleSearch;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.service.sync.ISyncBroadcast;
import cn.renvario.holy.service.sync.note.Note;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.TimeUtil;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class NoteFragment extends BaseFragment implements ISyncBroadcast, IBackStackView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView vListView;

	private EditText vEtSearchBox;
	private ProgressBar mProgressBar;
    private View v;

	private NotesAdapter mAdapter;

	/**
	 * Text size and color are read once, when the fragment is created, and applied to every row.
	 * mKeyword is the search text the adapter highlights, and the load task sets it.
	 */
	private float mTextSize = LastReading.getTextSize();
	private int mTextColor = Theme.getTextColor();
	private String mKeyword = "";

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Whitespace-only text does not trigger a reload. Empty text reloads the full list.
			String text = vEtSearchBox.getText().toString();
			// For example, "  " is skipped, "" reloads every note, and " ab" reloads with a search
			// for that text after BibleSearch.normalize.
			if (text.length() == 0 || !TextUtils.isEmpty(text.trim())) {
				refreshData();
			}
		}
	};

	/**
	 * Order matters here: mAdapter and mProgressBar must exist before refreshData, because
	 * onPreExecute shows the progress bar and onPostExecute fills the adapter. The receiver
	 * registered at the end is removed in onDestroyView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_notes);
		setTitle();
		setHasOptionsMenu();
		getPanelActivity().setContent(this);
        v = inflater.inflate(R.layout.note_list, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        vListView = (ListView) v.findViewById(android.R.id.list);
		mAdapter = new NotesAdapter(getActivity());
		vListView.setAdapter(mAdapter);
		vListView.setOnItemClickListener(this);
		vListView.setOnItemLongClickListener(this);
        mProgressBar = (ProgressBar) v.findViewById(R.id.pb);
        refreshData();
        App.get().syncNote();
		mLocalBroadcastManager = App.get().localBroadcastManager();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SYNC_NOTE_UPDATED");
		intentFilter.addAction("LOCAL_NOTE_DEL");
		intentFilter.addAction("LOCAL_NOTE_ADD");
		intentFilter.addAction("LOCAL_NOTE_MOD");
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        return v;
	}

	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * All four registered actions lead to the same refreshData call. An intent with no action is
	 * ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if ("SYNC_NOTE_UPDATED".equals(action)) {
					refreshData();
				} else if ("LOCAL_NOTE_DEL".equals(action) ||
						"LOCAL_NOTE_ADD".equals(action) ||
						"LOCAL_NOTE_MOD".equals(action)) {
					refreshData();
				}
			}
		}
	};

    @Override
    public void onDestroyView() {
        // An IllegalArgumentException from unregistering is reported to analytics instead of
        // breaking the view teardown.
        if (mBroadcastReceiver != null && mLocalBroadcastManager != null) {
            try {
                mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                MobclickAgent.reportError(getActivity(), "android Receiver not registered bug :)");
            }
        }
        super.onDestroyView();
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or beyond getCount() are ignored. The options menu is switched off while
		// the detail fragment is shown.
		if (position < mAdapter.getCount()) {
			Note note = mAdapter.getItem(position);
			getPanelActivity().showContent(NoteDetailFragment.instance(note.getId()));
			setHasOptionsMenu(false);
		}
	}

	public void setTitle() {
		if (isAdded()) {
			getPanelActivity().setTitle(R.string.note);
		}
	}

	public void setHasOptionsMenu() {
		this.setHasOptionsMenu(true);
	}

	/**
	 * mNoteLoadTask is the latest load. mRefreshPending records that another load was requested
	 * while it was pending or running, and onPostExecute clears the flag.
	 */
	private NoteLoadTask mNoteLoadTask;
	private boolean mRefreshPending;

	@SuppressLint("NewApi")
	private void refreshData() {
		// Only one load runs at a time. A request made while a task is pending or running is
		// remembered and a new load starts when the current one finishes.
		if (mNoteLoadTask == null) {
			mNoteLoadTask = new NoteLoadTask();
			mNoteLoadTask.execute();
		} else if (mNoteLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
			mNoteLoadTask = new NoteLoadTask();
			mNoteLoadTask.execute();
		} else {
			// Several requests during one load collapse into a single follow-up load. For example,
			// three text changes during a load give one extra load, which reads the search box at
			// the time it starts.
			mRefreshPending = true;
		}
	}

	@Override
	public void refreshViewWhenBackStack() {
		refreshData();
	}

	/**
	 * Rows reuse their views through the ViewHolder tag. The title line shows the note summary
	 * with mKeyword highlighted, the date line shows month and year, and the third line shows the
	 * raw note text.
	 */
	class NotesAdapter extends ArrayAdapter<Note> {
		public NotesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.note_list_item, null);
				vh = new ViewHolder();
				vh.title = (TextView) convertView.findViewById(R.id.note_list_item_title);
				vh.date = (TextView) convertView.findViewById(R.id.note_list_item_date);
				vh.summary = (TextView) convertView.findViewById(R.id.note_list_item_summary);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			Note note = getItem(position);
			String displayTitle = note.getSummary();
			SpannableString spannable = new SpannableString(displayTitle);
			BibleSearch.highlight(spannable, displayTitle, mKeyword);

			vh.title.setText(spannable);
			vh.title.setTextColor(mTextColor);
			vh.title.setTextSize(mTextSize);


			vh.date.setText(TimeUtil.millsToMonthYear(TimeUtil.dateToMills(note.getTimestamp())));
			vh.date.setTextColor(mTextColor);
			// The date and body sizes scale from the reading size: a size of 20 gives a date at 12
			// and a body at 16.
			vh.date.setTextSize(mTextSize * 0.6f);

			String displaySummary = note.getRaw();
			SpannableString summarySpannable = new SpannableString(displaySummary);
			vh.summary.setText(summarySpannable);
			vh.summary.setTextColor(mTextColor);
			vh.summary.setTextSize(mTextSize * 0.8f);
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView summary;
			TextView date;
		}
	}

	/**
	 * Dialog indices map to the switch below. 0 raises the note to the highest rank and moves it
	 * to the first row, 1 opens the editor, and 2 deletes after confirmation. 3 appears only when
	 * the note's rank is above zero and resets it. Returning true consumes the long press, so
	 * onItemClick does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Note note = mAdapter.getItem(position);
		String[] items;
		if (note.getRank() > 0) {
			items = new String[]{"置顶", "编辑", "删除", "取消置顶"};
		} else {
			items = new String[]{"置顶", "编辑", "删除"};
		}
		new AlertDialog.Builder(getPanelActivity()).setItems(
				items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Unlike case 0, this case does not edit the adapter in place. It
							// reloads the list so the note takes its place in the order the load
							// returns.
							case 3:
								note.setRank(0);
								if (NoteAccessor.update(note)) {
									refreshData();
									Toast.makeText(getPanelActivity(), "已取消置顶", Toast.LENGTH_SHORT).show();
									App.get().syncNote();
								}
								break;
							case 2:
								// Deletion runs only from the positive button. The row is removed
								// from the adapter directly, without a reload.
								new AlertDialog.Builder(getPanelActivity()).setTitle("确认删除此笔记？")
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												NoteAccessor.delete(note);
												mAdapter.remove(note);
												mAdapter.notifyDataSetChanged();
												App.get().syncNote();
											}
										})
										.setNegativeButton(R.string.cancel, null)
										.show();
								break;
							case 1:
								// The editor receives the note's date, verses, raw text and id,
								// with isEditMode set. This case does not refresh the list itself.
								Intent intent = new Intent(getSherlockActivity(), NoteCreateActivity.class);
								intent.putExtra("date", note.getTimestamp());
								intent.putExtra("verses", note.getVerses());
								intent.putExtra("isEditMode", true);
								intent.putExtra("noteRaw", note.getRaw());
								intent.putExtra("noteId", note.getId());
								NoteFragment.this.startActivity(intent);
								break;
							case 0:
								// markAsHighestRank changes the note before update stores it. The
								// row moves to index 0 only when update reports success.
								NoteAccessor.markAsHighestRank(note);
								if (NoteAccessor.update(note)) {
									mAdapter.remove(note);
									mAdapter.insert(note, 0);
									mAdapter.notifyDataSetChanged();
									Toast.makeText(getPanelActivity(), "已置顶", Toast.LENGTH_SHORT).show();
									App.get().syncNote();
								}
								break;
							default:
								break;
						}
					}
				}
		).show();

		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so the search EditText is looked up again and the
		// watcher is attached to the new instance each time.
		menu.clear();
		if (getSherlockActivity() != null) {
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.notes, menu);
			vEtSearchBox = (EditText) menu.findItem(R.id.menu_search).getActionView();
			vEtSearchBox.addTextChangedListener(mTextWatcher);
			MenuItem menuSearch = menu.findItem(R.id.menu_search);
			menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Setting empty text fires the watcher, which reloads the full list. The
					// explicit refreshData below also requests a reload.
					vEtSearchBox.setText("");
					vEtSearchBox.clearFocus();
					refreshData();
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Expanding the search item focuses the box and forces the soft keyboard open.
					vEtSearchBox.requestFocus();
					((InputMethodManager) getPanelActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_note_add:
				Intent intent = new Intent(getPanelActivity(), NoteCreateActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * onPreExecute runs on the UI thread and stores the search text, so doInBackground never reads
	 * the view. An empty snapshot lists every note. Otherwise the normalized text is searched and
	 * stored in mKeyword for highlighting.
	 */
	class NoteLoadTask extends AsyncTask<Void, Void, ArrayList<Note>> {
		private String _searchKeyword;

		@Override
		protected void onPreExecute() {
			NoteFragment.this.mProgressBar.setVisibility(View.VISIBLE);
			_searchKeyword = vEtSearchBox == null ? "" : vEtSearchBox.getText().toString();
		}

		@Override
		protected ArrayList<Note> doInBackground(Void... params) {
			ArrayList<Note> notes;
			String s = vEtSearchBox == null ? "" : _searchKeyword;
			if (TextUtils.isEmpty(s)) {
				mKeyword = "";
				notes = NoteAccessor.listAll();
			} else {
				s = BibleSearch.normalize(s);
				mKeyword = s;
				notes = NoteAccessor.search(s);
			}
			return notes;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ArrayList<Note> notes) {
			// The adapter is cleared even when the load returns null or nothing, which leaves an
			// empty list. addAll exists from API 11, so older devices add the notes one at a time.
			mAdapter.clear();
			if (!ArrayUtils.isEmpty(notes)) {
				if (Build.VERSION.SDK_INT >= 11) {
					mAdapter.addAll(notes);
				} else {
					for (Note note : notes) {
						mAdapter.add(note);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
			NoteFragment.this.mProgressBar.setVisibility(View.GONE);
			// A pending request starts a fresh task, and that task picks up the current search
			// text in its own onPreExecute.
			if (mRefreshPending) {
				mRefreshPending = false;
				mNoteLoadTask = new NoteLoadTask();
				mNoteLoadTask.execute();
			}
		}
	}
}
