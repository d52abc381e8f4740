/*
 * Hosts the reading settings (language choice, brightness, keep-awake, font size) and keeps them
 * in step with the stored LastReading values. bind inflates the layout, restores each control from
 * LastReading and routes clicks to the inherited click handler and seek-bar moves to
 * onProgressChanged. Brightness changes are saved and passed on to the PanelActivity given through
 * setPanelActivity. Until that activity is set, changeBrightness and changeAlwaysBright do
 * nothing. Font-size moves are only forwarded to the listener given through
 * setOnSeekBarChangeListener.
 */
package cn.renvario.holy.fragments.bible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.BrightUtils;

public class SettingPanelView extends BasePanelView implements SeekBar.OnSeekBarChangeListener {

    protected TextView vSettingLangCh;
    protected TextView vSettingLangEn;
    protected TextView vSettingLangBoth;
    protected Button vSettingCancel;
    protected Button vSettingFullscreen;
    protected Button vSettingReset;
    protected CheckBox vSettingAlwaysBright;
    protected CheckBox vSettingSystemBright;
    protected SeekBar vSettingBrightSeekBar;
    protected SeekBar vSettingFontSizeSeekBar;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private PanelActivity panelActivity;

    /**
     * Read once when the view is constructed. setLanguage only changes this field, so
     * highlightLanguageButton must be called afterwards to recolour the three language labels.
     */
    private int mLanguage = LastReading.getLanguage();

    public SettingPanelView(Context context) {
        super(context);
    }

    public SettingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Each seek bar gets its listener before setProgress restores the saved value, so a restored
     * value different from the current progress already reaches onProgressChanged. At that point
     * the brightness path is a no-op if panelActivity is unset, and the font-size path reaches
     * nobody if no forward listener is set yet.
     */
    @Override
    public void bind(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bible_bottom_setting_panel, this);
        vSettingLangCh = (TextView) findViewById(R.id.setting_lang_chinese);
        vSettingLangCh.setOnClickListener(this);
        vSettingLangEn = (TextView) findViewById(R.id.setting_lang_english);
        vSettingLangEn.setOnClickListener(this);
        vSettingLangBoth = (TextView) findViewById(R.id.setting_lang_both);
        vSettingLangBoth.setOnClickListener(this);
        highlightLanguageButton();
        vSettingCancel = (Button) findViewById(R.id.btn_setting_cancel);
        vSettingCancel.setOnClickListener(this);
        vSettingFullscreen = (Button) findViewById(R.id.btn_setting_fullscreen);
        vSettingFullscreen.setOnClickListener(this);
        vSettingReset = (Button) findViewById(R.id.btn_setting_reset);
        vSettingReset.setOnClickListener(this);

        vSettingFontSizeSeekBar = (SeekBar) findViewById(R.id.setting_fontsize_seekbar);
        vSettingFontSizeSeekBar.setOnSeekBarChangeListener(this);
        // The stored text size is truncated to an int to serve as seek-bar progress; for example
        // 18.7 becomes 18.
        vSettingFontSizeSeekBar.setProgress((int) LastReading.getTextSize());

        vSettingBrightSeekBar = (SeekBar) findViewById(R.id.setting_bright_seekbar);
        vSettingBrightSeekBar.setOnSeekBarChangeListener(this);
        vSettingBrightSeekBar.setProgress((int) LastReading.getBright());
        vSettingAlwaysBright = (CheckBox) findViewById(R.id.setting_always_bright_check);
        vSettingAlwaysBright.setOnClickListener(this);
        vSettingAlwaysBright.setChecked(LastReading.getAlwaysBright());
        vSettingSystemBright = (CheckBox) findViewById(R.id.setting_system_bright_check);
        vSettingSystemBright.setOnClickListener(this);
        vSettingSystemBright.setChecked(LastReading.getSystemBright());
        // Manual brightness can only be dragged while the system-brightness box is unchecked.
        // changeBrightness keeps the same rule later through setEnabled(!isSystem).
        if (vSettingSystemBright.isChecked()) {
            vSettingBrightSeekBar.setEnabled(false);
        } else {
            vSettingBrightSeekBar.setEnabled(true);
        }
    }

    public int getLanguage() {
        return mLanguage;
    }

    public void setLanguage(int language) {
        mLanguage = language;
    }

    /**
     * Value 1 marks vSettingLangCh, 2 marks vSettingLangEn and 3 marks vSettingLangBoth with
     * R.color.line, and the rest are white. Any other value leaves all three white.
     */
    public void highlightLanguageButton() {
        vSettingLangCh.setTextColor(getResources().getColor(mLanguage == 1 ? R.color.line : R.color.white));
        vSettingLangEn.setTextColor(getResources().getColor(mLanguage == 2 ? R.color.line : R.color.white));
        vSettingLangBoth.setTextColor(getResources().getColor(mLanguage == 3 ? R.color.line : R.color.white));
    }

    public void setSystemCheck(boolean checked) {
        vSettingSystemBright.setChecked(checked);
    }

    public void setAlwaysCheck(boolean checked) {
        vSettingAlwaysBright.setChecked(checked);
    }

    public void setBrightSeekBar(int value) {
        vSettingBrightSeekBar.setProgress(value);
    }

    /**
     * Only the font-size seek bar's moves reach this listener. Brightness moves are handled inside
     * this view and are never forwarded.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The mode comes from the saved LastReading flag, not from the checkbox, and the raw
        // progress is passed on as the brightness value.
        if (seekBar == vSettingBrightSeekBar) {
            if (LastReading.getSystemBright()) {
                changeBrightness(true, progress);
            } else {
                changeBrightness(false, progress);
            }
        } else {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The checkboxes and the 50 progress are set first so that changeAlwaysBright saves the
     * checked state and changeBrightness reads back 50. setProgress(50) may itself already call
     * changeBrightness with the saved mode, and the final call then forces system mode.
     */
    public void reset() {
        vSettingSystemBright.setChecked(true);
        vSettingAlwaysBright.setChecked(true);
        vSettingBrightSeekBar.setProgress(50);
        changeAlwaysBright(true);
        changeBrightness(true, vSettingBrightSeekBar.getProgress());
    }

    public void setPanelActivity(PanelActivity panelActivity) {
        this.panelActivity = panelActivity;
    }

    public void changeAlwaysBright() {
        changeAlwaysBright(vSettingAlwaysBright.isChecked());
    }

    /**
     * The value saved to LastReading is read from the checkbox, while BrightUtils gets the
     * isAlways argument. Nothing happens before setPanelActivity has been called.
     */
    public void changeAlwaysBright(boolean isAlways) {
        if (panelActivity != null) {
            LastReading.setAlwaysBright(vSettingAlwaysBright.isChecked());
            BrightUtils.setAlwaysBright(panelActivity, isAlways);
        }
    }

    /**
     * This saves the mode and the value, enables the slider only in manual mode, and hands both to
     * the activity. With no activity set, nothing is saved or changed.
     */
    public void changeBrightness(boolean isSystem, float brightness) {
        if (panelActivity != null) {
            LastReading.setSystemBright(isSystem);
            vSettingBrightSeekBar.setEnabled(!isSystem);
            LastReading.setBright(brightness);
            panelActivity.changeBrightness(isSystem, brightness);
        }
    }

    public void setFontSizeSeekBarProgress(int textSize) {
        vSettingFontSizeSeekBar.setProgress(textSize);
    }

    /**
     * This applies the checkbox state with the slider's current progress. For example, unchecking
     * with the slider at 30 calls changeBrightness(false, 30).
     */
    public void changeSystemBright() {
        if (vSettingSystemBright.isChecked()) {
            changeBrightness(true, vSettingBrightSeekBar.getProgress());
        } else {
            changeBrightness(false, vSettingBrightSeekBar.getProgress());
        }
    }
}
