/*
 * Builds the settings screen: it inflates the layout, themes its background, and makes itself the
 * click listener for each row it looks up. onClick then routes each click to a fragment on the
 * panel activity, an external activity, or the alarm clock screen. Alarm state lives in
 * LastReading as an unpadded "hour:minute" string plus a set flag, and displayAlarmTimeView turns
 * that into the tip text. startAlarm and stopAlarm build the same broadcast PendingIntent for
 * RepeatingAlarm, so a cancel matches a schedule. startAlarm cancels any existing schedule before
 * it sets a daily repeat.
 */
package cn.renvario.holy.fragments.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.renvario.holy.App;
import cn.renvario.holy.R;
import cn.renvario.holy.fragments.IBackStackView;
import cn.renvario.holy.fragments.bible.ThemedFragment;
import cn.renvario.holy.fragments.bible.secondary.BibleThemeFragment;
import cn.renvario.holy.fragments.setting.alarm.ui.ActivityAlarmClock;
import cn.renvario.holy.fragments.setting.downloadcenter.DownloadCenterFragment;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.pref.Theme;
import cn.renvario.holy.share.ShareUtil;
import cn.renvario.holy.social.IUmeng;
import cn.renvario.holy.splash.EasterPraiseFragment;
import cn.renvario.holy.splash.EasterFragment;
import cn.renvario.holy.util.TimeUtil;

import com.umeng.fb.FeedbackAgent;

import java.util.Calendar;

public class SettingFragment extends ThemedFragment implements OnClickListener, IUmeng,
        IBackStackView {
    private View v;

    private View vTheme;
    private View vShare;
    private View vFeedback;
    private View vRating;
    private View vDownloadCenter;
    private View mAlarm;
    private View vSwitch;
    private View mAbout;
    private View mIntro;
    private View mUpdateHistory;
    private View mConfess;
    private View vChristmas;
    private LinearLayout vThemeSong;

    @Override
    public void setTitle() {
        getPanelActivity().setTitle(R.string.setting);
        getPanelActivity().getSupportActionBar().setLogo(R.drawable.nav_settings);
    }

    @Override
    public void setHasOptionsMenu() {
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle();
        setHasOptionsMenu();
        v = inflater.inflate(R.layout.setting, null);
        ((TextView)(v.findViewById(R.id.setting_theme_song_name))).setText("《牵我的手》");
        v.setBackgroundResource(Theme.getBackgroundResId());
        vTheme = v.findViewById(R.id.setting_theme_wrapper);
        vTheme.setOnClickListener(this);
        vChristmas = v.findViewById(R.id.setting_share_christmas_wrapper);
        vChristmas.setOnClickListener(this);
        vThemeSong = (LinearLayout) v.findViewById(R.id.setting_theme_song_wrapper);
        vThemeSong.setOnClickListener(this);
        vDownloadCenter = v.findViewById(R.id.setting_download_center);
        vDownloadCenter.setOnClickListener(this);
        vSwitch = v.findViewById(R.id.setting_switch);
        vSwitch.setOnClickListener(this);
        mAlarm = v.findViewById(R.id.setting_alarm);
        mAlarm.setOnClickListener(this);
        // mAlarmTimeView must be assigned before displayAlarmTimeView runs, since that method
        // writes into it; when an alarm is set, this also shows a toast every time the view is
        // created.
        mAlarmTimeView = (TextView) v.findViewById(R.id.setting_alarm_tip);
        displayAlarmTimeView(LastReading.getRenvaRioAlarm());
        vRating = v.findViewById(R.id.setting_rating);
        vRating.setOnClickListener(this);
        vShare = v.findViewById(R.id.setting_share);
        vShare.setOnClickListener(this);
        vFeedback = v.findViewById(R.id.setting_feedback);
        vFeedback.setOnClickListener(this);
        mAbout = v.findViewById(R.id.setting_about);
        mAbout.setOnClickListener(this);
        mIntro = v.findViewById(R.id.setting_faq);
        mIntro.setOnClickListener(this);
        mUpdateHistory = v.findViewById(R.id.setting_update_history);
        mUpdateHistory.setOnClickListener(this);
        mConfess = v.findViewById(R.id.setting_confess);
        mConfess.setOnClickListener(this);
        return v;
    }

    /**
     * Only the root background depends on the theme in this view, so that is all this refresh
     * re-applies.
     */
    @Override
    protected void changeTheme() {
        v.setBackgroundResource(Theme.getBackgroundResId());
    }

    /**
     * The parameter v shadows the root-view field; the switch is on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The theme, theme song and festival rows push their fragments with pushContent, while
            // the rows below use showContent.
            case R.id.setting_theme_wrapper:
                getPanelActivity().pushContent(BibleThemeFragment.instance(true));
                break;
            case R.id.setting_theme_song_wrapper:
                getPanelActivity().pushContent(EasterPraiseFragment.instance());
                break;
            case R.id.setting_share_christmas_wrapper:
                getPanelActivity().pushContent(new EasterFragment());
                break;
            case R.id.setting_download_center: {
                DownloadCenterFragment f = new DownloadCenterFragment();
                getPanelActivity().showContent(f);
                break;
            }
            case R.id.setting_switch: {
                SwitchFragment switchFragment = new SwitchFragment();
                getPanelActivity().showContent(switchFragment);
                break;
            }
            case R.id.setting_alarm:
                openAlarmClock();
                break;
            // Tries the device's app store through a market: URI first; if no app handles that
            // scheme, ActivityNotFoundException falls back to the app's web store page.
            case R.id.setting_rating:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=cn.renvario.holy"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.wandoujia.com/apps/cn.renvario.holy"));
                    startActivity(intent);
                }

                break;

            case R.id.setting_share:
                ShareUtil.shareSoftware(getPanelActivity());
                break;
            case R.id.setting_faq:
                getPanelActivity().showContent(new FaqFragment());
                break;
            case R.id.setting_feedback:
                FeedbackAgent agent = new FeedbackAgent(getPanelActivity());
                agent.startFeedbackActivity();
                break;
            case R.id.setting_update_history:
                getPanelActivity().showContent(new UpdateHistoryFragment());
                break;
            case R.id.setting_about:
                getPanelActivity().showContent(new AboutFragment());
                break;

            case R.id.setting_confess:
                getPanelActivity().showContent(new ConfessFragment());
                break;

            default:
                break;
        }
    }

    /**
     * The alarm row opens the separate alarm clock activity rather than the time picker in
     * setAlarm.
     */
    private void openAlarmClock() {
        Intent intent = new Intent(getPanelActivity(), ActivityAlarmClock.class);
        startActivity(intent);
    }

    /**
     * Zero-pads to two digits for display: pad(7) gives "07", pad(12) gives "12".
     */
    private static String pad(int c) {
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /** Timer view in whole Settings view. */
    private TextView mAlarmTimeView;

    /**
     * Builds a PendingIntent equal to the one in startAlarm (same receiver class, request code 0),
     * so AlarmManager.cancel removes that schedule.
     */
    private void stopAlarm() {
        Intent intent = new Intent(getPanelActivity(), RepeatingAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(getPanelActivity(), 0, intent, 0);

        AlarmManager am = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Cancelling before scheduling means picking a new time replaces the old alarm instead of
     * leaving two.
     */
    private void startAlarm(int hourOfDay, int minute) {
        // stop first
        stopAlarm();
        // then start.
        Intent intent = new Intent(getPanelActivity(), RepeatingAlarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(getPanelActivity(), 0, intent, 0);

        Calendar cal = TimeUtil.getTodayAt(hourOfDay, minute);
        long firstTime = cal.getTimeInMillis();

        // Schedule the alarm!
        AlarmManager am = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps, then repeats every
        // INTERVAL_DAY from the first time taken from today's calendar.
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY,
                sender);
    }

    /**
     * Handles a time chosen in the picker from setAlarm: it stores the time, then either cancels
     * or schedules the alarm, and refreshes the tip.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Stored unpadded, so 7:05 is saved as "7:5"; setAlarm and displayAlarmTimeView parse
            // it back with split and parseInt.
            LastReading.setRenvaRioAlarm(hour + ":" + minute);
            String time = pad(hour) + ":" + pad(minute);
            // Midnight acts as the "turn off" value: choosing 00:00 shows a special tip and
            // cancels the alarm rather than scheduling one.
            if ("00:00".equals(time)) {
                longToast(R.string.setting_special_alarm_tip);
                stopAlarm();
            } else {
                // start the alarm
                startAlarm(hour, minute);
            }
            displayAlarmTimeView(time);
        }
    };

    /**
     * A null time leaves the tip untouched; otherwise the LastReading set flag decides between the
     * formatted time tip (also shown as a long toast) and the default tip.
     */
    private void displayAlarmTimeView(String time) {
        if (time != null) {
            if (LastReading.getIsRenvaRioAlarmSetted()) {
                String tip = getString(R.string.setting_alarm_setted_tip);
                // Splitting "7:5" gives 7 and 5, which pad turns into "07:05" before it fills the
                // format string.
                String[] timeSegments = time.split(":");
                int hourOfDay = Integer.parseInt(timeSegments[0]);
                int minute = Integer.parseInt(timeSegments[1]);
                tip = String.format(tip, pad(hourOfDay) + ":" + pad(minute));
                mAlarmTimeView.setText(tip);
                longToast(tip);

            } else {
                mAlarmTimeView.setText(R.string.setting_alarm_tip);
            }

        }
    }

    /**
     * Opens a TimePickerDialog preset from the stored "hour:minute" value, in 12-hour mode because
     * the last argument is false; the choice goes to mTimeSetListener.
     */
    private void setAlarm() {
        String[] timeSegments = LastReading.getRenvaRioAlarm().split(":");
        int hourOfDay = Integer.parseInt(timeSegments[0]);
        int minute = Integer.parseInt(timeSegments[1]);
        TimePickerDialog alarm = new TimePickerDialog(getActivity(), mTimeSetListener,
                hourOfDay, minute, false);
        alarm.show();
    }

    /**
     * Asks the system alarm clock app, through the standard AlarmClock intent, to create an alarm
     * at 07:00 labelled with the app name.
     */
    private void sendAlarmIntent() {
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
        i.putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.app_name));
        i.putExtra(AlarmClock.EXTRA_HOUR, 7);
        i.putExtra(AlarmClock.EXTRA_MINUTES, 0);
        startActivity(i);
    }

    @Override
    public void refreshViewWhenBackStack() {
    }
}
