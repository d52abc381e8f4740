/*
 * Lists every Bible book for one audio version, showing how many of its chapter audio files exist
 * on storage, and lets the user open a book's chapter list or queue all missing chapter files for
 * download. The version index comes from the "pos" argument, and a value of 3 selects English book
 * names while any other value selects Chinese ones. CalcTask counts the existing files book by
 * book into the adapter's Info items and refreshes the list after each book.
 * refreshViewWhenBackStack starts a count, or marks one as pending while a count is running. A
 * local DOWNLOAD_COMPLETE broadcast, registered only between onResume and onPause, and the end of
 * DownloadAllTask both trigger further counts.
 */
package cn.renvario.holy.fragments.setting.downloadcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.base.BaseBackStackFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.music.MusicPlayService;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BibleBookFragment extends BaseBackStackFragment
        implements AdapterView.OnItemClickListener, IBackStackView {
	
    private ListView mListView;
	private View v;
	private ArrayAdapter<Info> mAdapter;
	/**
	 * Version index from the "pos" argument; it selects the book names, the title and the file
	 * paths that are checked and downloaded.
	 */
	private int mVersion;

    /**
     * Recounts only while the fragment is visible to the user, so downloads finishing behind a
     * hidden page start no count.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("renvario.intent.action.DOWNLOAD_COMPLETE".equals(action)
                    && getUserVisibleHint()) {
                refreshViewWhenBackStack();
            }
        }
    };
    /**
     * Set while CalcTask runs; together with mRefreshPending it keeps at most one count running
     * and folds any number of requests made meanwhile into a single follow-up count.
     */
    private boolean isRefreshing = false;
    private boolean mRefreshPending;

	/**
	 * pos is passed as an argument because arguments survive recreation of the fragment.
	 */
	public static BibleBookFragment newInstance(int pos) {
		BibleBookFragment f = new BibleBookFragment();
	    Bundle args = new Bundle();
	    args.putInt("pos", pos);
	    f.setArguments(args);
	    return f;
	}

	@Override
    public void refreshViewWhenBackStack() {
        if (!isRefreshing) {
            new CalcTask().execute();
        } else {
            mRefreshPending = true;
        }
    }

    @Override
	public void setTitle() {
		getPanelActivity().setTitle(BibleListFragment.SIMPLE_MUSIC_VERSION_NAMES[mVersion]);
	}

    @Override
	public void setHasOptionsMenu() {
		setHasOptionsMenu(false);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu();
		
		v = inflater.inflate(R.layout.music_management_list, null);
        v.setBackgroundResource(Theme.getBackgroundResId());
		
		// Must be read before setTitle and the list build, both of which index by mVersion.
		mVersion = getArguments().getInt("pos");
		
		setTitle();
		
		mListView = (ListView) v.findViewById(android.R.id.list);

        ArrayList<Info> infos = new ArrayList<Info>();
        // Index 0 of the name and chapter-count arrays is skipped, so book numbers 1 to 66 land at
        // adapter positions 0 to 65; CalcTask relies on this by reading item book - 1.
        for (int i = 1; i <= 66; ++i) {
            infos.add(new Info(mVersion == 3 ? VerseIndexConverter.EN_BIBLE_BOOK_NAME[i] : VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[i],
                    VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[i]));
        }
        mAdapter = new BookDownloadAdapter(getPanelActivity(), infos);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // The first count starts as soon as the view is built, so every row shows zero downloaded
        // until the first progress update arrives.
        refreshViewWhenBackStack();

        return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("renvario.intent.action.DOWNLOAD_COMPLETE");
        App.get().localBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        try {
            App.get().localBroadcastManager().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // ignored
        }
        super.onPause();
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Cleared before inflating, so preparing the menu again does not add the same items a
		// second time.
		menu.clear();
	    if (getSherlockActivity() != null)
	    {
	    	getSherlockActivity().getSupportMenuInflater().inflate(R.menu.music_book_download, menu);
	    }
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_book_download_all:
                downloadAll();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The 0-based list position is handed on unchanged together with the version.
		BibleChapterFragment f = BibleChapterFragment.instance(position, mVersion);
		getPanelActivity().showContent(f);
		setHasOptionsMenu(false);
	}

    private void downloadAll() {
        new DownloadAllTask().execute();
    }

	static class BookDownloadAdapter extends ArrayAdapter<Info> {
        private Context mContext;
        private float mTextSize;
        private int mTextColor;

        public BookDownloadAdapter(Context context, List<Info> tags) {
            super(context, 0, tags);
            mTextSize = LastReading.getTextSize();
            mTextColor = Theme.getTextColor();
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            // A recycled view without a tag is inflated anew, so only views built here are reused
            // with their holder.
            if (convertView == null || convertView.getTag() == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bible_book_fragment_list_item, null);
                vh.title = (TextView)convertView.findViewById(R.id.dc_list_item_title);
                vh.detail = (TextView)convertView.findViewById(R.id.dc_list_item_detail);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            Info tag = getItem(position);
            vh.title.setText(tag.name);
            vh.title.setTextColor(mTextColor);

            // With 20 of 50 chapters present this reads "已下载20章 ， 共50章" and is drawn in blue,
            // which marks any book that still has missing chapters.
            vh.detail.setText("已下载" + tag.downloadedCount + "章" + " ， " + "共" + tag.chapterCount + "章");
            if (tag.downloadedCount < tag.chapterCount) {
                vh.detail.setTextColor(Color.BLUE);
            } else {
                vh.detail.setTextColor(mTextColor);
            }

            vh.title.setTextSize(mTextSize);
            // The detail line is 70% of the reading text size; for example 18 gives 12.6.
            vh.detail.setTextSize(mTextSize * 0.7f);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView detail;
        }       
	}

    /**
     * Counts existing files off the main thread, resetting both the per-book counts and the
     * overall count to zero at the start of each run.
     */
    class CalcTask extends AsyncTask<Void, Void, Void> {
        private int downloadedCount;

        @Override
        protected Void doInBackground(final Void... voids) {

            isRefreshing = true;

            downloadedCount = 0;
            Info info;
            // isAdded in both loop conditions ends the scan once the fragment is detached, leaving
            // later books with their previous counts.
            for (int book = 1; book <= 66 && isAdded(); ++book) {
                info = mAdapter.getItem(book - 1);
                info.downloadedCount = 0;
                for (int chapter = 1; chapter <= VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[book] && isAdded(); ++chapter) {
                    // A chapter counts as downloaded when a file exists at the path built from the
                    // version, book and chapter.
                    File file = Storage.getMusicFile(MusicPlayService.getPlayPath(mVersion, book, chapter));
                    if (file.exists()) {
                        info.downloadedCount += 1;
                        downloadedCount += 1;
                    }
                }
                // Sends one progress update per book, so the list fills in book by book rather
                // than only after the full scan.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (isAdded()) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                String s;
                // 1189 chapters in the whole Bible
                int left = 1189 - downloadedCount;
                if (left == 0) {
                    s = "感谢主，似乎您的整本圣经的音频都下载好了";
                } else {
                    s = "共" + 1189 + "个音频文件，" +
                            "已经下载" + downloadedCount + "个，" +
                            "还有" + left + "个没有下载";
                }
                Toast.makeText(getPanelActivity(), s, Toast.LENGTH_LONG).show();
            }
            // Cleared even when detached, so a later refresh can start. A refresh asked for
            // during the count runs now.
            isRefreshing = false;
            // The follow-up count starts only while the fragment is attached; otherwise
            // mRefreshPending stays set and causes one extra count after the next count that does
            // run.
            if (mRefreshPending && isAdded()) {
                mRefreshPending = false;
                refreshViewWhenBackStack();
            }
        }
    }

    /**
     * Builds a request for every chapter file that does not exist and enqueues them all in a
     * single bulkEnqueue call; counter keeps the number queued for the final message.
     */
    private class DownloadAllTask extends AsyncTask<Void, Void, Void> {
        private int counter = 0;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getPanelActivity(), "正在将全部未下载的音频文件放入下载队列", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no download manager nothing is scanned and counter stays 0, so onPostExecute
            // shows the all-downloaded message.
            final DownloadManager downloadManager = getPanelActivity().getDownloadManager();
            if (downloadManager != null) {
                ArrayList<DownloadManager.Request> requests = new ArrayList<DownloadManager.Request>();

                for (int book = 1; book <= 66; book++) {
                    for (int chapter = 1; chapter <= VerseIndexConverter.BIBLE_BOOK_CHAPTER_COUNT[book]; chapter++) {
                        File file = Storage.getMusicFile(MusicPlayService.getPlayPath(mVersion, book, chapter));
                        if (!file.exists()) {
                            DownloadManager.Request req = BibleListFragment.buildDownloadRequest(mVersion, book, chapter, file);
                            requests.add(req);
                        }
                    }
                }
                if (requests.size() > 0) {
                    // Detaching during the scan drops the whole batch, so nothing is enqueued and
                    // counter stays 0.
                    if (!isAdded()) {
                        return null;
                    }
                    if (downloadManager != null) {
                       downloadManager.bulkEnqueue(requests);
                    }
                }
                counter = requests.size();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                if (counter > 0) {
                    Toast.makeText(getPanelActivity(),
                            "已将" + counter + "个未下载的音频文件放入下载队列",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getPanelActivity(), "感谢主，似乎所有的音频文件都已经下载好了！",
                            Toast.LENGTH_LONG).show();
                }
                // Recounts after queuing; the queued files appear only as their downloads finish,
                // and the broadcast receiver counts again each time one completes.
                refreshViewWhenBackStack();
            }
        }
    }

    /**
     * One row's data: name and chapterCount are fixed when the list is built, and downloadedCount
     * is rewritten by each CalcTask run.
     */
    private static class Info {
        public String name;
        public int chapterCount;
        public int downloadedCount;

        public Info() {
        }

        public Info(String name, int chapterCount) {
            this.name = name;
            this.chapterCount = chapterCount;
        }
    }
}
