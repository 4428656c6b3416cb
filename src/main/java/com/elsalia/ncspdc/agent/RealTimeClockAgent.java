/*
 * Pushes a date and time to the device as an 8-byte type-13 packet built from the static
 * cachedDateTime, and exposes the device clock and RTC receiver registration from
 * DeviceStatusRecord. It also persists an auto-time setting (UNDEFINE, ENABLE or DISABLE) in its
 * own preferences file.
 */
package com.elsalia.ncspdc.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

import java.util.Calendar;

public class RealTimeClockAgent extends CommandManager {
    private final String AUTO_TIME_CONFIG = "AutoTimeConfig";
    public static final String PREFERENCE_FILE = "RealTimeClockAgent";
    public static final int UNDEFINE = 0;
    public static final int ENABLE = 1;
    public static final int DISABLE = 2;
    public static int DEFAULT_YEAR_OFFSET = 2000;

    /**
     * Shared by all instances; sendCommand sends whatever time it holds at the moment of the call,
     * so callers set it first.
     */
    public static Calendar cachedDateTime = Calendar.getInstance();

    public void sendCommand() {
        SendData send = new SendData();
        send.type = 13; // real time clock
        send.data = new byte[8];
        // The year goes as an offset from DEFAULT_YEAR_OFFSET in one byte, so year 2000+N is sent
        // as N.
        send.data[0] = (byte) (cachedDateTime.get(Calendar.YEAR) - DEFAULT_YEAR_OFFSET);
        // Calendar months are zero-based, so adding 1 gives 1–12.
        send.data[1] = (byte) (cachedDateTime.get(Calendar.MONTH) + 1);
        send.data[2] = (byte) cachedDateTime.get(Calendar.DAY_OF_MONTH);
        // Calendar numbers the days from 1 (Sunday) to 7 (Saturday), and the value is sent
        // unchanged.
        send.data[3] = (byte) cachedDateTime.get(Calendar.DAY_OF_WEEK);
        send.data[4] = (byte) cachedDateTime.get(Calendar.HOUR_OF_DAY);
        send.data[5] = (byte) cachedDateTime.get(Calendar.MINUTE);
        send.data[6] = (byte) cachedDateTime.get(Calendar.SECOND);
        // The trailing byte is always 0.
        send.data[7] = 0;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    public Calendar getCurrentDateTime() {
        return DeviceStatusRecord.getCurrentDateTime();
    }

    public void registerRTCReceiver(DeviceStatusRecord.RTCReceiver rtcReceiver) {
        deviceStatusRecord.addRTCReceiver(rtcReceiver);
    }

    public void unregisterRTCReceiver(DeviceStatusRecord.RTCReceiver rtcReceiver) {
        deviceStatusRecord.removeRTCReceiver(rtcReceiver);
    }

    public void setAutoTimeConfig(Context context, int autoTimeConfig) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(AUTO_TIME_CONFIG, autoTimeConfig);
        edit.commit();
    }

    public int getAutoTimeConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Returns UNDEFINE when the setting was never saved.
        return settings.getInt(AUTO_TIME_CONFIG, UNDEFINE);
    }
}
