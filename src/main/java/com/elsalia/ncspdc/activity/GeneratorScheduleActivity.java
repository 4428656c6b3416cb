/*
 * Hosts the generator schedule screen in one fragment and reacts to alarm and schedule-on
 * broadcasts from the shared alarm agent while it is the current activity. Alarm data arrives
 * through onReceive and is routed on the UI thread, by device type, to the inherited message
 * handlers. If any handler returns true, a synthetic touch release is sent. Receivers are
 * registered in onStart and removed only in onDestroy, so a stopped instance stays registered and
 * relies on the currentActivity check to ignore events. Hardware buttons 1, 2 and 4 go to the
 * visible schedule fragment instead of the default key handling.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.GeneratorScheduleFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class GeneratorScheduleActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
        DeviceStatusRecord.HvacScheduleStatusReceiver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Fragment fragment = new GeneratorScheduleFragment();
        replaceFragment(fragment,"GeneratorSchedule");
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
        // Every registered activity can get this callback, but only the instance held in the
        // inherited currentActivity reacts; any other returns without touching dialogs or views.
        if (this != currentActivity) return;
        
        // The handlers work with dialogs and views, so the work is posted to the UI thread; the
        // parameters are final so the Runnable can capture them.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Each handler result is ORed in, so one true result is enough to trigger
                // dispatchMotionUp after the switch; for example false, then true, then false
                // leaves it true.
                boolean interruptMotor = false;
                switch (deviceType) {
                case 6: // low power
                    interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
                    break;
                case 12: // OEALARM
                    // Only address 1 is handled, and data must then hold at least four bytes; each
                    // byte goes to the handler with its slot number 1 to 4.
                    if (deviceIOAddress == 1) {
                        interruptMotor |= alarmMessageCharger(data[0], 1);
                        interruptMotor |= alarmMessageCharger(data[1], 2);
                        interruptMotor |= alarmMessageCharger(data[2], 3);
                        interruptMotor |= alarmMessageCharger(data[3], 4);

                        bcmAgent.sendOEAlarmNotification(12, data);
                    }
                    break;
                case 10: // OEALARM
                    if (data[1] == 1) { //check fault status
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
                    // The status bytes come from the agent, not from data; with byte 1 equal to
                    // 0x08, bit 0x01 is clear so the water heater dialog is dismissed, while bit
                    // 0x08 is set so the generator warning dialog stays.
                    byte[] notificationStatus = bcmAgent.getNotificationData();
                    // notificationStatus[0] travel lock status, notificationStatus[1] oealarm status
                    interruptMotor |= opcMessageCharger();

                    // if water heater fault dialog is opened, but light status doesn't in fault state
                    // close the dialog.
                    if ((notificationStatus[1] & 0x01) == 0) {
                        // clear fault dialog
                        String key = getString(R.string.water_heater_fault_dialog);
                        // The dialog is removed from the shared map before it is dismissed, so the
                        // map never keeps a dismissed dialog; null means none was open under that
                        // key.
                        Dialog faultDialogFrag = AlarmAgent.getDialogHashMap().remove(key);
                        if (faultDialogFrag != null) {
                            faultDialogFrag.dismiss();
                        }
                    }
                    
                    if ((notificationStatus[1] & 0x08) ==0) {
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
                        // Set outright rather than ORed so the redirect always releases the touch;
                        // the handlers below still run after the redirect is requested.
                        interruptMotor = true;
                        WorkflowAgent.redirectToActivity(GeneratorScheduleActivity.this, "ID_DC_HOME");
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
    public void noticeScheduleOn() {
        if (this != currentActivity) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchMotionUp();
                hvacScheduleOnMessageCharger();
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // These three buttons are consumed even when no schedule fragment is visible, so they
        // never reach the default handling.
        case KeyEvent.KEYCODE_BUTTON_1:
        case KeyEvent.KEYCODE_BUTTON_2:
        case KeyEvent.KEYCODE_BUTTON_4:
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.fragmentArea);
            // Only a visible GeneratorScheduleFragment gets the raw key code; any other fragment,
            // or none, ignores the press.
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof GeneratorScheduleFragment) {
                    GeneratorScheduleFragment generatorFragment = (GeneratorScheduleFragment)fragment;
                    generatorFragment.triggerHomeIconClick(keyCode);
                }
            }
            return true;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds an ACTION_UP at coordinates 0,0, with both down time and event time set to now, and
     * passes it through this activity's own dispatch so that views tracking a press see a release.
     */
    private void dispatchMotionUp() {
        MotionEvent evUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0f, 0f, 0);
        dispatchTouchEvent(evUp);
    }
}
