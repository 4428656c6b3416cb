/*
 * Registers and unregisters alarm and HVAC schedule receivers on the inherited deviceStatusRecord.
 * It also answers whether a given I/O address has an alarm entity, and returns that entity's
 * message. The dialog map and topKey are static, so every AlarmAgent instance and every caller
 * shares them.
 */
package com.elsalia.ncspdc.agent;

import android.app.Dialog;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.Entity;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class AlarmAgent extends CommandManager {

    /**
     * Static and insertion-ordered, so dialogs keep the order they were added in, across all
     * instances.
     */
    private static LinkedHashMap<String, Dialog> dialogHashMap = new LinkedHashMap<String, Dialog>();
    /**
     * Static key shared with every caller through getTopKey and setTopKey; it is not tied to the
     * dialog map by any code here.
     */
    private static String topKey;

    public AlarmAgent() {

    }

    public void registerAlarmMessageReceiver(DeviceStatusRecord.AlarmMessageReceiver listener) {
        deviceStatusRecord.addAlarmMessageReceiver(listener);
    }

    public void unregisterAlarmMessageReceiver(DeviceStatusRecord.AlarmMessageReceiver listener) {
        deviceStatusRecord.removeAlarmMessageReceiver(listener);
    }

    public void registerHvacScheduleOnReceiver(DeviceStatusRecord.HvacScheduleStatusReceiver listener) {
        deviceStatusRecord.addHvacSheduleListener(listener);
    }

    public void unregisterHvacScheduleOnReceiver(DeviceStatusRecord.HvacScheduleStatusReceiver listener) {
        deviceStatusRecord.removeHvacSheduleListener(listener);
    }

    public static LinkedHashMap<String, Dialog> getDialogHashMap() {
        return dialogHashMap;
    }

    public boolean isPopulatedAlarm(int ioAddress, HashMap<Integer, Entity> alarmHashMap) {
        // The int address is boxed to an Integer key, so it matches only maps keyed by the same
        // integer value.
        return (alarmHashMap.get(ioAddress) != null);
    }

    public String getAlarmMessage(int ioAddress, HashMap<Integer, Entity> alarmHashMap) {
        // Expects an entry for ioAddress, as isPopulatedAlarm checks. For an absent key, get
        // returns null and getMessage throws NullPointerException.
        return alarmHashMap.get(ioAddress).getMessage();
    }

    public static String getTopKey() {
        return topKey;
    }

    public static void setTopKey(String topKey) {
        AlarmAgent.topKey = topKey;
    }
}
