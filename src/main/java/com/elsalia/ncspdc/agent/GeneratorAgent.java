package com.elsalia.ncspdc.agent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elsalia.common.SendData;
import com.elsalia.dc.SystemLog;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.GeneratorStatus;
import com.elsalia.ncspdc.model.Tank;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class to provide data and functions for generator control layer.
 *
 */
public class GeneratorAgent extends CommandManager {

	/**
	 * This is a separate preferences file from DCPreferenceAgent's and holds only the schedule
	 * keys.
	 */
	public static final String PREFERENCE_NAME = "GeneratorPreference";
	/**
	 * timer and lock are static, so all GeneratorAgent instances share one pending schedule for
	 * the whole process.
	 */
	private static Timer timer;
	private static Object lock = new Object();
	private final String TAG = "GeneratorAgent";
    private final String SCHEDULE_ON = "schedule_on";
    private final String SCHEDULE_ID = "schedule_id";

	/**
	 * The method which to call groupSend method in dc center to send the command.
	 * For generator, the group here is not useful.
	 *
	 * @param group 		Useless parameter.
	 * @param operateCode 	The operation code.
	 */
	public void sendCommand(int group, byte operateCode) {
		SendData  sendData = new SendData();
		sendData.type = 14;
		// group is ignored; only the operation code is sent.
		sendData.operate = operateCode;

		UIControl uiControl = UIControl.getInstance();
		uiControl.send(sendData);
	}

	/**
	 * Send the auto mode command, on when the generator status is in auto mode.
	 */
	public void sendAutoModeCommand() {
		SendData  sendData = new SendData();
		sendData.type = 21;
		byte [] data = new byte [2];
		data[0] = 0;
		// Type 21 is shared with sendScheduleCommand: data[0] is 0 here and 1 there. data[1] stays
		// 0 unless the status is in auto mode.
		if(getGeneratorStatus().isAuto())
			data[1] = 1;

		sendData.data = data;

		UIControl uiControl = UIControl.getInstance();
		uiControl.send(sendData);
	}

    /**
     * Send generator hour meter command.
     *
     * The command data has four bytes which are
     *
     * 1.fraction time in the range 0-9
     * 2-4.setup hour, lowest byte first.
     *
     * @param strHour
     *          the hour value to be set
     * @param strFractional
     *          the value which will be set to command data array (range 0-9)
     */

	public void sendHourMeterCommand(String strHour, String strFractional){
        SendData  sendData = new SendData();
        sendData.type = 20;
        byte [] data = new byte [4];
        // Byte.parseByte accepts only -128..127; anything else throws NumberFormatException.
        data[0] = (byte)(Byte.parseByte(strFractional) & 0xFF);

        // The strHours in order
        data[1] = (byte)((byte)(Integer.parseInt(strHour)) & 0xFF);
        data[2] = (byte)((byte)((Integer.parseInt(strHour)) >> 8) & 0xFF);
        data[3] = (byte)((byte)((Integer.parseInt(strHour)) >> 16) & 0xFF);

        sendData.data = data;

        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }


    /**
     *  Send schedule on command
     *
     *  @param value
     *          schedule on value from generator fragment
     */
    public void sendScheduleCommand(boolean value) {
        SendData sendData = new SendData();
        sendData.type = 21;
        byte[] data = new byte [2];
        // data[0] = 1 marks this as the schedule variant of type 21; data[1] is 1 for on and 0 for
        // off.
        data[0] = 1;

        if (value == true) {
            data[1] = 1;
        }
        else {
            data[1] = 0;

        }
        sendData.data = data;

        UIControl uiControl = UIControl.getInstance();
        uiControl.send(sendData);
    }

	/**
	 * Get generator status
	 * 
	 * @return generator status
	 */
	public GeneratorStatus getGeneratorStatus () {
		return deviceStatusRecord.getGeneratorStatus();
	}


	/**
	 * Get tank status
	 *
	 * @return tank status
     */
	public Tank queryTankState(int IOAddress) {
        return deviceStatusRecord.getTankHashMap().get(IOAddress);
	}

    /**
     * Load schedule status
     *
     * @param context
     */
    public void loadSchdeuleStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Writes into the shared status object. Defaults are false and 0 when nothing has been
        // saved.
        GeneratorStatus generatorStatus =deviceStatusRecord.getGeneratorStatus();
        boolean scheduleOn = preferences.getBoolean(SCHEDULE_ON, false);
        generatorStatus.setScheduleOn(scheduleOn);

        int scheduleID = preferences.getInt(SCHEDULE_ID, 0);
        generatorStatus.setScheduleId(scheduleID);
    }

    /**
     * Save schedule on status
     *
     * @param activity
     */
    public void saveScheduleStatus (Activity activity) {
        // Saves whatever the shared status holds at this moment, so load and save round-trip
        // through the same two keys.
        GeneratorStatus generatorStatus = deviceStatusRecord.getGeneratorStatus();
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SCHEDULE_ON, generatorStatus.isScheduleOn());
        editor.putInt(SCHEDULE_ID, generatorStatus.getScheduleId());
        editor.commit();
    }

    /**
     * Update the generator schedule timer thread
     *
     * @param startTime
     * @param endTime
     */
    public void launchScheduleThread(final long startTime, final long endTime) {
        // Each call starts a new thread. The lock serializes them, but the order among concurrent
        // calls is not fixed.
        new Thread() {
            public void run() {
                synchronized (lock) {
                    launchScheduleTask(startTime, endTime);
                }
            }
        }.start();
    }

    private void launchScheduleTask(long startTime, long endTime) {
        Calendar current = Calendar.getInstance();
        // An end time before the start time means the schedule ends on the next day
        if (endTime < startTime)
            endTime += 86400000L;
        Log.i("SCHEDULE", "generator (abc) : " + String.format("startTime: %1$tF %1$tT" + " ; endTime : %2$tF %2$tT ", startTime, endTime));
        // Times are epoch milliseconds, and both delays are measured from now. Example: start
        // 22:00 and end 06:00 become a window of 8 hours once the end is moved forward a day.
        long delayOn = startTime - current.getTimeInMillis();
        long delayOff = endTime - current.getTimeInMillis();
        // Any earlier timer is cancelled first, so at most one schedule is pending.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // Timer(String) starts a non-daemon thread, which lives until cancel() is called.
        timer = new Timer("GeneratorTimerTask");

        //Schedule on task
        if (delayOn > 0) {
            // If the start time has already passed, the on command is skipped but the off task is
            // still scheduled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendScheduleCommand(true);
                    SystemLog.addLog(true, "GeneratorAgent", "GeneratorAgent-SCHEDULE ON");
                    Log.i(TAG, "GeneratorAgent-SCHEDULE ON");
                }
            }, delayOn);
        }

        // Because endTime was moved forward a day when needed, the next-day end always falls after
        // the next-day start.
        final long nextDayStartTime = startTime + 86400000L;
        final long nextDayEndTime = endTime + 86400000L;

        // Schedule off task
        if (delayOff > 0){
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, not the thread that launched the schedule.
                    sendScheduleCommand(false);
                    SystemLog.addLog(true, "GeneratorAgent", "GeneratorAgent-SCHEDULE OFF");
                    Log.i(TAG, "GeneratorAgent-SCHEDULE OFF");

                    // Tomorrow's window is scheduled only while the schedule flag is on. It goes
                    // through a new thread that takes the lock again.
                    if (getGeneratorStatus().isScheduleOn()) {
                        Log.i("schedule", "next schedule time : " + String.format("%1$tF %1$tT ~ %2$tF %2$tT", nextDayStartTime, nextDayEndTime));
                        launchScheduleThread(nextDayStartTime, nextDayEndTime);
                    }
                }
            }, delayOff);
        } else {
            // When the end has already passed, nothing runs today; the schedule moves straight to
            // the next day if the flag is on.
            if (getGeneratorStatus().isScheduleOn()) {
                Log.i("schedule", "next schedule time : " + String.format("%1$tF %1$tT ~ %2$tF %2$tT", nextDayStartTime, nextDayEndTime));

                launchScheduleThread(nextDayStartTime, nextDayEndTime);
            }
        }
    }

    /**
     * Cancel schedule on timer thread
     */
    public void cancelScheduleThread() {
        new Thread() {
            public void run() {
                synchronized (lock) {
                    cancelScheduleTask();
                }
            }
        }.start();
    }

    /**
     * Does nothing when no timer exists. Callers must hold lock.
     */
    private void cancelScheduleTask() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            SystemLog.addLog(true, "GeneratorAgent", "GeneratorAgent-SCHEDULE CANCEL");
            Log.i(TAG, "GeneratorAgent-SCHEDULE CANCEL");
        }
    }

    /**
     * restart updating schedule on time
     *
     * @param startTime
     * @param endTime
     */
    public void restartScheduleThread(final long startTime, final long endTime) {
        new Thread() {
            public void run() {
                synchronized (lock) {
                    // Cancel and launch happen under one hold of the lock, so no other schedule
                    // call can run between them.
                    cancelScheduleTask();
                    launchScheduleTask(startTime, endTime);
                }
            }
        }.start();
    }


    /**
     * Obtain GeneratorStatus In GeneratorAgent ( from xml )
     *
     * @param xmlEntityList
     *           the element which is from XML
     *
     * @param context
     *            the context which uses fragment
     */
    public void generateEntityStatus(List<Entity> xmlEntityList, Context context) {
        GeneratorStatus generatorStatus = getGeneratorStatus();
        // Only the first entity is used; an empty list throws IndexOutOfBoundsException.
        Entity entity = xmlEntityList.get(0);

        if (entity.getPopulated() != null) {
            // The match is case-insensitive against localized strings. If neither string matches,
            // the type is left unchanged.
            if(entity.getPopulated().toLowerCase().equals(context.getString(R.string.generator_populated_gasoline).toLowerCase()))  {
                generatorStatus.setType((byte) 1);
            }
            else if(entity.getPopulated().toLowerCase().equals(context.getString(R.string.generator_populated_propane).toLowerCase())) {
                generatorStatus.setType((byte) 0);
            }
        }
    }
}
