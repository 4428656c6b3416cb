/*
 * Hosts the HVAC setting screen and shows alarm and HVAC schedule dialogs on top of it. From
 * onStart until onDestroy it is registered with alarmAgent, acts only while it is currentActivity,
 * and posts each reaction to the UI thread. onReceive filters messages by N2kSource and hands them
 * to the message chargers. onKeyDown looks up the fragment in R.id.fragmentArea for buttons 1, 2
 * and 4, and every key ends in super.onKeyDown.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.HvacSettingFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class HvacSettingActivity extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = HvacSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers stay registered until onDestroy, which is why onReceive and noticeScheduleOn
        // check currentActivity before doing anything.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
    }

    /**
     * Source 31 rechecks notification flags, 6 reports low power, 10 and 14 each need a specific
     * status byte, and 12 needs deviceStatusRaw 1; other sources are ignored.
     */
    @Override
    public void onReceive(int N2kSource, int deviceStatusRaw,
            final byte[] deviceStatus) {

        // Returns here unless this instance is currentActivity.
        if (this != currentActivity)
            return;

        switch (N2kSource) {
            // notification status
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Read inside the runnable, so the flags are bcmAgent's data when the UI
                        // thread runs it, not when the message arrived.
                        byte[] notificationStatus = bcmAgent
                                .getNotificationData();
                        opcMessageCharger();

                        String info = getString(R.string.water_heater_fault_dialog);
                        Dialog dialog = null;
                        // A clear bit 0x01 in byte 1 closes the water heater fault dialog kept in
                        // AlarmAgent's shared map; e.g. byte 1 = 0x08 closes this dialog but not
                        // the generator dialog below.
                        if ((notificationStatus[1] & 0x01) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        info = getString(R.string.generator_warning_dialog);
                        // A clear bit 0x08 closes the generator warning dialog; byte 1 = 0x09
                        // leaves both dialogs open.
                        if ((notificationStatus[1] & 0x08) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }
                        
                        clockBatteryMessageCharger();

                        // The redirect to ID_DC_HOME does not end the runnable; the generator
                        // chargers after it still run.
                        if (bcmAgent.isTravelLockAndEngaged()) {
                            WorkflowAgent.redirectToActivity(
                                    HvacSettingActivity.this, "ID_DC_HOME");
                        }

                        autoGenMessageCharger();

                        checkGenMessageCharger();
                        
                        generatorFaultFirstCodeMessageCharger();
                        
                        generatorFaultSecondCodeMessageCharger();
                    }
                });
                break;
            // low power
            case 6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerMessageCharger(deviceStatusRaw);
                    }
                });
                break;

            // water heater fault
            case 10:
                // Nothing happens unless byte 1 is exactly 0x01, so deviceStatus must hold at
                // least two bytes.
                if (deviceStatus[1] == (byte) 0x01) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(
                                    10, deviceStatus);
                        }
                    });
                }
                break;
            // alarm messages
            case 12:
                // Only deviceStatusRaw 1 is acted on: bytes 0 to 3 are passed as positions 1 to 4,
                // so four bytes are required, and the full array is forwarded after all four.
                switch (deviceStatusRaw) {
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alarmMessageCharger(deviceStatus[0], 1);
                                alarmMessageCharger(deviceStatus[1], 2);
                                alarmMessageCharger(deviceStatus[2], 3);
                                alarmMessageCharger(deviceStatus[3], 4);
                                bcmAgent.sendOEAlarmNotification(
                                        12,
                                        deviceStatus);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            // generator warning
            case 14:
                // The generator warning is shown and forwarded only when byte 0 is 0x05.
                if (deviceStatus[0] == (byte) 0x05) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(
                                    14, deviceStatus);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Button 4 is checked here as well as 1 and 2, but the method never returns true, so
        // super.onKeyDown receives every key.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_1
                || keyCode == KeyEvent.KEYCODE_BUTTON_2
                || keyCode == KeyEvent.KEYCODE_BUTTON_4) {
            Fragment fragment;
            fragment = getSupportFragmentManager().findFragmentById(
                    R.id.fragmentArea);
            if (fragment != null) {
                if (fragment instanceof HvacSettingFragment) {

                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void noticeScheduleOn() {
        // Schedule notices pass the same currentActivity gate before the message is posted to the
        // UI thread.
        if (this != currentActivity)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }
}
