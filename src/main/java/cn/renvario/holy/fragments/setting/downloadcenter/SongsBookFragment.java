/*
 * Shows how many scripture songs exist and how many are already downloaded for each of the 66
 * Bible books, and builds download requests for single songs. onCreateView fills the adapter with
 * one Info per book from the converter tables and starts a CalcTask. That task lists each book's
 * songs, counts those whose local file exists, redraws the list after each book and ends with a
 * summary toast. The flags isRefreshing and mRefreshPending, shared by refreshViewWhenBackStack
 * and the task, defer a refresh asked for while a count is marked running and rerun it once
 * afterwards. A local broadcast receiver, registered in onResume and removed in onPause, asks for
 * a recount when songs are synced.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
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
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.sync.ISyncBroadcast;

import java.util.ArrayList;
import java.util.List;

public class SongsBookFragment extends BaseBackStackFragment implements
        AdapterView.OnItemClickListener, IBackStackView, ISyncBroadcast {
    private View v;
    private ListView mListView;
    private ArrayAdapter<Info> mAdapter;

    /**
     * Acts only while the user-visible hint is true; a sync broadcast received while hidden is
     * dropped rather than queued.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("SYNC_SONGS_UPDATED".equals(action)) {
                if (getUserVisibleHint()) {
                    refreshViewWhenBackStack();
                }
            }
        }
    };

    public static SongsBookFragment instance() {
        return new SongsBookFragment();
    }

    public static SongsBookFragment newInstance(int position) {
        SongsBookFragment f = new SongsBookFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // The position is stored in the arguments bundle under the key "pos".
        args.putInt("pos", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void refreshViewWhenBackStack() {
        // Any number of calls made during a running count collapse into a single pending flag,
        // which onPostExecute turns into exactly one new count.
        if (!isRefreshing) {
            (new CalcTask()).execute();
        } else {
            mRefreshPending = true;
        }
    }

    @Override
    public void setTitle() {
        getPanelActivity().setTitle("经文诗歌下载情况");
    }

    @Override
    public void setHasOptionsMenu() {
        this.setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu();
        v = inflater.inflate(R.layout.music_management_list, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
        setTitle();

        mListView = (ListView) v.findViewById(android.R.id.list);
        ArrayList<Info> infos = new ArrayList<Info>();
        // The converter tables are indexed by book number starting at 1, so adapter position
        // equals book minus 1; CalcTask relies on this when it calls getItem(book - 1).
        for (int i = 1; i <= 66; i++) {
            infos.add(new Info(VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[i],
                    VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[i]));
        }
        mAdapter = new BookDownloadAdapter(getPanelActivity(), infos);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Counting starts immediately; the list first shows 0/0 for every book until the task
        // reaches it.
        refreshViewWhenBackStack();
        App.get().syncBible();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("SYNC_SONGS_UPDATED");
        App.get().localBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        // Any exception from unregistering is swallowed so that super.onPause is still reached.
        try {
            App.get().localBroadcastManager().unregisterReceiver(mReceiver);
        } catch (Exception ignore) {

        }
        super.onPause();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Info tag = mAdapter.getItem(position);
        // songsCount stays 0 until CalcTask has counted that book, so tapping a book the count has
        // not reached yet shows the "no songs" toast. The adapter position (book minus 1) is what
        // gets passed to SongsChapterFragment.
        if (tag != null
                && tag.songsCount >= 1) {
            SongsChapterFragment f = SongsChapterFragment.instance(position);
            getPanelActivity().showContent(f);
            setHasOptionsMenu(false);
        } else {
            Toast.makeText(getPanelActivity(), "本卷书暂时没有经文诗歌 :(", Toast.LENGTH_LONG).show();
        }
    }

    public static DownloadManager.Request buildDownloadRequest(
            Song song) {
        final String url = song.getUrl();
        final Uri uri = Uri.parse(url);
        // The request id comes from allocateSongId applied to the song's own id.
        final int _id = DownloadManager.allocateSongId(song.songId);

        DownloadManager.Request request =
                new DownloadManager.Request(uri, _id);
        // Mobile data is only allowed when the user switched it on
        if (LastReading.getSwitchGprs()) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        // The destination is the same file that CalcTask tests with exists(), so a finished
        // download is counted as downloaded on the next refresh.
        request.setDestinationUri(Uri.fromFile(song.getFile()));
        request.setTitle(song.name);
        // A description is only added for a positive book number, because it indexes the name
        // table; for book 1, chapter 3 the text is that book's name, then " 第3章", then the song
        // name.
        if (song.book > 0) {
            String title = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[song.book] + " 第" + song.chapter + "章";
            request.setDescription(title + song.name);
        }
        return request;
    }

    private boolean isRefreshing = false;
    private boolean mRefreshPending;

    class CalcTask extends AsyncTask<Void, Void, Void> {
        private int downloadedCount;
        private int mTotalSongCount = 0;
        @Override
        protected Void doInBackground(Void... params) {
            // The flag is set on the background thread when the work begins, not at execute time.
            isRefreshing = true;
            downloadedCount = 0;
            mTotalSongCount = 0;
            for (int book = 1; book <= 66; book ++) {
                // If the fragment detaches mid-count the loop stops, leaving the counts of later
                // books as they were before this run.
                if (!SongsBookFragment.this.isAdded()) {
                    break;
                }
                final Info info = mAdapter.getItem(book - 1);
                // The Info objects held by the adapter are changed in place; the list only redraws
                // when publishProgress is called.
                info.downloadedSongsCount = 0;

                final ArrayList<Song> songs = Song.listBook(book);
                info.songsCount = songs.size();
                mTotalSongCount += info.songsCount;

                for (final Song s : songs) {
                    if (!SongsBookFragment.this.isAdded()) {
                        break;
                    }
                    if (s.getFile().exists()) {
                        info.downloadedSongsCount++;
                        downloadedCount++;
                    }
                }
                // One progress update per book, so the list fills in book by book.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!SongsBookFragment.this.isAdded()) {
                return;
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (SongsBookFragment.this.isAdded()) {
                // For example, 120 songs in total with 100 downloaded gives leftCount 20 and the
                // "还有20个" message; a total of 0 also gives leftCount 0 and therefore the
                // all-downloaded message.
                final int leftCount = mTotalSongCount - downloadedCount;
                final String toastMsg = (leftCount == 0)?("感谢主，似乎您的整本圣经的音频都下载好了")
                        :("共" + mTotalSongCount + "个音频文件，已经下载" + downloadedCount + "个，还有"
                        + leftCount + "个没有下载");
                Toast.makeText(getPanelActivity(),
                        toastMsg, Toast.LENGTH_LONG).show();
            }

            // Cleared even when the fragment has detached, so a later refresh is not blocked
            // forever. A refresh asked for during the count runs now.
            isRefreshing = false;
            if (mRefreshPending && SongsBookFragment.this.isAdded()) {
                mRefreshPending = false;
                refreshViewWhenBackStack();
            }
        }
    }

    static class BookDownloadAdapter extends ArrayAdapter<Info> {
        private Context mContext;

        private float mTextSize;
        private int mTextColor;

        public BookDownloadAdapter(Context context, List<Info> tags) {
            super(context, 0, tags);
            // Text size and colour are read once, when the adapter is built, so later preference
            // or theme changes only take effect in a new adapter.
            mTextSize = LastReading.getTextSize();
            mTextColor = Theme.getTextColor();

            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // A recycled row that lacks a ViewHolder tag is inflated afresh instead of being
            // reused.
            if (convertView == null
                    || convertView.getTag() == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.bible_book_fragment_list_item, null);

                vh.title = (TextView) convertView.findViewById(R.id.dc_list_item_title);
                vh.detail = (TextView) convertView.findViewById(R.id.dc_list_item_detail);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final Info tag = getItem(position);
            // Set the text for this section or item
            vh.title.setText(tag.name);
            vh.title.setTextColor(mTextColor);
            vh.detail.setText("经文诗歌:" + tag.downloadedSongsCount + "/" + tag.songsCount + "首; " +
                    "书卷:共" + tag.chapterCount + "章");
            // A book with 3 of 5 songs downloaded shows in blue; equal counts, including 0/0, use
            // the theme colour.
            if (tag.downloadedSongsCount < tag.songsCount) {
                vh.detail.setTextColor(Color.BLUE);
            } else {
                vh.detail.setTextColor(mTextColor);
            }

            vh.title.setTextSize(mTextSize);
            // The detail line is 70% of the title size, so a title size of 20 gives a detail size
            // of 14.
            vh.detail.setTextSize(mTextSize * 0.7f);
            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView detail;
        }
    }

    /**
     * name and chapterCount are fixed when the Info is created; songsCount and
     * downloadedSongsCount start at 0 and are overwritten by each CalcTask run.
     */
    private static class Info {
        public String name;
        public int chapterCount;

        public int downloadedSongsCount;
        public int songsCount;
        public Info() {

        }

        public Info(String name, int chapterCount) {
            this.name = name;
            this.chapterCount = chapterCount;
        }
    }
}
