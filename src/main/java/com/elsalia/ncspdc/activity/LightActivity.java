/*
 * Hosts the lights screen. onCreate installs a LightsFragment, and each onStart asks for dimmer
 * status and registers the activity with the inherited alarm, status-change and ack agents. Status
 * changes of device types 3 and 25 are passed on the UI thread to the fragment's StatusUpdate, and
 * type 128 sends the trigger configuration command. Alarm and HVAC schedule callbacks act only
 * while this instance is currentActivity and run on the UI thread. A handled alarm may also
 * dispatch a synthetic ACTION_UP that releases any press in progress. Swipes on the title area
 * launch the neighbouring screen index.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.LightsFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class LightActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
                DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
                DeviceStatusRecord.HvacScheduleStatusReceiver {

    private final String TAG = "LightActivity";
    /**
     * Read from the ACTIVITY_INDEX extra, defaulting to 0; swipes launch this index plus or minus
     * one.
     */
    private int activityIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
        Fragment fragment = new LightsFragment();
        replaceFragment(fragment, "LightsFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // request the dimmer status
        LightAgent lightAgent = new LightAgent();
        // Sent on every start through a new LightAgent; the reply is not read here.
        lightAgent.getDimmerStatus();

        // These registrations stay in place until onDestroy, so the alarm and schedule receivers
        // check currentActivity before they act.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        statusChangeAgent.registerStatusChangeListener(this);
        ackAgent.registerAckListener(this);
        // Unlike the jacks screen, title_area is looked up from the activity's whole view
        // hierarchy.
        findViewById(R.id.title_area).setOnTouchListener(
                new SwipeTouchListener(LightActivity.this) {

                    @Override
                    public void onSwipeRight() {
                        launch(activityIndex + 1);
                    }

                    @Override
                    public void onSwipeLeft() {
                        launch(activityIndex - 1);
                    }

                    // A true result from WorkflowAgent finishes this activity, so a left swipe
                    // from index 3 opens index 2 and closes this one. Exceptions are logged only
                    // when debug is set.
                    private void launch(int index) {
                        try {
                            boolean result = WorkflowAgent.launchActivityByIndex(index, LightActivity.this, bcmAgent.isTravelLockAndEngaged());
                            if (result) {
                                finish();
                            }
                        } catch (Exception e) {
                            if (debug)
                                Log.e(TAG, "exception", e);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the four registrations made in onStart.
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        statusChangeAgent.unregisterStatusChangeListener(this);
        ackAgent.unregisterAckListener(this);
    }

    @Override
    public void statusOnChange(final int deviceType, final int deviceIOAddress)
    {

        // The low 8 bits are used, so -128 from a signed byte matches 128. Types 3 and 25 break
        // out to the fragment update below, 128 returns after sending the command, and any other
        // type returns with no work.
        switch (0xFF & deviceType) {
            case 3:
            case 25:
                break;
            case 128:
                TriggerAgent triggerAgent = new TriggerAgent();
                // Runs on the calling thread, not the UI thread.
                triggerAgent.sendTriggerConfigurationCommand();
                return;
            default:
                return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Looked up on the UI thread when the runnable runs and skipped when null.
                LightsFragment fragment = (LightsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragmentArea);
                if (fragment != null)
                {
                  fragment.StatusUpdate(deviceType,deviceIOAddress);
                }
            }
        });
    }

    public void panicLightOn()
    {
      // finish only marks this activity for closing, so the redirect to ID_DC_HOME that follows
      // still uses it as its context.
      finish();
      WorkflowAgent.redirectToActivity(this, "ID_DC_HOME");
    }

    @Override
    public void onReceive(byte ackCode) {
    }

    /**
     * on receive alarm message
     */
    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress,
            final byte[] data) {

        // Alarms are dropped unless this instance is currentActivity.
        if (this != currentActivity)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                // Collected from the handlers below; when true, a synthetic release is dispatched
                // after the switch.
                boolean interruptMotor = false;
                switch (deviceType) {
                case 6:
                    interruptMotor = lowPowerMessageCharger(deviceIOAddress);
                    break;
                    
                case 10:
                    // Needs at least two data bytes; the notification is sent only when data[1] is
                    // 0x01.
                    if (data[1] == (byte)0x01)
                    {
                        interruptMotor = waterHeaterFaultCharger();
                        
                        bcmAgent.sendOEAlarmNotification(deviceType, data);
                    }
                    break;
                    
                case 12:
                    // Type 12 is handled only for IO address 1.
                    if (deviceIOAddress != 1)
                        break;

                    // data must hold at least four bytes. The non-short-circuit |= calls every
                    // charger even after an earlier one returns true.
                    interruptMotor = alarmMessageCharger(data[0], 1);
                    interruptMotor |= alarmMessageCharger(data[1], 2);
                    interruptMotor |= alarmMessageCharger(data[2], 3);
                    interruptMotor |= alarmMessageCharger(data[3], 4);
                    
                    bcmAgent.sendOEAlarmNotification(deviceType, data);
                    break;
                    
                case 14:
                    if (data[0] == (byte)0x05)
                    {
                        interruptMotor = generatorWarningCharger();
                        bcmAgent.sendOEAlarmNotification(deviceType, data);
                    }
                    break;

                case 31:
                        // Type 31 reads its flags from bcmAgent rather than from data.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        interruptMotor |= opcMessageCharger();

                        // With bit 0x01 of byte 1 clear, the stored water heater fault dialog is
                        // removed from the shared map by its title and dismissed; a missing entry
                        // gives null and nothing happens.
                        if ((notificationStatus[1] & 0x01) == 0)
                        {
                            String oeTitle = getString(R.string.water_heater_fault_dialog);
                            Dialog dlg = alarmAgent.getDialogHashMap().remove(oeTitle);
                            if (dlg != null)
                                dlg.dismiss();
                        }

                        // Bit 0x08 controls the generator warning dialog in the same way; byte 1 =
                        // 0x09 keeps both dialogs open.
                        if ((notificationStatus[1] & 0x08) == 0)
                        {
                            String oeTitle = getString(R.string.generator_warning_dialog);
                            Dialog dlg = alarmAgent.getDialogHashMap().remove(oeTitle);
                            if (dlg != null)
                                dlg.dismiss();
                        }

                        interruptMotor |= clockBatteryMessageCharger();

                        if (bcmAgent.isTravelLockAndEngaged())
                        {
                            // Forces the release whatever the earlier results were; the later |=
                            // steps cannot turn it off.
                            interruptMotor = true;
                            WorkflowAgent.redirectToActivity(LightActivity.this, "ID_DC_HOME");
                        }
                      
                        interruptMotor |= autoGenMessageCharger();

                        interruptMotor |= checkGenMessageCharger();

                        interruptMotor |= generatorFaultFirstCodeMessageCharger();

                        interruptMotor |= generatorFaultSecondCodeMessageCharger();
                    break;
                }

                if (interruptMotor)
                {
                    dispatchMotionUp();
                }
            }
        });
    }

    private void dispatchMotionUp()
    {
        // Uses the current uptime for both times and position (0, 0), and sends the event through
        // the activity's own dispatch so that a held press ends.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        dispatchTouchEvent(motionEvent);
    }

    /**
     * on receive HVAC ON schedule message
     */
    @Override
    public void noticeScheduleOn()
    {
        if (this != currentActivity)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                // Unlike the alarm path, no synthetic release is dispatched here.
                hvacScheduleOnMessageCharger();

            }
        });
    }
}
