/*
 * Receives the broadcast that SettingFragment schedules daily through AlarmManager and shows a
 * short toast saying the alarm time has arrived.
 */
package cn.renvario.holy.fragments.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.renvario.holy.R;

public class RepeatingAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.setting_alarm_time_arrived, Toast.LENGTH_SHORT).show();
    }

}
