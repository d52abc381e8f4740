/*
 * Shows the songs of one book as a list of chapters and lets the user download, re-download or
 * delete each chapter's audio file, or queue every missing one at once. The list is built from the
 * book's songs, then a background pass checks each file on disk and, for missing files, reads the
 * status and progress kept by the download manager, applying the results and re-sorting on the UI
 * thread. That pass runs again after every download action and whenever a local download-complete
 * broadcast arrives. The adapter and the row objects it holds are shared by the click handlers,
 * both tasks and the row views.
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
import android.text.TextUtils;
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
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.view.Dialogs;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Back-stack fragment that handles list-item taps itself and is created through instance() with
 * the zero-based book position in its arguments.
 */
public class SongsChapterFragment extends BaseBackStackFragment implements AdapterView.OnItemClickListener {

    /**
     * Status given to rows with no download record; the adapter shows these as plain "tap to
     * download" rather than "tap to re-download".
     */
    private static final int NEVER_DOWNLOADED = -1;

    private View mRootView;
    private ListView mListView;
    private ArrayAdapter<Info> mAdapter;

    /**
     * One-based book number derived from the "pos" argument and used to list songs and look up the
     * book name.
     */
    private int mBook;
    private String mBookName;

    /**
     * Stores the position under the "pos" key, which onCreateView reads back; a fragment built
     * without this argument would have no book to show.
     */
    public static SongsChapterFragment instance(int pos) {
        SongsChapterFragment f = new SongsChapterFragment();
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.music_management_list, null);
        mRootView.setBackgroundResource(Theme.getBackgroundResId());

        int pos = getArguments().getInt("pos");
        // The position is zero-based but the book table and song lookup are indexed from 1, so
        // position 0 gives book 1 and the name at index 1.
        mBook = pos + 1;
        mBookName = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[mBook];
        getPanelActivity().setTitle(mBookName);
        mListView = (ListView) mRootView.findViewById(android.R.id.list);

        // Rows start as not downloaded and keep Java defaults for status and progress until the
        // first status pass fills in real values.
        ArrayList<Info> infos = new ArrayList<Info>();
        ArrayList<Song> songs = Song.listBook(mBook);
        for (Song song : songs) {
            infos.add(new Info(song, false));
        }
        mAdapter = new ChapterDownloadAdapter(getPanelActivity(), infos);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Fills in the real state asynchronously, so the list first appears with placeholder
        // states and is updated and re-sorted once the task finishes.
        refreshData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("renvario.intent.action.DOWNLOAD_COMPLETE");
        // Registered here and unregistered in onDestroyView, so a finished download refreshes the
        // list only while the view exists.
        App.get().localBroadcastManager().registerReceiver(mReceiver, filter);

        return mRootView;
    }

    private void refreshData() {
        new CalcChapterTask().execute();
    }

    /**
     * Ignores any action other than the download-complete one, so other broadcasts sent to the
     * same local manager cause no refresh.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("renvario.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                refreshData();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the list item itself starts a download, which asks for confirmation first if
        // the file already exists.
        Info info = mAdapter.getItem(position);
        download(info);
    }

    /**
     * Removes the file and its download record, then marks the row never downloaded; the row
     * fields are reset only if neither the delete nor the remove call throws, otherwise a toast is
     * shown and the row stays as it was.
     */
    private void delete(Info info) {
        DownloadManager downloadManager = getPanelActivity().getDownloadManager();
        try {
            info.song.getFile().delete();
            downloadManager.remove(DownloadManager.allocateSongId(info.song.songId));
            info.downloadStatus = NEVER_DOWNLOADED;
            info.isDownloaded = false;
            Toast.makeText(getPanelActivity(), "《" + info.song.name + "》已删除!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getPanelActivity(), "无法下载，请稍后重试（可能是同时进行的下载任务太多了或存储空间已满）",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the network first, then free storage, and only then decides between asking to
     * re-download an existing file and queuing a new request.
     */
    private void download(final Info info) {
        if (!Env.isNetworkAvailable()) {
            Dialogs.alert(getPanelActivity(), "无网络，不下载。o(∩_∩)o").show();
            return;
        }
        // Under 3 MB free the download is refused; between 3 and 10 only the 10 MB warning shows,
        // and between 10 and 20 only the 20 MB warning, because the checks form an else-if chain.
        if (Env.isSdCardNotAvailableFor(3)) {
            Dialogs.alert(getPanelActivity(), "不要担心:)\n您的SD卡容量已不满3M,无法下载了。\n您可以从SD卡中删掉一些不需要的东西或购买一张容量较大、质量较好的SD卡。").show();
            return;
        }
        if (Env.isSdCardNotAvailableFor(10)) {
            Toast.makeText(getPanelActivity(), "您的sd卡容量已不满10M,请注意", Toast.LENGTH_LONG).show();
        } else if (Env.isSdCardNotAvailableFor(20)) {
            Toast.makeText(getPanelActivity(), "您的sd卡容量已不满20M,请注意", Toast.LENGTH_LONG).show();
        }
        final File file = info.song.getFile();
        // An existing file goes through a confirmation dialog; its confirm button removes the
        // record and the file and then calls this method again, which now finds no file and takes
        // the queuing path.
        if (file.exists()) {
            // If file already exists, pop up a dialog asking to re-download it.
            new AlertDialog.Builder(getPanelActivity()).setIcon(R.drawable.ic_launcher)
                    .setTitle("是否重新下载此音频？")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                            downloadManager.remove(DownloadManager.allocateSongId(info.song.songId));
                            file.delete();
                            download(info);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            DownloadManager downloadManager = getPanelActivity().getDownloadManager();
            try {
                // Any earlier record under the same song id is removed before enqueueing, so the
                // new request does not sit beside a stale entry.
                downloadManager.remove(DownloadManager.allocateSongId(info.song.songId));
                downloadManager.enqueue(SongsBookFragment.buildDownloadRequest(info.song));
            } catch (Exception e) {
                Toast.makeText(getPanelActivity(), "无法下载，请稍后重试（可能是同时进行的下载任务太多了或存储空间已满）",
                        Toast.LENGTH_LONG).show();
            }
        }
        // Runs right after the dialog is shown or the request is queued, without waiting for the
        // user's answer, so the list shows the state at that moment.
        refreshData();
    }

    @Override
    public void onDestroyView() {
        try {
            // Pairs with the registration in onCreateView; the catch covers the case where the
            // receiver is not registered.
            App.get().localBroadcastManager().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // Safe to ignore exception when we unregister a not-registered receiver.
        }
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so repeated prepare calls do not stack duplicate
        // items, and nothing is inflated while the fragment has no activity.
        menu.clear();
        if (getSherlockActivity() != null) {
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.music_chapter_download, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_chapter_download_all:
                downloadAll();
                break;
        }
        // Even after handling the download-all item, the result of the superclass is returned
        // instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the same storage thresholds as download() but no network check, then hands the work
     * to a background task.
     */
    private void downloadAll() {
        if (Env.isSdCardNotAvailableFor(3)) {
            Dialogs.alert(getPanelActivity(), "不要担心:)\n您的SD卡容量已不满3M,无法下载了。\n您可以从SD卡中删掉一些不需要的东西或购买一张容量较大、质量较好的SD卡。").show();
            return;
        }
        if (Env.isSdCardNotAvailableFor(10)) {
            Toast.makeText(getPanelActivity(), "您的sd卡容量已不满10M,请注意", Toast.LENGTH_LONG).show();
        } else if (Env.isSdCardNotAvailableFor(20)) {
            Toast.makeText(getPanelActivity(), "您的sd卡容量已不满20M,请注意", Toast.LENGTH_LONG).show();
        }
        new DownloadAllChapterTask().execute();
    }

    /**
     * Copies the rows on the UI thread, decides per row in the background whether to queue it,
     * enqueues all requests in one bulk call, and reports the count in a toast.
     */
    private class DownloadAllChapterTask extends AsyncTask<Void, Void, Void> {
        /**
         * Number of requests built in the background pass; zero leads to the "everything already
         * downloaded" toast.
         */
        int counter = 0;
        private final List<Info> mItems = new ArrayList<Info>();

        @Override
        protected void onPreExecute() {
            Toast.makeText(getPanelActivity(), "正在将未下载的音频文件放入下载队列", Toast.LENGTH_LONG).show();
            // Rows are copied here on the UI thread so the background pass iterates a fixed list
            // even if the adapter changes.
            for (int pos = 0; pos < mAdapter.getCount(); ++pos) {
                mItems.add(mAdapter.getItem(pos));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<DownloadManager.Request> requests = new ArrayList<DownloadManager.Request>();
            //For each chapter in this book
            for (int pos = 0; pos < mItems.size() && isAdded(); ++pos) {
                Info info = mItems.get(pos);
                // If audio already exists, it is not queued again.
                info.isDownloaded = info.song.getFile().exists();

                // Each missing file becomes one request; a present file is marked with status 200,
                // the same value the status pass assigns to files on disk.
                if (!info.isDownloaded) {
                    requests.add(SongsBookFragment.buildDownloadRequest(info.song));
                } else {
                    info.downloadStatus = 200;
                }
            }
            if (requests.size() > 0) {
                // If the fragment was detached before the bulk enqueue, the task returns early
                // with counter still 0 and nothing is queued.
                if (isAdded()) {
                    DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                    if (downloadManager != null)
                        downloadManager.bulkEnqueue(requests);
                } else {
                    return null;
                }
            }
            counter = requests.size();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both the toast and the refresh are skipped once the fragment is detached, since they
            // need the activity and the adapter.
            if (isAdded()) {
                if (counter > 0) {
                    Toast.makeText(getPanelActivity(), "已将" + counter + "个未下载的音频文件放入下载队列", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getPanelActivity(), "感谢主，似乎所有的音频文件都已经下载好了！", Toast.LENGTH_LONG).show();
                }
                refreshData();
            }
        }
    }

    private class CalcChapterTask extends AsyncTask<Void, Void, Void> {
        // Rows are captured and results applied on the UI thread, so the background pass reads
        // neither the adapter nor the row fields. Each result holds status, downloaded (1 or 0),
        // progress and whether progress was read (1 or 0).
        private final List<Info> mItems = new ArrayList<Info>();
        /**
         * Kept in the same order as mItems; it can be shorter when the loop stops early or is
         * skipped, and onPostExecute only walks the entries it holds.
         */
        private final List<int[]> mResults = new ArrayList<int[]>();

        @Override
        protected void onPreExecute() {
            for (int pos = 0; pos < mAdapter.getCount(); ++pos) {
                mItems.add(mAdapter.getItem(pos));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the fragment is detached or no download manager exists, no results are produced
            // and the rows keep their current values.
            if (isAdded() && getPanelActivity() != null && getPanelActivity().getDownloadManager() != null) {
                DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                //For each chapter in this book
                for (int pos = 0; pos < mItems.size() && isAdded(); ++pos) {
                    Info info = mItems.get(pos);
                    // Slots are status, downloaded flag, progress percent and progress-read flag,
                    // starting as never downloaded with no progress.
                    int[] result = new int[]{NEVER_DOWNLOADED, 0, 0, 0}; //Never downloaded
                    mResults.add(result);
                    result[1] = info.song.getFile().exists() ? 1 : 0;
                    if (result[1] == 0) {
                        // File is missing: read status and progress from the download record, if there is one.
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(
                                DownloadManager.allocateSongId(info.song.songId));
                        Cursor cursor = null;
                        try {
                            cursor = downloadManager.query(query);
                            // Only the first matching record is read; with no record the result
                            // keeps the never-downloaded status.
                            if (cursor != null && cursor.moveToNext()) {
                                int status = cursor.getInt(cursor.getColumnIndex("status"));
                                int bytesSoFar = cursor.getInt(
                                        cursor.getColumnIndex("bytes_so_far"));
                                int totalBytes = cursor.getInt(cursor.getColumnIndex("total_size"));
                                result[0] = status;
                                // The fraction is computed in float before scaling, so 512000 of
                                // 2048000 bytes gives 0.25 × 100 = 25 rather than an integer
                                // division result of 0.
                                result[2] = (int) ((float) bytesSoFar / (float) totalBytes * 100.0f);
                                result[3] = 1;
                                cursor.close();
                            }
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    } else {
                        // A file on disk counts as finished without looking at any download
                        // record.
                        result[0] = 200;
                    }
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                // Results are applied by index, so entry n always updates the nth captured row
                // even if the adapter has been re-sorted since.
                for (int pos = 0; pos < mResults.size(); ++pos) {
                    Info info = mItems.get(pos);
                    int[] result = mResults.get(pos);
                    info.downloadStatus = result[0];
                    info.isDownloaded = result[1] != 0;
                    // Progress is only overwritten when a record was read, so rows without a
                    // record keep their previous progress value.
                    if (result[3] != 0)
                        info.progress = result[2];
                }
                try {
                    // The sort is wrapped so an IllegalArgumentException from the comparator is
                    // reported through MobclickAgent instead of crashing the UI thread, and the
                    // list is still redrawn afterwards.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    mAdapter.sort(new Comparator<Info>() {
                        @Override
                        public int compare(Info lhs, Info rhs) {
                            return lhs.getPriority().compareTo(rhs.getPriority());
                        }
                    });
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "false");
                } catch (IllegalArgumentException e) {
                    MobclickAgent.reportError(App.get(), e);
                }
                // Redraws after the status fields change even when the sort failed.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mutable row model shared by the adapter, both tasks and the click handlers; fields are
     * public and written directly.
     */
    private static class Info {
        public Song song;
        public boolean isDownloaded;
        public int downloadStatus;
        public int progress;

        /**
         * Undownloaded rows get their chapter minus 200, so for chapters under 200 they sort ahead
         * of all downloaded rows, e.g. undownloaded chapter 3 gives -197 and comes before
         * downloaded chapter 1.
         */
        public Integer getPriority() {
            return isDownloaded ? song.chapter : (song.chapter - 200);
        }

        public Info() {
        }

        public Info(Song song, boolean isDownloaded) {
            this.song = song;
            this.isDownloaded = isDownloaded;
        }
    }

    /**
     * Renders each row as a sliding item whose content shows title and status and whose menu side
     * deletes the file.
     */
    private class ChapterDownloadAdapter extends ArrayAdapter<Info> {
        private Context mContext;
        /**
         * Text size and color are read once when the adapter is built, so later changes apply only
         * to a new adapter.
         */
        private float mTextSize = LastReading.getTextSize();
        private int mTextColor = Theme.getTextColor();

        public ChapterDownloadAdapter(Context context, List<Info> tags) {
            super(context, 0, tags);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            // Views without a holder tag are inflated fresh; otherwise the holder from the
            // recycled view is reused.
            if (convertView == null || convertView.getTag() == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.songs_list_item_slidingmenu, null);
                vh.sm = (SlidingMenu) convertView.findViewById(R.id.listview_item_slidingmenumain);
                vh.title = (TextView) convertView.findViewById(R.id.dc_list_item_title);
                vh.detail = (TextView) convertView.findViewById(R.id.dc_list_item_detail);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Clears any icons a recycled view may still have on its title.
            vh.title.setCompoundDrawables(null, null, null, null);

            final Info tag = getItem(position);
            final SlidingMenu sm = vh.sm;

            // Closes the delete panel without animation so a recycled view does not show it open
            // for a different row.
            if (sm.isSecondaryMenuShowing())
                sm.toggle(false);

            // Listeners are set again on every bind so they capture this position's row, not the
            // row the recycled view showed before.
            vh.sm.getContent().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!tag.song.getFile().exists()) { //如果还未下载，则点击会下载
                        download(tag);
                    } else {
                        if (!sm.isSecondaryMenuShowing()) {
                            sm.showSecondaryMenu();
                        } else {
                            sm.toggle();
                        }
                    }

                }
            });

            // The menu side of the row deletes the file; the existing comment below explains the
            // redraw.
            vh.sm.getMenu().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete(tag);
                    // If delete() succeeded it has reset the status fields, so the redraw shows the
                    // row as not downloaded.
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Status text picks the first match: downloaded, then status 1 or 2 shown as
            // downloading, then any other recorded status as "tap to re-download", otherwise "tap
            // to download".
            String stringStatus = "点击下载";
            if (tag.isDownloaded) {
                stringStatus = "已下载";
            } else if (tag.downloadStatus == 2 || tag.downloadStatus == 1) {
                stringStatus = "下载中...";
            } else if (tag.downloadStatus != NEVER_DOWNLOADED) {
                stringStatus = "点击重新下载";
            }
            vh.title.setText(tag.song.name + "(" + stringStatus + ")");
            // The verse note is appended only when the song has verses text, otherwise the detail
            // shows just the chapter.
            vh.detail.setText("第" + tag.song.chapter + "章 " +
                    (!TextUtils.isEmpty(tag.song.verses) ? " 小节依据:" + tag.song.verses : ""));
            // Rows not yet downloaded are drawn in blue to stand out from the theme color used for
            // downloaded ones.
            if (!tag.isDownloaded) {
                vh.title.setTextColor(Color.BLUE);
            } else {
                vh.title.setTextColor(mTextColor);
            }
            vh.title.setTextSize(mTextSize);
            // Detail text is 70% of the title size, e.g. a title size of 20 gives a detail size of
            // 14.
            vh.detail.setTextSize(mTextSize * 0.7f);
            return convertView;
        }

        /**
         * Holds the looked-up child views on each row's tag so getView avoids repeated
         * findViewById calls.
         */
        private class ViewHolder {
            SlidingMenu sm;
            TextView title;
            TextView detail;
        }
    }
}
