/*
 * Plays the songs matched to the current book and chapter and shows their title, artist, cover and
 * time-synced lyrics. Songs are loaded lazily from Song.match. nextSong tears down the player and
 * starts an ID3 parse task, and its callbacks fill in the UI and start playback when the song's
 * continuePlay flag is set. While playing, a Handler message loop pushes the player position to
 * the LyricView. When playback completes, the next song plays, or, with the bible panel expanded,
 * the page is turned. Child clicks are forwarded to one outside listener.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.ArrayUtils;
import cn.renvario.holy.util.BitmapUtil;
import cn.renvario.holy.util.id3.ID3v23ParserResult;
import cn.renvario.holy.util.id3.ID3v23ParserTask;
import cn.renvario.holy.view.lyric.LyricView;

import java.util.ArrayList;

public class SongPanelView extends FrameLayout implements View.OnClickListener, ID3v23ParserTask.ID3v23ParserListener {
    private static final int MSG_REFRESH_SONG_LYRIC_STOP = 10;
    private static final int MSG_REFRESH_SONG_LYRIC_PLAY = 11;
    /**
     * With 200 ms between refreshes, the lyric position is updated about five times per second.
     */
    private static int LYRIC_SYNC_REFRESH_INTERVAL = 200;

    /**
     * A PLAY message refreshes the lyric at the current position and reposts itself, so the loop
     * ends by itself once mMediaPlayer becomes null. A STOP message rewinds the lyric to 0 and
     * removes any pending PLAY message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_SONG_LYRIC_STOP:
                    mIsBibleSongsPlayingInSession = false;
                    update(0);
                    vLyricView.invalidate();
                    mHandler.removeMessages(MSG_REFRESH_SONG_LYRIC_PLAY);
                    break;
                case MSG_REFRESH_SONG_LYRIC_PLAY:
                    if (mMediaPlayer != null) {
                        mIsBibleSongsPlayingInSession = true;
                        update(mMediaPlayer.getCurrentPosition());
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SONG_LYRIC_PLAY, LYRIC_SYNC_REFRESH_INTERVAL);
                    }
                    break;
            }
        }
    };

    private int mBook;
    private int mChapter;

    private TextView vSongDragHandleTitle;
    private ImageView vSongCover;
    private TextView vSongTitle;
    private TextView vSongArtist;
    private ImageView vSongPlay;
    private ImageView vSongPlayNext;
    private LyricView vLyricView;

    private OnClickListener mOnClickListener;

    /**
     * An index into mSongs. playSongNext wraps it to 0 past the end, and clear resets it.
     */
    private int mCurrentSongIdx = 0;
    private MediaPlayer mMediaPlayer;

    /**
     * This is a cache for one book and chapter. It is filled only while empty, so clear must run
     * after setBookChapter for a new chapter's songs to load.
     */
    private final ArrayList<Song> mSongs = new ArrayList<>();

    private View vSongShare;

    /**
     * Set while the PLAY loop runs and cleared by STOP, so it reports whether lyric syncing is
     * active rather than querying the player.
     */
    protected boolean mIsBibleSongsPlayingInSession;

    private BibleFragment mBibleFragment;

    public void setBibleFragment(BibleFragment bibleFragment) {
        mBibleFragment = bibleFragment;
    }

    private PanelActivity mPanelActivity;

    private View vSongDragHandle;

    private View vBottomPanel;

    public SongPanelView(Context context) {
        super(context);
        bind(context);
    }

    public SongPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind(context);
    }

    public SongPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bind(context);
    }

    private void bind(Context context) {
        if (context instanceof PanelActivity) {
            mPanelActivity = (PanelActivity) context;
        }
        LayoutInflater.from(context).inflate(R.layout.bible_songs_panel, this);
        vBottomPanel = findViewById(R.id.song_bottom_panel);
        vSongDragHandle = findViewById(R.id.song_drag_handle);
        vSongDragHandleTitle = (TextView) findViewById(R.id.song_drag_handle_title);
        vSongShare = findViewById(R.id.song_share);
        vSongShare.setOnClickListener(this);

        vLyricView = (LyricView) findViewById(R.id.song_lyric);
        vSongTitle = (TextView) findViewById(R.id.song_title);
        vSongArtist = (TextView) findViewById(R.id.song_artist);
        vSongCover = (ImageView) findViewById(R.id.song_cover);
        vSongPlay = (ImageView) findViewById(R.id.song_play);
        vSongPlay.setOnClickListener(this);
        vSongPlayNext = (ImageView) findViewById(R.id.song_play_next);
        vSongPlayNext.setOnClickListener(this);
    }

    public boolean isBibleSongsPlayingInSession() {
        return mIsBibleSongsPlayingInSession;
    }

    /**
     * The listener is stored rather than passed to FrameLayout, so the panel itself gets no click
     * listener. Clicks on the share, play, next and lyric children reach it through onClick below.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    public void setTitle(String title) {
        vSongDragHandleTitle.setText(title);
    }

    public void setLyric(String s) {
        vLyricView.setLyric(s);
    }
    public LyricView getLyricView(){
        return vLyricView;
    }

    public void update(int position) {
        vLyricView.update(position);
    }



    /**
     * With no delay, playback continues only if the old player was playing or looping.
     * playSongNext sets looping when it turns the page at the end of a chapter's songs. With a
     * delay, the caller's continuePlay is used as given.
     */
    public void initFirstBibleSong(int delay, final boolean continuePlay) {
        if (delay == 0) {
            nextSong(0, mMediaPlayer != null && (mMediaPlayer.isLooping() || mMediaPlayer.isPlaying()));
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(false);
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextSong(0, continuePlay);
                }
            }, delay);
        }
    }

    /**
     * The match runs only when the cache is empty. The return value tells callers whether there is
     * anything to play.
     */
    private boolean loadBibleSongs() {
        if (ArrayUtils.isEmpty(mSongs)) {
            for (Song s : Song.match(mBook, mChapter)) {
                mSongs.add(s);
            }
        }
        return !ArrayUtils.isEmpty(mSongs);
    }

    /**
     * The old player is stopped and released before parsing. The continuePlay flag rides on the
     * Song object, so onPostExecute can decide whether to start playback once the parse finishes.
     */
    private void nextSong(final int idx, final boolean continuePlay) {
        if (!loadBibleSongs()) {
            resetSongInfo();
            return;
        }
        vSongShare.setVisibility(VISIBLE);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Song song = mSongs.get(idx);
        song.continuePlay = continuePlay;
        // The parse runs asynchronously. Its results come back through onProgressUpdate and
        // onPostExecute below.
        new ID3v23ParserTask(mPanelActivity, this, 0).execute(mSongs.get(idx));
    }

    public void toggleSong() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            stopSong();
            mHandler.sendEmptyMessage(MSG_REFRESH_SONG_LYRIC_STOP);
        } else {
            playSong();
        }
    }

    private void playSong() {
        if (!loadBibleSongs()) {
            resetSongInfo();
            return;
        }
        // For a missing file, performClick on the lyric view runs whatever click listener it has.
        // onProgressUpdate sets that listener to this panel for missing files, which passes the
        // click to the outside listener, the same as tapping the download hint.
        if (!mSongs.get(mCurrentSongIdx).getFile().exists()) {
            if (vLyricView != null) {
                vLyricView.performClick();
            }
            return;
        }
        stopSong();
        Uri uri = Uri.parse(mSongs.get(mCurrentSongIdx).getFile().getAbsolutePath());
        // If create returns null, the method returns after stopSong has already reset the play
        // icon and cover animation.
        mMediaPlayer = MediaPlayer.create(App.get(), uri);
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mHandler.sendEmptyMessage(MSG_REFRESH_SONG_LYRIC_PLAY);
            }
        });
        // When a song finishes, the next one is requested with continuePlay set to true, so
        // playback runs on through the list.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playSongNext(true);
            }
        });
        mMediaPlayer.start();
        vSongPlay.setImageResource(R.drawable.music_pause);
        Animation animation = AnimationUtils.loadAnimation(App.get(), R.anim.clockwise_rotation);
        // Each full turn of the cover takes 2 × 60 × 1000 = 120000 ms, which is two minutes, and
        // it repeats until stopSong clears it.
        animation.setDuration(2 * 60 * 1000);
        animation.setRepeatCount(Animation.INFINITE);
        vSongCover.startAnimation(animation);

        mHandler.sendEmptyMessage(MSG_REFRESH_SONG_LYRIC_PLAY);
    }

    public void playSongNext() {
        playSongNext(mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * Example with 3 songs at index 2: the index becomes 3, wraps to 0, and if the panel is
     * expanded the page turns without the curl animation. The animation is then set back to the
     * saved choice. Otherwise song 0 is parsed again.
     */
    private void playSongNext(boolean continuePlay) {
        mCurrentSongIdx++;
        if (mCurrentSongIdx >= mSongs.size()) {
            mCurrentSongIdx = 0;
            if (mBibleFragment != null && mBibleFragment.isPanelExpanded()) {
                mBibleFragment.setPageCurlAnimation(false);
                // Looping keeps the current song audible across the page turn and serves as the
                // signal that initFirstBibleSong reads to decide whether to keep playing.
                if (mMediaPlayer != null && continuePlay) {
                    mMediaPlayer.setLooping(true);
                }
                mBibleFragment.nextPage();
                mBibleFragment.setPageCurlAnimation(LastReading.getSwitchAnim());
            } else {
                nextSong(mCurrentSongIdx, continuePlay);
            }
        } else {
            nextSong(mCurrentSongIdx, continuePlay);
        }
    }

    /**
     * STOP is queued rather than handled at once, so the lyric rewind runs on a later Handler turn
     * after the player is already gone.
     */
    private void stopSong() {
        mHandler.sendEmptyMessage(MSG_REFRESH_SONG_LYRIC_STOP);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        vSongCover.clearAnimation();
        vSongPlay.setImageResource(R.drawable.music_play);
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * Only two statuses change the UI. Updates for a song whose chapter differs from the current
     * song are dropped, which discards stale parses after a chapter change.
     */
    @Override
    public void onProgressUpdate(Song song) {
        if (mSongs.size() == 0 || song.chapter != mSongs.get(mCurrentSongIdx).chapter) {
            return;
        }
        switch (song.status) {
            case ID3v23ParserTask.STATUS_FILE_NOT_FOUND:
                vSongTitle.setText(song.name);
                vSongArtist.setText("");
                vSongCover.setImageResource(R.drawable.ic_listen);
                vLyricView.setLyricColor(Color.WHITE, Color.YELLOW);
                vLyricView.setLyric("[00:00:10] 《" + song.name + "》尚未下载" + "\n[00:09:00]点击下载" + "\n[00:010:00]或到设置->下载中心批量下载");
                vLyricView.update(0);
                // Making the lyric clickable routes taps through onClick to the outside listener.
                vLyricView.setOnClickListener(this);
                break;
            case ID3v23ParserTask.STATUS_MP3TAG_PARSE_ERROR:
                vSongTitle.setText(song.name);
                vSongArtist.setText("");
                vSongCover.setImageResource(R.drawable.ic_listen);
                vLyricView.setLyricColor(Color.WHITE, Color.YELLOW);
                vLyricView.setLyric("[00:10:00] 《" + song.name + "》的音频文件出现错误" + "\n[00:09:00]点击重新下载");
                vLyricView.update(0);
                vLyricView.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onPostExecute(final ID3v23ParserResult result) {
        // Results are ignored when the fragment is gone, no songs are loaded, or the parsed song's
        // chapter is not the current song's.
        if (mBibleFragment == null || !mBibleFragment.isAdded() || mSongs.size() == 0 || result.song.chapter != mSongs.get(mCurrentSongIdx).chapter) {
            return;
        }
        vSongTitle.setText(result.title);
        vSongArtist.setText(result.artist);
        vSongCover.setImageBitmap(result.cover);
        vLyricView.setLyricColor(Color.WHITE, Color.YELLOW);
        vLyricView.setLyric(result.lyric);
        vLyricView.update(0);
        if (result.song.continuePlay) {
            playSong();
        }
    }

    /**
     * Playback is always stopped, but the placeholder text is shown only while the fragment is
     * added.
     */
    private void resetSongInfo() {
        stopSong();
        if (mBibleFragment == null || !mBibleFragment.isAdded()) {
            return;
        }
        vSongShare.setVisibility(INVISIBLE);
        vSongTitle.setText(R.string.no_song);
        vSongArtist.setText(R.string.no_song);
        vSongCover.setImageResource(R.drawable.ic_listen);
        vLyricView.setLyricColor(Color.WHITE, Color.YELLOW);
        vLyricView.setLyric(App.get().getString(R.string.no_song_lyric));
        vLyricView.update(0);
    }

    public void clear() {
        mSongs.clear();
        mCurrentSongIdx = 0;
    }

    public void setBookChapter(int book, int chapter) {
        mBook = book;
        mChapter = chapter;
    }

    public Song getCurrentSong() {
        return ArrayUtils.isEmpty(mSongs) ? null : mSongs.get(mCurrentSongIdx);
    }

    public void nextSong() {
        nextSong(mCurrentSongIdx, true);
    }

    /**
     * Frees the player without stopping the lyric loop explicitly. The pending PLAY message finds
     * mMediaPlayer null and does not repost.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public View getBottomPanel() {
        return vBottomPanel;
    }

    /**
     * The share button follows the requested visibility only while a song is loaded. Without one
     * it stays invisible.
     */
    public void setDragHandleAreaVisibility(int visibility) {
        if (getCurrentSong() != null){
            vSongShare.setVisibility(visibility);
        }else{
            vSongShare.setVisibility(View.INVISIBLE);
        }
        vSongDragHandle.setVisibility(visibility);
    }

    public View getDragHandle() {
        return vSongDragHandle;
    }

    public String getSongArtist() {
        return vSongArtist.getText().toString();
    }

    /**
     * When the cover has no drawable, the default listen icon is decoded so callers always receive
     * a bitmap.
     */
    public Bitmap getSongCover() {
        Drawable drawable = vSongCover.getDrawable();
        return drawable == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_listen) : BitmapUtil.drawableToBitmap(drawable);
    }

    public View getShareView(){
        return vSongShare;
    }


}
