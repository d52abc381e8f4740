/*
 * Runs one command per start and then stops itself. A schedule command reads the reminder time
 * from LastReading and resets a repeating daily alarm. That alarm restarts this same service with
 * the alarm command, which posts the reminder notification. Whatever the command, refresh then
 * redraws the ongoing status bar icon and the lock screen alarm text from LastReading and the
 * default shared preferences, so both follow the latest stored time. Nothing is kept between
 * starts.
 */
package cn.renvario.holy.fragments.setting.alarm.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.TimeUtil;

import java.util.Calendar;

/**
 * 每日读经提醒. Extra "command": COMMAND_SCHEDULE sets (or cancels) the daily alarm from the time
 * in LastReading, COMMAND_ALARM is the alarm going off (a reminder notification), and
 * COMMAND_REFRESH only redraws the status bar icon and the lock screen text of the app settings.
 */
public class AlarmClockService extends Service {

    public static final int COMMAND_SCHEDULE = 1;
    public static final int COMMAND_REFRESH = 2;
    public static final int COMMAND_ALARM = 3;

    /**
     * Both ids come from the hash of a constant string, so they are the same on every run. The
     * icon uses the next id, so posting or cancelling one notification never touches the other.
     */
    private static final int NOTIFY_ALARM = "AlarmClockService".hashCode();
    private static final int NOTIFY_ICON = NOTIFY_ALARM + 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra counts as a schedule command, so a bare start re-arms
        // the alarm.
        int command = intent == null ? COMMAND_SCHEDULE : intent.getIntExtra("command", COMMAND_SCHEDULE);
        if (command == COMMAND_ALARM) {
            notify(NOTIFY_ALARM, getString(R.string.alarm_bible_reading_time_tip_text), false);
        } else if (command == COMMAND_SCHEDULE) {
            schedule();
        }
        // Runs after every command, which is how COMMAND_REFRESH, with no branch of its own, does
        // its work.
        refresh();
        // stopSelf(startId) stops the service only if no newer start has arrived. START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void schedule() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras but not the target class or the request code 0, so
        // this yields the same operation the previous schedule registered. That lets the cancel
        // below drop the earlier alarm.
        PendingIntent operation = PendingIntent.getService(this, 0,
                new Intent(this, AlarmClockService.class).putExtra("command", COMMAND_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first means that switching the reminder off, or changing the time, never
        // leaves the old alarm behind.
        am.cancel(operation);
        if (LastReading.getIsRenvaRioAlarmSetted()) {
            String[] time = LastReading.getRenvaRioAlarm().split(":");
            // For example, a stored "7:30" checked at 08:00 is already past, so the first alarm
            // falls tomorrow at 07:30 and then repeats every day.
            Calendar cal = TimeUtil.getTodayAt(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            // A time already past today starts tomorrow.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
                cal.add(Calendar.DATE, 1);
            }
            // RTC_WAKEUP fires on wall-clock time and wakes the device if it is asleep.
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
        }
    }

    /**
     * NOTIFICATION_ICON: a lasting status bar icon with the reminder time. LOCK_SCREEN: the first
     * value shows nothing, the fifth (as in ActivityAppSettings) the custom text, the others the
     * reminder time.
     */
    private void refresh() {
        // With readAgain false, the XML defaults are written only once, so the defaults passed to
        // getBoolean and getString below match app_settings.
        PreferenceManager.setDefaultValues(this, R.xml.app_settings, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean set = LastReading.getIsRenvaRioAlarmSetted();
        // Parsed even when no reminder is set; the cancelled value "0:0" still splits into two
        // numbers.
        String[] time = LastReading.getRenvaRioAlarm().split(":");
        String tip = String.format(getString(R.string.setting_alarm_setted_tip),
                String.format("%02d:%02d", Integer.parseInt(time[0]), Integer.parseInt(time[1])));

        if (set && prefs.getBoolean("NOTIFICATION_ICON", true)) {
            notify(NOTIFY_ICON, tip, true);
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ICON);
        }

        String[] values = getResources().getStringArray(R.array.lock_screen_values);
        String lockScreen = prefs.getString("LOCK_SCREEN", values[0]);
        String text = "";
        // The custom text shows while a reminder is set, or also without one when
        // CUSTOM_LOCK_PERSISTENT is on; otherwise the text stays empty.
        if (lockScreen.equals(values[4])) {
            if (set || prefs.getBoolean("CUSTOM_LOCK_PERSISTENT", false)) {
                text = prefs.getString("CUSTOM_LOCK_SCREEN", "");
            }
        } else if (set && !lockScreen.equals(values[0])) {
            text = tip;
        }
        // Writing the empty string clears the lock screen line.
        Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, text);
    }

    /**
     * An ongoing notification is the lasting icon and is not cleared by a tap. A non-ongoing one
     * is the reminder: it clears on tap and gets a ticker plus the default sound, vibration and
     * lights. Both open PanelActivity.
     */
    private void notify(int id, String text, boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, PanelActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.alarm_bible_reading_time_tip_title))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (!ongoing) {
            builder.setTicker(getString(R.string.alarm_bible_reading_time_ticker))
                    .setDefaults(android.app.Notification.DEFAULT_ALL);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
