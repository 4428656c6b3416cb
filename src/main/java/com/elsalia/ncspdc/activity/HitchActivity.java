/*
 * Hosts the hitch screen and connects it to device status changes, alarm and schedule-on
 * broadcasts, and horizontal swipes on the title area. Status changes for device types 4, 7, 8 and
 * 11 go on the UI thread to the HitchFragment in the fragment area. Type 128 instead sends a
 * trigger configuration command. Alarm data is routed by device type to the inherited handlers,
 * and a touch release is sent when any of them reports true. All four receivers are registered in
 * onStart and removed in onDestroy, and acknowledgements are received but ignored.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.HitchAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.HitchFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class HitchActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = "HitchActivity";
    private HitchAgent hitchAgent;
    /**
     * This screen's position in the swipe sequence, read from the ACTIVITY_INDEX intent extra; it
     * is 0 when the extra is absent.
     */
    private int activityIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
        
        hitchAgent = new HitchAgent();
        
        Fragment fragment = new HitchFragment();
        replaceFragment(fragment,"HitchFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        statusChangeAgent.registerStatusChangeListener(this);
        ackAgent.registerAckListener(this);
        // The title area is searched for inside the fragment area, so the fragment's view must be
        // in place by onStart or the listener call fails; each start sets a new listener in place
        // of the last one.
        View touchPanelObject = findViewById(R.id.fragmentArea).findViewById(R.id.title_area);
        touchPanelObject.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                // A right swipe asks for the next index and a left swipe for the previous one;
                // from index 3 they ask for 4 and 2.
                launch(activityIndex + 1);
            }
            @Override
            public void onSwipeLeft() {
                launch(activityIndex - 1);
            }
            private void launch(int index) {
                try {
                    // The travel lock state goes along with the index, and this screen finishes
                    // only when launchActivityByIndex reports true, so a refused launch leaves it
                    // open.
                    boolean launched = WorkflowAgent.launchActivityByIndex(index, HitchActivity.this,
                            bcmAgent.isTravelLockAndEngaged());
                    if (launched) {
                        finish();
                    }
                } catch (Exception e) {
                    // Launch exceptions are swallowed and logged only when the inherited debug
                    // flag is set.
                    if (debug) Log.e(TAG, "exception", e);
                }
            }
        });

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
        statusChangeAgent.unregisterStatusChangeListener(this);
        ackAgent.unregisterAckListener(this);
    }

    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
        // Only the instance held in the inherited currentActivity reacts, so an alarm is not
        // handled by a registered screen that is not current.
        if (this != currentActivity) return;

        // Posted to the UI thread because the handlers and dialog dismissals work with views; the
        // final parameters let the Runnable capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Handler results are ORed together, so any single true result leads to
                // dispatchMotionUp once the switch ends.
                boolean interruptMotor = false;
                switch (deviceType) {
                case 6: // low power
                    interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
                    break;
                case 12: // OEALARM
                    // Alarm bytes are read only for address 1, and data must then hold at least
                    // four bytes; each byte is passed with its slot number 1 to 4.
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
                    // Status comes from the agent, not from data; for example, byte 1 equal to
                    // 0x01 keeps the water heater dialog and dismisses the generator warning
                    // dialog, since bit 0x08 is clear.
                    byte[] notificationStatus = bcmAgent.getNotificationData();
                    // notificationStatus[0] travel lock status, notificationStatus[1] oealarm status
                    interruptMotor |= opcMessageCharger();

                    // if water heater fault dialog is opened, but light status doesn't in fault state
                    // close the dialog.
                    if ((notificationStatus[1] & 0x01) == 0) {
                        // clear fault dialog
                        String key = getString(R.string.water_heater_fault_dialog);
                        // The dialog is taken out of the shared map before it is dismissed; a null
                        // result means no dialog was open under that key.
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
                        // Forced to true so the redirect always releases the touch; the generator
                        // handlers below still run.
                        interruptMotor = true;
                        WorkflowAgent.redirectToActivity(HitchActivity.this, "ID_DC_HOME");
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
    public void statusOnChange(int deviceType, final int deviceIOAddress) {
        // The fragment is looked up before the switch so the posted Runnable can capture it; the
        // cast needs the fragment area to hold a HitchFragment.
        final HitchFragment fragment = (HitchFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
        // Masking with 0xFF treats the type as unsigned, so a byte sign-extended to -128 still
        // matches case 128.
        switch (deviceType & 0xFF) {
        case 4:
        case 7:
        case 8:
        case 11:
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        // The fragment gets only the IO address; which of the four device types
                        // changed is not passed on.
                        fragment.hitchStatusChange(deviceIOAddress);
                    }
                }
            });
            break;
         // when the uploaded id(ans_id)is 128 ,send the trigger config command
        case 128:
            // Runs on the calling thread instead of being posted, with a new TriggerAgent for each
            // status of type 128.
            TriggerAgent triggerAgent = new TriggerAgent();
            triggerAgent.sendTriggerConfigurationCommand();
            break;
        }
    }
    
    /**
     * Public entry point that hands over to the inherited lowPowerNoticeCharger.
     */
    public void showMessage() {
        lowPowerNoticeCharger();
    }

    @Override
    public void onReceive(byte ackCode) {
        
    }

    @Override
    public void noticeScheduleOn() {
        if (this != currentActivity) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The touch release is sent before the schedule-on message is shown, so any press
                // in progress ends first.
                dispatchMotionUp();
                hvacScheduleOnMessageCharger();
            }
        });
    }
    
    private void dispatchMotionUp() {
        MotionEvent evUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0f, 0f, 0);
        dispatchTouchEvent(evUp);
    }
}
