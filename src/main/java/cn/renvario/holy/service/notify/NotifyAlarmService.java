/*
 * Schedules a daily alarm that wakes the device at 20:00 local time and broadcasts READ_TIME to
 * NotifyAlarmReceiver, which posts the reminder. Scheduling happens once per service instance, in
 * onCreate; the receiver keeps restarting the service after boot, network changes and unlocks.
 */
package cn.renvario.holy.service.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotifyAlarmService extends Service {

    /**
     * Action string the receiver checks to tell the alarm apart from the other broadcasts it
     * handles.
     */
    public static final String ACTION = "READ_TIME";
    private AlarmManager alarm;
    private Date startDate = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doAlarmTask();
    }

    public void doAlarmTask() {
        // The null check keeps doAlarmTask from registering the alarm a second time on the same
        // instance.
        if (alarm == null) {
            alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(this, NotifyAlarmReceiver.class);
            intent.setAction(ACTION);
            // An equal intent with request code 0 yields the same PendingIntent, so setRepeating
            // replaces any earlier alarm with this operation.
            PendingIntent operation = PendingIntent.getBroadcast(this, 0, intent, 0);

            startDate = getTaskStartTime();
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, startDate.getTime(), AlarmManager.INTERVAL_DAY, operation);
        }
    }

    private static Date getTaskStartTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd ");
        Date nowDate = new Date();
        String nowDay = df.format(nowDate);
        String startPoint = "20:00:00";
        SimpleDateFormat dfTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        // If parsing fails, startDate falls back to the current time before the check below.
        Date startDate = nowDate;
        try {
            startDate = dfTime.parse(nowDay + startPoint);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //过了时间任务
        if (startDate.before(new Date())) {
            // If 20:00 today has already passed, 86,400,000 ms (one day) is added. At 21:30 the
            // first alarm is tomorrow at 20:00; at 09:00 it is today at 20:00.
            startDate = new Date(startDate.getTime() + 86400000L);
        }
        return startDate;

    }

}
