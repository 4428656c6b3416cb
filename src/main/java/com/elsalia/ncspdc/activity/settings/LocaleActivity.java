/*
 * Hosts the locale settings screen, placing LocaleFragment in onCreate, and shows alarm and HVAC
 * schedule dialogs while it is currentActivity. Receivers are registered with alarmAgent in
 * onStart and removed in onDestroy. onReceive sorts messages by N2kSource and runs the matching
 * chargers on the UI thread. Buttons 1, 2 and 4 go, with their key code, to a visible
 * LocaleFragment, which is the only place keys are consumed here.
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
import com.elsalia.ncspdc.fragment.settings.LocaleFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class LocaleActivity extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = LocaleActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment;

        fragment = new LocaleFragment();
        replaceFragment(fragment, "LocaleFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts until onDestroy, so the currentActivity checks keep an instance that
        // is not current from reacting.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);

    }

    @Override
    public void onReceive(int N2kSource, int deviceStatusRaw,
            final byte[] deviceStatus) {

        // Returns early unless this instance is currentActivity.
        if (this != currentActivity)
            return;

        switch (N2kSource) {
            // notification status
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Read inside the runnable, so the flags reflect bcmAgent's data when the
                        // UI thread runs it; index 1 requires at least two bytes.
                        byte[] notificationStatus = bcmAgent
                                .getNotificationData();
                        opcMessageCharger();

                        String info = getString(R.string.water_heater_fault_dialog);
                        Dialog dialog = null;
                        // With bit 0x01 of byte 1 clear, the water heater fault dialog stored in
                        // AlarmAgent's map is removed and closed; e.g. 0x08 & 0x01 = 0 closes it.
                        if ((notificationStatus[1] & 0x01) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        info = getString(R.string.generator_warning_dialog);
                        // With bit 0x08 clear, the generator warning dialog closes; byte 1 = 0x09
                        // is non-zero under both masks, so neither dialog is touched.
                        if ((notificationStatus[1] & 0x08) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        clockBatteryMessageCharger();

                        // Redirecting to ID_DC_HOME does not stop the rest of this runnable.
                        if (bcmAgent.isTravelLockAndEngaged()) {
                            WorkflowAgent.redirectToActivity(LocaleActivity.this, 
                                    "ID_DC_HOME");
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
                // Only byte 1 equal to 0x01 shows the fault dialog and forwards the message.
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
                // Only deviceStatusRaw 1 is handled: bytes 0 to 3 map to alarm positions 1 to 4,
                // so deviceStatus needs four bytes.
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
                // Without the byte cast the test behaves the same, because byte 0 is widened to
                // int and 0x05 fits in a byte, so only the value 5 matches.
                if (deviceStatus[0] == 0x05) {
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
        // The key code is passed on so LocaleFragment can tell the three buttons apart; a visible
        // LocaleFragment always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_1
                || keyCode == KeyEvent.KEYCODE_BUTTON_2
                || keyCode == KeyEvent.KEYCODE_BUTTON_4) {
            Fragment fragment;
            fragment = getSupportFragmentManager().findFragmentById(
                    R.id.fragmentArea);
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof LocaleFragment) {
                    ((LocaleFragment) fragment).onBackKeyEvent(keyCode);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void noticeScheduleOn() {
        // The same gate as in onReceive applies before the schedule message is posted.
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
