/*
 * Walks every HVAC zone in the agent's map and, for each zone whose schedule is switched on, loads
 * that zone's schedule by id and tests today's weekday flag. For a checked day it computes today's
 * start and stop instants from the stored hours and minutes. Those values are not passed anywhere,
 * so the receiver only logs each zone's schedule state.
 */
package com.elsalia.ncspdc.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elsalia.dc.SystemLog;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.dao.ScheduleDBHelper;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class HvacScheduleReceiver extends BroadcastReceiver {
	private final String TAG = "HvacScheduleReceiver";
	private boolean debug = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("register", "HvacScheduleReceiver");
		if (intent.getAction() != null) {
			Log.i("register", "action:" + intent.getAction());
			// One Calendar serves all zones; later zones only rewrite its time fields, never its
			// date, so DAY_OF_WEEK and the weekday index stay the same for every zone.
			Calendar c = Calendar.getInstance();
			HvacAgent agent = new HvacAgent();
			ConcurrentHashMap<Integer, HvacStatus> hvacs = agent.getHvacHashMap();
			for (int zoneId : hvacs.keySet()) {
				HvacStatus h = hvacs.get(zoneId);
				boolean scheduleOn = h.isScheduleOn();
				SystemLog.addLog(debug, "SCHEDULE", "SCHEDULE-onReceive;  scheduleOn : " + scheduleOn + "; intentAction : " + intent.getAction() );
				Log.i("SCHEDULE", "SCHEDULE-onReceive;  scheduleOn : " + scheduleOn + "; intentAction : " + intent.getAction() );
				if (scheduleOn) {
					// A new DB helper is created for each scheduled zone, and the query result is
					// used directly, so the schedule id must exist.
					ScheduleDBHelper dbHelper = new ScheduleDBHelper(context);
					HvacSchedule schedule = dbHelper.queryHvacScheduleByScheduleId(h.getScheduleId());
					// Index is DAY_OF_WEEK minus 1: Sunday reads checkDay[0] and Saturday reads
					// checkDay[6].
					boolean checked = schedule.getCheckDay()[c.get(Calendar.DAY_OF_WEEK) - 1];
					if (checked) {
						if (h.getSource() == 0) {
						    
						}
						
						c.set(Calendar.HOUR_OF_DAY, schedule.getStartHour());
					    c.set(Calendar.MINUTE, schedule.getStartMinute());
					    c.set(Calendar.SECOND, 0);
					    c.set(Calendar.MILLISECOND, 0);
						long startTime = c.getTimeInMillis();
						c.set(Calendar.HOUR_OF_DAY, schedule.getStopHour());
					    c.set(Calendar.MINUTE, schedule.getStopMinute());
					    c.set(Calendar.SECOND, 0);
					    c.set(Calendar.MILLISECOND, 0);
						long endTime = c.getTimeInMillis();
	 				}
				}
	 		}
        }
	}
}
