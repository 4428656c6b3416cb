/*
 * Hosts the jacks screen. onCreate installs a JacksFragment and creates the JackAgent that
 * getJackAgent hands out. From onStart the activity is registered with the inherited alarm,
 * status-change and ack agents. Alarm and HVAC schedule callbacks act only while this instance is
 * currentActivity, and they run on the UI thread, where the inherited charger methods show
 * messages. Status changes for device types 4, 7, 8 and 11 go to the fragment by IO address. When
 * a handled alarm asks for it, a synthetic ACTION_UP releases any press in progress, and swipes on
 * the title area move to the neighbouring screen index.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.JackAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.JacksFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class JackActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
        DeviceStatusRecord.HvacScheduleStatusReceiver {

    private final String TAG = "JackActivity";
    private JackAgent jackAgent;
    /**
     * Position of this screen in the swipe order, read from the ACTIVITY_INDEX extra, or 0 when
     * the extra is missing; a swipe launches activityIndex + 1 or activityIndex - 1.
     */
    private int activityIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
        // Created once per activity instance; getJackAgent returns null if it is called before
        // this point.
        jackAgent = new JackAgent();
        Fragment fragment = new JacksFragment();
        replaceFragment(fragment, "JacksFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These four registrations stay in place until onDestroy, so the alarm and schedule
        // receivers below check currentActivity before they act.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        statusChangeAgent.registerStatusChangeListener(this);
        ackAgent.registerAckListener(this);
        // title_area is looked up inside the fragmentArea view; if it is absent there, the chained
        // call throws NullPointerException.
        findViewById(R.id.fragmentArea).findViewById(R.id.title_area).setOnTouchListener(
                new SwipeTouchListener(JackActivity.this) {

                    @Override
                    public void onSwipeRight() {
                        launch(activityIndex + 1);
                    }

                    @Override
                    public void onSwipeLeft() {
                        launch(activityIndex - 1);
                    }

                    // Passes the travel lock state to WorkflowAgent. When the launch reports true
                    // this activity finishes, so a right swipe from index 2 opens index 3 and
                    // closes this screen. Exceptions are swallowed and logged only when debug is
                    // set.
                    private void launch(int index) {
                        try {
                            boolean result = WorkflowAgent.launchActivityByIndex(index, JackActivity.this, bcmAgent.isTravelLockAndEngaged());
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

        // Removes each registration made in onStart, so the agents stop calling back into a
        // destroyed activity.
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        statusChangeAgent.unregisterStatusChangeListener(this);
        ackAgent.unregisterAckListener(this);
    }

    /**
     * on receive alarm message
     */
    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress,
            final byte[] data) {
        // The check runs on the calling thread, before anything is posted to the UI thread.
        if (this != currentActivity)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                // Collected from the handlers below; when it ends up true, a synthetic release is
                // dispatched after the switch.
                boolean interruptMotor = false;
                switch (deviceType) {
                case 6:
                    interruptMotor = lowPowerMessageCharger(deviceIOAddress);
                    break;
                    
                case 10:
                    // Type 10 acts only when data[1] is 0x01, so data needs at least two bytes;
                    // the OE notification is sent only in that case.
                    if (data[1] == (byte)0x01)
                    {
                        interruptMotor = waterHeaterFaultCharger();
                        
                        bcmAgent.sendOEAlarmNotification(deviceType, data);
                    }
                    break;
                    
                case 12:
                    if (deviceIOAddress != 1)
                        break;
                    
                    // The first four data bytes are each paired with their position 1 to 4, so
                    // data must hold at least four bytes. The non-short-circuit |= runs all four
                    // chargers even after one of them returns true.
                    interruptMotor = alarmMessageCharger(data[0], 1);
                    interruptMotor |= alarmMessageCharger(data[1], 2);
                    interruptMotor |= alarmMessageCharger(data[2], 3);
                    interruptMotor |= alarmMessageCharger(data[3], 4);
                    
                    bcmAgent.sendOEAlarmNotification(deviceType, data);
                    break;

                    
                case 14:
                    // Type 14 acts only when data[0] is 0x05.
                    if (data[0]  == (byte)0x05)
                    {
                        interruptMotor = generatorWarningCharger();

                        bcmAgent.sendOEAlarmNotification(deviceType, data);
                    }
                    break;

                case 31:
                        // Type 31 ignores data and re-reads the notification bytes from bcmAgent;
                        // bits in byte 1 decide which OE dialogs are closed.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        interruptMotor |= opcMessageCharger();

                        // With bit 0x01 clear, the water heater fault dialog is taken out of the
                        // shared dialog map under its title string and dismissed; when no such
                        // dialog is stored, remove returns null and nothing happens.
                        if ((notificationStatus[1] & 0x01) == 0)
                        {
                            String oeTitle = getString(R.string.water_heater_fault_dialog);
                            Dialog dlg = alarmAgent.getDialogHashMap().remove(oeTitle);
                            if (dlg != null)
                                dlg.dismiss();
                        }

                        // Bit 0x08 does the same for the generator warning dialog. For example,
                        // byte 1 = 0x08 closes only the water heater dialog, and 0x00 closes both.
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
                            // A plain assignment rather than |=: with the travel lock engaged, the
                            // release is dispatched whatever the earlier chargers returned, and
                            // the later |= steps cannot clear it.
                            interruptMotor = true;
                            WorkflowAgent.redirectToActivity(JackActivity.this, "ID_DC_HOME");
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

    @Override
    public void onReceive(byte ackCode) {
    }

    @Override
    public void statusOnChange(final int deviceType, final int deviceIOAddress) {

        // Looked up on the calling thread before anything is posted; it is null when no fragment
        // sits in fragmentArea, which the runnable checks.
        final JacksFragment fragment = (JacksFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
        // Masks to the low 8 bits so that a type passed in as a sign-extended byte still matches;
        // for example -128 becomes 128.
        switch (0xFF & deviceType) {
        case 4:
        case 7:
        case 8:
        case 11:
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Jacks on change notice feedback
                    if (fragment != null)
                    {
                        fragment.jackStatusChange(deviceIOAddress);
                    }
                }
            });
            break;
        case 128:
            // Runs on the calling thread with a new TriggerAgent each time, not on the UI thread.
            TriggerAgent triggerAgent = new TriggerAgent();
            triggerAgent.sendTriggerConfigurationCommand();
            break;
        }
    }

    public JackAgent getJackAgent() {
        return jackAgent;
    }

    public void showMessage()
    {
    	// Delegates to the inherited lowPowerNoticeCharger.
    	lowPowerNoticeCharger();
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
                // The release is dispatched before the schedule message is shown.
                dispatchMotionUp();
                hvacScheduleOnMessageCharger();
            }
        });
    }

    private void dispatchMotionUp()
    {
        // Down time and event time are both the current uptime, and the position is (0, 0). The
        // event goes through the activity's normal touch dispatch, so a view that is holding a
        // press sees it end.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        dispatchTouchEvent(motionEvent);
    }
}
