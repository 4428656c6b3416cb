/*
 * On any broadcast that carries an action, checks whether the generator schedule is switched on
 * and, if so, loads that schedule and tests today's weekday flag. For a checked day it builds
 * today's start and stop instants from the stored hours and minutes and only logs them. It starts
 * and stops nothing itself.
 */
package com.elsalia.ncspdc.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elsalia.dc.SystemLog;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.dao.ScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;

import java.util.Calendar;

@Deprecated
public class GeneratorScheduleReceiver extends BroadcastReceiver {
	private final String TAG = "GenScheduleReceiver";
	private boolean debug = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("register", "GenScheduleReceiver");
		// Broadcasts without an action are ignored completely.
		if (intent.getAction() != null) {
			GeneratorAgent agent = new GeneratorAgent();
			boolean scheduleOn = agent.getGeneratorStatus().isScheduleOn();
			SystemLog.addLog(debug, TAG, "GenScheduleReceiver-onReceive;  scheduleOn : " + scheduleOn + "; intentAction : " + intent.getAction() );
			Log.i(TAG, "GenScheduleReceiver-onReceive;  scheduleOn : " + scheduleOn + "; intentAction : " + intent.getAction() );
			if (scheduleOn) {
				Calendar c = Calendar.getInstance();
				ScheduleDBHelper dbHelper = new ScheduleDBHelper(context);
				GeneratorSchedule schedule = dbHelper.queryGeneratorScheduleByScheduleId(agent.getGeneratorStatus().getScheduleId());
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an
				// index 0 to 6; on a Wednesday (4) this reads checkDay[3]. The lookup result is
				// used directly, so a schedule must exist for this id and its array must hold
				// seven entries.
				boolean checked = schedule.getCheckDay()[c.get(Calendar.DAY_OF_WEEK) - 1];
				if (checked) {
					// The same Calendar is reused, so the date stays today and only the time
					// fields change; a start of 6:30 gives 06:30:00.000 today.
					c.set(Calendar.HOUR_OF_DAY, schedule.getStartHour());
				    c.set(Calendar.MINUTE, schedule.getStartMinute());
				    c.set(Calendar.SECOND, 0);
				    c.set(Calendar.MILLISECOND, 0);
					long startTime = c.getTimeInMillis();
					// The stop time is also placed on today, so a stop earlier than the start
					// yields an endTime before startTime.
					c.set(Calendar.HOUR_OF_DAY, schedule.getStopHour());
				    c.set(Calendar.MINUTE, schedule.getStopMinute());
				    c.set(Calendar.SECOND, 0);
				    c.set(Calendar.MILLISECOND, 0);
					long endTime = c.getTimeInMillis();
					// %1$tT and %2$tT print each millisecond value as HH:MM:SS.
					SystemLog.addLog(debug, TAG, String.format("startTime: %1$tT ; endTime : %2$tT ", startTime, endTime));
					Log.i(TAG, String.format("startTime: %1$tT ; endTime : %2$tT ", startTime, endTime));
 				}
 			}
 		}
	}
}
