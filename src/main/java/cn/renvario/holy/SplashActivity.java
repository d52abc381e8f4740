/*
 * Splash screen that picks a cover image, resets theme settings on first run or after a version
 * change, and ensures the bible database exists by extracting a bundled 7z asset in a background
 * task. Navigation to PanelActivity waits for two events, held as bits in mStatus: the database
 * being present (STATUS_UNZIPPED) and the slide show ending (STATUS_SLIDE_DONE), which slideDone
 * receives from outside. Each event calls gotoPanelActivity, and only a call that finds both bits
 * set schedules the switch. While extraction runs, a 30-second countdown message is shown, and the
 * switch is held back until 31 seconds after extraction began.
 */
package cn.renvario.holy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.renvario.holy.db.BibleDBHelper;
import cn.renvario.holy.fragments.bible.secondary.BibleThemeFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Pref;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.splash.EasterFragment;
import cn.renvario.holy.util.FileHelper;
import cn.renvario.holy.util.sdcard.SdCard;

import com.sun.lzma.SevenZip.J7zip;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Random;

public class SplashActivity extends FragmentActivity implements IUmeng {

    private FrameLayout mSplash;
    private TextView mTextView;
    /**
     * Number of earlier splash resumes after which the slides are hidden at once when the database
     * already exists; with 1, only the first resume after the counter is cleared shows them.
     */
    private int MAX_SPLASH_SLIDE_SHOW_TIME = 1;
    private EasterFragment mEasterFragment;
    private long mStartTime;
    private boolean mUnzipStarted;

    /**
     * All five entries name the same drawable; index 0 is the default, and indexes 1 to 4 are used
     * when the special splash switch is on.
     */
    private final int[] BACKGROUND = new int[]{
            R.drawable.cover,
            R.drawable.cover,
            R.drawable.cover,
            R.drawable.cover,
            R.drawable.cover
    };



    private int mCountdown = 30;

    /**
     * Message 1 decrements the countdown, updates the text and posts itself again after 1000 ms
     * while the count stays above 0, so starting from 30 it stops after 30 ticks, showing 0.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mCountdown--;
                    mTextView.setText("初次阅读，请闭上眼睛" + mCountdown + "秒钟，求神带领你领受他的话语。");
                    if (mCountdown > 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.sendEmptyMessage(1);
                            }
                        }, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /*
    收到Bible数据和动画结束两个Event才能转屏幕
     */

    private int mStatus = 0;

    /**
     * Bit flags ORed into mStatus; STATUS_ALL_DONE equals 1 | 2, so mStatus reaches it only when
     * both events have happened.
     */
    private static final int STATUS_UNZIPPED = 1;
    private static final int STATUS_SLIDE_DONE = 2;
    private static final int STATUS_ALL_DONE = 3;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mTextView = (TextView) findViewById(R.id.tv);
        mSplash = (FrameLayout) findViewById(R.id.root);
        mEasterFragment = (EasterFragment) getSupportFragmentManager().findFragmentById(R.id.slides_fragment);

        String splashSwitch = MobclickAgent.getConfigParams(App.get(), "SPECIAL_SPLASH");
        if ("1".equals(splashSwitch)) {
            //图片随机变化
            Random random = new Random();
            // nextInt(4) yields 0 to 3, so the index is 1 to 4; for example, 2 selects
            // BACKGROUND[3].
            int num = random.nextInt(4) + 1;
            mSplash.setBackgroundDrawable(getResources().getDrawable(BACKGROUND[num]));
        } else {
            mSplash.setBackgroundDrawable(getResources().getDrawable(BACKGROUND[0]));
        }
        // Theme defaults are recomputed when either stored colour key is missing or the stored
        // version differs from the current version code, and the slide counter is cleared so the
        // slides show again.
        if (!LastReading.contains("background")
                || !LastReading.contains("textcolor")
                || LastReading.getLastVersion() != App.get().getVersionCode()) {
            LastReading.clearSplashSlideTimes();
            // Version codes up to 300 get the vine background and colour as both the previous and
            // the current theme; newer ones re-derive the resource id and text colour from the
            // stored background name.
            if (App.get().getVersionCode() <= 300) {
                Theme.setPrevBackgroundResIdString("drawable.bible_bg_vine");//老版本默认设置成绿色
                Theme.setPrevTextColorValue(getResources().getColor(R.color.bible_theme_vine));
                Theme.setBackgroundResId(R.drawable.bible_bg_vine, "drawable.bible_bg_vine");
                Theme.setTextColorValue(getResources().getColor(R.color.bible_theme_vine));
            } else {
                Theme.setBackgroundResId(Pref.getBackgroundResIdByString(Theme.getBackgroundResIdString()), Theme.getBackgroundResIdString());
                Theme.setTextColorValue(BibleThemeFragment.getColorValueByBackgroundResIdString(Theme.getBackgroundResIdString()));
            }
        }

        if (!LastReading.contains("KEY_LANG")) {
        }

        if (TextUtils.isEmpty(LastReading.getStoragePath())) {
            LastReading.setStoragePath(SdCard.getPrimaryExternalStorageDirectory());
        }

        // Comes after the comparison above, which reads getLastVersion.
        LastReading.setLastVersion();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        File databaseFile = new File(BibleDBHelper.SANDBOX_DATABASE_PATH + BibleDBHelper.DATABASE_NAME);

        File ff = new File(BibleDBHelper.SANDBOX_DATABASE_PATH + "bible.db");
        // Removes any file named bible.db from the sandbox directory on every resume, before the
        // existence check below.
        ff.delete();

        // With the database present no extraction is needed; the slides are skipped and the switch
        // is scheduled after 2000 ms only once they have been shown enough times, otherwise
        // slideDone completes the switch.
        if (databaseFile.exists()) {
            mStatus |= STATUS_UNZIPPED;
            mTextView.setText("");
            if (LastReading.getSplashSlideTimes() >= MAX_SPLASH_SLIDE_SHOW_TIME) {
                //如果已经放过MAX_SPLASH_SLIDE_SHOW_TIME次幻灯则立马隐藏EasterFragment
                getSupportFragmentManager().beginTransaction().hide(mEasterFragment).commitAllowingStateLoss();
                mStatus |= STATUS_SLIDE_DONE;
                gotoPanelActivity(2000);
            }
        } else if (!mUnzipStarted) {
            // Keeps later resumes from starting a second task; onPostExecute clears it on failure.
            mUnzipStarted = true;
            mStartTime = System.currentTimeMillis();
            new UnZipBibleDataTask().execute();
                // The countdown text starts 2000 ms after unzipping begins; a retry keeps the
                // running count.
                if (mCountdown == 30 && !mHandler.hasMessages(1))
                    mHandler.sendEmptyMessageDelayed(1, 2000);
        }
        // Counted on every resume, after the check above: a first launch with count 0 shows the
        // slides and stores 1, so the next launch skips them.
        LastReading.incrementSplashSlideTimes();
    }

    /**
     * Marks the slides finished; if extraction is still running, the slide fragment is hidden
     * after the delay. gotoPanelActivity then switches only if the database is also ready,
     * otherwise onPostExecute makes the switch.
     */
    public void slideDone(long delay) {
        mStatus |= STATUS_SLIDE_DONE;
        if ((mStatus & STATUS_UNZIPPED) != STATUS_UNZIPPED) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().hide(mEasterFragment).commitAllowingStateLoss();
                }
            }, delay);
        }
        gotoPanelActivity(delay);
    }

    /**
     * 幻灯片放完且数据库解压完毕后进入主界面
     */
    private void gotoPanelActivity(long delay) {
        // Below 3, at least one bit is missing; when only extraction is done, the countdown text
        // is cleared while the slides finish.
        if (mStatus < STATUS_ALL_DONE) {
            if ((mStatus & STATUS_UNZIPPED) == STATUS_UNZIPPED) {
                mTextView.setText("");
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        // Starts the network-only bible sync, opens PanelActivity and finishes, so
                        // Back does not return to the splash.
                        App.get().syncBible();
                        Intent intent = new Intent(SplashActivity.this, PanelActivity.class);
                        startActivity(intent);
                        finish();
                }
            }, delay);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be left during extraction or the slides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 解压缩数据库
     */

    class UnZipBibleDataTask extends AsyncTask<Void, Void, Void> {

        private boolean mFailed;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creates the sandbox directory first so the extraction target exists.
            ensureSandboxDatabasePathExist();
            File databaseFile = new File(BibleDBHelper.SANDBOX_DATABASE_PATH + BibleDBHelper.DATABASE_NAME);
            // Rechecked on the background thread, so a database that is already present is left
            // untouched.
            if (!databaseFile.exists()) {
                // The archive is deleted only after extraction succeeds. On failure, the error
                // goes to analytics, the partial database is removed and STATUS_UNZIPPED stays
                // unset so a later resume tries again.
                File bible7z = FileHelper.copyAssetToFiles("bible_v1.7z");
                J7zip mJ7zip = new J7zip(BibleDBHelper.SANDBOX_DATABASE_PATH);
                mJ7zip.stop(false);
                try {
                    mJ7zip.dowork(bible7z.getPath(), 2);
                    bible7z.delete();
                } catch (Exception e) {
                    mFailed = true;
                    databaseFile.delete();
                    MobclickAgent.reportError(SplashActivity.this, e);
                }
            }
            return null;
        }

        private void ensureSandboxDatabasePathExist() {
            File fileDst = new File(BibleDBHelper.SANDBOX_DATABASE_PATH);
            if (!fileDst.exists()) {
                fileDst.mkdirs();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the start flag is reset here; no navigation is attempted after a failure.
            if (mFailed) {
                mUnzipStarted = false;
                return;
            }
            mStatus = mStatus | STATUS_UNZIPPED;

            // Waits until 31000 ms after extraction began: an extraction taking 5000 ms leaves a
            // 26000 ms delay, and one taking 40000 ms gives -9000, which is clamped to 0.
            long diff = 31000 - (System.currentTimeMillis() - mStartTime);
            if (diff < 0) {
                diff = 0;
            }
            gotoPanelActivity(diff);
        }
    }
}
