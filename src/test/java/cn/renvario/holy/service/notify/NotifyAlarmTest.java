/*
 * Checks the daily reading reminder. In the first test, starting the app starts
 * NotifyAlarmService; the test creates that service from its intent, reads the repeating alarm it
 * scheduled, fires the alarm, and checks the notification and the activity its tap opens. The
 * second test sends the receiver's broadcast directly under each combination of the online
 * ALLOW_ALARM setting and the notify switch. The online settings are cleared after each test so no
 * test inherits them.
 */
package cn.renvario.holy.service.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import com.umeng.analytics.MobclickAgent;

import cn.renvario.holy.FreshApp;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.pref.LastReading;

/** Job L2: the daily 20:00 reading notification, scheduled when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class NotifyAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearOnlineConfig() {
        // Resets the online settings so the next test starts without ALLOW_ALARM.
        MobclickAgent.setConfigParams(null);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startSchedulesTheEveningReminderWhichOpensTheApp() throws Exception {
        FreshApp.start();
        // Robolectric records started services without running them, so the test drains every
        // recorded intent and creates only NotifyAlarmService from its own.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(NotifyAlarmService.class.getName())) {
                Robolectric.buildService(NotifyAlarmService.class, i).create();
            }
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The first trigger lies between now and one day ahead, i.e. the next 20:00.
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // 20:00 is minute 1200 of the day.
        assertEquals(20 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // ALLOW_ALARM must be 1 before the alarm fires, or no notification is posted.
        MobclickAgent.setConfigParams(Collections.singletonMap("ALLOW_ALARM", "1"));
        alarm.operation.send();
        FreshApp.idle();
        // The notification is looked up by the id the code posts it under, the hash of the
        // receiver's name.
        Notification shown = notifications().getNotification("NotifyAlarmReceiver".hashCode());
        assertEquals("读经提醒", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification starts PanelActivity.
        shown.contentIntent.send();
        assertEquals(PanelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noReminderUnlessTheOnlineSwitchAndTheNotifySwitchAreOn() throws Exception {
        // Only resets the app, without starting it, so no alarm is scheduled and the broadcasts
        // below are the only trigger.
        FreshApp.reset();
        Intent fire = new Intent(app, NotifyAlarmReceiver.class).setAction(NotifyAlarmService.ACTION);
        // Each row holds the ALLOW_ALARM value, the notify switch and the expected notification
        // count. An empty value or 0 blocks the reminder, a false switch blocks it, and only the
        // last row posts one.
        String[][] cases = {{"", "true", "0"}, {"0", "true", "0"}, {"1", "false", "0"}, {"1", "true", "1"}};
        for (String[] c : cases) {
            MobclickAgent.setConfigParams(Collections.singletonMap("ALLOW_ALARM", c[0]));
            LastReading.setSwitchNotify(Boolean.parseBoolean(c[1]));
            app.sendBroadcast(fire);
            FreshApp.idle();
            assertEquals(Integer.parseInt(c[2]), notifications().size());
        }
    }
}
