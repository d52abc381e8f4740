/*
 * Shows one section of a reading plan inside the Bible reader, with a plan header and footer added
 * to the reading list and page turns limited by where the section sits in the plan. onCreateView
 * lets the base class build its view, then adds a header whose tap turns back and a footer whose
 * tap turns forward, and sizes their text from the inherited text size. customizeBible sets up the
 * pull-to-refresh list so that pulls turn pages rather than refresh. prevPage and nextPage compare
 * the position passed to the constructor with the plan's checklist before handing over to the base
 * class. Past the last section they either open a celebration screen, when progress is exactly
 * 100, or show a toast.
 */
package cn.renvario.holy.fragments.plan;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.fragments.plan.detail.PlanCelebrateFragment;
import cn.renvario.holy.model.read.plan.PlanItem;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

@Deprecated
public class PlanBibleFragment extends BibleFragment {
    /**
     * Plan this section belongs to: its comma-separated checklist gives the number of sections,
     * and its progress decides what happens after the last one.
     */
    private final PlanItem mPlanItem;
    private TextView mPlanTitle;

    private TextView mPlanStartIndicator;
    private TextView mPlanProgressIndicator;
    private TextView mPlanEndIndicator;

    private TextView mBottomPlanTitle;

    private TextView mBottomPlanStartIndicator;
    private TextView mBottomPlanProgressIndicator;
    private TextView mBottomPlanEndIndicator;

    /**
     * 有一个拉动以翻页的字样
     */
    private TextView mBottomPullUpToTurePage;

    protected SeekBar mPlanSeekBar;
    protected SeekBar mBottomPlanSeekBar;
    /**
     * Zero-based index of this section among the checklist entries, compared with 0 and with the
     * entry count minus one.
     */
    private int mPosition;

    public PlanBibleFragment(PlanItem planItem, int pos) {
        mPlanItem = planItem;
        mPosition = pos;
        mActionBarShowSearchMenu = false;
    }

    @Override
    public boolean isShowOptionMenu() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view has to exist before the header and footer are attached to vListView
        // further down.
        v = super.onCreateView(inflater, container, savedInstanceState);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_reading_plans);

        // 加一个头部进度
        View header = inflater.inflate(R.layout.plan_bible_listview_item_header, null);
        assert header != null;
        // Tapping the header goes back a section, with the same first-section check that prevPage
        // applies.
        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                prevPage();
            }
        });
        mPlanTitle = (TextView) header.findViewById(R.id.title);
        mPlanTitle.setTextColor(mTextColor);
        // The title is 1.5 times the inherited text size and the indicators below are 0.8 times
        // it; a size of 16 gives 24 and 12.8.
        mPlanTitle.setTextSize(mTextSize * 1.5f);

        mPlanStartIndicator = (TextView) header.findViewById(R.id.start);
        mPlanStartIndicator.setTextColor(mTextColor);
        mPlanStartIndicator.setTextSize(mTextSize * 0.8f);

        mPlanProgressIndicator = (TextView) header.findViewById(R.id.percentage);
        mPlanProgressIndicator.setTextColor(mTextColor);
        mPlanProgressIndicator.setTextSize(mTextSize * 0.8f);

        mPlanEndIndicator = (TextView) header.findViewById(R.id.end);
        mPlanEndIndicator.setTextColor(mTextColor);
        mPlanEndIndicator.setTextSize(mTextSize * 0.8f);

        mPlanSeekBar = (SeekBar) header.findViewById(R.id.plan_seekbar);

        vListView.addHeaderView(header);

        // 加一个尾部进度
        View footer = inflater.inflate(R.layout.plan_bible_listview_item_footer, null);
        assert header != null;
        // Tapping the footer advances a section, following the last-section rules in nextPage.
        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                nextPage();
            }
        });
        mBottomPlanTitle = (TextView) footer.findViewById(R.id.title);
        mBottomPlanTitle.setTextColor(mTextColor);
        mBottomPlanTitle.setTextSize(mTextSize * 1.5f);

        mBottomPlanStartIndicator = (TextView) footer.findViewById(R.id.start);
        mBottomPlanStartIndicator.setTextColor(mTextColor);
        mBottomPlanStartIndicator.setTextSize(mTextSize * 0.8f);

        mBottomPlanProgressIndicator = (TextView) footer.findViewById(R.id.percentage);
        mBottomPlanProgressIndicator.setTextColor(mTextColor);
        mBottomPlanProgressIndicator.setTextSize(mTextSize * 0.8f);

        mBottomPlanEndIndicator = (TextView) footer.findViewById(R.id.end);
        mBottomPlanEndIndicator.setTextColor(mTextColor);
        mBottomPlanEndIndicator.setTextSize(mTextSize * 0.8f);

        mBottomPlanSeekBar = (SeekBar) footer.findViewById(R.id.plan_seekbar);

        mBottomPullUpToTurePage = (TextView) footer.findViewById(R.id.pullup_tip);
        mBottomPullUpToTurePage.setTextColor(mTextColor);
        mBottomPullUpToTurePage.setTextSize(mTextSize * 0.9f);

        vListView.addFooterView(footer);

        customizeBible();

        return v;
    }

    private void customizeBible() {
        // Pulling is set to DISABLED here; the labels and the listener below only take effect when
        // a pull mode is active.
        vPtrListView.setMode(PullToRefreshBase.Mode.DISABLED);

        ILoadingLayout loadingLayout = vPtrListView.getLoadingLayoutProxy();
        loadingLayout.setPullLabel("继续拉动以翻页");
        loadingLayout.setRefreshingLabel("正在翻页...");
        loadingLayout.setReleaseLabel("放开以翻页");
        loadingLayout.setLoadingDrawable(null);

        vPtrListView.setShowIndicator(false);
        vPtrListView.setPullToRefreshOverScrollEnabled(false);

        vPtrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        // Each pull direction is handled separately: pulling down turns back a section and pulling
        // up turns forward.
        vPtrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 不当成刷新，而是翻页
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // new Handler() is bound to the looper of the thread that delivered the
                        // pull, so this runs there after 200 ms; the pull state is ended before
                        // the page changes.
                        vPtrListView.onRefreshComplete();
                        prevPage();
                    }
                }, 200L);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        vPtrListView.onRefreshComplete();
                        nextPage();
                    }
                }, 200L);
            }
        });
    }

    @Override
    protected void prevPage() {
        // The flag is set before the check, so it is set even when the turn is refused.
        mPlayNextFromUser = true;
        if (!isFirstSectionInPlan()) {
            super.prevPage();
        } else {
            longToast(R.string.plan_bible_already_first_part);
        }
    }

    @Override
    public void nextPage() {
        mPlayNextFromUser = true;

        if (!isLastSectionInPlan()) {
            super.nextPage();
        } else {
            // 判断是否进度已经100了？
            if (mPlanItem.getProgress() == 100) {
                // Only progress of exactly 100 opens the celebration screen; 99, for example,
                // shows the unread-pages toast instead.
                getPanelActivity().pushContent(new PlanCelebrateFragment());
            } else { // 如果是否进度没有100，那么告诉说已经是最后一页了
                shortToast(R.string.plan_bible_bottom_last_page_with_unreaded);
            }
        }
    }

    private boolean isFirstSectionInPlan() {
        return mPosition == 0;
    }

    private boolean isLastSectionInPlan() {
        // A checklist of "a,b,c" splits into 3 entries, so position 2 is last; String.split drops
        // trailing empty entries, so "a,b," gives 2, and an empty checklist gives 1 entry, making
        // position 0 last.
        return mPosition == mPlanItem.getChecklist().split(",").length - 1;
    }

    /**
     * Left empty, so reaching the last list item does nothing here; sections change only through
     * taps and pulls.
     */
    @Override
    protected void whenListViewShowLastItem() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back pops this panel content and consumes the key; any other key goes to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                getPanelActivity().popContent();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

}
