/*
 * Reacts to system time or time zone changes. It first copies the new wall-clock time, with
 * seconds set to zero, into RealTimeClockAgent's cached date-time and calls sendCommand while
 * holding a lock. It then rebuilds the schedules against the new clock: it restarts the generator
 * schedule thread if the generator schedule is on, and restarts the thread of every HVAC zone
 * whose schedule is on. The two helpers compute today's start and stop times through
 * DateTimeUtility and either restart or launch the agent's schedule thread, depending on the flag
 * they are given.
 */
package com.elsalia.ncspdc.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;
import com.elsalia.ncspdc.dao.GeneratorScheduleDBHelper;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.utilities.DateTimeUtility;

import java.util.Calendar;

public class SystemTimeChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        // The system time or time zone has been changed
        if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Log.i("debug", "Set system time");
            RealTimeClockAgent rtagent = new RealTimeClockAgent();
            // The lock is the object returned by getCurrentDateTime, while the writes go to the
            // static cachedDateTime; all field copies and sendCommand happen inside this block.
            synchronized(rtagent.getCurrentDateTime()) {
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(System.currentTimeMillis());
                // Fields are copied one at a time; MILLISECOND is left as it was.
                RealTimeClockAgent.cachedDateTime.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
                RealTimeClockAgent.cachedDateTime.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
                RealTimeClockAgent.cachedDateTime.set(Calendar.DAY_OF_MONTH, tmp.get(Calendar.DAY_OF_MONTH));
                RealTimeClockAgent.cachedDateTime.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
                RealTimeClockAgent.cachedDateTime.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
                // Seconds are forced to 0, so a change to 14:05:42 is cached as 14:05:00.
                RealTimeClockAgent.cachedDateTime.set(Calendar.SECOND, 0);
                rtagent.sendCommand();
            }
            
            // Relaunch Generator Schedule
            GeneratorAgent agent = new GeneratorAgent();
            // Schedules are rebuilt only after the clock cache has been updated, and they use
            // times taken from the new system clock.
            if(agent.getGeneratorStatus().isScheduleOn()) {
                scheduleGenerator(true, context);
            }
            
            // Relaunch HVAC Schedule
            HvacAgent ha = new HvacAgent();
            for(int key : ha.getHvacHashMap().keySet()) {
                HvacStatus stat = ha.getHvacHashMap().get(key);
                if(stat.isScheduleOn()) {
                    // Each zone is restarted with its own map key, schedule id and source.
                    this.scheduleHvac(true, key, stat.getScheduleId(), stat.getSource(), context);
                }
            }
        }
    }
    
    /**
     * Builds today's generator start and stop times and restarts or launches the generator
     * schedule thread. If no schedule row is found, nothing happens.
     */
    protected void scheduleGenerator(boolean restart, Context context) {
        // Start Generator Schedule thread 
        GeneratorScheduleDBHelper genScheduleAgent = new GeneratorScheduleDBHelper(context);
        // Always reads schedule id 1, not the schedule id held in the generator status, and does
        // not test any weekday flag.
        GeneratorSchedule scheduleInfo = genScheduleAgent.queryGeneratorScheduleByScheduleId(1);
        if(scheduleInfo != null) {
            long startTime = 0;
            long endTime = 0;
            
            Calendar currentDateTime = Calendar.getInstance();
            startTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfo.getStartHour(), scheduleInfo.getStartMinute());
            endTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfo.getStopHour(), scheduleInfo.getStopMinute());
            
            GeneratorAgent agent = new GeneratorAgent();
            // When restart is true the existing thread is restarted; otherwise a new one is
            // launched.
            if(restart) {
                agent.restartScheduleThread(startTime, endTime);
            } else {
                agent.launchScheduleThread(startTime, endTime);
            }
        }
    }
    
    /**
     * For one HVAC zone, loads its schedule and, on a day whose flag is checked, restarts or
     * launches that zone's thread with today's times and a keypad order chosen from the source. If
     * the schedule is missing or today is unchecked, nothing happens.
     */
    protected void scheduleHvac(boolean restart, int key, int scheduleId, byte source, Context context) {
        // Start HVAC Schedule thread
        HvacScheduleDBHelper hvacSchedulerAgent = new HvacScheduleDBHelper(context);
        HvacSchedule scheduleInfo = hvacSchedulerAgent.queryHvacScheduleByScheduleId(scheduleId);
        if(scheduleInfo != null) {
            Calendar currentDateTime = Calendar.getInstance();
            // DAY_OF_WEEK minus 1 indexes the day flags, so Monday (2) reads checkDay[1].
            if(scheduleInfo.getCheckDay()[currentDateTime.get(Calendar.DAY_OF_WEEK) - 1]) {
                // Source 0 gives order 11, source 2 gives order 20, and any other source, such as
                // 1, keeps 13.
                int keypadOrder = 13;
                if(source == 0) {
                    keypadOrder = 11;
                } else if (source == 2) {
                    keypadOrder = 20;
                }
                
                long startTime = 0;
                long endTime = 0;
                
                startTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfo.getStartHour(), scheduleInfo.getStartMinute());
                endTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfo.getStopHour(), scheduleInfo.getStopMinute());
                HvacAgent agent = new HvacAgent();
                if(restart) {
                    // The schedule object itself is passed along with the computed times and the
                    // order.
                    agent.restartScheduleThread(key, startTime, endTime, scheduleInfo, keypadOrder);
                } else {
                    agent.launchScheduleThread(key, startTime, endTime, scheduleInfo, keypadOrder);
                }
            }
        }
    }
}
