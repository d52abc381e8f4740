/*
 * Shows the reminder time in a 24-hour TimePicker filled from LastReading. Set stores the picked
 * time and cancel stores "0:0". Both then start AlarmClockService with COMMAND_SCHEDULE, which
 * reads LastReading again to set or drop the daily alarm, and the tip line is redrawn.
 */
package cn.renvario.holy.fragments.setting.alarm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.renvario.holy.R;
import cn.renvario.holy.fragments.setting.alarm.service.AlarmClockService;
import cn.renvario.holy.pref.LastReading;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 每日读经提醒: pick the time, set or cancel the reminder (AlarmClockService does the alarm), or
 * open the icon and lock screen settings.
 */
public class ActivityAlarmClock extends SherlockActivity implements View.OnClickListener {

	private TextView vTip;
	private TimePicker vTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_clock);
		vTip = (TextView) findViewById(R.id.alarm_tip);
		vTime = (TimePicker) findViewById(R.id.alarm_time);
		vTime.setIs24HourView(true);
		// Stored unpadded as "hour:minute", like SettingFragment does.
		String[] time = LastReading.getRenvaRioAlarm().split(":");
		vTime.setCurrentHour(Integer.parseInt(time[0]));
		vTime.setCurrentMinute(Integer.parseInt(time[1]));
		findViewById(R.id.alarm_set).setOnClickListener(this);
		findViewById(R.id.alarm_cancel).setOnClickListener(this);
		findViewById(R.id.alarm_settings).setOnClickListener(this);
		showTip();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_set:
			// 00:00 is stored as "0:0", which LastReading takes as no reminder.
			LastReading.setRenvaRioAlarm(vTime.getCurrentHour() + ":" + vTime.getCurrentMinute());
			// The time must be stored before the service starts, because the service reads it back
			// from LastReading.
			schedule();
			break;
		case R.id.alarm_cancel:
			// The picker keeps its time, so pressing set again restores that reminder.
			LastReading.setRenvaRioAlarm("0:0");
			schedule();
			break;
		case R.id.alarm_settings:
			startActivity(new Intent(this, ActivityAppSettings.class));
			break;
		}
	}

	private void schedule() {
		// startService returns at once; showTip does not wait for it, since it reads LastReading
		// directly.
		startService(new Intent(this, AlarmClockService.class).putExtra("command", AlarmClockService.COMMAND_SCHEDULE));
		showTip();
	}

	private void showTip() {
		// The time shown comes from the picker, which matches the stored time after onCreate and
		// after a set.
		if (LastReading.getIsRenvaRioAlarmSetted()) {
			vTip.setText(String.format(getString(R.string.setting_alarm_setted_tip),
					String.format("%02d:%02d", vTime.getCurrentHour(), vTime.getCurrentMinute())));
		} else {
			vTip.setText(R.string.setting_alarm_tip);
		}
	}
}
