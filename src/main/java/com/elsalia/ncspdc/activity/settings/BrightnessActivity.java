/*
 * Hosts the brightness setting screen and shows alarm and HVAC schedule dialogs while it is the
 * current activity, using its own AlarmAgent instance. All alarm handling runs inside one
 * UI-thread runnable that gathers the boolean returned by each charger into a single flag. When
 * that flag ends up true, including after a travel lock redirect, or when an HVAC schedule notice
 * arrives, a synthetic touch-up event is dispatched to the window.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.SystemBrightnessFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class BrightnessActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver {

    private final String TAG = "SystemBrghtness";
    private final int REQUEST_CODE_WRITE_SETTINGS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new AlarmAgent replaces the inherited alarmAgent before onStart registers with it, so
        // registration and the removal in onDestroy use this same instance. It must be assigned
        // here because onStart reads it.
        alarmAgent = new AlarmAgent();
        Fragment fragment = new SystemBrightnessFragment();
        replaceFragment(fragment, "SystemBrightness");
    }

    @Override
    protected void onStart() {
        super.onStart();
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
    }

    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
        // Events are ignored unless this instance is currentActivity.
        if (this != currentActivity) {
            return;
        }

        // The whole switch runs on the UI thread, so every charger result can be gathered before
        // deciding on the touch-up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each charger result is OR-ed into this flag, so one true return is enough; for
                // example, false, true, false from three chargers leaves it true.
                boolean interruptMotor = false;
                switch (deviceType) {
                    case 6:
                        interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
                        break;
                    case 31:
                        // Bits 0x01 and 0x08 of notificationStatus[1] withdraw their dialogs when
                        // clear; these removals do not affect the flag.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        interruptMotor |= opcMessageCharger();
                        if ((notificationStatus[1] & 0x01) == 0x00) {
                            String dialogName = getString(R.string.water_heater_fault_dialog);
                            Dialog dialog = alarmAgent.getDialogHashMap().remove(dialogName);
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if ((notificationStatus[1] & 0x08) == 0x00) {
                            String dialogName = getString(R.string.generator_warning_dialog);
                            Dialog dialog = alarmAgent.getDialogHashMap().remove(dialogName);
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        interruptMotor |= clockBatteryMessageCharger();
                        if(bcmAgent.isTravelLockAndEngaged()){
                            // The redirect alone sets the flag, whatever the chargers return.
                            interruptMotor = true;
                            WorkflowAgent.redirectToActivity(BrightnessActivity.this, "ID_DC_HOME");
                        }
                        interruptMotor |= autoGenMessageCharger();
                        interruptMotor |= checkGenMessageCharger();
                        interruptMotor |= generatorFaultFirstCodeMessageCharger();
                        interruptMotor |= generatorFaultSecondCodeMessageCharger();
                        break;
                    case 10:
                        // Only data[1] equal to 0x01 counts, and data must hold at least two
                        // bytes.
                        if (data[1] == 0x01) {
                            interruptMotor |= waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                        break;
                    case 14:
                        if (data[0] == 0x05) {
                            interruptMotor |= generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                        break;
                    case 12:
                        // Only IO address 1 is handled, and data needs at least four bytes for
                        // positions 1 to 4.
                        if (deviceIOAddress == 1) {
                            interruptMotor |= alarmMessageCharger(data[0], 1);
                            interruptMotor |= alarmMessageCharger(data[1], 2);
                            interruptMotor |= alarmMessageCharger(data[2], 3);
                            interruptMotor |= alarmMessageCharger(data[3], 4);
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                        break;
                }
                // A shown alarm cancels any touch in progress
                if (interruptMotor) {
                    dispatchMotionUp();
                }
            }
        });
    }

    @Override
    public void noticeScheduleOn() {
        if (this != currentActivity) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Here the touch-up is sent every time, before the schedule message, whereas
                // onReceive sends it only when the flag is true.
                dispatchMotionUp();
                hvacScheduleOnMessageCharger();
            }
        });
    }

    private void dispatchMotionUp(){
        // Down time and event time are both the current uptime, with ACTION_UP at coordinates 0,0
        // and no meta state. Dispatching it through the activity delivers it to the window as if a
        // finger had lifted.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        dispatchTouchEvent(event);
    }

}
