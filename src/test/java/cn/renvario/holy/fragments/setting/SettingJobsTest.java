/*
 * Drives each job reached from the Settings entry of the navigation and checks what it leaves
 * behind: stored preferences in LastReading, fragments in content_frame, started activities and
 * services, alarms, notifications, system settings, web page data and recorded shares. Most tests
 * call openSettings first; tap then clicks a row, runs pending work and returns the fragment now
 * in content_frame. Services are never run by the test host on its own, so alarm tests call
 * runAlarmClockService after each action that starts AlarmClockService. The @After method resets
 * the static config params and share list so later tests start empty.
 */
package cn.renvario.holy.fragments.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.InputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.SplashActivity;
import cn.renvario.holy.StartJobsTest;
import cn.renvario.holy.fragments.HelpFragment;
import cn.renvario.holy.fragments.setting.alarm.service.AlarmClockService;
import cn.renvario.holy.fragments.setting.alarm.ui.ActivityAlarmClock;
import cn.renvario.holy.fragments.setting.alarm.ui.ActivityAppSettings;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.splash.EasterFragment;

/** Jobs K1–K9 from the navigation's Settings, and the rule of the next reminder time. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * The application whose started services, activities and system services the shadows record.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PanelActivity panel;

    @After
    public void clearStandIns() {
        // Config params and recorded shares are static, so they are cleared here to keep one
        // test's values out of the next.
        MobclickAgent.setConfigParams(null);
        UMSocialService.getShares().clear();
    }

    private void openSettings() throws Exception {
        // Each test that opens Settings gets a new app first, so preference and screen state start
        // fresh.
        panel = FreshApp.start();
        StartJobsTest.openNav(panel, R.drawable.nav_settings);
    }

    /**
     * Clicks the view, idles so fragment transactions finish, and returns whatever fragment now
     * fills content_frame.
     */
    private Fragment tap(int id) {
        panel.findViewById(id).performClick();
        FreshApp.idle();
        return panel.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private String page(int row) {
        // Taps a settings row and returns the HTML last loaded with a base URL into that page's
        // web_view.
        return shadowOf((WebView) tap(row).getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** Runs, as the host would, every AlarmClockService start asked for so far. */
    private void runAlarmClockService() {
        // Takes every queued service start, one at a time, until the queue is empty, so the same
        // start is never run twice.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of other services are taken off the queue but not run.
            if (i.getComponent().getClassName().equals(AlarmClockService.class.getName())) {
                // Each start builds a new service instance, creates it and delivers the intent
                // with startId 1.
                Robolectric.buildService(AlarmClockService.class, i).create().startCommand(0, 1);
            }
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void switchesAreKept() throws Exception {
        openSettings();
        // The switch row opens SwitchFragment, where notify starts checked on a fresh app.
        assertTrue(tap(R.id.setting_switch) instanceof SwitchFragment);
        assertTrue(((CheckBox) panel.findViewById(R.id.notify)).isChecked());
        tap(R.id.notify);
        tap(R.id.gprs);
        tap(R.id.switch_is_fullscreen);
        // Each tap flips one switch, and the new value is stored at once in LastReading.
        assertFalse(LastReading.getSwitchNotify());
        assertTrue(LastReading.getSwitchGprs());
        assertTrue(LastReading.isFullScreenSwitchOn());
        // Leaving and coming back rebuilds the fragment, so the checked states below must come
        // from the stored values.
        StartJobsTest.openNav(panel, R.drawable.nav_settings);
        tap(R.id.setting_switch);
        assertFalse(((CheckBox) panel.findViewById(R.id.notify)).isChecked());
        assertTrue(((CheckBox) panel.findViewById(R.id.gprs)).isChecked());
    }

    @Test
    public void copyStyleIsChosen() throws Exception {
        openSettings();
        tap(R.id.setting_switch);
        // On a fresh app, copying follows how the text is shown.
        assertEquals("跟随经文显示", text(R.id.copy_style_tip));
        tap(R.id.copy_style);
        // Choice 2 is stored as copy style 2, and the tip switches to copying English only.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(2, LastReading.getCopyStyle());
        assertEquals("仅复制英文", text(R.id.copy_style_tip));
    }

    @Test
    public void slidesPlayAgainOnTheNextStart() throws Exception {
        openSettings();
        tap(R.id.setting_switch);
        tap(R.id.splash_slide_again);
        // The slides only come back on the next start, which the toast tells the user.
        assertEquals("下次打开应用就会有了 :)", ShadowToast.getTextOfLatestToast());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A newly built SplashActivity shows the slides fragment again instead of hiding it.
        assertFalse(splash.getSupportFragmentManager().findFragmentById(R.id.slides_fragment).isHidden());
        // After about twelve seconds of main-looper time, the splash moves on to PanelActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(PanelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingReminderIsSetGoesOffAndShowsOnTheLockScreen() throws Exception {
        openSettings();
        tap(R.id.setting_alarm);
        // The alarm row starts ActivityAlarmClock by intent, so the activity is built by hand from
        // the intent that was started.
        ActivityAlarmClock clock = Robolectric.buildActivity(ActivityAlarmClock.class,
                shadowOf(panel).getNextStartedActivity()).setup().get();
        TextView tip = (TextView) clock.findViewById(R.id.alarm_tip);
        assertEquals(clock.getString(R.string.setting_alarm_tip), tip.getText().toString());
        TimePicker time = (TimePicker) clock.findViewById(R.id.alarm_time);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        clock.findViewById(R.id.alarm_set).performClick();
        // Setting a time shows it in the tip with two-digit hours and minutes.
        assertEquals("每日读经提醒：07:30", tip.getText().toString());
        // Setting the alarm asks AlarmClockService to schedule, which only happens once the queued
        // start is run.
        runAlarmClockService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats once a day at the chosen hour and minute.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Running the service with the intent saved in the alarm's PendingIntent imitates the
        // alarm going off.
        Robolectric.buildService(AlarmClockService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 2);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two notifications are posted by now, and the second one asks whether the Bible was read
        // today.
        assertEquals(2, shown.size());
        assertTrue(shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("今天读圣经了吗"));

        clock.findViewById(R.id.alarm_settings).performClick();
        // The settings button in the alarm screen starts ActivityAppSettings, which is also built
        // from its started intent.
        ActivityAppSettings settings = Robolectric.buildActivity(ActivityAppSettings.class,
                shadowOf(clock).getNextStartedActivity()).setup().get();
        // Lock-screen choice 1 puts the reminder text into the system's next-alarm setting once
        // the service runs again.
        choose(settings, "LOCK_SCREEN", 1);
        runAlarmClockService();
        assertEquals("每日读经提醒：07:30", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
        // Choice 4 opens a dialog for custom lock-screen text; confirming it makes the service
        // write that text instead.
        choose(settings, "LOCK_SCREEN", 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_lock_screen_text)).setText("主啊，我来了");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FreshApp.idle();
        runAlarmClockService();
        assertEquals("主啊，我来了", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
    }

    /** Taps the preference in the list, then the choice in its dialog. */
    private static void choose(ActivityAppSettings settings, String key, int choice) {
        // Preference rows are found by comparing each list item with the Preference object itself,
        // not by position.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        FreshApp.idle();
        // Clicking the row opens the preference's choice dialog, and the given item in it is
        // clicked.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        FreshApp.idle();
    }

    @Test
    public void nextReminderComesWithinADayAndNoneWhenUnset() throws Exception {
        // Starts from a reset app without opening Settings, so only the service and the stored
        // alarm time are used.
        FreshApp.reset();
        // A time one hour ago must fire tomorrow, and a time one hour ahead must fire today;
        // either way the alarm is less than a day away.
        for (int hours : new int[] {-1, 1}) {
            Calendar wanted = Calendar.getInstance();
            wanted.add(Calendar.HOUR_OF_DAY, hours);
            // The alarm time is stored as hour and minute with no zero padding, for example 7:5
            // for five past seven.
            LastReading.setRenvaRioAlarm(wanted.get(Calendar.HOUR_OF_DAY) + ":" + wanted.get(Calendar.MINUTE));
            app.startService(new Intent(app, AlarmClockService.class).putExtra("command", AlarmClockService.COMMAND_SCHEDULE));
            runAlarmClockService();
            // After the second pass there is still one alarm, so scheduling again replaces the
            // earlier alarm rather than adding another.
            assertEquals(1, alarms().getScheduledAlarms().size());
            long at = alarms().peekNextScheduledAlarm().triggerAtTime;
            assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(at);
            // The trigger is compared in minutes of the day, for example 7 * 60 + 30 = 450 for
            // 07:30.
            assertEquals(wanted.get(Calendar.HOUR_OF_DAY) * 60 + wanted.get(Calendar.MINUTE),
                    c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        }
        // 0:0 counts as no reminder set, so scheduling leaves no alarm behind.
        LastReading.setRenvaRioAlarm("0:0");
        app.startService(new Intent(app, AlarmClockService.class).putExtra("command", AlarmClockService.COMMAND_SCHEDULE));
        runAlarmClockService();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void rateTheAppInTheMarketOrElseOnTheWeb() throws Exception {
        openSettings();
        tap(R.id.setting_rating);
        // The first try opens the app's page through a market: URI.
        assertEquals("market://details?id=cn.renvario.holy", shadowOf(panel).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wandoujia.com/apps/cn.renvario.holy"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        // Only the web address has an activity that can handle it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, starting an intent that nothing resolves fails, so the app
        // falls back to the web page.
        shadowOf(app).checkActivities(true);
        tap(R.id.setting_rating);
        assertEquals(web.getDataString(), shadowOf(panel).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackOpensTheFeedbackScreen() throws Exception {
        openSettings();
        // A counter of feedback-screen requests shows the tap asked for the screen once.
        int before = FeedbackAgent.getScreenRequests();
        tap(R.id.setting_feedback);
        assertEquals(before + 1, FeedbackAgent.getScreenRequests());
    }

    @Test
    public void faqAndHelpNeedTheOnlineTextAndShowIt() throws Exception {
        openSettings();
        // Without the online text, FaqFragment still opens but shows a dialog saying the page
        // needs a network connection.
        assertTrue(tap(R.id.setting_faq) instanceof FaqFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("本页内容需要联网查看", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Once the faq config param holds HTML, the FAQ page loads that HTML into its web view.
        MobclickAgent.setConfigParams(Collections.singletonMap("faq", "<h1>怎样下载经文朗读？</h1>"));
        // Settings is opened again because the tap replaced its fragment in content_frame.
        StartJobsTest.openNav(panel, R.drawable.nav_settings);
        assertTrue(page(R.id.setting_faq).contains("<h1>怎样下载经文朗读？</h1>"));

        MobclickAgent.setConfigParams(Collections.singletonMap("help", "<p>左右滑动翻章</p>"));
        // The help page reads the help param the same way, but is reached from its own navigation
        // entry.
        Fragment help = StartJobsTest.openNav(panel, R.drawable.nav_help);
        assertTrue(help instanceof HelpFragment);
        assertTrue(shadowOf((WebView) help.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data
                .contains("<p>左右滑动翻章</p>"));
    }

    @Test
    public void aboutUpdateHistoryAndConfessionShowTheirPages() throws Exception {
        openSettings();
        int[] rows = {R.id.setting_about, R.id.setting_update_history, R.id.setting_confess};
        String[] files = {"about", "update_history", "confess"};
        for (int i = 0; i < rows.length; i++) {
            // Each row's page is built from the HTML asset with the same name under webviews.
            InputStream in = panel.getAssets().open("webviews/" + files[i] + ".html");
            // The \A delimiter makes next() read the whole stream as one string.
            String asset = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            String shown = page(rows[i]);
            // The page must contain the asset from its body tag onward; the head part is left out
            // of the check.
            assertTrue(files[i], shown.contains(asset.substring(asset.indexOf("<body>"))));
            // The text css:p; must not appear in the page that is shown.
            assertFalse(shown.contains("css:p;"));
            // Settings is reopened before the next row because page() replaced it in
            // content_frame.
            StartJobsTest.openNav(panel, R.drawable.nav_settings);
        }
    }

    @Test
    public void easterGreetingIsShared() throws Exception {
        openSettings();
        Fragment easter = tap(R.id.setting_share_christmas_wrapper);
        assertTrue(easter instanceof EasterFragment);
        // The pager's view id is the hash code of the string Easter, so it is looked up by that
        // value.
        ViewPager pager = (ViewPager) easter.getView().findViewById("Easter".hashCode());
        long t = SystemClock.uptimeMillis();
        // A down and up at the same point within 50 ms make a tap, which opens the share dialog.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wxfriends).performClick();
        UMSocialService.Share share = UMSocialService.getShares().get(0);
        // Sharing through share_wxfriends records a screen share for the WEIXIN platform with an
        // image attached.
        assertEquals("SHARE_SCREEN", share.descriptor);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertTrue(share.image != null);

        // A second tap later on the same pager opens the dialog again, and the next share is
        // recorded second.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qzone).performClick();
        assertEquals(SHARE_MEDIA.QZONE, UMSocialService.getShares().get(1).platform);
    }
}
