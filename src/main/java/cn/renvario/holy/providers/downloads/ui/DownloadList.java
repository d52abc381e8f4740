/*
 * Lists every download with a CursorAdapter over DownloadManager.query. Between onResume and
 * onPause, a Runnable on the main-thread Handler swaps in a fresh snapshot and reposts itself a
 * second later. A new DownloadManager instance sees the same in-process records as the code that
 * enqueued them. bindView turns each row into a title, a status word, a percent, KB counts and a
 * progress bar.
 */
package cn.renvario.holy.providers.downloads.ui;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.providers.DownloadManager;

/**
 * The download queue: every download of this process with its status and progress, refreshed
 * once a second while shown.
 */
public class DownloadList extends ListActivity {

    private DownloadManager mDownloadManager;
    private DownloadAdapter mAdapter;
    private final Handler mHandler = new Handler();

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            // changeCursor closes the previous cursor. Each tick builds a new MatrixCursor, since
            // a snapshot never updates itself.
            mAdapter.changeCursor(mDownloadManager.query(new DownloadManager.Query()));
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);
        setTitle("下载管理");
        mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
        mAdapter = new DownloadAdapter(this, mDownloadManager.query(new DownloadManager.Query()));
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting instead of calling run directly still gives one refresh right after resume and
        // starts the once-a-second chain.
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause() {
        // Removing the pending Runnable ends the chain, because each run only reposts itself.
        mHandler.removeCallbacks(mRefresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the last snapshot cursor.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private static class DownloadAdapter extends CursorAdapter {

        DownloadAdapter(Context context, Cursor c) {
            // Flag 0 registers no content observer and requests no requery; only the timer
            // refreshes the list.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.download_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long soFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // For example, 512000 of 2048000 bytes gives 25% and "25%  500KB / 2000KB". soFar*100
            // is computed in long, so large files do not overflow.
            long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // With an unknown size (-1) the bar stays empty.
            int percent = total > 0 ? (int) (soFar * 100 / total) : 0;

            ((TextView) view.findViewById(R.id.download_title)).setText(title != null ? title
                    : c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
            ((TextView) view.findViewById(R.id.download_status)).setText(statusText(status) + "  " + percent + "%  "
                    + soFar / 1024 + "KB" + (total > 0 ? " / " + total / 1024 + "KB" : ""));
            ((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(percent);
        }

        /**
         * STATUS_FAILED, and any value not listed, falls to the default text.
         */
        private static String statusText(int status) {
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                    return "等待中";
                case DownloadManager.STATUS_RUNNING:
                    return "下载中";
                case DownloadManager.STATUS_PAUSED:
                    return "已暂停";
                case DownloadManager.STATUS_SUCCESSFUL:
                    return "已完成";
                default:
                    return "下载失败";
            }
        }
    }
}
