/*
 * Plays one downloaded song with its cover, title, artist and scrolling lyric. Each load goes
 * through next(), which releases any player and starts an asynchronous ID3 parse. The parser calls
 * back into onProgressUpdate, for a missing or broken file, or into onPostExecute, which fills the
 * views and may start playback. A Handler polls the player position to move the lyric, and the
 * cover spins while the song plays. Tapping the lyric re-downloads the file, and a local broadcast
 * for that download reloads the song.
 */
package cn.renvario.holy.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.base.BaseFragment;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.fragments.setting.downloadcenter.SongsBookFragment;
import cn.renvario.holy.model.bible.Song;
import cn.renvario.holy.providers.DownloadManager;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.dominantcolor.DominantColor;
import cn.renvario.holy.util.id3.ID3v23ParserResult;
import cn.renvario.holy.util.id3.ID3v23ParserTask;
import cn.renvario.holy.view.lyric.LyricView;

import java.util.ArrayList;

public class EasterPraiseFragment extends BaseFragment implements ID3v23ParserTask.ID3v23ParserListener, View.OnClickListener {

    /**
     * Passed to every ID3v23ParserTask as its third constructor argument.
     */
    private static final int BG_WIDTH = 100;
    public static final String SONG_NAME = "牵我的手";
    /**
     * This id builds the Song and, through DownloadManager.allocateSongId, is used to remove and
     * enqueue the download and to match the completion broadcast. All of these must use the same
     * value.
     */
    private static final int SONG_ID = 23772;
    /**
     * The two message codes are handled by mHandler.
     */
    private static final int MSG_REFRESH_STOP = 0;
    private static final int MSG_REFRESH_PLAY = 1;

    private View v;

    private MediaPlayer mMediaPlayer;
    private ImageView vPlay;
    private ImageView vPlayNext;
    private ImageView vSongCover;
    private TextView vSongTitle;
    private TextView vSongArtist;
    private View vSongContent;
    private LyricView vLyricView;

    /**
     * This index is always 0 here, because mSongs holds one song and playNext wraps past the end.
     * The parse callbacks compare the incoming song's chapter against the song at this index.
     */
    private int mCurrentIdx = 0;
    private final ArrayList<Song> mSongs = new ArrayList<Song>();
    /**
     * When true and the parse produced colors, those colors tint backgrounds, text and the lyric
     * highlight. Otherwise fixed black, white and yellow are used.
     */
    private boolean mColorfulMode = true;
    private ImageView vSongLyricBg;
    private View vBlurView;

    public static Fragment instance() {
        EasterPraiseFragment f = new EasterPraiseFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // API level 8 and below get the _v8 layout. All later levels get the regular one.
        v = inflater.inflate(Build.VERSION.SDK_INT > 8 ? R.layout.easter_praise : R.layout.easter_praise_v8, null);
        getPanelActivity().setTitle("主题曲");
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.praise);
        vBlurView = v.findViewById(R.id.song_lyric_wrapper);
        vLyricView = (LyricView) v.findViewById(R.id.song_lyric);
        vSongLyricBg = (ImageView) v.findViewById(R.id.song_lyric_background);
        vSongCover = (ImageView) v.findViewById(R.id.song_cover);
        vSongContent = v.findViewById(R.id.songs_content);
        vSongTitle = (TextView) vSongContent.findViewById(R.id.song_title);
        vSongArtist = (TextView) vSongContent.findViewById(R.id.song_artist);
        vPlay = (ImageView) v.findViewById(R.id.song_play);
        vPlay.setOnClickListener(this);
        vPlayNext = (ImageView) v.findViewById(R.id.song_play_next);
        vPlayNext.setVisibility(View.GONE);
        vPlayNext.setOnClickListener(this);
        // 初始化 歌曲
        Song song = new Song(SONG_ID, SONG_NAME);
        mSongs.add(song);
        // Passing continuePlay true makes onPostExecute start playback once parsing ends, if the
        // file exists.
        next(mCurrentIdx, true);
        return v;
    }

    /**
     * Fully discards the current player so that play() builds a new one. The player is stopped
     * only if it is playing, then reset and released. The flag is stored on the Song because
     * onPostExecute only sees it again through result.song.
     */
    private void next(int idx, boolean continuePlay) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Song song = mSongs.get(idx);
        song.continuePlay = continuePlay;
        new ID3v23ParserTask(getPanelActivity(), this, BG_WIDTH).execute(song);
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Song song) {
        // Updates are dropped for an empty list or for a chapter other than the current song's.
        // Only the two statuses below change the views; any other status leaves them as they are.
        if (mSongs.size() == 0 || song.chapter != mSongs.get(mCurrentIdx).chapter)
            return;
        switch (song.status) {
            case ID3v23ParserTask.STATUS_FILE_NOT_FOUND:
                vSongTitle.setText(song.name);
                vSongArtist.setText("");
                vSongCover.setImageResource(R.drawable.ic_listen);
                vLyricView.setLyricColor(0xFFFFFFFF, 0xFFFFFF00);
                // The text uses lyric timestamps so LyricView can show it as two lines. The click
                // listener routes taps to the song_lyric branch of onClick, which starts the
                // download.
                vLyricView.setLyric("[00:00:10] 《" + song.name + "》尚未下载\n[00:09:00]点击下载");
                vLyricView.update(0);
                vLyricView.setOnClickListener(this);
                break;
            case ID3v23ParserTask.STATUS_MP3TAG_PARSE_ERROR:
                vSongTitle.setText(song.name);
                vSongArtist.setText("");
                vSongCover.setImageResource(R.drawable.ic_listen);
                vLyricView.setLyricColor(0xFFFFFFFF, 0xFFFFFF00);
                vLyricView.setLyric("[00:00:10] 《" + song.name + "》的音频文件出现错误\n[00:09:00]点击重新下载");
                vLyricView.update(0);
                vLyricView.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onPostExecute(ID3v23ParserResult result) {
        // The parse can finish after the fragment is removed, so its result is ignored then.
        if (!isAdded())
            return;
        if (mSongs.size() == 0 || result.song.chapter != mSongs.get(mCurrentIdx).chapter)
            return;
        // The book number indexes ZH_CN_BIBLE_BOOK_NAME. The title becomes the book name, the
        // chapter and "章"; zero or less keeps the existing title.
        if (result.song.book > 0) {
            getPanelActivity().setTitle(
                VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[result.song.book] + " " + result.song.chapter + "章");
        }
        DominantColor[] colors = result.colors;
        // The first two extracted colors are overwritten with fixed values. colors[0] then serves
        // as the content background and lyric highlight, and colors[1] as the title and artist
        // text color.
        if (colors != null) {
            colors[1].color = 0xFF251C12;
            colors[0].color = 0xFFD2BE9A;
        }
        if (result.lyricBg != null) {
            vSongLyricBg.setImageBitmap(result.lyricBg);
        }
        // Colorful mode uses a light 0x33 black overlay on the lyric background. The fallback uses
        // a darker 0xaa overlay on a black content area.
        if (mColorfulMode && colors != null) {
            vBlurView.setBackgroundColor(Color.argb(0x33, 0, 0, 0));
            vSongContent.setBackgroundColor(colors[0].color);
        }
        else {
            vBlurView.setBackgroundColor(Color.argb(0xaa, 0, 0, 0));
            vSongContent.setBackgroundColor(0xFF000000);
        }
        vBlurView.invalidate();
        vSongTitle.setText(result.title);
        if (mColorfulMode && colors != null)
            vSongTitle.setTextColor(colors[1].color);
        else
            vSongTitle.setTextColor(0xFFFFFFFF);
        vSongArtist.setText(result.artist);
        if (mColorfulMode && colors != null)
            vSongArtist.setTextColor(colors[1].color);
        else
            vSongArtist.setTextColor(0xFFFFFFFF);
        vSongCover.setImageBitmap(result.cover);
        vLyricView.setLyricColor(0xFFFFFFFF, mColorfulMode && colors != null ? colors[0].color : 0xFFffff00);
        vLyricView.setLyric(result.lyric);
        vLyricView.update(0);
        // This reads the flag that next() stored, so a parse started with false only refreshes the
        // views.
        if (result.song.continuePlay)
            play();
    }

    /**
     * MSG_REFRESH_PLAY re-sends itself every 200 ms while a player exists and passes the current
     * position in milliseconds to the lyric view. The loop ends once mMediaPlayer is null or
     * MSG_REFRESH_STOP removes pending refreshes.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_PLAY:
                    if (mMediaPlayer != null) {
                        vLyricView.update(mMediaPlayer.getCurrentPosition());
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PLAY, 200);
                    }
                    break;
                case MSG_REFRESH_STOP:
                    vLyricView.update(0);
                    vLyricView.invalidate();
                    // This removes any queued refresh so the lyric stays at zero after stopping.
                    mHandler.removeMessages(MSG_REFRESH_PLAY);
                    break;
            }
        }
    };

    private void playNext(boolean continuePlay) {
        // The index wraps to 0 past the end. With the single song, this reloads the same song.
        mCurrentIdx++;
        if (mCurrentIdx >= mSongs.size())
            mCurrentIdx = 0;
        next(mCurrentIdx, continuePlay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.song_play_next:
                playNext(false);
                break;
            case R.id.song_lyric:
                if (Env.isNetworkAvailable()) {
                    DownloadManager downloadManager = getPanelActivity().getDownloadManager();
                    try {
                        // The old entry is removed before a new request is enqueued, so a broken
                        // file is fetched again. An exception from remove, buildDownloadRequest or
                        // enqueue shows the toast instead.
                        downloadManager.remove(DownloadManager.allocateSongId(SONG_ID));
                        Song song = new Song(SONG_ID, SONG_NAME);
                        downloadManager.enqueue(SongsBookFragment.buildDownloadRequest(song));
                        vLyricView.setLyric("[00:00:10] 《" + song.name + "》下载中...");
                    } catch (Exception e) {
                        Toast.makeText(getPanelActivity(), "无法下载，请稍后重试（可能是同时进行的下载任务太多了或存储空间已满）", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getPanelActivity(), "似乎没有网络~", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.song_play:
                toggle();
                break;
        }
    }

    private void toggle() {
        // stop() itself also sends MSG_REFRESH_STOP, so a second stop message is queued here.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            stop();
            mHandler.sendEmptyMessage(MSG_REFRESH_STOP);
        }
        else
            play();
    }

    private void play() {
        // stop() always leaves mMediaPlayer null, so the branch below creates a new player. If the
        // file is missing, only the stopped UI remains.
        stop();
        if (mSongs.get(mCurrentIdx).getFile().exists()) {
            if (mMediaPlayer == null) {
                Uri uri = Uri.parse(mSongs.get(mCurrentIdx).getFile().getAbsolutePath());
                // MediaPlayer.create returns an already prepared player, or null on failure. On
                // null the method returns with the UI in its stopped state.
                mMediaPlayer = MediaPlayer.create(getPanelActivity(), uri);
                if (mMediaPlayer == null)
                    return;
            }
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mHandler.sendEmptyMessage(MSG_REFRESH_PLAY);
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the next song is parsed and plays automatically, so the single
                    // song repeats.
                    playNext(true);
                }
            });
            mMediaPlayer.start();
            vPlay.setImageResource(R.drawable.music_pause);
            Animation rotation = AnimationUtils.loadAnimation(getPanelActivity(), R.anim.clockwise_rotation);
            rotation.setDuration(2 * 60 * 1000); // 旋转周期, 2分钟
            rotation.setRepeatCount(Animation.INFINITE); // 设置重复次数
            vSongCover.startAnimation(rotation);
            mHandler.sendEmptyMessage(MSG_REFRESH_PLAY);
        }
    }

    /**
     * Resets the lyric and cancels polling through the handler, then releases any player, stops
     * the cover spin and shows the play icon. When no player exists, only the UI is reset.
     */
    private void stop() {
        mHandler.sendEmptyMessage(MSG_REFRESH_STOP);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        vSongCover.clearAnimation();
        vPlay.setImageResource(R.drawable.music_play);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The receiver reacts only while the fragment is visible to the user and the broadcast
            // is for this song's download id.
            if ("renvario.intent.action.DOWNLOAD_COMPLETE".equals(action) && getUserVisibleHint()) {
                // A missing extra gives 0, which is then compared like any other id.
                long id = intent.getLongExtra("extra_download_id", 0);
                if (id == DownloadManager.allocateSongId(SONG_ID)) {
                    next(0, true);
                    // The listener is cleared so that tapping the lyric no longer restarts the
                    // download.
                    vLyricView.setOnClickListener(null);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("renvario.intent.action.DOWNLOAD_COMPLETE");
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // fragment is resumed.
        App.get().localBroadcastManager().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        try {
            // Any exception from unregistering is swallowed, so onPause always reaches
            // super.onPause().
            App.get().localBroadcastManager().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the view goes away, the player is released without stop() and the field is set to
        // null.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
