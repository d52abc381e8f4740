/*
 * A panel holding a list of recent reading history. bind inflates the layout and attaches a
 * ReadHistoryAdapter to the list. refresh reloads the latest entries after a short delay. List
 * taps are relayed to an item-click listener supplied by the owner, who can then look up the
 * tapped entry with getItem; click events are likewise forwarded to a separately stored listener.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.adapter.ReadHistoryAdapter;
import cn.renvario.holy.model.read.history.SimpleHistory;

import java.util.ArrayList;

public class HistoryPanelView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener{

    //==============================================================================================
    // Views
    //==============================================================================================
    private ListView vListViewReadHistory;

    //==============================================================================================
    // Adapters
    //==============================================================================================
    private ReadHistoryAdapter mReadHistoryAdapter;

    //==============================================================================================
    // Normal
    //==============================================================================================
    private OnClickListener mOnClickListener;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public HistoryPanelView(Context context) {
        super(context);
        bind(context);
    }

    public HistoryPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind(context);
    }

    public HistoryPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bind(context);
    }

    /**
     * Runs from every constructor, so the list and its adapter exist before refresh, getItem or
     * any listener call can reach them.
     */
    public void bind(Context context) {

        LayoutInflater.from(context).inflate(R.layout.bible_recent_history, this);

        vListViewReadHistory = (ListView) findViewById(R.id.lv_history);
        mReadHistoryAdapter = new ReadHistoryAdapter(context);
        vListViewReadHistory.setAdapter(mReadHistoryAdapter);
        vListViewReadHistory.setOnItemClickListener(this);

    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Stored instead of passed to super, so the layout itself gets no click listener; only
        // onClick forwards to this one.
        mOnClickListener = onClickListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Does nothing until setOnItemClickListener has been called; the list delivers its clicks
        // here because bind registered this view.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    public void refresh() {
        // Posting through the list view runs the reload on the main thread about 200 ms later, so
        // the adapter is only changed on that thread; each call schedules its own reload.
        vListViewReadHistory.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the latest 21 entries and then replaces the adapter contents entirely,
                // so no rows from the previous load remain.
                final ArrayList<SimpleHistory> histories = SimpleHistory.getLatestSimpleHistory(21);
                mReadHistoryAdapter.clear();
                for (SimpleHistory h : histories) {
                    mReadHistoryAdapter.add(h);
                }
                // One explicit notification after the whole batch makes the list redraw with the
                // new rows.
                mReadHistoryAdapter.notifyDataSetChanged();
            }
        }, 200L);
    }

    public SimpleHistory getItem(int pos) {
        // Positions line up with those passed to the item-click listener, because the list shows
        // this adapter directly.
        return mReadHistoryAdapter.getItem(pos);
    }
}
