/*
 * Runs as an Android service that streams chapter audio through StreamPlayer, shows an ongoing
 * foreground notification with previous, play/pause and next buttons, and pauses for phone calls.
 * The chapter to play depends on mPlayInitMode: default mode reads LastReading, single mode reads
 * mCurrentBookId and mCurrentChapterId. play() either resumes the opened player or builds one from
 * the URL; onPreparedListener starts it, and the completion listener moves to the next chapter or
 * repeats according to the stored music mode. Notification buttons and the stop alarm arrive as
 * broadcasts to mMusicReceiver, which dispatches them and rebroadcasts locally. Unbinding stops
 * the service, and onDestroy stops the player and unregisters the receivers.
 */
package cn.renvario.holy.service.music;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.model.bible.Chapter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.Env;
import cn.renvario.holy.util.L;

public class MusicPlayService extends Service implements IMusicActions {
    /**
     * Chooses where getBook and getChapter read the position from.
     */
    private static final int PLAY_INIT_MODE_DEFAULT = 0;
    private static final int PLAY_INIT_MODE_SINGLE = 1;
    private static final int PLAY_INIT_MODE_LIST = 2;

    private final IBinder mBinder = new ServiceStub(this);
    private StreamPlayer mPlayer = null;

    private Notification mNotification;
    private RemoteViews mRemote;
    /**
     * Notification title until play() sets one built from the book name and chapter.
     */
    private String mName = "圣经";
    private int mPlayInitMode = PLAY_INIT_MODE_DEFAULT;
    private AlarmManager mStopAlarm;

    /**
     * True from the moment play() builds a player until stop or onDestroy clears it. While true,
     * play() resumes mPlayer rather than creating a new one.
     */
    private boolean mHasMusicOpened;

    /**
     * Default mode reads LastReading, list mode returns 0, and single mode or any other value
     * reads mCurrentBookId. getChapter follows the same choice for the chapter.
     */
    private int getBook() {
        int book;
        switch (mPlayInitMode) {
            case PLAY_INIT_MODE_DEFAULT:
                book = LastReading.getBook();
                break;
            case PLAY_INIT_MODE_SINGLE:
                book = mCurrentBookId;
                break;
            case PLAY_INIT_MODE_LIST:
                //@TODO:处理播放列表
                book = 0;
                break;
            default:
                book = mCurrentBookId;
                break;
        }
        return book;
    }

    private int getChapter() {
        int chapter;
        switch (mPlayInitMode) {
            case PLAY_INIT_MODE_DEFAULT:
                chapter = LastReading.getChapter();
                break;
            case PLAY_INIT_MODE_SINGLE:
                chapter = mCurrentChapterId;
                break;
            case PLAY_INIT_MODE_LIST:
                //@TODO:处理播放列表
                chapter = 0;
                break;
            default:
                chapter = mCurrentChapterId;
                break;
        }
        return chapter;
    }

    /**
     * Read in single mode, set by playSingle, and updated by both position calculations.
     */
    protected int mCurrentBookId = 0;
    protected int mCurrentChapterId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Service.onCreate runs on the main thread, so this raises that thread's priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // A phone-state broadcast makes mPhoneReceiver register the call-state listener.
        registerReceiver(mPhoneReceiver, filter);

        setNotification();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same id that refreshNotification passes to startForeground, so any leftover
        // notification from this service is removed.
        manager.cancel(getClass().getName().hashCode());

        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction(ACTION_MUSIC_TIME_OUT);
        musicFilter.addAction(ACTION_MUSIC_CMD_PLAY_PREV);
        musicFilter.addAction(ACTION_MUSIC_CMD_PLAY_PAUSE);
        musicFilter.addAction(ACTION_MUSIC_CMD_PLAY_NEXT);
        registerReceiver(mMusicReceiver, musicFilter);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once all clients have disconnected, so the service ends along with its
        // last client.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mHasMusicOpened = false;
            mPlayer.stop();
            mPlayer = null;
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // LISTEN_NONE stops call-state callbacks before the service is gone.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mPhoneReceiver != null) {
            unregisterReceiver(mPhoneReceiver);
        }

        if (mMusicReceiver != null) {
            unregisterReceiver(mMusicReceiver);
        }
    }

    private void setNotification() {
        Intent prev = new Intent(ACTION_MUSIC_CMD_PLAY_PREV);
        Intent pause = new Intent(ACTION_MUSIC_CMD_PLAY_PAUSE);
        Intent next = new Intent(ACTION_MUSIC_CMD_PLAY_NEXT);
        Intent intent = new Intent();
        intent.setClass(this, PanelActivity.class);

        // On API 11 and up, each button in the custom layout sends its own command broadcast and
        // the root opens PanelActivity. Below that, an older layout is used and only the whole
        // notification is clickable, through contentIntent.
        if (Build.VERSION.SDK_INT >= 11) {
            mRemote = new RemoteViews(getPackageName(), R.layout.mp3_notification);
            mRemote.setOnClickPendingIntent(R.id.noti_prev, PendingIntent.getBroadcast(this, 0, prev, PendingIntent.FLAG_UPDATE_CURRENT));
            mRemote.setOnClickPendingIntent(R.id.noti_play, PendingIntent.getBroadcast(this, 1, pause, PendingIntent.FLAG_UPDATE_CURRENT));
            mRemote.setOnClickPendingIntent(R.id.noti_next, PendingIntent.getBroadcast(this, 2, next, PendingIntent.FLAG_UPDATE_CURRENT));
            mRemote.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            mNotification = new Notification();
            mNotification.icon = R.drawable.ic_launcher;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.contentView = mRemote;
        } else {
            mRemote = new RemoteViews(getPackageName(), R.layout.mp3_notification_old);
            mNotification = new Notification();
            mNotification.icon = R.drawable.ic_launcher;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.contentView = mRemote;
            mNotification.contentIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


    }

    private void refreshNotification() {
        // Reposts the notification with the current mRemote contents under a fixed id, which also
        // keeps the service in the foreground.
        startForeground(getClass().getName().hashCode(), mNotification);
    }

    private String getPlayUrl() {
        // The version comes from LastReading, while book and chapter depend on the play mode.
        return getOnlinePlayUrl(LastReading.getMusicVersion(), getBook(), getChapter());
    }

    public static String getOnlinePlayUrl(int version, int book, int chapter) {
        return "http://d.scripture-audio.example/bible/" + getPlayPath(version, book, chapter);
    }

    /**
     * A version index out of range falls back to 0. Index 3 uses English book names with spaces
     * turned into underscores ("niv/<name>_<n>.mp3"). Index 4 gives "rock/<name>第<n>章.mp3", and
     * the rest give "<edition>/mp3/<name>/<name>第<n>章.mp3". For example, version 1, chapter 3
     * gives "haomuren/mp3/<name>/<name>第3章.mp3". The book must be a valid index into the name
     * arrays, or the array access throws.
     */
    public static String getPlayPath(int position, int book, int chapter) {
        String[] versions = new String[]{
                "chinesebible_hk",
                "haomuren",
                "cantonese",
                "niv",
                "rock"
        };
        if (position < 0 || position >= versions.length) {
            position = 0;
        }
        String angle;
        if (position == 3) {
            angle = VerseIndexConverter.EN_BIBLE_BOOK_NAME[book];
        } else {
            angle = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[book];
        }
        String bibleEdition = versions[position];
        return position == 3 ? bibleEdition + "/" + angle.replace(" ", "_") + "_" + chapter + ".mp3" :
                position == 4 ? bibleEdition + "/" + angle + "第" + chapter + "章.mp3" :
                        bibleEdition + "/mp3/" + angle + "/" + angle + "第" + chapter + "章.mp3";
    }

    private String getShareUrl() {
        // This list has four entries, so version 4 falls back to index 0 and is shared with that
        // version's key.
        String[] versions = new String[]{
                "chinesebible_hk",
                "haomuren",
                "cantonese",
                "niv"
        };
        int choose = LastReading.getMusicVersion();
        if (choose < 0 || choose >= versions.length) {
            choose = 0;
        }
        String key = versions[choose];

        return "http://api.scripture-audio.example/bible/listen?version=" + key
                + "&book=" + getBook()
                + "&chapter=" + getChapter();
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // stop() sets mPlayer to null, so a prepare that finishes after a stop does not
            // restart playback.
            if (mPlayer != null) {
                mPlayer.play();
                mRemote.setTextViewText(R.id.noti_name, mName);
                mRemote.setTextViewText(R.id.noti_status, "正在播放");
                mRemote.setImageViewResource(R.id.noti_play, R.drawable.icon_pause);
                App.get().sendLocalBroadcast(new Intent(ACTION_MUSIC_SERVICE_PLAY_STARTED));
            }
        }
    };

    private MediaPlayer.OnCompletionListener mMediaCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            L.e("Player", mp.getCurrentPosition(), mp.getDuration());
            // Completion within 6000 ms of the duration counts as a real end. For example,
            // duration 180000 and position 175000 passes, because 175000 ≥ 174000.
            if (mp.getCurrentPosition() >= mp.getDuration() - 6000) {
                App.get().sendLocalBroadcast(new Intent(ACTION_MUSIC_SERVICE_PLAY_ENDED));
                if (LastReading.getMusicMode().equals(PLAY_MODE_ORDER)) {
                    // 顺序播放
                    next();
                    App.get().sendLocalBroadcast(new Intent(ACTION_MUSIC_SERVICE_PLAY_NEXT));
                } else if (LastReading.getMusicMode().equals(PLAY_MODE_SINGLE_CIRCLE)) {
                    // 单章循环
                    stop();
                    play();
                }
            } else if (mPlayer != null) {
                // An earlier completion first tries resumePlay; a result of 0 is then handled like
                // a normal end.
                int flag = mPlayer.resumePlay();
                if (flag == 0) {
                    if (LastReading.getMusicMode().equals(PLAY_MODE_ORDER)) {
                        // 顺序播放
                        next();
                        App.get().sendLocalBroadcast(new Intent(ACTION_MUSIC_SERVICE_PLAY_NEXT));
                    } else if (LastReading.getMusicMode().equals(PLAY_MODE_SINGLE_CIRCLE)) {
                        // 单章循环
                        stop();
                        play();
                    }
                }
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Ringing or off-hook pauses playback only if it is playing, and remembers to resume.
            // Idle resumes after one second and clears the flag. A pause the user made before the
            // call is therefore not undone.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mResumeAfterCall) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                play();
                                mResumeAfterCall = false;
                            }
                        }, 1000);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // The flag check keeps ringing followed by off-hook from handling the same
                    // call twice.
                    if (isPlaying() && !mResumeAfterCall) {
                        pause();
                        mResumeAfterCall = true;
                    }
                    break;
            }
        }
    };


    private boolean mResumeAfterCall;

    private BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The call-state listener is only registered once the first phone-state broadcast,
            // other than an outgoing call, arrives.
            if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    };


    private BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sent by the alarm set in setStopTime.
            if (ACTION_MUSIC_TIME_OUT.equals(action)) {
                pause();
            } else if (ACTION_MUSIC_CMD_PLAY_PREV.equals(action)) {
                prev();
            } else if (ACTION_MUSIC_CMD_PLAY_PAUSE.equals(action)) {
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else if (ACTION_MUSIC_CMD_PLAY_NEXT.equals(action)) {
                next();
            }
            // The reader listens locally, and follows once the command is done.
            App.get().sendLocalBroadcast(new Intent(action));
        }
    };

    /**
     * An unavailable SD card only shows a toast, posted to the main looper; play() carries on
     * afterwards.
     */
    private void play() {
        //sd卡不可用时提示
        if (!Env.isSdCardAvailable()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.get(), "sd卡不可用，无法播放音频", Toast.LENGTH_LONG).show();
                }
            });
        }
        if (mHasMusicOpened && mPlayer != null) {
            mPlayer.play();
            App.get().sendLocalBroadcast(new Intent(ACTION_MUSIC_SERVICE_PLAY_STARTED));
            // The title always uses the Chinese book names, whichever audio version is playing,
            // e.g. "<book>第3章" for chapter 3.
            mName = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[getBook()] + "第" + getChapter() + "章";
            mRemote.setTextViewText(R.id.noti_name, mName);
            mRemote.setTextViewText(R.id.noti_status, "正在播放");
            mRemote.setImageViewResource(R.id.noti_play, R.drawable.icon_pause);
            refreshNotification();
        } else {
            // The new player starts in onPreparedListener, not here.
            mPlayer = new StreamPlayer(getPlayUrl())
                    .listeners(onPreparedListener, mMediaCompletionListener);
            mHasMusicOpened = true;
            mName = VerseIndexConverter.ZH_CN_BIBLE_BOOK_NAME[getBook()] + "第" + getChapter() + "章";
            mRemote.setTextViewText(R.id.noti_name, mName);
            mRemote.setTextViewText(R.id.noti_status, "正在播放");
            mRemote.setImageViewResource(R.id.noti_play, R.drawable.icon_pause);
            refreshNotification();

        }
    }

    public void playDefault() {
        mPlayInitMode = PLAY_INIT_MODE_DEFAULT;
        play();
    }

    public void playList(String[] list, int pos) {
        // In list mode, getBook and getChapter return 0.
        mPlayInitMode = PLAY_INIT_MODE_LIST;
        play();
    }

    public void playSingle(int book,int chapterId) {
        // The fields must be set before play(), because getPlayUrl reads them in single mode.
        mPlayInitMode = PLAY_INIT_MODE_SINGLE;
        mCurrentBookId = book;
        mCurrentChapterId = chapterId;
        play();
    }

    public void prev() {
        if (mPlayer != null) {
            mPlayer.setMediaCompletionListener(null);
        }
        // The order matters: stop() releases the player, the position is read from the current
        // chapter before it changes, and then play() builds a new player for the new chapter.
        stop();
        calculatePrevBookAndChapter();
        play();
    }

    public void next() {
        stop();
        // stop() clears mHasMusicOpened, so play() does not resume the old chapter's player.
        calculateNextBookAndChapter();
        play();
    }

    /**
     * The new position is stored in LastReading, which getBook and getChapter read in default
     * mode, and in the fields that they read in single mode.
     */
    private void calculateNextBookAndChapter() {
        // Moves one step from whatever getBook and getChapter give in the current mode.
        Chapter chapter = new Chapter(BibleDBHelper.get(), getBook(), getChapter(), "", null);
        Pair<Integer, Integer> bookAndChapter = chapter.getNextBookAndChapter();
        LastReading.setBook(bookAndChapter.first);
        LastReading.setChapter(bookAndChapter.second);
        mCurrentBookId = bookAndChapter.first;
        mCurrentChapterId = bookAndChapter.second;
    }

    private void calculatePrevBookAndChapter() {
        Chapter chapter = new Chapter(BibleDBHelper.get(), getBook(), getChapter(), "", null);
        Pair<Integer, Integer> bookAndChapter = chapter.getPrevBookAndChapter();
        LastReading.setBook(bookAndChapter.first);
        LastReading.setChapter(bookAndChapter.second);
        mCurrentBookId = bookAndChapter.first;
        mCurrentChapterId = bookAndChapter.second;
    }

    /**
     * The player and mHasMusicOpened are kept, so a later play() resumes from the same point.
     */
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            mRemote.setTextViewText(R.id.noti_name, mName);
            mRemote.setTextViewText(R.id.noti_status, "已暂停");
            mRemote.setImageViewResource(R.id.noti_play, R.drawable.icon_play);
            refreshNotification();
        }
    }

    /**
     * The player is released, so the next play() streams the chapter again from its URL.
     */
    public void stop() {
        if (mPlayer != null) {
            mHasMusicOpened = false;
            mPlayer.stop();
            mPlayer = null;
            mRemote.setTextViewText(R.id.noti_name, mName);
            mRemote.setTextViewText(R.id.noti_status, "已暂停");
            mRemote.setImageViewResource(R.id.noti_play, R.drawable.icon_play);
            refreshNotification();
        }
    }

    public int seek(int pos) {
        // Returns 0 without a player; the same holds for position, duration and the download size.
        return mPlayer == null ? 0 : mPlayer.seek(pos);
    }

    public int position() {
        return mPlayer == null ? 0 : mPlayer.position();
    }

    public int duration() {
        return mPlayer == null ? 0 : mPlayer.duration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    public int getNormalizedDownloadSize() {
        return mPlayer == null ? 0 : mPlayer.getNomalizedDownloadSize();
    }

    public void changeVersion() {
        // Rebuilds only an active player, so the new version takes effect on the next play()
        // otherwise; play() reads the version from LastReading.
        if (mPlayer != null) {
            stop();
            play();
        }
    }

    public String getMp3Url() {
        return getShareUrl();
    }

    /**
     * The time is wall-clock milliseconds for RTC_WAKEUP, and 0 cancels the alarm. The
     * PendingIntent has the same request code and action each time, so a new time replaces the
     * earlier alarm, and cancel matches it.
     */
    public void setStopTime(long time) {
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_MUSIC_TIME_OUT), PendingIntent.FLAG_CANCEL_CURRENT);
        if (mStopAlarm == null) {
            mStopAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        if (time == 0) {
            mStopAlarm.cancel(pi);
        } else {
            mStopAlarm.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }
}
