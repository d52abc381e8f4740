/*
 * Lists every chapter of one book for one audio version, shows whether each chapter's audio file
 * is on storage or in the download queue, and lets the user download, re-download or delete a
 * chapter, or queue all missing chapters at once. onCreateView builds one Info per chapter,
 * carrying the id from DownloadManager.allocateMusicId, and then calls refreshData. refreshData
 * runs CalcChapterTask, which checks files and queries the download manager off the main thread,
 * then sorts the adapter and redraws it. A local DOWNLOAD_COMPLETE broadcast triggers refreshData
 * again; the receiver is registered in onCreateView and removed in onDestroyView. The adapter and
 * both AsyncTasks share the same Info objects, and the tasks change their fields in place.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.db.Storage;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.music.MusicPlayService;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.view.Dialogs;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BibleChapterFragment extends BaseBackStackFragment implements
		AdapterView.OnItemClickListener {
	private int mVersion;
	private ArrayAdapter<Info> mAdapter;
	private ListView mListView;
	private int mBook;
	private String mBookName;

	private View mRootView;

	/**
	 * Sentinel status: CalcChapterTask resets every row to this value first, and it stays there
	 * when the download manager has no row for the id, so the adapter shows the plain "click to
	 * download" label.
	 */
	private static final int NEVER_DOWNLOADED = -1;

	/**
	 * pos is the zero-based book position from the book list; onCreateView adds 1 to it. version
	 * indexes the version tables in BibleListFragment.
	 */
	public static BibleChapterFragment instance(int pos, int version) {
		BibleChapterFragment fragment = new BibleChapterFragment();
		Bundle args = new Bundle();
		args.putInt("version", version);
		args.putInt("pos", pos);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		mRootView = inflater.inflate(R.layout.music_management_list, null);
		mRootView.setBackgroundResource(Theme.getBackgroundResId());

		int pos = getArguments().getInt("pos");
		// Book numbers are one-based: pos 0 becomes book 1, which then indexes the book-name and
		// chapter-count arrays directly.
		mBook = pos + 1;
		mVersion = getArguments().getInt("version");

		// Version index 3 takes English book names; every other version takes the simplified
		// Chinese names.
		mBookName = (mVersion == 3 ? VerseIndexConverter.EN_BIBLE_BOOK_NAME : VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME)[mBook];

		getPanelActivity().setTitle(BibleListFragment.SIMPLE_MUSIC_VERSION_NAMES[mVersion]);

		mListView = (ListView) mRootView.findViewById(android.R.id.list);
		ArrayList<Info> infos = new ArrayList<Info>();
		// Chapters run from 1 to the count inclusive, so a book with 50 chapters gives 50 rows.
		// The id is the same allocateMusicId value that buildDownloadRequest passes to the Request
		// constructor, so later queries by _id refer to this chapter's download.
		for (int i = 1; i <= VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[mBook]; i++) {
			infos.add(new Info(i, mBookName + "第" + i + "章", false, DownloadManager.allocateMusicId(mVersion, mBook, i)));
		}

		mAdapter = new ChapterDownloadAdapter(getPanelActivity(), infos);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// Rows start with isDownloaded false; the real file and queue state arrives asynchronously
		// when CalcChapterTask finishes.
		refreshData();

		// The receiver goes on the app-wide local broadcast manager, so it must be removed in
		// onDestroyView, or it keeps refreshing a fragment whose view is gone.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("renvario.intent.action.DOWNLOAD_COMPLETE");
		App.get().localBroadcastManager()
				.registerReceiver(mReceiver, intentFilter);
		return mRootView;
	}

	private void refreshData() {
		new CalcChapterTask().execute();
	}


	/**
	 * Any completed download, for any chapter, triggers a full status recalculation of this list.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("renvario.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
				refreshData();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		final Info info = mAdapter.getItem(position);
		// Rows without a file start a download at once; rows with a file get a menu to re-download
		// or delete.
		if (!info.isDownloaded) {
			download(mBook, info.chapter, info);
		} else {
			new AlertDialog.Builder(getPanelActivity()).setItems(new String[] { "重新下载", "删除" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 重新下载
								download(mBook, info.chapter, info);
								break;
							case 1:
								// 删除
								File file = Storage.getMusicFile(MusicPlayService.getPlayPath(mVersion, mBook, info.chapter));
								file.delete();
								DownloadManager downloadManager = getPanelActivity().getDownloadManager();
								try {
									downloadManager.remove(info._id);
								} catch (Exception e) {
									// A failed removal of the download entry is ignored.
								}

								refreshData();
								break;
							}
						}
					}).show();

		}

	}

	/**
	 * Checks run in order: no network aborts, under 3 MB free aborts, and under 10 or 20 MB only
	 * warns. If the file already exists the user must confirm; otherwise any old entry with this
	 * id is removed before the new request is enqueued, and a failure shows a toast.
	 */
	private void download(final int book, final int chapter, final Info info) {
		if (!Env.isNetworkAvailable()) {
			Dialogs.alert(getPanelActivity(), "无网络，不下载。o(∩_∩)o").show();
			return;
		}

		if (Env.isSdCardNotAvailableFor(3)) {
			Dialogs.alert(
					getPanelActivity(),
					"不要担心:)\n您的SD卡容量已不满3M,无法下载了。\n您可以从SD卡中删掉一些不需要的东西或购买一张容量较大、质量较好的SD卡。")
					.show();
			return;
		}

		// 10 MB is tested before 20 MB because any space under 10 is also under 20, so only the
		// stronger warning appears.
		if (Env.isSdCardNotAvailableFor(10)) {
			Toast.makeText(getPanelActivity(), "您的sd卡容量已不满10M,请注意",
					Toast.LENGTH_LONG).show();
		} else if (Env.isSdCardNotAvailableFor(20)) {
			Toast.makeText(getPanelActivity(), "您的sd卡容量已不满20M,请注意",
					Toast.LENGTH_LONG).show();
		}

		final File file = Storage.getMusicFile(MusicPlayService.getPlayPath(
				mVersion, book, chapter));
		if (file.exists()) {
			new AlertDialog.Builder(getPanelActivity())
					.setIcon(R.drawable.ic_launcher).setTitle("是否重新下载此音频？")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                           @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the entry and file are removed, the recursive call finds
                                // no file and takes the enqueue branch.
                                DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                                downloadManager.remove(info._id);
                                file.delete();
                                download(book, chapter, info);
                            }
					}).setNegativeButton(R.string.cancel, null).show();
		} else {
	        DownloadManager downloadManager = getPanelActivity().getDownloadManager();
	        try {
                downloadManager.remove(info._id);
                downloadManager.enqueue(BibleListFragment.buildDownloadRequest(mVersion, book, chapter,
                        file));
	        } catch (Exception e) {
	            Toast.makeText(
	                    getPanelActivity(),
	                    "无法下载，请稍后重试（可能是同时进行的下载任务太多了或存储空间已满）",
	                    Toast.LENGTH_LONG).show();
	        }
		}

		// This refresh runs as soon as the method returns, even while the confirmation dialog is
		// still open.
		refreshData();

	}

	@Override
	public void onDestroyView() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored here.
		try {
			App.get().localBroadcastManager().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			// java.lang.IllegalArgumentException: Receiver not registered
		}
		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so only this screen's download-all item is shown.
		menu.clear();
		if (getSherlockActivity() != null) {
			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.music_chapter_download, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_chapter_download_all:
			downloadAll();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the same free-space checks as download but no network check; file checks and enqueuing
	 * happen in DownloadAllChapterTask off the main thread.
	 */
	private void downloadAll() {
		if (Env.isSdCardNotAvailableFor(3)) {
			Dialogs.alert(
					getPanelActivity(),
					"不要担心:)\n您的SD卡容量已不满3M,无法下载了。\n您可以从SD卡中删掉一些不需要的东西或购买一张容量较大、质量较好的SD卡。")
					.show();
			return;
		}
		if (Env.isSdCardNotAvailableFor(10)) {
			Toast.makeText(getPanelActivity(), "您的sd卡容量已不满10M,请注意",
					Toast.LENGTH_LONG).show();
		} else if (Env.isSdCardNotAvailableFor(20)) {
			Toast.makeText(getPanelActivity(), "您的sd卡容量已不满20M,请注意",
					Toast.LENGTH_LONG).show();
		}

		new DownloadAllChapterTask().execute();

	}

	private static class ChapterDownloadAdapter extends ArrayAdapter<Info> {
		/**
		 * Text size and colour are read once, when the adapter is created, not on every row bind.
		 */
		private float mTextSize = LastReading.getTextSize();
		private int mTextColor = Theme.getTextColor();

		private Context mContext;

		public ChapterDownloadAdapter(Context context, List<Info> tags) {
			super(context, 0, tags);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.plan_online_index_list_item, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.plan_label);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Clears any drawables left on a recycled row view.
			holder.text.setCompoundDrawables(null, null, null, null);

			Info info = getItem(position);
			String action = "点击下载";
			// Label precedence: an existing file wins; status 1 or 2 shows "downloading"; any
			// other status except NEVER_DOWNLOADED asks the user to download again.
			if (info.isDownloaded) {
				action = "已下载";
			} else if (info.downloadStatus == 2 || info.downloadStatus == 1) {
                action = "下载中...";
            } else if (info.downloadStatus != NEVER_DOWNLOADED) {
                action = "点击重新下载";
            }

			holder.text.setText(info.name + "(" + action + ")");
			if (info.isDownloaded) {
				holder.text.setTextColor(mTextColor);
			} else {
				// Rows without a file are drawn in blue, regardless of their download status.
				holder.text.setTextColor(Color.BLUE);
			}
			holder.text.setTextSize(mTextSize);
			return convertView;
		}

		private class ViewHolder {
			TextView text;
		}
	}

	private static class Info {
		public String name;
		public int chapter;
		public boolean isDownloaded;
		public long _id;
		public int downloadStatus;
		public int progress;

		/**
		 * Rows without a file are shifted down by 200 so they sort ahead of all downloaded rows:
		 * chapter 5 missing gives -195, chapter 1 downloaded gives 1. This ordering holds for
		 * chapter numbers up to 200.
		 */
		public Integer getPriority() {
			return isDownloaded ? chapter : chapter - 200;
		}

		public Info() {
		}

		public Info(int chapter, String name, boolean isDownloaded, int id) {
			this.chapter = chapter;
			this.name = name;
			this.isDownloaded = isDownloaded;
			this._id = id;
		}
	}

    /**
     * The adapter items are copied on the main thread in onPreExecute. Requests for missing files
     * are built in the background and enqueued in one bulk call, and the count is reported in
     * onPostExecute. The loop stops early once the fragment is detached.
     */
    private class DownloadAllChapterTask extends AsyncTask<Void, Void, Void> {

        private int counter = 0;
        private final ArrayList<Info> mItems = new ArrayList<Info>();

        @Override
        protected void onPreExecute() {
        	Toast.makeText(getPanelActivity(), "正在将未下载的音频文件放入下载队列", Toast.LENGTH_LONG)
            .show();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mItems.add(mAdapter.getItem(i));
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<DownloadManager.Request> requestList = new ArrayList<DownloadManager.Request>();
            for (int i = 0; i < mItems.size(); i++) {
                if (!isAdded()) break;
                Info info = mItems.get(i);
                final File file = Storage.getMusicFile(MusicPlayService
                        .getPlayPath(mVersion, mBook, info.chapter));
                info.isDownloaded = file.exists();
                if (!info.isDownloaded) {
                    DownloadManager.Request request = BibleListFragment.buildDownloadRequest(mVersion, mBook, info.chapter,
                            file);
                    requestList.add(request);
                } else {
                    // 200 marks a row whose file exists, the same value CalcChapterTask uses.
                    info.downloadStatus = 200;
                }
            }

            if (requestList.size() > 0) {
                if (!isAdded()) return null;
                DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                if (downloadManager != null) {
                    downloadManager.bulkEnqueue(requestList);
                }
            }
            // counter is the number of requests built, and decides which toast onPostExecute
            // shows.
            counter = requestList.size();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (counter > 0) {
                    Toast.makeText(getPanelActivity(), "已将" + counter + "个未下载的音频文件放入下载队列", Toast.LENGTH_LONG)
                    .show();
                } else {
                    Toast.makeText(getPanelActivity(), "感谢主，似乎所有的音频文件都已经下载好了！", Toast.LENGTH_LONG)
                    .show();
                }
                    refreshData();
            }
        }
    }

    /**
     * The adapter items are copied on the main thread, then each Info's file state, status and
     * progress is set in the background. onPostExecute sorts the list by getPriority and redraws
     * it.
     */
    private class CalcChapterTask extends AsyncTask<Void, Void, Void> {

        private final ArrayList<Info> mItems = new ArrayList<Info>();

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mItems.add(mAdapter.getItem(i));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returns without changes when the fragment is detached or no download manager is
            // available; rows keep their previous state.
            if (!isAdded() || getPanelActivity() == null || getPanelActivity().getDownloadManager() == null) return null;
            DownloadManager downloadManager = getPanelActivity().getDownloadManager();

            for (int i = 0; i < mItems.size(); i++) {
                if (!isAdded()) break;
                Info info = mItems.get(i);
                info.downloadStatus = NEVER_DOWNLOADED;
                final File file = Storage.getMusicFile(MusicPlayService
                        .getPlayPath(mVersion, mBook, info.chapter));
                info.isDownloaded = file.exists();
                if (!info.isDownloaded) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(info._id);
                    Cursor c = null;
                    try {
                        c = downloadManager.query(query);
                        if (c!= null && c.moveToNext()) {
                            int status = c.getInt(c.getColumnIndex("status"));

                            int currentSize = c.getInt(c.getColumnIndex("bytes_so_far"));
                            int totalSize = c.getInt(c.getColumnIndex("total_size"));
                            info.downloadStatus = status;
                            // Percentage of bytes received, e.g. 300 of 1200 gives 25. A
                            // total_size of 0 makes the float division NaN (cast to 0) or infinite
                            // (cast to Integer.MAX_VALUE).
                            info.progress = (int) (((float)currentSize / (float)totalSize) * 100f);
                            c.close();
                        }
                    } finally {
                        // The finally block closes the cursor even when the query or a column read
                        // throws.
                        if (c != null)  c.close();
                    }
                } else {
                    info.downloadStatus = 200;
                }
            }
            publishProgress();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // A sort failure is reported to analytics and does not crash; notifyDataSetChanged
                // still runs afterward.
                try {
                    // Legacy merge sort avoids TimSort's "Comparison method violates its general contract" error.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort",
                            "true");
                    mAdapter.sort(new Comparator<Info>() {

                        @Override
                        public int compare(Info lhs, Info rhs) {
                            return lhs.getPriority().compareTo(rhs.getPriority());
                        }
                    });
                    // The property is set back to false after the sort so it only applies around
                    // this call.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort",
                            "false");
                } catch (IllegalArgumentException e) {
                    MobclickAgent.reportError(App.get(), e);
                }
                // Redraws the rows, because the background task changed Info fields without
                // notifying the adapter.
                mAdapter.notifyDataSetChanged();
            }
        }

    }
}
