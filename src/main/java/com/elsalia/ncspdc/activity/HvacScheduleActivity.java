/*
 * Hosts the HVAC schedule screen for the zone given in the launching intent and handles alarm and
 * schedule-on broadcasts while it is the current activity. Hardware buttons 1, 2 and 4 are mapped
 * to redirect codes and passed through triggerSaveSchedule to the pager fragment in the HVAC
 * panel. redirectTo maps a code to the home screen, the settings category, or finishing this
 * activity. Alarm data is routed by device type on the UI thread to the inherited handlers, and a
 * true result from any of them releases the current touch.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.HvacScheduleFragment;
import com.elsalia.ncspdc.fragment.HvacSchedulePagerFragement;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class HvacScheduleActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    
    /**
     * Redirect codes sent from onKeyDown to the pager fragment and taken by redirectTo; only 1 and
     * 2 have their own branch there, so 3, 4, 5 or any other value finishes the activity.
     */
    public final int REDIRECTCODE_HOME = 1;
    public final int REDIRECTCODE_SETTING = 2;
    public final int REDIRECTCODE_RETURE = 3;
    public final int REDIRECTCODE_NEXT_SCHEDULE = 4;
    public final int REDIRECTCODE_PRE_SCHEDULE = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new AlarmAgent replaces the inherited one before onStart registers with it, so
        // registering and unregistering both use this instance.
        alarmAgent = new AlarmAgent();
        // Zone id for the schedule fragment; it is 0 when the extra is missing.
        int message = getIntent().getIntExtra("zoneId", 0);
        Fragment fragment = HvacScheduleFragment.newInstance(message);
        replaceFragment(fragment, "HvacScheduleFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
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
    public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {

        // Only the instance held in currentActivity handles the alarm; others return at once.
        if (this != currentActivity) return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Each handler result is ORed in, so one true result is enough to call
                // dispatchMotionUp after the switch.
                boolean interruptMotor = false;
                switch (deviceType) {
                case 6: // low power
                    interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
                    break;
                case 12: // OEALARM
                    // Only address 1 is handled, and data must then hold at least four bytes, each
                    // sent with its slot number 1 to 4.
                    if (deviceIOAddress == 1) {
                        interruptMotor |= alarmMessageCharger(data[0], 1);
                        interruptMotor |= alarmMessageCharger(data[1], 2);
                        interruptMotor |= alarmMessageCharger(data[2], 3);
                        interruptMotor |= alarmMessageCharger(data[3], 4);

                        bcmAgent.sendOEAlarmNotification(12, data);
                    }
                    break;
                case 10: // OEALARM
                    if (data[1] == 1) { // check fault status
                        interruptMotor |= waterHeaterFaultCharger();
                        bcmAgent.sendOEAlarmNotification(10, data);
                    }
                    break;
                case 14:
                    if (data[0] == 5) {
                        interruptMotor |= generatorWarningCharger();
                        bcmAgent.sendOEAlarmNotification(14, data);
                    }
                    break;
                case 31:
                    // Status is read from the agent; bit 0x01 of byte 1 keeps the water heater
                    // dialog and bit 0x08 the generator warning dialog, and a clear bit removes
                    // the matching dialog from the shared map and dismisses it.
                    byte[] notificationStatus = bcmAgent.getNotificationData();
                    // notificationStatus[0] travel lock status, notificationStatus[1] oealarm status
                    interruptMotor |= opcMessageCharger();

                    // if water heater fault dialog is opened, but light status doesn't in fault state
                    // close the dialog.
                    if ((notificationStatus[1] & 0x01) == 0) {
                        // clear fault dialog
                        String key = getString(R.string.water_heater_fault_dialog);
                        Dialog faultDialogFrag = AlarmAgent.getDialogHashMap().remove(key);
                        if (faultDialogFrag != null) {
                            faultDialogFrag.dismiss();
                        }
                    }

                    if ((notificationStatus[1] & 0x08) == 0) {
                        // clear fault dialog
                        String key = getString(R.string.generator_warning_dialog);
                        Dialog faultDialogFrag = AlarmAgent.getDialogHashMap().remove(key);
                        if (faultDialogFrag != null) {
                            faultDialogFrag.dismiss();
                        }

                    }

                    //clock battery status
                    interruptMotor |= clockBatteryMessageCharger();
                    // travel lock engaged: go back to the home screen
                    if (bcmAgent.isTravelLockAndEngaged()) {
                        // Forced to true so the redirect home always releases the touch; the
                        // handlers that follow still run.
                        interruptMotor = true;
                        WorkflowAgent.redirectToActivity(HvacScheduleActivity.this, "ID_DC_HOME");
                    }
                    
                    // auto generator charger
                    interruptMotor |= autoGenMessageCharger();
                    // check gen charger
                    interruptMotor |= checkGenMessageCharger();
                    //first code fault code charger
                    interruptMotor |= generatorFaultFirstCodeMessageCharger();
                    //second code fault code charger
                    interruptMotor |= generatorFaultSecondCodeMessageCharger();
                    break;
                }
                if (interruptMotor) {
                    dispatchMotionUp();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Button 1 maps to home (1), button 2 to return (3) and button 4 to settings (2); any
        // other key gets the default handling with no save step.
        int redirectCode;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_1:
            redirectCode = REDIRECTCODE_HOME;
            break;
        case KeyEvent.KEYCODE_BUTTON_2:
            redirectCode = REDIRECTCODE_RETURE;
            break;
        case KeyEvent.KEYCODE_BUTTON_4:
            redirectCode = REDIRECTCODE_SETTING;
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        triggerSaveSchedule(redirectCode);
        // Mapped keys are always consumed, whatever the fragment then does with the code.
        return true;
    }

    public void triggerSaveSchedule(int keyCode) {
        // Found by the hvac_panel id rather than the fragment area; the cast and the call that
        // follows need that pager fragment to be present.
        HvacSchedulePagerFragement hvacSchedulePagerFragement = (HvacSchedulePagerFragement) getSupportFragmentManager()
                .findFragmentById(R.id.hvac_panel);
        // The value passed on is a redirect code from onKeyDown, for example 3 for button 2, not a
        // raw key code.
        hvacSchedulePagerFragement.triggerHomeIconClick(keyCode);
    }

    public void redirectTo(int keyCode) {
        // Code 1 opens the home screen and 2 the settings category; for example, code 3 from
        // button 2 falls to default and finishes this activity.
        switch (keyCode) {
        case REDIRECTCODE_HOME:
            WorkflowAgent.redirectToActivity(this, "ID_DC_HOME");
            break;
        case REDIRECTCODE_SETTING:
            WorkflowAgent.redirectToActivity(this, "ID_DC_CATEGORY_SETTINGS");
            break;
        default:
            finish();
            break;
        }
    }

    @Override
    public void noticeScheduleOn() {
        if (this != currentActivity) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The touch release comes before the schedule-on message, so any press in progress
                // ends first.
                dispatchMotionUp();
                hvacScheduleOnMessageCharger();
            }
        });
    }

    /**
     * Builds an ACTION_UP at 0,0, with down time and event time both set to now, and sends it
     * through this activity's dispatch to end any press that views are tracking.
     */
    private void dispatchMotionUp() {
        MotionEvent evUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0f, 0f, 0);
        dispatchTouchEvent(evUp);
    }

}
