/*
 * A bottom music-player panel: bind inflates the controls, restores the saved play mode and
 * highlights the saved version, and buttons relay their taps through the base panel's click
 * listener. The owner drives the display with setIsPlaying, the progress setters, setTimeIndicator
 * and reset, and reads the state back from the button labels. The versions row opens and closes
 * through a handler loop that changes its height one step at a time, with a flag that makes
 * toggles ignored while a loop is running. Seek bar progress changes go to an outside listener.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.service.music.IMusicActions;
import cn.renvario.holy.util.UiUtil;

public class MusicPanelView extends BasePanelView implements SeekBar.OnSeekBarChangeListener, IMusicActions  {

    //==============================================================================================
    // Views
    //==============================================================================================
    protected SeekBar vMusicSeekBar;
    protected TextView vMusicTitle;
    protected TextView vMusicLeftTimeIndicator;
    protected TextView vMusicRightTimeIndicator;
    protected TextView vMusicPrev;
    protected TextView vMusicPlay;
    protected TextView vMusicNext;
    protected TextView vMusicLang;
    protected TextView vMusicMode;
    protected LinearLayout vMusicPanelVersions;
    protected Button vMusicCancel;
    protected Button vMusicShare;
    protected Button vMusicDelay;

    //==============================================================================================
    // Normal
    //==============================================================================================
    private static int MUSIC_VERSION_HEIGHT_STEP = 90;
    /**
     * Delay in milliseconds between two animation steps.
     */
    private static int MUSIC_VERSION_STEP_INTERVAL = 30;
    private static final int MSG_SHOW_MUSIC_VERSIONS = 2;
    private static final int MSG_HIDE_MUSIC_VERSIONS = 3;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * True while a show or hide loop is still stepping. Like mMusicVersionsShown, its initializer
     * runs after bind, so bind must not set either flag.
     */
    public boolean isMusicVersionsAnimating = false;
    /**
     * Whether the last finished loop left the row open; it decides which direction the next toggle
     * runs.
     */
    private boolean mMusicVersionsShown = false;

    //==============================================================================================
    // Handlers
    //==============================================================================================
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_MUSIC_VERSIONS:
                    // Grows while one more step stays under the limit from
                    // getDisplayDimension(180) plus one. With a limit of 270 the laid-out height
                    // goes 0, 90, 180, 270; then 270 + 90 fails the test.
                    if (vMusicPanelVersions.getHeight() + MUSIC_VERSION_HEIGHT_STEP < UiUtil.getDisplayDimension(180) + 1.0F) {
                        isMusicVersionsAnimating = true;
                        ViewGroup.LayoutParams params = vMusicPanelVersions.getLayoutParams();
                        params.height = vMusicPanelVersions.getHeight() + MUSIC_VERSION_HEIGHT_STEP;
                        vMusicPanelVersions.setLayoutParams(params);
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_MUSIC_VERSIONS, MUSIC_VERSION_STEP_INTERVAL);
                    } else {
                        ViewGroup.LayoutParams params = vMusicPanelVersions.getLayoutParams();
                        // The open row ends at WRAP_CONTENT rather than the last stepped height,
                        // so it fits its children whatever size they need.
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        vMusicPanelVersions.setLayoutParams(params);
                        mMusicVersionsShown = true;
                        isMusicVersionsAnimating = false;
                    }
                    break;
                case MSG_HIDE_MUSIC_VERSIONS:
                    // Shrinks while a full step still leaves a positive height. From 250 it goes
                    // 160, then 70; since 70 - 90 is not positive, the row is set to 0 and marked
                    // hidden.
                    if (vMusicPanelVersions.getHeight() - MUSIC_VERSION_HEIGHT_STEP > 0) {
                        isMusicVersionsAnimating = true;
                        ViewGroup.LayoutParams params = vMusicPanelVersions.getLayoutParams();
                        params.height = vMusicPanelVersions.getHeight() - MUSIC_VERSION_HEIGHT_STEP;
                        vMusicPanelVersions.setLayoutParams(params);
                        mHandler.sendEmptyMessageDelayed(MSG_HIDE_MUSIC_VERSIONS, MUSIC_VERSION_STEP_INTERVAL);
                    } else {
                        ViewGroup.LayoutParams params = vMusicPanelVersions.getLayoutParams();
                        params.height = 0;
                        vMusicPanelVersions.setLayoutParams(params);
                        mMusicVersionsShown = false;
                        isMusicVersionsAnimating = false;
                    }
                    break;
            }
        }
    };

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public MusicPanelView(Context context) {
        super(context);
    }

    public MusicPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //==============================================================================================
    // bind
    //==============================================================================================
    @Override
    public void bind(Context context) {

        // Every lookup below depends on the ids in this layout. mHandler is not yet assigned while
        // bind runs, so bind must not post animation messages.
        LayoutInflater.from(context).inflate(R.layout.bible_bottom_music_panel, this);

        vMusicTitle = (TextView) findViewById(R.id.music_title);

        vMusicLeftTimeIndicator = (TextView) findViewById(R.id.music_left_time_indicator);
        vMusicRightTimeIndicator = (TextView) findViewById(R.id.music_right_time_indicator);
        vMusicSeekBar = (SeekBar) findViewById(R.id.music_seekbar);
        vMusicSeekBar.setOnSeekBarChangeListener(this);
        vMusicLang = (TextView) findViewById(R.id.music_langs);
        vMusicLang.setOnClickListener(this);
        vMusicPrev = (TextView) findViewById(R.id.music_prev);
        vMusicPrev.setOnClickListener(this);
        vMusicPlay = (TextView) findViewById(R.id.music_play);
        vMusicPlay.setOnClickListener(this);
        vMusicNext = (TextView) findViewById(R.id.music_next);
        vMusicNext.setOnClickListener(this);
        vMusicMode = (TextView) findViewById(R.id.music_mode);
        vMusicMode.setOnClickListener(this);
        // Any saved mode other than the order value falls back to single-circle mode; both
        // branches also write the mode back to LastReading.
        if (LastReading.getMusicMode().equals("PLAY_MODE_ORDER")) {
            orderMode();
        } else {
            singleCircleMode();
        }

        vMusicPanelVersions = (LinearLayout) findViewById(R.id.music_panel_versions);
        // Sets ids, colours and click listeners on the version entries. The row's starting height
        // comes from the layout.
        highlightMusicVersions();

        vMusicCancel = (Button) findViewById(R.id.btn_music_cancel);
        vMusicCancel.setOnClickListener(this);

        vMusicShare = (Button) findViewById(R.id.btn_music_share);
        vMusicShare.setOnClickListener(this);

        vMusicDelay = (Button) findViewById(R.id.btn_music_delay);
        vMusicDelay.setOnClickListener(this);

    }

    public void toggleMusicVersions() {
        // A call made while a loop is stepping is dropped rather than queued.
        if (!isMusicVersionsAnimating) {
            if (mMusicVersionsShown) {
                mHandler.sendEmptyMessage(MSG_HIDE_MUSIC_VERSIONS);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_MUSIC_VERSIONS);
            }
        }
    }

    public void highlightMusicVersions() {
        for (int i = 0; i < vMusicPanelVersions.getChildCount(); i++) {
            // Assumes every child of the versions row is a TextView.
            TextView tv = (TextView) vMusicPanelVersions.getChildAt(i);
            // Each entry's id becomes its index, so the click listener can read the chosen version
            // from the clicked view's id.
            tv.setId(i);
            // The entry whose index equals the saved version gets the line colour and all others
            // get white. Call this again after changing the saved version to move the highlight.
            tv.setTextColor(App.get().getResources().getColor(i == LastReading.getMusicVersion() ? R.color.line : R.color.white));
            tv.setOnClickListener(this);
        }
    }

    public void orderMode() {
        vMusicMode.setText(App.get().getString(R.string.mode_order));
        vMusicMode.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_mode_order, 0, 0);
        // Persisted at once, so the next bind restores this mode.
        LastReading.setMusicMode("PLAY_MODE_ORDER");
    }

    public void singleCircleMode() {
        vMusicMode.setText(App.get().getString(R.string.mode_single_circle));
        vMusicMode.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_mode_single_circle, 0, 0);
        LastReading.setMusicMode("PLAY_MODE_SINGLE_CIRCLE");
    }

    public void setIsPlaying(boolean isPlaying) {
        // The label and icon show the action the button will perform: play while stopped, pause
        // while playing.
        if (!isPlaying) {
            vMusicPlay.setText(App.get().getString(R.string.play));
            vMusicPlay.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_play, 0, 0);
        } else {
            vMusicPlay.setText(App.get().getString(R.string.pause));
            vMusicPlay.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.music_pause, 0, 0);
        }
    }

    //==============================================================================================
    // Output
    //==============================================================================================
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener){
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only progress changes are forwarded; the start and stop of touch tracking are not.
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        /* No-op */
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /*No-op*/
    }

    //==============================================================================================
    // Audio
    //==============================================================================================
    public void setPanelTitle(String title) {
        vMusicTitle.setText(title);
    }

    public boolean isPlayView() {
        // The play state is read back from the button label, so this is accurate only while
        // setIsPlaying and reset are the only code that changes that text. True means playback is
        // not running.
        return vMusicPlay.getText().equals(App.get().getString(R.string.play));
    }

    public boolean isOrderMode() {
        // Reads the mode from the label that orderMode and singleCircleMode set, not from
        // LastReading.
        return vMusicMode.getText().equals(App.get().getString(R.string.mode_order));
    }

    public void setProgressMax(int duration) {
        // Sets the seek bar's range; setProgress and setSecondaryProgress must use the same unit.
        vMusicSeekBar.setMax(duration);
    }

    public void setProgress(int pos) {
        vMusicSeekBar.setProgress(pos);
    }

    public void setSecondaryProgress(int pos) {
        vMusicSeekBar.setSecondaryProgress(pos);
    }

    public void setTimeIndicator(String left, String right) {
        vMusicLeftTimeIndicator.setText(left);
        vMusicRightTimeIndicator.setText(right);
    }

    public void reset() {
        // Returns the panel to its stopped state: play label, seek bar at 0 with max 0, and both
        // time indicators at zero.
        setIsPlaying(false);
        vMusicSeekBar.setProgress(0);
        vMusicSeekBar.setMax(0);
        vMusicLeftTimeIndicator.setText("00:00");
        vMusicRightTimeIndicator.setText("00:00");
    }

}
