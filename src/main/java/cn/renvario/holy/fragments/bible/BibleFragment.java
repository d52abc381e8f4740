/*
 * Runs the Bible reading screen. It loads one chapter at a time through Chapter, registers itself
 * as that chapter's change listener, and in onChapterChanged rebuilds the verse adapter, the
 * per-row selection flags, the verse-id list and the rows to highlight. Navigation reaches
 * Chapter.goTo, prev or next from several places: bridge intents, goTo, the history panel, the
 * volume keys and the nav buttons. While the bound music service plays, a Handler message loop
 * polls it every 200 ms to move the seek bar and scroll to the verse whose lyric timestamp was
 * last passed. Playback events arrive as local broadcasts, registered in onResume and removed in
 * onPause. Bottom panels for share, settings, music and history slide in and out, and a sliding-up
 * panel holds the song player.
 */
package cn.renvario.holy.fragments.bible;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.IBridgeIntent;
import cn.renvario.holy.fragments.IOnKeyDown;
import cn.renvario.holy.fragments.IOnKeyUp;
import cn.renvario.holy.fragments.IVoiceAction;
import cn.renvario.holy.fragments.PushWebPageDialog;
import cn.renvario.holy.fragments.bible.history.HistoryActivity;
import cn.renvario.holy.fragments.bible.select.BibleBookSelect;
import cn.renvario.holy.fragments.bible.select.BibleChapterSelect;
import cn.renvario.holy.fragments.bible.view.BibleActionBarView;
import cn.renvario.holy.fragments.bible.view.HistoryPanelView;
import cn.renvario.holy.fragments.bible.view.MusicPanelView;
import cn.renvario.holy.fragments.bible.view.SettingPanelView;
import cn.renvario.holy.fragments.bible.view.SharePanelView;
import cn.renvario.holy.fragments.bible.view.SongPanelView;
import cn.renvario.holy.fragments.note.NoteCreateActivity;
import cn.renvario.holy.fragments.note.VerseHref;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.fragments.setting.downloadcenter.BibleListFragment;
import cn.renvario.holy.fragments.setting.downloadcenter.SongsBookFragment;
import cn.renvario.holy.model.bible.Bible;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.model.bible.Verse;
import cn.renvario.holy.model.read.fav.FavManager;
import cn.renvario.holy.model.read.history.History;
import cn.renvario.holy.model.read.history.SimpleHistory;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.service.music.IMusicActions;
import cn.renvario.holy.service.music.IMusicPlayService;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.Compatibility;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.L;
import cn.renvario.holy.util.MusicUtils;
import cn.renvario.holy.util.UiUtil;
import cn.renvario.holy.view.Dialogs;
import cn.renvario.holy.view.PageCurlView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * call `goTo` to navigate to a specific book/chapter/verse
 */
public class BibleFragment extends ThemedFragment implements
        IBridgeIntent, View.OnClickListener, Chapter.OnChapterChangedListener,
        PanelActivity.OnScreenChangedListener, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, IMusicActions, IOnKeyUp, IOnKeyDown,
        IVoiceAction, IUmeng, SlidingUpPanelLayout.PanelSlideListener {

    /**
     * The only message the handler acts on. Each handled instance re-posts itself
     * LYRIC_SYNC_REFRESH_INTERVAL later, so the loop keeps running until something calls
     * removeMessages with this code.
     */
    private static final int MSG_REFRESH_VIEW = 1;

    @SuppressWarnings("unused")
    private static final String SHARE_SUBFIX = "";

    /**
     * Static, so it counts view creations across every instance in the process. onActivityCreated
     * auto-opens the book picker only while it is below 2, which means only after the first view
     * creation.
     */
    public static int VIEW_CREATED_TIMES = 0;

    /**
     * Delay in milliseconds between two refreshViews polls while music is playing.
     */
    private static int LYRIC_SYNC_REFRESH_INTERVAL = 200;

    protected PullToRefreshListView vPtrListView;
    protected ListView vListView;

    /**
     * Read from preferences once, at construction. loadBitmapFromView sets it false when a
     * snapshot bitmap cannot be allocated, and after that page turns skip the curl animation.
     */
    protected boolean mPageCurlAnimation = LastReading.getSwitchAnim();

    //	本地播放相关
    protected IMusicPlayService mService;
    protected View v;
    protected View vBibleCenterView;
    /**
     * vContent is the parent of android.R.id.content and mContentChildCount is its child count
     * taken in onCreateView. setActionBarTranslation moves only that many children, so children
     * added later are left alone.
     */
    protected ViewGroup vContent;
    protected int mContentChildCount;
    protected MusicPanelView vMusicPanel;
    protected TextView vNavChapterVerse;
    protected TextView vNavFullscreenMusic;
    protected TextView vNavLeft;
    protected TextView vNavRight;
    protected SettingPanelView vSettingPanel;
    protected SharePanelView vSharePanel;
    protected HistoryPanelView vHistoryPanel;
    protected BibleActionBarView vBibleActionBar;
    private SherlockDialogFragment vDialogFragment;
    // default true. if false, the ActionBar has no search menu.
    protected boolean mActionBarShowSearchMenu = true;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Track length reported by the service when the refresh loop starts. refreshViews subtracts
     * the current position from it to show the remaining time.
     */
    private int mDuration;
    protected SlidingUpPanelLayout vSlidingUpPanel;
    protected View vSlidingUpPanelBelow;
    protected SongPanelView vSongPanel;
    /**
     * Five x,y pairs sent as synthetic touches to the curl view in prevPage. The pair at index 0
     * is ACTION_DOWN, the pairs at 2, 4 and 6 are ACTION_MOVE, and the pair at 8 is ACTION_UP, so
     * the drag runs from (0,10) to (100,100).
     */
    private final int[] leftMocks = {0, 10, 15, 15, 20, 20,
            40, 40, 100, 100};
    /**
     * The same layout of pairs is used by nextPage. The drag goes down at (397,72), moves through
     * (373,49), (305,-14) and (248,-63), and goes up at (248,-63).
     */
    private final int[] rightMocks = {397, 72, 373, 49,
            305, -14, 248, -63, 248, -63};
    /**
     * Verse numbers to highlight when the next chapter loads. A 0 in the list switches to matching
     * rows by their text against mVerseContent. The list is cleared after the delayed scroll in
     * onChapterChanged.
     */
    private final List<Integer> mVerseList = new ArrayList<Integer>();
    /**
     * Adapter positions drawn in blue by getView; the first one is the scroll target. During lyric
     * sync it holds only the current verse's position. prevPage and nextPage empty it before
     * changing chapter.
     */
    private final List<Integer> mScrollToVerseList = new ArrayList<Integer>();
    /**
     * Lyric timestamps for this chapter, in the same unit as the service position. Index i marks
     * the start of verse i+1; see seekLyricListViewPosition.
     */
    private final ArrayList<Integer> mLyricTimeline = new ArrayList<Integer>();
    //	内部服务/主体数据 - 用于UI层展示的主体数据
    protected Bible mBible;
    /**
     * 本章各节的经文编号，用于把经文序号换算成ListView的Position
     */
    private final ArrayList<Integer> mVerseIds = new ArrayList<Integer>();
    protected Chapter mChapter;
    /**
     * Overlay that shows the page-turn animation. It hides itself when the animation ends, and
     * prevPage and nextPage use its visibility to tell whether a curl is already running.
     */
    private PageCurlView mPageCurlView;
    protected boolean mIsLyricOpened = true;
    /**
     * Text that a row must equal, after trimming, when mVerseList contains 0. It is set from
     * search intents and reset to an empty string after the scroll.
     */
    private String mVerseContent = "";
    /**
     * One flag per adapter row, heading rows included, indexed by adapter position. It stays null
     * until the first chapter change. onChapterChanged and deselectAll replace it with a fresh
     * all-false array sized to the chapter's verses, so the extra trailing row has no slot.
     */
    private boolean[] mSelectVerses = null;
    private BibleChapterAdapter mAdapter;
    /**
     * Time of the last back press that showed the exit toast. A second back press within 2000 ms
     * falls through to the activity.
     */
    private long mExitTime;

    protected float mTextSize = LastReading.getTextSize();
    protected int mTextColor = Theme.getTextColor();
    protected int mActionBarHeight;
    protected boolean mAllowFullScreen = true;
    protected boolean mIsShowLeftRightNav = true;

    /**
     * Used by getBook and getChapter only when mSaveBookAndChapterPositionWhenChapterChanged is
     * false. In that mode chapter changes do not write LastReading either.
     */
    protected int mCurrentBookId = 0;
    protected int mCurrentChapterId = 0;
    protected boolean mSaveBookAndChapterPositionWhenChapterChanged = true;
    //  default true. if false,BibleSong Panel not display
    protected boolean mEnableBibleSongs = true;
    //	标记当前用户乐听圣经是否是开启的
    protected boolean mIsBibleMusicPlayingInSession;
    /**
     * prevPage and nextPage set this true before changing chapter, and makeSureMusicAndBibleSync
     * resets it to false. onChapterChanged reads it to choose between stopping and replaying the
     * service and only restarting the refresh loop.
     */
    protected boolean mPlayNextFromUser;
    /**
     * Counts chapter loads. The first load delays the first song setup by 3000 ms; later loads use
     * no delay.
     */
    protected int mChapterChangedTimes = 0;
    //	广播接受者
    private BroadcastReceiver mMusicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback finished, so stop the polling loop.
            if ("ACTION_MUSIC_SERVICE_PLAY_ENDED".equals(action)) {
                mHandler.removeMessages(MSG_REFRESH_VIEW);
            }
            // The service moved on to the next track, so turn the page to keep the text on the
            // chapter being heard.
            if ("ACTION_MUSIC_SERVICE_PLAY_NEXT".equals(action)) {
                mPlayNextFromUser = false;
                nextPage();
            }
            if ("ACTION_MUSIC_SERVICE_PLAY_STAETED".equals(action)) {
                startRefreshMusicView();
            }
            if ("ACTION_MUSIC_CMD_PLAY_PAUSE".equals(action)) {
                setMusicPlayIcon();
            }
            if ("ACTION_MUSIC_CMD_PLAY_PREV".equals(action)) {
                mPlayNextFromUser = false;
                prevPage();
            }
            if ("ACTION_MUSIC_CMD_PLAY_NEXT".equals(action)) {
                mPlayNextFromUser = false;
                nextPage();
            }
            if ("ACTION_MUSIC_TIME_OUT".equals(action)) { //定时结束
                vMusicPanel.setIsPlaying(false);
            }
            // Acts only while the fragment is visible to the user. The download id is compared
            // with the id DownloadManager.allocateSongId gives the current song. Only a match
            // starts the next song and drops the lyric view's click listener. Any exception here
            // is swallowed.
            if ("renvario.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                if (getUserVisibleHint()) {
                    long songId = intent.getLongExtra("extra_download_id", 0L);
                    try {
                        Song song = vSongPanel.getCurrentSong();
                        if (song != null) {
                            if (songId == DownloadManager.allocateSongId(song.songId)) {
                                // 下载完成的是当前歌曲时，才准备播放
                                vSongPanel.nextSong();
                                vSongPanel.getLyricView().setOnClickListener(null);
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
            // Shows one of two alert texts, chosen by whether the network is available, and only
            // while the fragment is attached.
            if ("ACTION_MUSIC_DOWNLOAD_FAILED".equals(action)) {
                if (isAdded()) {
                    if (!Env.isNetworkAvailable()) {
                        Dialogs.alert(getPanelActivity(),
                                "\u597d\u50cf\u6ca1\u6709\u7f51\u7edc\u54e6\uff0c\n\u5efa\u8bae\u6709\u7f51\u7edc\u7684\u65f6\u5019\uff0c\n\u60a8\u5230\u201c\u8bbe\u7f6e->\u4e0b\u8f7d\u4e2d\u5fc3\u201d\u4e2d\u63d0\u524d\u628a\u97f3\u9891\u8d44\u6599\u4e0b\u8f7d\u5230\u624b\u673a\u4e2d\u3002\n\u5c31\u4e0d\u7528\u62c5\u5fc3\u6ca1\u7f51\u7edc\u542c\u4e0d\u4e86\u300a\u5723\u7ecf\u300b\u4e86o(\u2229_\u2229)o")
                                .show();
                    } else {
                        Dialogs.alert(getPanelActivity(),
                                "\u97f3\u9891\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff0c\n\u53ef\u80fd\u662f\u7f51\u7edc\u4e0d\u7545\u5f15\u8d77\uff0c\n\u5efa\u8bae\u60a8\u5230\u201c\u8bbe\u7f6e->\u4e0b\u8f7d\u4e2d\u5fc3\u201d\u4e2d\u63d0\u524d\u628a\u97f3\u9891\u8d44\u6599\u4e0b\u8f7d\u5230\u624b\u673a\u4e2d\u3002\n\u5c31\u4e0d\u7528\u62c5\u5fc3\u6ca1\u7f51\u7edc\u542c\u4e0d\u4e86\u300a\u5723\u7ecf\u300b\u4e86o(\u2229_\u2229)o")
                                .show();
                    }
                }
            }
        }
    };
    /**
     * Pending voice command run after goTo. Value 1 opens the music panel and restarts playback
     * 300 ms later; the value is then reset to 0.
     */
    private int mVoiceAction = 0;
    /**
     * The next tick is queued before refreshViews runs. This order matters: when refreshViews sees
     * the service stopped, its removeMessages also cancels the tick just queued, which ends the
     * loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_VIEW:
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_VIEW,
                            LYRIC_SYNC_REFRESH_INTERVAL);
                    refreshViews();
                    break;

            }
        }
    };
    /**
     * Measured height per adapter position, filled by getView and cleared on every chapter change.
     */
    private final ArrayList<Integer> mListViewItemHeights = new ArrayList<Integer>();

    /**
     * With position saving on, the stored last-read book is the source of truth. Otherwise the
     * per-instance mCurrentBookId is used. getChapter below works the same way.
     */
    private int getBook() {
        return mSaveBookAndChapterPositionWhenChapterChanged ? LastReading.getBook() : mCurrentBookId;
    }

    private int getChapter() {
        return mSaveBookAndChapterPositionWhenChapterChanged ? LastReading.getChapter() : mCurrentChapterId;
    }

    /**
     * use this static method to init this Fragment
     *
     * @param book    book index
     * @param chapter chapter index
     * @param verse   VALUE:"0" or "1,2,3"
     */
    public static <T extends BibleFragment> T instance(T t, int book, int chapter,
                                                       String verse) {
        // Stores the keys "book", "chapter" and "verse", the same keys initVerseList reads back.
        Bundle args = new Bundle();
        args.putInt("book", book);
        args.putInt("chapter", chapter);
        args.putString("verse", verse);
        t.setArguments(args);
        return t;
    }

    //	初始化参数段：接收参数/等待处理
    public void initVerseList(Bundle args) {
        // Writes the book and chapter to LastReading first, so the next getBook and getChapter
        // return them. The verse string must be non-null. An empty string leaves the list empty,
        // "1,2,3" gives [1,2,3], and "0" gives [0], which onChapterChanged treats as
        // match-by-content. A non-numeric token throws NumberFormatException.
        int book = args.getInt("book");
        int chapter = args.getInt("chapter");
        String verse = args.getString("verse");

        LastReading.setBook(book);
        LastReading.setChapter(chapter);

        mVerseList.clear();
        if (!"".equals(verse)) {
            String[] verses = verse.split(",");
            for (String v : verses) {
                mVerseList.add(Integer.valueOf(v));
            }
        }
    }

    /**
     * Title shown in the action bar; subclasses can override it.
     */
    protected String getTitle() {
        return getString(R.string.bible);
    }

    /**
     * The labels describe what the next pull will do. In night mode they offer to turn night mode
     * off and use the light_on drawable; otherwise they offer to turn it on.
     */
    private void refreshPullLabel() {
        if (vPtrListView != null) {
            ILoadingLayout loadingLayout = vPtrListView.getLoadingLayoutProxy();
            boolean isNightMode = Theme.getBackgroundResId() == R.color.bible_theme_night_bg;
            String tip = isNightMode ? "关闭" : "开启";
            loadingLayout.setPullLabel("下拉可" + tip + "夜间模式");
            loadingLayout.setRefreshingLabel("正在" + tip + "夜间模式");
            loadingLayout.setReleaseLabel("放开以" + tip + "夜间模式");
            Drawable drawable = getResources().getDrawable(isNightMode ? R.drawable.light_on : R.drawable.light);
            loadingLayout.setLoadingDrawable(drawable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VIEW_CREATED_TIMES++;

        getPanelActivity().setTitle(getTitle());
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_reader);
        getPanelActivity().setContent(this);

        v = inflater.inflate(R.layout.bible, null);
        // Keeps the screen awake according to the always-bright preference.
        v.setKeepScreenOn(LastReading.getAlwaysBright());

        vBibleCenterView = v.findViewById(R.id.bible_center_view);
        // Tells a double tap on the center area apart from normal touches. The first ACTION_DOWN
        // is consumed and queued, and events that follow are copied into the queue. If 400 ms pass
        // without a double tap, the queued events are replayed into the list. A second down within
        // 300 ms of the first clears the queue and toggles the action bar instead. Nothing is
        // handled while the sliding panel is expanded.
        vBibleCenterView.setOnTouchListener(new View.OnTouchListener() {
            // 用户手指在双击的时候，第二次移动过慢的情况是没有双击效果
            // 手指如果移动过慢的话，会直接形成移动事件。超出判断双击的时间间隔
            // 在此做兼容处理
            private final static long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
            private ConcurrentLinkedQueue<MotionEvent> queues = new ConcurrentLinkedQueue<MotionEvent>();
            int touchDownTimes = 0;
            long lastClickTime = 0L;

            public boolean onTouch(View v, MotionEvent event) {
                // 面板展开时不处理
                boolean res = false;
                if (!isPanelExpanded()) {
                    // MotionEvent.obtain copies the event, because the framework recycles the
                    // original once dispatch returns.
                    if (queues.size() > 0) {
                        MotionEvent ev = MotionEvent.obtain(event);
                        queues.add(ev);
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            long clickTime = System.currentTimeMillis();
                            touchDownTimes++;
                            // The first down starts a new tap sequence and schedules the replay.
                            // If a double tap is detected in the meantime, the queue is empty when
                            // the runnable runs and nothing is replayed.
                            if (touchDownTimes == 1) {
                                lastClickTime = clickTime;
                                MotionEvent ev = MotionEvent.obtain(event);
                                queues.add(ev);
                                // 不是双击时，把缓存的事件转交给vListView
                                vBibleCenterView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (queues.size() > 0) {
                                            touchDownTimes = 0;
                                            // Shifts each queued event by the difference between
                                            // the two views' left and top edges, minus half the
                                            // center view's measured size, plus the action bar
                                            // height when in full screen.
                                            int xOffset = vBibleCenterView.getLeft() - vListView.getLeft() - vBibleCenterView.getMeasuredWidth() / 2;
                                            int yOffset = vBibleCenterView.getTop()  - vListView.getTop() - vBibleCenterView.getMeasuredHeight() / 2 + (getPanelActivity().isFullscreen() ? mActionBarHeight : 0);
                                            for (MotionEvent e : queues) {
                                                e.offsetLocation(xOffset, yOffset);
                                                vListView.dispatchTouchEvent(e);
                                            }
                                            queues.clear();
                                        }
                                    }
                                }, 400);
                                // Consuming the first down keeps it from reaching the list
                                // straight away; it reaches the list only through the delayed
                                // replay.
                                res = true;
                            } else {
                                if ((clickTime - lastClickTime) < DOUBLE_CLICK_TIME_DELTA) {//双击事件
                                    queues.clear();
                                    getPanelActivity().toggleActionBar(BibleFragment.this);
                                    hidePanel(vSettingPanel);
                                    lastClickTime = clickTime;
                                    touchDownTimes = 0;
                                    res = true;
                                } else {
                                    touchDownTimes = 0;
                                    lastClickTime = clickTime;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                }
                return res;
            }
        });
        vSlidingUpPanel = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
        //	是否允许Panel的"上/下"滑动
        vSlidingUpPanel.setEnabled(mEnableBibleSongs);
        vSlidingUpPanel.setPanelSlideListener(this);
        vSlidingUpPanelBelow = v.findViewById(R.id.sliding_layout_below);
        vSongPanel = (SongPanelView) v.findViewById(R.id.song_panel);
        vSongPanel.setOnClickListener(this);
        vSongPanel.setBibleFragment(this);

        //	默认"下拉刷新"
        vPtrListView = (PullToRefreshListView) v .findViewById(R.id.bible_verses_list);
        // Pulling from the top toggles night mode; it does not reload any data.
        vPtrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshPullLabel();
        vPtrListView.setShowIndicator(false);
        vPtrListView.setPullToRefreshOverScrollEnabled(false);
        vPtrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The current background resource decides the direction: a night background turns
                // night mode off, any other turns it on.
                if (Theme.getBackgroundResId() == R.color.bible_theme_night_bg) {
                    Theme.closeNightMode();
                } else {
                    Theme.openNightMode();
                }
                // 200 ms later the pull is completed and ACTION_THEME_CHANGED is broadcast
                // locally. The labels are then redrawn for the opposite direction.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vPtrListView.onRefreshComplete();
                        // 切换夜间模式后通知其他界面
                        Intent intent = new Intent("ACTION_THEME_CHANGED");
                        App.get().sendLocalBroadcast(intent);
                        refreshPullLabel();
                    }
                }, 200);
            }
        });
        vListView = vPtrListView.getRefreshableView();
        vListView.setOnItemClickListener(this);

        // Must run after vSlidingUpPanel and vListView are assigned, because it sets the panel
        // background and invalidates the list.
        changeTheme();

        mPageCurlView = (PageCurlView) v.findViewById(R.id.page_curl);
        mPageCurlView.setCurlMode(1);
        mPageCurlView.setCurlSpeed(75);
        mPageCurlView.setOnPageCurlAnimationEndListener(new PageCurlView.OnPageCurlAnimationEndListener() {
            @Override
            public void onEnd(PageCurlView pageCurlView) {
                pageCurlView.setVisibility(View.GONE);
            }
        });
        // Disables hardware acceleration on the curl view.
        Compatibility.disableHardwareAcceleration(mPageCurlView);

        vBibleActionBar = (BibleActionBarView) v.findViewById(R.id.bible_bottom_action_bar);
        vBibleActionBar.setOnClickListener(this);
        vBibleActionBar.setBibleFragment(this);
        // 导航处理
        vNavLeft = (TextView) v.findViewById(R.id.nav_left);
        vNavLeft.setOnClickListener(this);
        vNavChapterVerse = (TextView) v.findViewById(R.id.nav_chapter_verse);
        vNavFullscreenMusic = (TextView) v.findViewById(R.id.nav_fullscreen_music);
        vNavFullscreenMusic.setOnClickListener(this);
        vNavRight = (TextView) v.findViewById(R.id.nav_right);
        vNavRight.setOnClickListener(this);
        //	分享和音乐相关的处理
        vSharePanel = (SharePanelView) v.findViewById(R.id.share_panel);
        vSharePanel.setOnClickListener(this);
        vMusicPanel = (MusicPanelView) v.findViewById(R.id.music_panel);
        vMusicPanel.setOnClickListener(this);
        vMusicPanel.setOnSeekBarChangeListener(this);
        //	设置相关的处理
        vSettingPanel = (SettingPanelView) v.findViewById(R.id.setting_panel);
        vSettingPanel.setOnClickListener(this);
        vSettingPanel.setOnSeekBarChangeListener(this);
        vSettingPanel.setPanelActivity(getPanelActivity());
        vHistoryPanel = (HistoryPanelView) v.findViewById(R.id.bible_history_panel);
        vHistoryPanel.setOnClickListener(this);
        vHistoryPanel.setOnItemClickListener(this);

        //	取出 getPanelActivity.ActionBar 的高度
        mActionBarHeight = UiUtil.getActionBarHeight(getPanelActivity());
        //	获取 Content.Parent.ChildCount
        vContent = (ViewGroup) getPanelActivity()
                .findViewById(android.R.id.content).getParent();
        mContentChildCount = vContent.getChildCount();

        return v;
    }

    /**
     * Refreshes the service reference and asks it to switch audio version. It then reloads the
     * lyric timeline, whose asset path includes the music version.
     */
    private void changeMusicVersion() {
        mService = getPanelActivity().getMusicService();
        if (mService != null) {
            try {
                mService.changeVersion();
            } catch (RemoteException e) {
                MobclickAgent.reportError(getActivity(), e);
            }
            loadLyricTimeline();
        }
    }

    //	Theme Listener
    @Override
    protected void changeTheme() {
        // Re-reads background, text size and text colour. invalidateViews makes getView redraw
        // every row with the new values.
        vSlidingUpPanel.setBackgroundResource(Theme.getBackgroundResId());
        mTextSize = LastReading.getTextSize();
        mTextColor = Theme.getTextColor();
        vListView.invalidateViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mAllowFullScreen) {

        }

        // mChapter is created here with this fragment as its listener, so any code that uses
        // mChapter before onActivityCreated finds it null.
        BibleDBHelper dbHelper = getPanelActivity().getBibleDb();
        mBible = new Bible(dbHelper, "");
        int book = getBook();
        int chapter = getChapter();
        mChapter = new Chapter(dbHelper, book, chapter, "", this);

        if (getPanelActivity() != null) {
            // Waits 1000 ms before opening the book picker. It runs only if the fragment is still
            // attached, the open-book-select preference is set and this is the first view
            // creation. Failures are reported through MobclickAgent.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isAdded() && LastReading.getOpenBookSelect() && VIEW_CREATED_TIMES < 2) {
                        try {
                            new BibleBookSelect()
                                    .show(getFragmentManager()
                                            .beginTransaction(), BibleBookSelect.class
                                            .getSimpleName());
                        } catch (Exception e) {
                            MobclickAgent.reportError(getPanelActivity(), e);
                        }
                    }

                }
            }, 1000L);

        }

    }

    /**
     * Persists the size. The list is redrawn only when asked; the reset button passes false
     * because changeLanguage, called right after it, invalidates the list anyway.
     */
    private void changeTextSize(float size,
                                boolean invalidateListView) {
        mTextSize = size;
        LastReading.setFontSize(size);
        if (invalidateListView) {
            vListView.invalidateViews();
        }
    }

    /**
     * 子类可以override此方法，不显示菜单
     */
    public boolean isShowOptionMenu() {
        return true;
    }

    @Override
    public void onChapterChanged(Chapter chapter) {
        // Everything derived from the previous chapter is reset here. The selection array has one
        // slot per verse row, while the adapter has one extra trailing row; onItemClick relies on
        // that difference to spot the trailing row.
        mListViewItemHeights.clear();
        mChapter = chapter;
        mChapterChangedTimes++;
        mSelectVerses = new boolean[mChapter.verses.size()];
        mVerseIds.clear();
        vSongPanel.clear();
        if (vSharePanel.isShown()) {
            vSharePanel.setVisibility(View.GONE);
        }

        // The bottom action bar comes back only when the song panel is not expanded and the screen
        // is not full screen.
        if (!vBibleActionBar.isShown() && !isPanelExpanded() && !getPanelActivity().isFullscreen()) {
            vBibleActionBar.setVisibility(View.VISIBLE);
        }
        for (Verse v : mChapter.verses) {
            mVerseIds.add(v.id);
        }
        setHasOptionsMenu(isShowOptionMenu());
        // Saves the new position right away, so getBook and getChapter in
        // makeSureMusicAndBibleSync see it on the next resume.
        if (mSaveBookAndChapterPositionWhenChapterChanged) {
            //bible chapter changed, save its Book and Chapter position Immediately.
            LastReading.setBook(mChapter.book.id);
            LastReading.setChapter(mChapter.id);
        }
        // This action is not handled locally, so handleBridgeIntent passes it on to the activity
        // along with the new book and chapter.
        Intent intent = new Intent("BIBLE_TO_BIBLESECONDNARY_SPIRITUAL");
        intent.putExtra("book", mChapter.book.id);
        intent.putExtra("chapter", mChapter.id);
        handleBridgeIntent(intent);

        // The nav label reads abbreviation, current chapter and the book's chapter count, for
        // example "X - 3/50".
        vNavChapterVerse.setText(mChapter.book.abbr + " - " + mChapter.id
                + "/" + mChapter.book.chapterCount);
        vMusicPanel.setPanelTitle(mChapter.getBookAndChapter());
        vSongPanel.setTitle(mChapter.getBookAndChapter());
        mAdapter = new BibleChapterAdapter(getActivity());
        int i = 0;
        mScrollToVerseList.clear();
        // i is the adapter position. For example, with row ids [0,1,2,3] (a heading first) and
        // mVerseList [2,3], positions 2 and 3 are highlighted. When mVerseList contains 0, a row
        // must both have an id in the list and have text equal to mVerseContent.
        for (Verse v : mChapter.verses) {
            if (mVerseList.contains(v.id)) {
                if (mVerseList.contains(0)) {//段落串珠，按内容匹配
                    if (v.content.trim().equals(mVerseContent.trim())) {
                        mScrollToVerseList.add(i);
                    }
                } else {//普通串珠
                    mScrollToVerseList.add(i);
                }
            }
            mAdapter.add(v);
            i++;
        }
        vListView.setAdapter(mAdapter);
        if (!mVerseList.isEmpty() && !mScrollToVerseList.isEmpty()) {
            // Scrolls 100 ms later to the first match, after the new adapter has been laid out,
            // then clears the targets. The highlight positions stay until the next chapter change.
            vListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vListView != null) {
                        vListView.setSelection(mScrollToVerseList.get(0));
                        mVerseList.clear();
                        mVerseContent = "";
                    }
                }
            }, 100);
        }
        // For a page change made by the user, the service is stopped and playback restarts only if
        // music was playing this session. Otherwise only the refresh loop restarts, which happens
        // when the service itself moved on.
        if (mPlayNextFromUser) {
            stop();
            if (mIsBibleMusicPlayingInSession)
                play();
        } else {
            startRefreshMusicView();
        }
        changeOptionsMenu();


        // The menu is invalidated again 100 ms later as well as immediately.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeOptionsMenu();
            }
        }, 100);
        loadLyricTimeline();

        vSongPanel.setBookChapter(mChapter.book.id, mChapter.id);

        if (mChapterChangedTimes > 1) {
            // Only the first chapter load waits 3000 ms before preparing the first song.
            vSongPanel.initFirstBibleSong(0, false);
        } else {
            vSongPanel.initFirstBibleSong(3000, false);
        }
    }

    private void loadLyricTimeline() {
        // Works only while the verse-position preference is on; when it is off, the previous
        // timeline is left as it was. The timeline is an asset at
        // "lrc/<musicVersion>/<book>_<chapter>" holding space-separated integers, so "0 4200 9100"
        // becomes [0, 4200, 9100]. An empty or missing asset leaves the list empty.
        if (LastReading.getSwitchVersePosition()) {
            mLyricTimeline.clear();
            if (mIsLyricOpened) {
                String path = "lrc/" + LastReading.getMusicVersion() + "/" + mChapter.book.id + "_" + mChapter.id;
                String s = FileHelper.getContentFromAssets(path);
                if (!TextUtils.isEmpty(s)) {
                    String[] arr = s.split(" ");
                    for (String i : arr) {
                        mLyricTimeline.add(Integer.valueOf(i));
                    }
                }
            }
        }
    }

    /**
     * Scans from the end and returns the last index whose timestamp is at or before the given
     * time. With [0, 4200, 9100] and time 5000 it returns 1. It returns -1 for an empty timeline
     * or a time before the first stamp.
     */
    public int seekLyricIdx(long time) {
        int i = mLyricTimeline.size() - 1;
        for (; i >= 0; i--) {
            if (mLyricTimeline.get(i) <= time) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns a playback position into a list row. lyricIdx+1 is a verse number, and the search
     * starts two rows before it because heading rows push verses to later positions. With ids
     * [0,1,2,3] and time 5000, lyricIdx is 1, verseIdx is 2, and row 2 is returned. A verse number
     * beyond the row count returns the last verse row; -1 means no row.
     */
    public int seekLyricListViewPosition(int position) {
        int lyricIdx = seekLyricIdx(position);
        int listViewPosition = -1;
        int verseIdx = lyricIdx + 1;
        if (verseIdx > mVerseIds.size()) {
            listViewPosition = mVerseIds.size() - 1;
        } else {
            L.d("Lyric", "verse index : " + String.valueOf(verseIdx));
            if (verseIdx > 0) {
                for (int j = Math.max(verseIdx - 2, 0); j < mVerseIds.size(); j++) {
                    if (mVerseIds.get(j) == verseIdx) {
                        listViewPosition = j;
                        break;
                    }
                }
            }
        }
        return listViewPosition;
    }

    @Override
    public void handleBridgeIntent(Intent intent) {
        String action = intent.getAction();
        // Search results may carry a verse number, with -1 meaning none, and the text to match.
        // The display language defaults to 1 when the intent has none.
        if ("SEARCH_TO_BIBLE".equals(action)) {
            int book = intent.getIntExtra("book", LastReading.getBook());
            int chapter = intent.getIntExtra("chapter", LastReading.getChapter());
            int verse = intent.getIntExtra("verse", -1);
            mVerseList.clear();
            if (verse != -1) {
                mVerseList.add(verse);
            }
            mVerseContent = intent.getStringExtra("verseContent");
            vSettingPanel.setLanguage(intent.getIntExtra("lang", 1));
            mChapter.goTo(book, chapter);

        } else if ("BIBLE_BOOK_SELECT_TO_BIBLE".equals(action)
                || "BIBLE_CHAPTER_SELECT_TO_BIBLE"
                .equals(action)) {
            int book = intent.getIntExtra("book", LastReading.getBook());
            int chapter = intent.getIntExtra("chapter", LastReading.getChapter());

            mChapter.goTo(book, chapter);
            // 选择书卷后，再进入章节选择界面
            if ("BIBLE_BOOK_SELECT_TO_BIBLE".equals(action))
                new BibleChapterSelect().show(getFragmentManager()
                        .beginTransaction(), BibleChapterSelect.class
                        .getSimpleName());

        } else if ("VERSE_WIDGET_TO_BIBLE".equals(action)) {
            String verse = intent.getStringExtra("verse");
            gotoVerseExpr(verse);
        } else {
            // Any action not handled here goes to the hosting activity.
            getPanelActivity().handleBridgeIntent(intent);
        }
    }

    private void gotoVerseExpr(String verseExpr) {
        // A null VerseHref is ignored. LastReading is written before the chapter check, so a
        // request made before mChapter exists is still honoured later through getBook and
        // getChapter.
        VerseHref verseHref = VerseHref.simpleVerseHref(verseExpr);
        if (verseHref != null) {
            mVerseList.clear();
            mVerseList.addAll(verseHref.getVerseList());

            LastReading.setBook(verseHref.getBook());
            LastReading.setChapter(verseHref.chapter);
            if (mChapter != null)
                mChapter.goTo(verseHref.getBook(), verseHref.chapter);
        }
    }

    //	刷新ActionBar的Menu
    private void changeOptionsMenu() {
        // Only an attached fragment can reach its activity to invalidate the menu.
        if (isAdded()) {
            getPanelActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Ids 0 through 4 select the music version with the same number, highlight it and
            // switch the service to it.
            case 0:
                LastReading.setMusicVersion(0);
                vMusicPanel.highlightMusicVersions();
                changeMusicVersion();
                break;
            case 1:
                LastReading.setMusicVersion(1);
                vMusicPanel.highlightMusicVersions();
                changeMusicVersion();
                break;
            case 2:
                LastReading.setMusicVersion(2);
                vMusicPanel.highlightMusicVersions();
                changeMusicVersion();
                break;
            case 3:
                LastReading.setMusicVersion(3);
                vMusicPanel.highlightMusicVersions();
                changeMusicVersion();
                break;
            case 4:
                LastReading.setMusicVersion(4);
                vMusicPanel.highlightMusicVersions();
                changeMusicVersion();
                break;
            case R.id.nav_left:
                prevPage();
                break;
            case R.id.nav_fullscreen_music:
            // The full-screen music label and the action bar sound button both open the music
            // panel.
            case R.id.action_bar_sound:
                showPanel(vMusicPanel);
                break;
            case R.id.nav_right:
                nextPage();
                break;
            case R.id.action_bar_left:
                prevPage();
                break;
            case R.id.action_bar_right:
                nextPage();
                break;
            case R.id.action_bar_font_size:
                showPanel(vSettingPanel);
                vSettingPanel.setFontSizeSeekBarProgress((int) LastReading.getTextSize());
                break;
            case R.id.music_langs:
                vMusicPanel.toggleMusicVersions();
                break;
            case R.id.music_prev:
                //用户点击“上一章”
                mPlayNextFromUser = true;
                prevPage();
                break;
            case R.id.music_play:
                toggleMusic();
                break;
            case R.id.music_next:
                //用户点击“下一章”
                mPlayNextFromUser = true;
                nextPage();
                break;
            case R.id.music_mode:
                toggleMusicMode();
                break;

            case R.id.btn_music_cancel:
                hidePanel(vMusicPanel);
                break;
            case R.id.btn_music_delay:
                setMusicDelay();
                break;
            case R.id.btn_music_share:
                shareMusic();
                break;
            case R.id.setting_system_bright_check:
                vSettingPanel.changeSystemBright();
                break;
            case R.id.setting_always_bright_check:
                vSettingPanel.changeAlwaysBright();
                break;

            case R.id.setting_lang_chinese:
                changeLanguage(1);
                break;
            case R.id.setting_lang_english:
                changeLanguage(2);
                break;
            case R.id.setting_lang_both:
                changeLanguage(3);
                break;
            case R.id.btn_setting_cancel:
                hidePanel(vSettingPanel);
                break;
            case R.id.btn_setting_fullscreen:
                getPanelActivity().toggleActionBar(this);
                hidePanel(vSettingPanel);
                break;
            case R.id.btn_setting_reset:
                // Resets the font to 20 and the language to 1; changeLanguage then redraws the
                // list.
                changeTextSize(20f, false);
                changeLanguage(1);
                vSettingPanel.reset();
                hidePanel(vSettingPanel);
                break;
            case R.id.action_note:
                // The note screen gets the whole chapter and the selected verses as a
                // comma-separated reference string.
                String verses = selectedCommaVerses();
                Intent intent = new Intent(getSherlockActivity(),
                        NoteCreateActivity.class);
                intent.putExtra("chapter", mChapter);
                intent.putExtra("verses", verses);
                startActivity(intent);
                hidePanel(vSharePanel);
                break;
            case R.id.action_share:
                String versesContent = selectedVerseContent();
                BibleShareUtil.shareVersesToSNS(getPanelActivity(), versesContent);
                hidePanel(vSharePanel);
                break;
            case R.id.action_copy:
                String content = "" + selectedVerseContent();
                Compatibility.copyToClipboard(getActivity(), content);
                shortToast(R.string.copy_ok);
                hidePanel(vSharePanel);
                break;
            case R.id.action_fav:
                makeFav();
                break;
            case R.id.action_clear:
                hidePanel(vSharePanel);
                break;
            case R.id.song_lyric:
                // Any earlier download with the same allocated id is removed before the song is
                // queued again. A placeholder lyric line with the song name is shown while it
                // downloads. If queuing throws, a toast appears instead.
                if (!Env.isNetworkAvailable()) {
                    Toast.makeText(getPanelActivity(), "似乎没有网络~", Toast.LENGTH_LONG).show();
                    break;
                }
                Song song = vSongPanel.getCurrentSong();
                if (song != null) {
                    DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                    try {
                        downloadManager.remove(DownloadManager.allocateSongId(song.songId));
                        downloadManager.enqueue(SongsBookFragment.buildDownloadRequest(song));
                        vSongPanel.setLyric("[00:00:10] 《" + song.name + "》下载中...");
                    } catch (Exception e) {
                        Toast.makeText(getPanelActivity(), "无法下载，请稍后重试（可能是同时进行的下载任务太多了或存储空间已满）", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.song_play_next:
                vSongPanel.playSongNext();
                break;
            case R.id.song_play:
                vSongPanel.toggleSong();
                break;
            case R.id.song_share:
                shareSong();
                break;

            case R.id.share:
                // 点击分享按钮，显示分享面板
                showPanel(vSharePanel);
                break;

        }
    }

    /**
     * Shares the current song's media URL, page URL, title, artist and cover. Nothing happens when
     * no song is loaded.
     */
    protected void shareSong() {
        Song song = vSongPanel.getCurrentSong();
        if (song != null) {
            String title = song.name;
            String mediaUrl = song.getUrl();
            String targetUrl = song.getZmsUrl();
            String desc = vSongPanel.getSongArtist();
            Bitmap bitmap = vSongPanel.getSongCover();
            BibleShareUtil.shareMusicToSNS(getPanelActivity(), mediaUrl, targetUrl, title, desc, bitmap);
        }
    }

    /**
     * The description is the chapter text cut to 150 characters plus "...", so a 200-character
     * text becomes 153 characters. The title gets the music version name on a second line.
     */
    protected void shareMusic() {
        mService = getPanelActivity().getMusicService();
        if (mService == null)
            Toast.makeText(getPanelActivity(), "", Toast.LENGTH_LONG).show();
        else {
            try {
                String title = mChapter.getBookAndChapter();
                String ver = getString(BibleListFragment.MUSIC_VERSION_NAMES[LastReading.getMusicVersion()]);
                String mp3url = mService.getPlayUrl();
                String targetUrl = mService.getPlayUrl();
                String desc = allVerseContent();
                if (desc.length() > 150) {
                    desc = desc.substring(0, 150) + "...";
                }
                title += "\n" + ver;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_listen);
                BibleShareUtil.shareMusicToSNS(getPanelActivity(), mp3url, targetUrl, title, desc, bitmap);
                hidePanel(vMusicPanel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Pre-fills the last saved minutes. Confirming sets the service stop time to now plus the
     * minutes. If the input does not parse, minute stays 0, the saved value is kept and the stop
     * time passed is the current time. Cancelling sends 0.
     */
    private void setMusicDelay() {
        View inputView = LayoutInflater.from(getPanelActivity()).inflate(
                R.layout.bible_music_delay, null);
        final EditText minuteText = (EditText) inputView
                .findViewById(R.id.music_delay_minute);

        if (isAdded() && LastReading.getMusicTime() > 0) {
            minuteText.setText(String.valueOf(LastReading.getMusicTime()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getPanelActivity())
                .setTitle("请输入定时停止播放时间").setView(inputView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int minute = 0;

                try {
                    minute = Integer.parseInt(minuteText.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(getPanelActivity(), "时间输入错误", Toast.LENGTH_SHORT)
                            .show();
                }

                if (minute != 0)
                    LastReading.setMusicTime(minute);

                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(time.getTimeInMillis() + minute * 60 * 1000);

                if (mService != null) {
                    try {
                        mService.setStopTime(time.getTimeInMillis());
                    } catch (Exception e) {
                        // do nothing
                    }
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mService != null) {
                    try {
                        mService.setStopTime(0L);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Heading rows, whose id is 0, are never added. If nothing real is selected the share panel
     * simply closes; otherwise the dialog's callback saves the verses with the chosen tag and
     * title.
     */
    private void makeFav() {
        final List<Verse> selectedVerses = new ArrayList<Verse>();
        int i = 0;
        for (boolean b : mSelectVerses) {
            if (b && mAdapter.getItem(i).id != 0)
                selectedVerses.add(mAdapter.getItem(i));
            i++;
        }
        // 没有选择到任何经文，就只关闭分享面板
        if (selectedVerses.size() == 0) {
            hidePanel(vSharePanel);
        } else {
            Dialogs.favVersesDialog(getPanelActivity(), null,
                    new Dialogs.IFavVersesCallback() {

                        @Override
                        public void callback(String tag, String title) {
                            FavManager favManager = new FavManager(
                                    getPanelActivity().getReadDb(), mChapter);
                            favManager.batchAdd(selectedVerses, tag, title);
                            shortToast(R.string.fav_ok);
                            hidePanel(vSharePanel);
                        }
                    }).show();
        }
    }

    /**
     * Replaces the selection array rather than clearing it, then redraws the rows so underlines
     * and ticks disappear.
     */
    private void deselectAll() {
        mSelectVerses = new boolean[mChapter.verses.size()];
        vListView.invalidateViews();
    }

    /**
     * From the click handlers, 1 is Chinese, 2 is English and 3 is both. The list, the highlighted
     * button and the menu titles all follow the new value.
     */
    private void changeLanguage(int langId) {
        LastReading.setLanguage(langId);
        vSettingPanel.setLanguage(LastReading.getLanguage());
        vListView.invalidateViews();
        vSettingPanel.highlightLanguageButton();
        changeOptionsMenu();
    }

    private void setMusicPlayIcon() {
        try {
            // Any exception while asking the service leaves the icon unchanged.
            if (mService != null && mService.isPlaying()) {
                vMusicPanel.setIsPlaying(true);
            } else {
                vMusicPanel.setIsPlaying(false);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private void toggleMusic() {
        // The panel shows the play button while paused, so a tap starts playback; otherwise it
        // pauses.
        if (vMusicPanel.isPlayView()) {
            play();
        } else {
            pause();
        }
    }

    protected void toggleMusicMode() {
        if (vMusicPanel.isOrderMode()) {
            vMusicPanel.singleCircleMode();
        } else {
            vMusicPanel.orderMode();
        }
    }

    private void startRefreshMusicView() {
        // Polls only when the music panel is visible or lyric sync is on. It then marks the
        // session as playing, sets the seek bar range and starts the loop.
        if (vMusicPanel.getVisibility() == View.VISIBLE || mIsLyricOpened) {
            mService = getPanelActivity().getMusicService();
            try {
                if (mService != null && mService.isPlaying()) {
                    mIsBibleMusicPlayingInSession = true;
                    vMusicPanel.setIsPlaying(true);
                    mDuration = mService.duration();
                    vMusicPanel.setProgressMax(mDuration);
                    mHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                }
            } catch (RemoteException e) {
                MobclickAgent.reportError(getPanelActivity(), e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without songs, the area below the sliding panel loses its padding.
        if (!mEnableBibleSongs) {
            vSlidingUpPanelBelow.setPadding(0, 0, 0, 0);
        }
        makeSureMusicAndBibleSync();
        // 广播接收音乐或歌词播放相关Intent
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = App.get().localBroadcastManager();
        }
        // These are the actions mMusicBroadcastReceiver tests for.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MUSIC_SERVICE_PLAY_ENDED");
        filter.addAction("ACTION_MUSIC_SERVICE_PLAY_NEXT");
        filter.addAction("ACTION_MUSIC_SERVICE_PLAY_STAETED");
        filter.addAction("ACTION_MUSIC_CMD_PLAY_NEXT");
        filter.addAction("ACTION_MUSIC_CMD_PLAY_PAUSE");
        filter.addAction("ACTION_MUSIC_CMD_PLAY_PREV");
        filter.addAction("ACTION_MUSIC_TIME_OUT");
        filter.addAction("renvario.intent.action.DOWNLOAD_COMPLETE");
        filter.addAction("ACTION_MUSIC_DOWNLOAD_FAILED");
        mLocalBroadcastManager.registerReceiver(mMusicBroadcastReceiver, filter);
        // 刷新音乐播放界面
        startRefreshMusicView();
        setMusicPlayIcon();
        // A pending pushed web page is shown 500 ms later, but only if the fragment is still
        // attached and the activity has not saved its state.
        if (App.get().getMsgWebPage() != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !getPanelActivity().isAfterOnSaveInstanceState()) {
                        new PushWebPageDialog().show(getFragmentManager()
                                .beginTransaction(), PushWebPageDialog.class
                                .getSimpleName());
                    }
                }
            }, 500);
        }

        // A verse expression waiting in the app is consumed once and navigated to.
        String verseExpr = App.get().getAndClearMsgVerseExpr();
        if (verseExpr != null) {
            gotoVerseExpr(verseExpr);
        }
    }

    private void makeSureMusicAndBibleSync() {
        // The flag is reset so that a chapter change made here only resumes the refresh loop and
        // does not restart playback. It navigates only when the displayed chapter differs from the
        // saved position.
        mPlayNextFromUser = false;
        if (mChapter.book.id != getBook() || mChapter.id != getChapter()) {
            mChapter.goTo(getBook(), getChapter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mMusicBroadcastReceiver);
        }
        // Stops polling while the fragment is not in the foreground.
        mHandler.removeMessages(MSG_REFRESH_VIEW);
    }

    /**
     * Positions are in milliseconds and shown in seconds. At 65000 of 180000, the labels show 65 s
     * elapsed and -115 s remaining. With lyric sync on, the current verse becomes the only
     * highlighted row and is scrolled to 50 px below the top.
     */
    private void refreshViews() {
        if (mService != null) {
            try {
                if (!mService.isPlaying()) {
                    mHandler.removeMessages(MSG_REFRESH_VIEW);
                } else {
                    int pos = mService.position();
                    vMusicPanel.setProgress(pos);
                    mService.getNormalizedDownloadSize();
                    vMusicPanel.setSecondaryProgress(mService.getNormalizedDownloadSize());
                    L.d("BibleFragment", "normalizedDownloadSize:"+mService.getNormalizedDownloadSize());
                    vMusicPanel.setTimeIndicator(
                            MusicUtils.makeTimeString(getPanelActivity(), pos / 1000L),
                            "-"
                                    + MusicUtils.makeTimeString(getPanelActivity(),
                                    (mDuration - pos) / 1000L));

                    if (mIsLyricOpened) {
                        int listViewPosition = seekLyricListViewPosition(pos);
                        if (listViewPosition > -1) {
                            L.d("Lyric", "listview position : " + String.valueOf(listViewPosition));
                            mScrollToVerseList.clear();
                            mScrollToVerseList.add(listViewPosition);
                            mAdapter.notifyDataSetChanged();
                            vListView.setSelectionFromTop(listViewPosition, 50);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-fetches the service before playing. If play throws, the session flag goes back to its
     * earlier value.
     */
    protected void play() {
        mService = getPanelActivity().getMusicService();
        if (mService != null) {
            boolean prevState = mIsBibleMusicPlayingInSession;
            try {
                mService.play();
                mIsBibleMusicPlayingInSession = true;
                vMusicPanel.setIsPlaying(true);
            } catch (RemoteException e) {
                e.printStackTrace();
                mIsBibleMusicPlayingInSession = prevState;
            }
        }
    }

    /**
     * On failure the refresh loop is restarted, so the view keeps matching whatever the service is
     * still doing.
     */
    protected void stop() {
        if (mService != null) {
            try {
                mService.stop();
                mHandler.removeMessages(MSG_REFRESH_VIEW);
                vMusicPanel.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
                startRefreshMusicView();
            }
        }
    }

    /**
     * On failure the session flag is restored and polling resumes.
     */
    protected void pause() {
        if (mService != null) {
            boolean prevState = mIsBibleMusicPlayingInSession;
            try {
                mService.pause();
                mIsBibleMusicPlayingInSession = false;
                vMusicPanel.setIsPlaying(false);
                mHandler.removeMessages(MSG_REFRESH_VIEW);
            } catch (RemoteException e) {
                e.printStackTrace();
                mIsBibleMusicPlayingInSession = prevState;
                startRefreshMusicView();
            }
        }
    }

    protected void showPanel(View panel) {
        // Does nothing if the panel is already visible. Alpha is reset because onPanelSlide can
        // leave the bottom bar faded. Opening the share panel closes the settings and music panels
        // and the bottom bar.
        if (panel.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.umeng_socialize_slide_in_from_bottom);
            panel.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(panel, 1f);
            panel.startAnimation(animation);
            if (panel == vMusicPanel) {
                startRefreshMusicView();
            }
            if (panel == vSharePanel) {
                if (vSettingPanel.isShown()) {
                    hidePanel(vSettingPanel);
                }
                if (vMusicPanel.isShown()) {
                    hidePanel(vMusicPanel);
                }
                if (vBibleActionBar.isShown()) {
                    hidePanel(vBibleActionBar);
                }
            }
        }
    }

    /**
     * Unlike the one-argument form, it neither resets alpha nor closes the other panels; the
     * listener gets the slide-in events.
     */
    protected void showPanel(View panel, Animation.AnimationListener animationListener) {
        if (panel.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.umeng_socialize_slide_in_from_bottom);
            animation.setAnimationListener(animationListener);
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(animation);
            if (panel == vMusicPanel) {
                startRefreshMusicView();
            }
        }
    }

    protected void hidePanel(View panel) {
        // Hiding the music panel stops polling only when lyric sync is off, because lyric sync
        // still needs the ticks.
        if (panel == vMusicPanel && (!mIsLyricOpened)) {
            mHandler.removeMessages(MSG_REFRESH_VIEW);
        }
        if (panel.getVisibility() == View.VISIBLE) {
            // 隐藏分享面板时取消选择，并恢复底部操作栏
            if (panel == vSharePanel && !vBibleActionBar.isShown()) {
                deselectAll();
                showPanel(vBibleActionBar);
            }
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.umeng_socialize_slide_out_from_bottom);
            // The panel is set GONE before the slide-out animation starts.
            panel.setVisibility(View.GONE);
            panel.startAnimation(animation);
        }
    }

    protected void hidePanel(View panel,
                             Animation.AnimationListener animationListener) {
        if (panel == vMusicPanel && (!mIsLyricOpened)) {
            mHandler.removeMessages(MSG_REFRESH_VIEW);
        }
        if (panel.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.umeng_socialize_slide_out_from_bottom);
            animation.setAnimationListener(animationListener);
            panel.setVisibility(View.GONE);
            panel.startAnimation(animation);
        }
    }

    protected void prevPage() {

        // Records the first visible verse in history before turning. Clamping to getCount()-2
        // skips the extra trailing row: with 30 verse rows, getCount is 31 and the highest
        // position used is 29. A heading row, id 0, is replaced by the row after it.
        int pos = vListView.getFirstVisiblePosition();

        // 不超过最后一节经文的位置
        pos = Math.min(mAdapter.getCount() - 2, pos);
        Verse v = mAdapter.getItem(pos);
        // 遇到段落标题时，取下一个位置的经文
        if (v.id == 0)
            v = mAdapter.getItem(pos + 1);
        History.add(mChapter.book.id + " " + mChapter.id + ":" + v.id,
                History.TO_BIBLE_PREV);
        mPlayNextFromUser = true;
        mScrollToVerseList.clear();
        // With the curl off, only the chapter changes. With it on, a turn requested while a curl
        // is visible does nothing.
        if (!mPageCurlAnimation) {
            mPageCurlView.clearPages();
            mChapter.prev();
        } else {
            if (mPageCurlView.getVisibility() != View.VISIBLE) {
                // The current screen is snapshotted as both pages before the chapter changes. If
                // the snapshot is null because the view is not laid out or memory ran out, the
                // chapter changes with no animation.
                Bitmap background = loadBitmapFromView(vSlidingUpPanel);
                mPageCurlView.clearPages();
                if (background == null) // 可能还没绘制完为空
                {
                    mChapter.prev();
                } else {
                    mPageCurlView.addPage(background);
                    mPageCurlView.addPage(background);
                    mPageCurlView.setViews(0, 1);
                    mPageCurlView.setVisibility(View.VISIBLE);

                    mChapter.prev();

                    // 模拟一次拖动，播放翻页动画
                    vListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (vListView != null && isAdded()) {
                                Bitmap foreground = loadBitmapFromView(vSlidingUpPanel);
                                mPageCurlView.removePage(1);
                                mPageCurlView.addPageAtZero(foreground);
                                mPageCurlView.setViews(0, 1);

                                for (int i = 0; i < leftMocks.length; i += 2) {
                                    int action = MotionEvent.ACTION_DOWN;
                                    if (i > 7) {
                                        action = MotionEvent.ACTION_UP;
                                    } else if (i > 1) {
                                        action = MotionEvent.ACTION_MOVE;
                                    }
                                    if (i == 0) {
                                        action = MotionEvent.ACTION_DOWN;
                                    }
                                    MotionEvent mockDrag = MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(), action,
                                            leftMocks[i], leftMocks[i + 1], 0);
                                    mPageCurlView.dispatchTouchEvent(mockDrag);
                                    mockDrag.recycle();
                                }
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Read by the next goTo call.
     */
    public void setVoiceAction(int voiceAction) {
        mVoiceAction = voiceAction;
    }

    public void goTo(int book, int chapter, int verse, int verseEnd) {
        // A range is inclusive when verseEnd is greater than verse, so (3, 5) gives [3, 4, 5].
        // Otherwise only verse is used, and a verse of 0 or less highlights nothing.
        mVerseList.clear();
        if (verse > 0) {
            if (verseEnd > verse) {
                for (int i = verse; i <= verseEnd; i++) mVerseList.add(i);
            } else {
                mVerseList.add(verse);
            }
        }

        mChapter.goTo(book, chapter);

        if (mVoiceAction > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (mVoiceAction) {
                        case 1:
                            showPanel(vMusicPanel);
                            stop();
                            play();
                            break;
                    }
                    mVoiceAction = 0;
                }
            }, 300);
        }

        // Closes the book or chapter picker opened from the menu, allowing state loss.
        if (vDialogFragment != null && vDialogFragment.isAdded()) {
            vDialogFragment.dismissAllowingStateLoss();
            vDialogFragment = null;
        }
    }

    public void nextPage() {
        // Mirrors prevPage. Here the old screen is the first page and the new chapter, captured
        // 200 ms later, is added behind it before the drag along rightMocks plays.
        int pos = vListView.getFirstVisiblePosition();

        // 不超过最后一节经文的位置
        pos = Math.min(mAdapter.getCount() - 2, pos);
        Verse v = mAdapter.getItem(pos);
        // 遇到段落标题时，取下一个位置的经文
        if (v.id == 0)
            v = mAdapter.getItem(pos + 1);
        History.add(mChapter.book.id + " " + mChapter.id + ":" + v.id,
                History.TO_BIBLE_NEXT);
        mPlayNextFromUser = true;
        mScrollToVerseList.clear();
        if (!mPageCurlAnimation) {
            mPageCurlView.clearPages();
            mChapter.next();
        } else {
            if (mPageCurlView.getVisibility() != View.VISIBLE) {
                Bitmap foreground = loadBitmapFromView(vSlidingUpPanel);
                mPageCurlView.clearPages();
                if (foreground == null) // 可能还没绘制完为空
                {
                    mChapter.next();
                } else {
                    mPageCurlView.addPage(foreground);
                    mPageCurlView.addPage(foreground);
                    mPageCurlView.setViews(0, 1);
                    mPageCurlView.setVisibility(View.VISIBLE);

                    mChapter.next();

                    // 模拟一次拖动，播放翻页动画
                    vListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (vListView != null && isAdded()) {
                                Bitmap background = loadBitmapFromView(vSlidingUpPanel);
                                mPageCurlView.removePage(1);
                                mPageCurlView.addPage(background);
                                mPageCurlView.setViews(0, 1);

                                for (int i = 0; i < rightMocks.length; i += 2) {
                                    int action = MotionEvent.ACTION_DOWN;
                                    if (i > 7) {
                                        action = MotionEvent.ACTION_UP;
                                    } else if (i > 1) {
                                        action = MotionEvent.ACTION_MOVE;
                                    }
                                    if (i == 0) {
                                        action = MotionEvent.ACTION_DOWN;
                                    }
                                    MotionEvent mockDrag = MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(), action,
                                            rightMocks[i], rightMocks[i + 1], 0);
                                    mPageCurlView.dispatchTouchEvent(mockDrag);
                                    mockDrag.recycle();
                                }
                            }
                        }
                    }, 200);
                }
            }

        }
    }

    /**
     * Returns false while the selection array is null.
     */
    private boolean hasVerseSelected() {
        boolean result = false;
        if (mSelectVerses != null)
            for (boolean b : mSelectVerses) {
                if (b)
                    return true;
            }
        return result;
    }

    @SuppressWarnings("unused")
    private int selectVerseCount() {
        int count = 0;

        if (mSelectVerses == null)
            count = 0;
        else
            for (boolean b : mSelectVerses) {
                if (b)
                    count++;
            }

        return count;
    }

    /**
     * The copy-style preference picks the language, and 0 means the current display language. Each
     * selected verse becomes "【abbr chapter:verse】 text". Style 2 writes English only and drops
     * heading rows. Style 3 writes Chinese followed by English. The default writes Chinese only,
     * and heading rows appear as bare text.
     */
    private String selectedVerseContent() {
        String verseCn;
        StringBuilder sb;
        int lang = LastReading.getCopyStyle() == 0 ? vSettingPanel.getLanguage() : LastReading.getCopyStyle();
        Verse v;
        boolean currentVerseSelected;

        if (mSelectVerses == null)
            verseCn = "";
        else {
            sb = new StringBuilder();
            int i = 0;
            for (boolean b : mSelectVerses) {
                currentVerseSelected = b;
                if (currentVerseSelected) {
                    v = mAdapter.getItem(i);

                    // The abbreviation arrays are indexed by book id, so the id must be a valid
                    // index into them.
                    switch (lang) {
                        case 2:
                            if (v.id != 0) {
                                sb.append("【")
                                        .append(VerseIndexConverter.EN_BIBLE_BOOK_ABBR[mChapter.book.id])
                                        .append(" ").append(mChapter.id)
                                        .append(":").append(v.id).append("】")
                                        .append(" ");

                                sb.append(v.contentEn).append("\n");
                            }
                            break;
                        case 3:
                            if (v.id != 0)
                                sb.append("【")
                                        .append(VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[mChapter.book.id])
                                        .append(" ").append(mChapter.id)
                                        .append(":").append(v.id).append("】")
                                        .append(" ");

                            sb.append(v.content).append("\n");
                            if (v.id != 0) {
                                sb.append("【")
                                        .append(VerseIndexConverter.EN_BIBLE_BOOK_ABBR[mChapter.book.id])
                                        .append(" ").append(mChapter.id)
                                        .append(":").append(v.id).append("】")
                                        .append(" ");

                                sb.append(v.contentEn).append("\n");
                            }
                            break;

                        default:
                            if (v.id != 0)
                                sb.append("【")
                                        .append(VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[mChapter.book.id])
                                        .append(" ").append(mChapter.id)
                                        .append(":").append(v.id).append("】")
                                        .append(" ");

                            sb.append(v.content).append("\n");
                            break;
                    }
                }
                i++;
            }
            verseCn = sb.toString().trim();
        }

        return verseCn;
    }

    /**
     * Includes every row, selected or not; the selection array is walked only for its length.
     * Output is Chinese only.
     */
    private String allVerseContent() {
        String verseCn;
        StringBuilder sb;
        Verse v;

        if (mSelectVerses == null)
            verseCn = "";
        else {
            sb = new StringBuilder();
            int i = 0;
            for (boolean b : mSelectVerses) {
                v = mAdapter.getItem(i);
                if (v.id != 0)
                    sb.append("【")
                            .append(VerseIndexConverter.ZH_CN_BIBLE_BOOK_ABBR[mChapter.book.id])
                            .append(" ").append(mChapter.id)
                            .append(":").append(v.id).append("】")
                            .append(" ");

                sb.append(v.content).append("\n");
                i++;
            }
            verseCn = sb.toString().trim();
        }

        return verseCn;
    }

    /**
     * Builds a comma-separated list of references for runs of selected verses. Rows are ids 1 to 8
     * behind a heading row, with verses 2 to 4 and 7 selected. Row 2 appends ",abbr ch:2". Row 5
     * is the first unselected row after that run; since 5 - 2 > 1 it appends "-4". Row 7 appends
     * ",abbr ch:7". Row 8 adds nothing because 8 - 7 = 1. Dropping the leading comma gives "abbr
     * ch:2-4,abbr ch:7".
     */
    private String selectedCommaVerses() {
        String verseCn;
        StringBuilder sb;
        if (mSelectVerses == null)
            verseCn = "";
        else {
            sb = new StringBuilder();
            int i = 0;
            int prevId = -1, prevInId = -1;
            Verse v;
            boolean prevB = false;
            for (boolean b : mSelectVerses) {
                v = mAdapter.getItem(i);
                i++;

                // Heading rows are skipped without updating prevB or prevId, so they do not split
                // a run.
                if (v.id == 0) {// 段落
                    continue;
                }

                if (b == prevB) {
                    if (b) {
                        // A run that reaches the last row is closed here, because no unselected
                        // row follows it.
                        if (i == mSelectVerses.length) {
                            sb.append("-").append(v.id);
                        }
                    }
                } else {
                    if (b) {
                        sb.append(",").append(mChapter.book.abbr).append(" ")
                                .append(mChapter.id).append(":").append(v.id);
                        prevInId = v.id;
                    } else {
                        if (v.id - prevInId > 1) {
                            sb.append("-").append(prevId);
                        }
                    }
                }

                prevId = v.id;
                prevB = b;
            }
            verseCn = (sb.length() == 0 ? "" : sb.toString().trim().substring(1));
        }

        return verseCn;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // The music seek bar seeks only on user drags. The font seek bar's progress becomes the
        // text size directly.
        if (seekBar.getId() == R.id.music_seekbar) {
            if (fromUser) {
                if (mService != null) {
                    try {
                        mService.seek(seekBar.getProgress());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (seekBar.getId() == R.id.setting_fontsize_seekbar) {
            changeTextSize(progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //	把View绘制成Bitmap
    private Bitmap loadBitmapFromView(View v) {
        Bitmap b = null;
        // Returns null for a missing or unmeasured view. A failed allocation also returns null and
        // turns the curl off for this fragment.
        if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
            try {
                b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                mPageCurlAnimation = false;
                return b;
            }
            Canvas c = new Canvas(b);
            // The view is laid out at the origin before drawing, so the bitmap captures it from
            // its top-left corner.
            v.layout(0, 0, v.getWidth(), v.getHeight());
            v.draw(c);
        }
        return b;
    }

    //	ActionBar Construct Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so repeated invalidations do not stack items.
        menu.clear();
        PanelActivity panelActivity = getPanelActivity();
        if (panelActivity != null) {
            inflater.inflate(R.menu.bible, menu);
            if (mChapter != null) {
                MenuItem book = menu.findItem(R.id.menu_book_select);
                // The book title is English only when the display language is 2; otherwise it
                // comes from the Chinese name array, indexed by book id.
                book.setTitle(vSettingPanel.getLanguage() == 2 ? mChapter.book.nameEn : VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[mChapter.book.id]);
                book.setTitleCondensed(vSettingPanel.getLanguage() == 2 ? mChapter.book.nameEn : VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[mChapter.book.id]);
                MenuItem chapter = menu.findItem(R.id.menu_chapter_select);
                chapter.setTitle(String.valueOf(mChapter.id));
                chapter.setTitleCondensed(String.valueOf(mChapter.id));
            }
            if (mActionBarShowSearchMenu == false) {
                menu.findItem(R.id.menu_bible_search).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu tap first hides one open view or panel, as the back key would. The result is
        // ignored.
        this.hasBackKeyHiddenSomeView();
        switch (item.getItemId()) {
            case R.id.menu_book_select:
                // The picker is kept in vDialogFragment so goTo can dismiss it.
                vDialogFragment = new BibleBookSelect();
                vDialogFragment.show(getFragmentManager().beginTransaction(),
                        BibleBookSelect.class.getSimpleName());
                break;
            case R.id.menu_chapter_select:
                vDialogFragment = new BibleChapterSelect();
                vDialogFragment.show(getFragmentManager().beginTransaction(),
                        BibleChapterSelect.class.getSimpleName());
                break;
            case R.id.menu_bible_search:
                Intent intent = new Intent(
                        "BIBLE_TO_BIBLESECONDNARY_SEARCH");
                handleBridgeIntent(intent);
                break;
            case R.id.menu_bible_history:
                showHistory();
                break;
            case R.id.menu_bible_voice_nav:
                showVoiceNavDialog();
                break;
        }
        return true;
    }

    private void showHistory() {
        // The list is refreshed only after the slide-in ends.
        if (vHistoryPanel.getVisibility() == View.GONE) {
            showPanel(vHistoryPanel, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    vHistoryPanel.refresh();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    public void onFullScreen() {
        vSlidingUpPanelBelow.setPadding(0, 0, 0, 0);
        vNavChapterVerse.setVisibility(View.VISIBLE);
        vNavFullscreenMusic.setVisibility(View.VISIBLE);
        vBibleActionBar.setVisibility(View.GONE);
        overlay();
        vNavLeft.setEnabled(true);
        vNavRight.setEnabled(true);
        vSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    unoverlay();
                }
            }
        }, 2000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    enablePtr();
                    vSlidingUpPanel.setEnabled(false);
                }
            }
        }, 500);
    }

    @Override
    public void onUnFullScreen() {
        // The nav touch zones are disabled and the action bar's height is restored as top padding.
        // After 500 ms the sliding panel is unlocked and collapsed again.
        vNavLeft.setEnabled(false);
        vNavRight.setEnabled(false);
        vSlidingUpPanelBelow.setPadding(0, mActionBarHeight, 0, 0);
        vNavChapterVerse.setVisibility(View.GONE);
        vNavFullscreenMusic.setVisibility(View.GONE);
        vBibleActionBar.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    enablePtr();
                    vSlidingUpPanel.setEnabled(true);
                    vSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        }, 500);
    }

    private void overlay() {
        // Gives the nav buttons a background and labels. An empty AlertDialog is shown and
        // dismissed 300 ms later.
        vNavLeft.setBackgroundResource(R.drawable.reader_bottom_btn_bg_selector);
        vNavLeft.setText(R.string.prev_chapter);
        vNavFullscreenMusic.setText(R.string.music_control);
        vNavFullscreenMusic.setBackgroundResource(R.drawable.reader_bottom_btn_bg_selector);
        vNavFullscreenMusic.setVisibility(View.VISIBLE);
        vNavRight.setBackgroundResource(R.drawable.reader_bottom_btn_bg_selector);
        vNavRight.setText(R.string.next_chapter);
        final AlertDialog dialog = new AlertDialog.Builder(getPanelActivity()).show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 300);
    }

    private void unoverlay() {
        // Clears the labels and backgrounds but leaves the buttons enabled.
        if (vNavLeft != null && vNavRight != null) {
            vNavLeft.setBackgroundResource(0);
            vNavLeft.setText("");
            vNavFullscreenMusic.setText("");
            vNavFullscreenMusic.setBackgroundResource(0);
            vNavRight.setBackgroundResource(0);
            vNavRight.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // While neither Bible music nor songs play in this session, volume keys are consumed with
        // no action: the key stays true so the system volume does not change, and onKeyUp turns
        // the page instead.
        if (((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !mIsBibleMusicPlayingInSession && !vSongPanel.isBibleSongsPlayingInSession()) // 在没有音乐播放的情况才拦截音量
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !mIsBibleMusicPlayingInSession && !vSongPanel.isBibleSongsPlayingInSession()))) { // 在没有音乐播放的情况才拦截音量
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the book picker and the search key opens search, both only before
            // the activity has saved its state.
            if (getPanelActivity() != null
                    && !getPanelActivity().isAfterOnSaveInstanceState())
                new BibleBookSelect().show(
                        getFragmentManager().beginTransaction(),
                        BibleBookSelect.class.getSimpleName());
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (getPanelActivity() != null
                    && !getPanelActivity().isAfterOnSaveInstanceState())
                new BibleSearch().show(getFragmentManager()
                        .beginTransaction(), BibleSearch.class
                        .getSimpleName());
        } else {
            handled = false;
        }

        return handled;
    }

    //	处理返回隐藏View
    protected boolean hasBackKeyHiddenSomeView() {
        boolean handled = true;

        if (isPanelExpanded()) {
            vSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (vBibleActionBar.getVisibility() == View.GONE && !vSharePanel.isShown()) {
            getPanelActivity().toggleActionBar(BibleFragment.this);
        } else if (vHistoryPanel.getVisibility() == View.VISIBLE) {
            hidePanel(vHistoryPanel);
        } else if (vSharePanel.getVisibility() == View.VISIBLE) {
            hidePanel(vSharePanel);
        } else if (vMusicPanel.getVisibility() == View.VISIBLE) {
            hidePanel(vMusicPanel);
        } else if (vSettingPanel.getVisibility() == View.VISIBLE) {
            hidePanel(vSettingPanel);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Volume down goes to the next chapter and volume up to the previous one, under the same
        // no-audio condition as onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !mIsBibleMusicPlayingInSession && !vSongPanel.isBibleSongsPlayingInSession()) {
            nextPage();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !mIsBibleMusicPlayingInSession && !vSongPanel.isBibleSongsPlayingInSession()) {
            prevPage();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exit needs two back presses. A press more than 2000 ms after the last toast shows
            // the toast and returns true. A press within 2000 ms returns false so the activity
            // handles it. Presses at 0, 1500 and 3000 ms show the toast, exit, and show the toast.
            if (!hasBackKeyHiddenSomeView()) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && System.currentTimeMillis() - mExitTime > 2000L) {
                    Toast.makeText(App.get(), R.string.exit_confirm,
                            Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    handled = false;
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Moves the layers outside the content frame with the panel's parallax offset.
        setActionBarTranslation(vSlidingUpPanel.getCurrentParalaxOffset(), mActionBarHeight, vContent, mContentChildCount);
        // Song panel parts fade in as the panel rises while the bottom bar fades out: at offset
        // 0.25 the song parts are at 0.25 alpha and the bar at 0.75.
        if (slideOffset > 0) {
            vSongPanel.setDragHandleAreaVisibility(View.VISIBLE);
            ViewHelper.setAlpha(vSongPanel.getDragHandle(), slideOffset);
            ViewHelper.setAlpha(vSongPanel.getShareView(), slideOffset);
            ViewHelper.setAlpha(vSongPanel.getLyricView(), slideOffset);
            ViewHelper.setAlpha(vSongPanel.getBottomPanel(), slideOffset);
            ViewHelper.setAlpha(vBibleActionBar, 1 - slideOffset);
        } else {
            vSongPanel.setDragHandleAreaVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        showPanel(vBibleActionBar);
        L.d("SlidingUp", "Collapsed");
        vNavLeft.setEnabled(true);
        vNavRight.setEnabled(true);
        vNavLeft.setVisibility(View.VISIBLE);
        vNavRight.setVisibility(View.VISIBLE);
        // Collapsing brings back the bottom bar and nav buttons and sets the sliding menu's touch
        // mode above to 1; expanding sets it to 2.
        getPanelActivity().getSlidingMenu().setTouchModeAbove(1);
    }

    @Override
    public void onPanelExpanded(View panel) {
        getPanelActivity().getSlidingMenu().setTouchModeAbove(2);
        L.d("SlidingUp", "Expanded");
        hidePanel(vBibleActionBar);
        vNavLeft.setEnabled(false);
        vNavRight.setEnabled(false);
        vNavLeft.setVisibility(View.GONE);
        vNavRight.setVisibility(View.GONE);
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    /**
     * Every child except the content frame is hidden once y reaches minus the action bar height,
     * and moved by y otherwise. With a height of 48, y = -50 hides the children and y = -20 moves
     * them up 20 px. Below Honeycomb the move goes through AnimatorProxy.
     */
    public void setActionBarTranslation(float y, int actionBarHeight, ViewGroup viewGroup, int viewGroupChildCount) {
        for (int i = 0; i < viewGroupChildCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getId() != android.R.id.content) {
                if (y <= -actionBarHeight) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        child.setTranslationY(y);
                    } else {
                        AnimatorProxy.wrap(child).setTranslationY(y);
                    }
                }
            }
        }
    }

    /**
     * @return Is the Panel Fully Expanded (ie. Open)
     */
    public boolean isPanelExpanded() {
        return vSlidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    public void setPageCurlAnimation(boolean b) {
        mPageCurlAnimation = b;
    }

    public String getVoiceText() {
        return vBibleActionBar.getVoiceText();
    }

    public void showVoiceNavDialog() {
        vBibleActionBar.showVoiceNavDialog(getPanelActivity());
    }

    protected void whenListViewShowLastItem() {
    }

    //	@Override OnItemClickListener for vHistoryList and the verse list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
                            long id) {
        // In the history list, position 20 opens the full history screen with request code 9999.
        // Any other position navigates to that entry's verse after the panel has slid out.
        if (parent.getId() == R.id.lv_history) {
            final int pos = position;
            hidePanel(vHistoryPanel, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (pos == 20)//历史界面
                    {
                        Intent intent = new Intent(getPanelActivity(), HistoryActivity.class);
                        startActivityForResult(intent, 9999);
                    } else {
                        SimpleHistory history = vHistoryPanel.getItem(pos);
                        gotoVerseExpr(history.verseLoc);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (!LastReading.getSwitchVerseSelectionProhibited()) {
            // The list's header rows are subtracted. An index at or past the selection array's
            // length is the extra trailing row, which opens voice navigation.
            int verseIndex = position - vListView.getHeaderViewsCount();
            // 点到最后附加的Item
            if (verseIndex >= mSelectVerses.length) {
                showVoiceNavDialog();
            } else {
                mSelectVerses[verseIndex] = !mSelectVerses[verseIndex];
                TextView tv = (TextView) view.findViewById(R.id.tv_verse);
                TextView tvEn = (TextView) view.findViewById(R.id.tv_verse_en);
                if (mSelectVerses[verseIndex]) {
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvEn.setPaintFlags(tvEn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    view.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                } else {
                    // XOR clears the underline, since the row was underlined while it was
                    // selected.
                    tv.setPaintFlags(tv.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                    tvEn.setPaintFlags(tvEn.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                    view.findViewById(R.id.tick).setVisibility(View.GONE);
                }

                // The share panel is shown while at least one row is selected and hidden when none
                // is.
                boolean hasVerseSelected = hasVerseSelected();
                if (hasVerseSelected) {
                    showPanel(vSharePanel);
                } else {
                    hidePanel(vSharePanel);
                }
            }
        }
    }

    /**
     * disablePtr turns pull-to-refresh off entirely; enablePtr restores pulling from the top.
     */
    public void disablePtr() {
        vPtrListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    public void enablePtr() {
        vPtrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the song panel when the view is torn down.
        vSongPanel.release();
    }

    /**
     * Adapter over the chapter's verses plus one extra trailing row. Its colours, sizes, selection
     * and language come from the fragment's fields at bind time.
     */
    public class BibleChapterAdapter extends ArrayAdapter<Verse> {
        public BibleChapterAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount()+1;
        }

        @Override
        public int getCount() {
            // 在最后一节经文之后多加一个Item
            return super.getCount()+1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The trailing row is inflated fresh every time and carries no tag.
            if (position == getCount()-1) {
                view = LayoutInflater.from(getPanelActivity()).inflate(R.layout.bible_fragment_last_listview_item, null, false);
            } else {
                ViewHolder vh;
                // Only a recycled view that has a ViewHolder tag is reused, so the tagless
                // trailing row is never rebound as a verse.
                if (convertView != null && convertView.getTag() != null) {
                    vh = (ViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.bible_list_verse_item, null);
                    vh = new ViewHolder();
                    vh.verse = (TextView) convertView.findViewById(R.id.tv_verse);
                    vh.verseEn = (TextView) convertView.findViewById(R.id.tv_verse_en);
                    vh.tick = (ImageView) convertView.findViewById(R.id.tick);
                    convertView.setTag(vh);
                }

                Verse verse = getItem(position);

                String verseContent;
                String verseContentEn;
                // Heading rows, id 0, show their text with no number. A verse whose text is "-"
                // shows a fixed notice at 80% size instead: with a text size of 20 that is 16.
                if (verse.id == 0) {
                    verseContent = verse.content;
                    verseContentEn = verse.contentEn;
                } else {
                    verseContent = verse.id + " " + ("-".equals(verse.content) ? "(本节与下节相同，见书本)" : verse.content);
                    verseContentEn = verse.id + " " + verse.contentEn;
                }
                vh.verse.setText(verseContent);
                vh.verse.setTextSize("-".equals(verse.content) ? (int)(mTextSize * 0.8) : mTextSize);
                vh.verseEn.setText(verseContentEn);
                vh.verseEn.setTextSize(mTextSize);

                // 需要定位到的经文高亮显示
                if (mScrollToVerseList.contains(position)) {
                    vh.verse.setTextColor(Color.BLUE);
                    vh.verseEn.setTextColor(Color.BLUE);
                } else {
                    vh.verse.setTextColor(mTextColor);
                    vh.verseEn.setTextColor(mTextColor);
                }

                // 段落标题显示为粗斜体
                if (verse.id != 0) {
                    vh.verse.setTypeface(null, Typeface.NORMAL);
                } else {
                    vh.verse.setTypeface(null, Typeface.BOLD_ITALIC);
                }

                // 选中的经文
                if (mSelectVerses[position]) {
                    vh.verse.setPaintFlags(Paint.ANTI_ALIAS_FLAG
                            | Paint.UNDERLINE_TEXT_FLAG);
                    vh.verseEn.setPaintFlags(Paint.ANTI_ALIAS_FLAG
                            | Paint.UNDERLINE_TEXT_FLAG);
                    vh.tick.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                } else {
                    vh.verse.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                    vh.verseEn.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                    vh.tick.findViewById(R.id.tick).setVisibility(View.GONE);
                }

                // 显示中，英文经文
                if (vSettingPanel.getLanguage() == 1) {
                    vh.verse.setVisibility(View.VISIBLE);
                    vh.verseEn.setVisibility(View.GONE);
                }

                if (vSettingPanel.getLanguage() == 2) {
                    vh.verse.setVisibility(View.GONE);
                    vh.verseEn.setVisibility(verse.id == 0 ? View.GONE : View.VISIBLE);
                }

                if (vSettingPanel.getLanguage() == 3) {
                    vh.verse.setVisibility(View.VISIBLE);
                    vh.verseEn.setVisibility(verse.id == 0 ? View.GONE : View.VISIBLE);
                }

                convertView.setPadding(3, 3, 3, 3);

                // Records the measured height when the position has no entry yet. An entry
                // recorded as 0 is replaced on a later bind.
                if (mListViewItemHeights.size() <= position)
                {
                    mListViewItemHeights.add(convertView.getMeasuredHeight());
                } else if (mListViewItemHeights.get(position) == 0) {
                    mListViewItemHeights.set(position, convertView.getMeasuredHeight());
                }
                view =  convertView;
            }
            return view;
        }

        /**
         * Caches the two text views and the tick of a verse row, so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            TextView verse;
            TextView verseEn;
            ImageView tick;
        }
    }
}
