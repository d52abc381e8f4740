/*
 * Receives broadcasts and either posts the daily reading reminder or makes sure the alarm service
 * is running. The READ_TIME action, which NotifyAlarmService's repeating alarm sends back to this
 * receiver, leads to doUiNotify. Boot, connectivity change, screen unlock and the launcher
 * category string each start NotifyAlarmService, whose creation schedules that alarm. A reminder
 * appears only when the online config value "ALLOW_ALARM" is "1" and the user's notify switch in
 * LastReading is on. The notification is built one of three ways, chosen by the running SDK level.
 */
package cn.renvario.holy.service.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import cn.renvario.holy.App;
import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.social.IUmeng;

import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class NotifyAlarmReceiver extends BroadcastReceiver implements IUmeng {

    @Override
    @TargetApi(17)
    public void onReceive(Context context, Intent intent) {
        // getAction() can be null; each comparison puts the constant first, so a null action
        // matches no branch and the broadcast is ignored.
        String action = intent.getAction();
        if (NotifyAlarmService.ACTION.equals(action)) {
            doUiNotify(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            startNotifyAlarmService(context);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // 监听网络唤醒
            startNotifyAlarmService(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            // 监听解屏
            startNotifyAlarmService(context);
        } else if (Intent.CATEGORY_LAUNCHER.equals(action)) {
            //监听程序启动
            startNotifyAlarmService(context);
        }
    }

    private void doUiNotify(Context context) {
        // The value comes from the analytics SDK's online config; anything but the exact string
        // "1", null included, turns the reminder off for everyone.
        String allowAlarm = MobclickAgent.getConfigParams(App.get(), "ALLOW_ALARM");
        if ("1".equals(allowAlarm) && LastReading.getSwitchNotify()) {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification opens PanelActivity. With request code 0 and
            // FLAG_UPDATE_CURRENT, repeated reminders reuse one PendingIntent instead of creating
            // new ones.
            PendingIntent pIndent = PendingIntent.getActivity(
                    context, 0, new Intent(context, PanelActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;

            int sdkInt = Build.VERSION.SDK_INT;
            // Below API 11 there is no Notification.Builder, so the fields are set directly and
            // setLatestEventInfo attaches the title, text and tap action.
            if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                notification = new Notification();
                notification.icon = R.drawable.ic_launcher;
                notification.tickerText = App.get().getString(R.string.alarm_bible_reading_time_ticker);
                notification.when = new Date().getTime();
                notification.defaults = Notification.DEFAULT_ALL;
                // |= keeps any flags already set, and auto-cancel removes the notification once it
                // is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                String tip1 = App.get().getString(R.string.alarm_bible_reading_time_tip_title);
                String tip2 = App.get().getString(R.string.alarm_bible_reading_time_tip_text);
                notification.setLatestEventInfo(context, tip1, tip2, pIndent);
            } else {
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(App.get().getString(R.string.alarm_bible_reading_time_tip_title))
                        .setContentText(App.get().getString(R.string.alarm_bible_reading_time_tip_text))
                        .setTicker(App.get().getString(R.string.alarm_bible_reading_time_ticker))
                        .setWhen(new Date().getTime())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(pIndent);
                // Below API 17 the builder's getNotification() is used; build() is used from API
                // 17 up.
                if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    notification = builder.getNotification();
                } else {
                    /*按照 Builder 里设置的参数拼装 Notification 并返回*/
                    notification = builder.build();
                }
            }
            // The id is the hash of a fixed string, so it is the same every day and each new
            // reminder replaces the previous one instead of stacking.
            nm.notify("NotifyAlarmReceiver".hashCode(), notification);
        }
    }

    /**
     * startService on a running service does not call onCreate again, and NotifyAlarmService
     * schedules only in onCreate, so the many triggers above do not stack alarms.
     */
    private void startNotifyAlarmService(Context context) {
        Intent intent = new Intent(context, NotifyAlarmService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);

        // start service of push network
        startPushService(context);
    }

    private void startPushService(Context context) {
    }
}
