/*
 * A bottom action bar whose buttons relay taps through the base panel's click listener, and whose
 * sound button, when long-pressed, opens a speech-recognition dialog for voice navigation.
 * Recognized pieces of text are collected in a buffer. On the final result the text may set a
 * voice action on the bible fragment and is handed to the hosting activity's navigateByVoice.
 * Voice results are only acted on when the inflating context is a PanelActivity and
 * setBibleFragment has been called.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IVoiceAction;
import cn.renvario.holy.fragments.bible.BibleFragment;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.util.JsonParser;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class BibleActionBarView extends BasePanelView implements IUmeng, RecognizerDialogListener, IVoiceAction {

    //==============================================================================================
    // Views
    //==============================================================================================
    private View vBtnFontSize;
    private View vBtnLeft;
    private View vBtnRight;
    private View vBtnSound;
    private PanelActivity mPanelActivity;
    private BibleFragment mBibleFragment;
    /**
     * Collects the recognized text of one session; it is replaced with an empty builder each time
     * the dialog opens, so text from a previous session never carries over.
     */
    private StringBuilder voiceTextSb = new StringBuilder();

    //==============================================================================================
    // Voice
    //==============================================================================================
    private RecognizerDialog iatDialog;

    //==============================================================================================
    // Normal
    //==============================================================================================
    public void setBibleFragment(BibleFragment bibleFragment) {
        // Must be set before the final recognition result arrives, otherwise onResult drops the
        // text.
        mBibleFragment = bibleFragment;
    }

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public BibleActionBarView(Context context) {
        super(context);
    }

    public BibleActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BibleActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(final Context context) {

        LayoutInflater.from(context).inflate(R.layout.bible_bottom_action_bar, this);

        // Stays null for any other context, which makes onResult skip all voice actions.
        if (context instanceof PanelActivity) {
            mPanelActivity = (PanelActivity) context;
        }

        vBtnLeft = findViewById(R.id.action_bar_left);
        vBtnLeft.setOnClickListener(this);

        vBtnSound = findViewById(R.id.action_bar_sound);
        vBtnSound.setOnClickListener(this);

        vBtnSound.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showVoiceNavDialog(context);
                // Returning true consumes the long press, so the ordinary click on the same button
                // does not also fire.
                return true;
            }
        });

        vBtnFontSize = findViewById(R.id.action_bar_font_size);
        vBtnFontSize.setOnClickListener(this);

        vBtnRight = findViewById(R.id.action_bar_right);
        vBtnRight.setOnClickListener(this);

    }

    //show the dialog
    public void showVoiceNavDialog(Context context) {
        voiceTextSb = new StringBuilder();
        // The dialog is built once, with the context of the first call, and then reused; later
        // calls only reset the buffer and reopen it.
        if (iatDialog == null) {
            iatDialog = new RecognizerDialog(context, new InitListener() {
                @Override
                public void onInit(int code) {

                }
            });
            iatDialog.setListener(this);
            iatDialog.setUILanguage(Locale.SIMPLIFIED_CHINESE);
            iatDialog.setParameter("language", "zh_cn");
            iatDialog.setParameter("accent", "mandarin");
        }
        iatDialog.show();
    }


    @Override
    public void onResult(RecognizerResult results, boolean isLast) {
        //  parse the returned JSON
        String s = JsonParser.parseIatResult(results.getResultString());
        // Results arrive in pieces: each parsed piece is appended, and only the call flagged
        // isLast runs the actions below on the whole text.
        voiceTextSb.append(s);
        if (isLast) {
            if (mPanelActivity != null && mBibleFragment != null && voiceTextSb.length() > 0 ) {
                // The two keyword checks are independent, so text containing both keywords calls
                // setVoiceAction(1) and then setVoiceAction(2) before navigating.
                if (voiceTextSb.toString().contains("播放")) {
                    mBibleFragment.setVoiceAction(1);
                }
                if (voiceTextSb.toString().contains("搜索")) {
                    mBibleFragment.setVoiceAction(2);
                }
                //call navigateByVoice
                try {
                    // Any Exception or Error thrown here is sent to analytics instead of escaping
                    // the recognizer callback.
                    mPanelActivity.navigateByVoice(voiceTextSb.toString());
                } catch (Exception e) {
                    MobclickAgent.reportError(App.get(), e);
                } catch (Error e) {
                    MobclickAgent.reportError(App.get(), e);
                }

                //report the recognized voice text when enabled by online config
                String reportVoice = MobclickAgent.getConfigParams(App.get(), "VOICE_REPORT");
                // The recognized text is sent through the error reporter only when the online
                // parameter is exactly "1"; any missing or other value skips it.
                if ("1".equals(reportVoice)) {
                    MobclickAgent.reportError(App.get(), voiceTextSb.toString());
                }
            }
        }
    }

    @Override
    public void onError(SpeechError speechError) {

    }

    public String getVoiceText() {
        // Returns the text gathered in the current or most recent session, or an empty string if
        // the buffer is null.
        return voiceTextSb == null ? "" : voiceTextSb.toString();
    }
}
