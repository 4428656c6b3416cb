/*
 * Drives HVAC zones through the shared status record. It builds thermostat and vent commands and
 * sends them through UIControl, and converts between Fahrenheit, Celsius and a raw scale. It also
 * stores each zone's schedule flag and id in SharedPreferences and runs daily schedules. A
 * schedule call starts a thread that takes the static lock and arms one Timer per zone in the
 * static scheduleTimer map. That timer holds an on task at the start time and an end task that
 * sends mode B or off, then re-arms a day later while the zone's schedule flag stays set.
 */
package com.elsalia.ncspdc.agent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elsalia.common.SendData;
import com.elsalia.dc.SystemLog;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class HvacAgent extends CommandManager {

	private final String TAG = HvacAgent.class.getSimpleName();

	/**
	 * One Timer per zone id, shared by all instances; changed under lock by the launch, cancel and
	 * restart threads and by the end task.
	 */
	private static HashMap<Integer, Timer> scheduleTimer = new HashMap<Integer, Timer>();
	private static Object lock = new Object();
	private boolean debug = true;

	public static final String PREFERENCE_NAME = "HvacPreference";
	/**
	 * Key prefixes with the zone id appended, e.g. zone 3 uses schedule_on_3 and schedule_id_3.
	 */
	private final String SCHEDULE_ON = "schedule_on_";
	private final String SCHEDULE_ID = "schedule_id_";

	public ConcurrentHashMap<Integer, HvacStatus> getHvacHashMap() {
		return HvacAgent.deviceStatusRecord.getHvacHashMap();
	}

	/**
	 * generate HVAC command and send it
	 * */
	public void sendCommand(int zoneID, byte mode, byte[] bytes) {
		// The zone id is narrowed to a byte and sign-extended, so ids above 127 arrive negative
		// (200 becomes -56); sendVentCommand does the same.
		SendData sendData;
		sendData = new SendData();
		sendData.type = 0x11;
		sendData.ioAddress = (short) (byte) zoneID;
		sendData.operate = mode;
		sendData.data = bytes;
		UIControl.getInstance().send(sendData);
	}

	public void sendVentCommand(int zoneID, byte[] bytes) {
		SendData sendData;
		sendData = new SendData();
		sendData.type = 0x13;
		sendData.ioAddress = (short) (byte) zoneID;
		sendData.data = bytes;
		UIControl.getInstance().send(sendData);
	}

	/**
	 * Example: 68 °F gives (68 - 32) * 5 / 9 = 20.0 °C.
	 */
	public float fahrenheitToCelsius(int fahrenheit) {
		float celsius = (fahrenheit - 32.0f) * 5.0f / 9.0f;
		return celsius;
	}

	public float celsiusToFahrenheit(float celsius) {
		float fahrenheit = 9.0f * celsius / 5.0f + 32;
		return fahrenheit;
	}

	/**
	 * The scale counts 1/32 degree above -273 °C, truncated toward zero: 20.0 °C gives (20 + 273)
	 * * 32 = 9376, and scaleToCelsius(9376) returns 20.0.
	 */
	public int celsiusToScale(float temperature) {
		int ret = (int) ((temperature - (-273)) * 32);
		return ret;
	}

	public float scaleToCelsius(int raw) {
		float temperature = (raw * (1.0f / 32)) + (-273);
		return temperature;
	}

	public void getEnvTemperature() {
		mRVCCommand.getThermostatAmbientStatus();
	}

	public void getRoofFanStatus() {
		mRVCCommand.getRoofFanStatus();
	}

	public void getThermostatStatus() {
		mRVCCommand.getThermostatStatus();
	}

	/** load hvac data record from XML file */
	public void loadSchdeuleStatus(Context context) {
		// Missing keys default to schedule off and id 0. Only zones already in the status map are
		// restored, so generateEntityStatus must fill the map first.
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		Iterator<Integer> iter = HvacAgent.deviceStatusRecord.getHvacHashMap()
				.keySet().iterator();
		while (iter.hasNext()) {
			int zoneID = iter.next();
			HvacStatus status = HvacAgent.deviceStatusRecord.getHvacHashMap()
					.get(zoneID);
			boolean scheduleOn = preferences.getBoolean(SCHEDULE_ON + zoneID,
					false);
			status.setScheduleOn(scheduleOn);
			int scheduleID = preferences.getInt(SCHEDULE_ID + zoneID, 0);
			status.setScheduleId(scheduleID);

		}
	}

	/** save data record to XML file */
	public void saveScheduleStatus(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		Iterator<Integer> iter = HvacAgent.deviceStatusRecord.getHvacHashMap()
				.keySet().iterator();
		while (iter.hasNext()) {
			int zoneID = iter.next();
			HvacStatus status = HvacAgent.deviceStatusRecord.getHvacHashMap()
					.get(zoneID);
			// One edit and synchronous commit per zone, using the same keys loadSchdeuleStatus
			// reads.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean((SCHEDULE_ON + zoneID), status.isScheduleOn());
			editor.putInt((SCHEDULE_ID + zoneID), status.getScheduleId());
			editor.commit();
		}
	}

	/** thread and task interface */
	public void launchScheduleThread(final int zoneId, final long startTime,
			final long endTime, final HvacSchedule schedule,
			final int thermoStat) {
		// Runs off the caller's thread and holds the static lock, so it cannot interleave with
		// cancel or restart calls for any zone.
		Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (lock) {
					launchScheduleTask(zoneId, startTime, endTime, schedule,
							thermoStat);
				}
			}
		};
		thread.start();
	}

	/**
	 * Must run while holding lock. startTime and endTime are absolute epoch milliseconds; delays
	 * are measured from now, so a time already past is not armed.
	 */
	private void launchScheduleTask(final int zoneId, final long startTime,
			final long endTime, final HvacSchedule schedule,
			final int thermoStat) {

		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		// Bytes 0-1 and 2-3 both hold the mode A scale, low byte first; byte 4 is fixed. For 68 °F
		// the scale 9376 (0x24A0) gives 0xA0, 0x24, 0xA0, 0x24.
		final byte[] scheduleOnData = new byte[5];
		int temperatrueA = schedule.getTemperatureModeA();
		float tmp = fahrenheitToCelsius(temperatrueA);
		int scale = celsiusToScale(tmp);
		scheduleOnData[1] = (byte) (0xff & (scale >> 8));
		scheduleOnData[0] = (byte) (0xff & (scale));

		scheduleOnData[3] = (byte) (0xff & (scale >> 8));
		scheduleOnData[2] = (byte) (0xff & (scale));

		scheduleOnData[4] = 0x04;

		long startT = startTime;
		long endT = endTime;

		// An end before the start means the window crosses midnight: a start of 22:00 with an end
		// of 06:00 moves the end to 06:00 the next day.
		if (endT < startTime) {
			endT += (24 * 3600 * 1000);
		}
		long start2ScheduleOn = startT - now;
		long start2ScheduleOff = endT - now;

		SystemLog
				.addLog(debug,
						"SCHEDULE",
						String.format(
								"zoneId : %1$d ; startTime: %2$tT ; endTime : %3$tT ",
								zoneId, startT, endT));

		Timer timer;
		// A zone's old timer is cancelled before the new one is stored, so each zone has at most
		// one tracked timer.
		if ((timer = scheduleTimer.remove(zoneId)) != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer("HvacTimerTask" + zoneId);
		scheduleTimer.put(zoneId, timer);
		final Timer proxyTimer = scheduleTimer.get(zoneId);
		// The next day's window, used by both re-arm paths.
		final long startT2 = startT + 24 * 3600 * 1000;
		final long endT2 = endT + 24 * 3600 * 1000;

		// If the start is already past, no on task is armed, but the end task can still be.
		if (start2ScheduleOn > 0) {
			proxyTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendCommand(zoneId, (byte) thermoStat, scheduleOnData);
					noticeHvacSheduleOn();
					SystemLog.addLog(true, "SCHEDULE", "SCHEDULE- SCHEDULE ON");
				}
			}, start2ScheduleOn);
		}

		if (start2ScheduleOff > 0) {
			proxyTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Mode B sends the B temperature with the schedule's thermostat mode instead
					// of mode 0. The map entry is removed only if it is still this timer, so a
					// newer schedule for the zone is kept.
					if (schedule.isModeB()) {
						final byte[] scheduleOffData = new byte[5];
						int temperatrueB = schedule.getTemperatureModeB();
						float tmp = fahrenheitToCelsius(temperatrueB);
						int scale = celsiusToScale(tmp);
						scheduleOffData[1] = (byte) (0xff & (scale >> 8));
						scheduleOffData[0] = (byte) (0xff & scale);
						scheduleOffData[3] = (byte) (0xff & (scale >> 8));
						scheduleOffData[2] = (byte) (0xff & scale);
						scheduleOffData[4] = 4;
						sendCommand(zoneId, (byte) thermoStat, scheduleOffData);
						synchronized (lock) {
							if (scheduleTimer.get(zoneId) == proxyTimer) {
								scheduleTimer.remove(zoneId);
							}
						}
						SystemLog.addLog(true, "SCHEDULE",
								"SCHEDULE-SCHEDULE ON (B mode)");
					} else {
						// Without mode B, mode byte 0 is sent with the mode A payload.
						sendCommand(zoneId, (byte) 0, scheduleOnData);
						synchronized (lock) {
							if (scheduleTimer.get(zoneId) == proxyTimer) {
								scheduleTimer.remove(zoneId);
							}
						}
						SystemLog.addLog(true, "SCHEDULE",
								"SCHEDULE-SCHEDULE OFF");
					}
					// This end task is the timer's last, so the timer is cancelled; the task
					// running here still finishes. Re-arming runs on a new thread that waits for
					// lock and gives this zone a new timer.
					proxyTimer.cancel();
					// Re-arms for the next day only while the zone's schedule flag is set;
					// clearing the flag ends the cycle after this task.
					if (getHvacHashMap().get(zoneId).isScheduleOn()) {
						launchScheduleThread(zoneId, startT2, endT2, schedule,
								thermoStat);
					}
				}
			}, start2ScheduleOff);
		} else {
			// The end is already past, so nothing is armed today. The nested launch thread blocks
			// on lock until this call returns.
			if (getHvacHashMap().get(zoneId).isScheduleOn()) { // for off
																// schedule
				launchScheduleThread(zoneId, startT2, endT2, schedule,
						thermoStat);
			}
		}
	}

	public void cancelScheduleThread(final int zoneId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (lock) {
					cancelScheduleTask(zoneId);
				}
			}
		};
		thread.start();
	}

	private void cancelScheduleTask(final int zoneId) {
		Timer timer;
		// Only a tracked timer is cancelled and logged; an unknown zone does nothing.
		if ((timer = scheduleTimer.remove(zoneId)) != null) {
			timer.cancel();
			timer.purge();
			SystemLog.addLog(true, "SCHEDULE", "SCHEDULE " + zoneId
					+ "-SCHEDULE CANCEL");
		}
	}

	public void restartScheduleThread(final int zoneId, final long startTime,
			final long endTime, final HvacSchedule schedule, final int thermoStat) {
		// Cancel and launch share one hold of lock, so no other schedule change can run between
		// them.
		Thread thread = new Thread() {
			@Override
			public void run() {
				synchronized (lock) {
					cancelScheduleTask(zoneId);
					launchScheduleTask(zoneId, startTime, endTime, schedule,
							thermoStat);
				}
			}
		};
		thread.start();
	}

	/**
	 * Setup Hvac Schedule ON status
	 * */
	public void noticeHvacSheduleOn() {
		// Called by the on task on the zone's Timer thread.
		deviceStatusRecord.noticeHvacSheduleOn();
	}

	/**
	 * Same payload layout as the schedule tasks, but byte 4 takes the given thermoStat value
	 * truncated to a byte.
	 */
	public byte[] generateScheduleData(int scheduleTemperature, int thermoStat) {
		final byte[] scheduleOnData = new byte[5];
		int temperatureA = scheduleTemperature;
		float tmp = fahrenheitToCelsius(temperatureA);
		int scale = celsiusToScale(tmp);
		byte scheduleTmpH = (byte) (0xff & (scale >> 8));
		byte scheduleTmpL = (byte) (0xff & scale);
		scheduleOnData[1] = scheduleTmpH;
		scheduleOnData[0] = scheduleTmpL;

		scheduleOnData[3] = scheduleTmpH;
		scheduleOnData[2] = scheduleTmpL;
		

		scheduleOnData[4] = (byte) thermoStat;
		return scheduleOnData;
	}

	public void generateEntityStatus(List<Entity> entities) {
		ConcurrentHashMap<Integer, HvacStatus> hvacHashMap = getHvacHashMap();
		// Fills the map only when it is empty, so repeated calls keep existing statuses.
		if (hvacHashMap.size() == 0) {
			for (Entity entity : entities) {
				boolean ventEnable = false;
				boolean ventFlow = false;
				// Vent flow counts only when vent enable is "yes", compared case-insensitively.
				if ((entity.getVentEnable() != null)
						&& (entity.getVentEnable() != null)) {
					if ("yes".compareToIgnoreCase(
							entity.getVentEnable()) == 0) {
						ventEnable = true;
						if ((entity.getVentFlow() != null)) {
							if ("yes".compareToIgnoreCase(
									entity.getVentFlow()) == 0) {
								ventFlow = true;
							}
						}
					}
				}

				String auxHeat = entity.getAuxHeat();
				HashMap<Byte, String> fpSourceNameTable = null;
				// auxHeat is a slash-separated list. Electric maps to key 2, Gas to key 1 and
				// other names are dropped, so "Gas/Electric" yields keys 1 and 2 and repeated
				// names collapse.
				if (auxHeat != null && (auxHeat.trim().length() > 0)) {
					String[] auxSource = auxHeat.split("/");
					if (auxSource.length > 0) {
						fpSourceNameTable = new HashMap<Byte, String>();
					}
					for (int i = 0; i < auxSource.length; i++) {
						String auxS = (auxSource[i]);
						if ("Electric".equalsIgnoreCase(auxS)) {
							fpSourceNameTable.put(Byte.valueOf((byte) 2),
									"Electric");
						} else if ("Gas".equalsIgnoreCase(auxS)) {
							fpSourceNameTable
									.put(Byte.valueOf((byte) 1), "Gas");
						}
					}
				}

				HvacStatus hvacStatus = new HvacStatus((byte) 0x01,
						(byte) 0x00, (byte) 0x01, (byte) 0x02, false, 0,
						ventEnable, ventFlow);

				// An auxHeat holding only unknown names leaves an empty table, which this check
				// skips. Otherwise the first key in map iteration order becomes the starting
				// source.
				if (fpSourceNameTable != null && (fpSourceNameTable.size() > 0)) {
					byte[] sourceCommandTable = new byte[fpSourceNameTable
							.size()];
					Iterator<Byte> iter = fpSourceNameTable.keySet().iterator();
					int i = 0;
					while (iter.hasNext()) {
						byte key = iter.next();
						sourceCommandTable[i++] = key;
					}
					hvacStatus.setSourceCommandTable(sourceCommandTable);
					hvacStatus.setFpSourceNameTable(fpSourceNameTable);
					hvacStatus.setSource(sourceCommandTable[0]);
				}
				// Keyed by ioAddress; a repeated address replaces the earlier status.
				hvacHashMap.put(entity.getIoAddress(), hvacStatus);
			}

		}
	}
}
