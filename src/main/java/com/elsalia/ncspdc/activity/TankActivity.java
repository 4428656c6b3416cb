/*
 * Hosts TankFragment and forwards device events to it while also handling alarm, acknowledgement
 * and HVAC-schedule notifications. Listeners are registered in onStart and removed in onDestroy.
 * Alarm callbacks are dropped unless this activity is the current one; the rest of the work runs
 * on the UI thread, and each alarm type runs the matching charger methods from the base activity.
 * Status changes with device type 128 send a trigger configuration command, and all others go to
 * the fragment's StatusUpdate.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.fragment.TankFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class TankActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = "TankActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = new TankFragment();
        // The fragment is later found by the container id R.id.fragmentArea in statusOnChange, so
        // it has to be placed there.
        replaceFragment(fragment, "TankFragment");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart but removed only in onDestroy, so status and ack callbacks keep
        // arriving while the activity is stopped.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        statusChangeAgent.registerStatusChangeListener(this);
        ackAgent.registerAckListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        statusChangeAgent.unregisterStatusChangeListener(this);
        ackAgent.unregisterAckListener(this);
        // Also finishes the activity after the listeners are removed.
        finish();
    }
    
    /**
     * Processes each alarm type on the UI thread, and only when this activity is the current one.
     */
    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
        if (this != currentActivity) {
            return;
        }
        
        runOnUiThread(new Runnable() {
            public void run() {
                boolean interruptMotor = false;
                switch (deviceType) {
                    case 12:{
                        switch (deviceIOAddress) {
                              // Only address 1 is handled; it reads data[0] to data[3], one byte
                              // per alarm slot 1 to 4.
                              case 1: {
                                    
                                    interruptMotor |= alarmMessageCharger(data[0], 1);
                                    interruptMotor |= alarmMessageCharger(data[1], 2);
                                    interruptMotor |= alarmMessageCharger(data[2], 3);
                                    interruptMotor |= alarmMessageCharger(data[3], 4);
                                    bcmAgent.sendOEAlarmNotification(12,data);
                                break;
                              }
                        }
                        break;
                    }
                    case 6: {
                        interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
                        break;
                    }
                    case 10: {
                        // Acts only when data[1] is 1, and also sends the OE notification on the
                        // UI thread.
                        if (data[1] == 1) {
                            interruptMotor |= waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(10, data);
                        }
                        break;
                    } 
                    case 14:{
                        // Acts only when data[0] is 5.
                        if (data[0] == 5) {
                            interruptMotor |= generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(14, data);
                        }
                        break;
                    }
                    case 31:{
                        // Takes the latest notification bytes; bit 0 and bit 0x08 of byte 1 decide
                        // below whether the water heater and generator dialogs are closed.
                        byte[] notificationStatus = bcmAgent.getNotificationData();
                        
                        interruptMotor |= opcMessageCharger();
                        
                        // 01 is octal for 1; removing the dialog from the shared map keeps it from
                        // being dismissed a second time.
                        if((notificationStatus[1]&01)==0){
                            String title = getString(R.string.water_heater_fault_dialog);
                            Dialog dialog = AlarmAgent.getDialogHashMap().remove(title);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        
                        if((notificationStatus[1]&0x08)==0){
                            String title = getString(R.string.generator_warning_dialog);
                            Dialog dialog = AlarmAgent.getDialogHashMap().remove(title);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        
                        interruptMotor |= clockBatteryMessageCharger();
                        
                        interruptMotor |= autoGenMessageCharger();
                        interruptMotor |= checkGenMessageCharger();
                        
                        interruptMotor |= generatorFaultFirstCodeMessageCharger();
                        interruptMotor |= generatorFaultSecondCodeMessageCharger();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
    
    @Override
    public void statusOnChange(final int deviceType, final int deviceIOAddress) {
        runOnUiThread(new Runnable() {
            public void run() {
            	// Only the low byte of deviceType is compared, so any type whose low byte is 128
            	// sends the trigger configuration command instead of updating the fragment.
            	if((deviceType&0xFF)==128){
            		TriggerAgent triggerAgent = new TriggerAgent();
            		triggerAgent.sendTriggerConfigurationCommand();
            	}else{
	                TankFragment fragment = (TankFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
	                // The fragment may be missing, for example before it is attached, and then the
	                // update is skipped.
	                if(null!=fragment){
	                    fragment.StatusUpdate(deviceType,deviceIOAddress);
	                }
            	}
            }
        });
    }
    @Override
    public void noticeScheduleOn() {
        if (this == currentActivity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hvacScheduleOnMessageCharger();
                }
            });
            return;
        }
    }
    @Override
    public void onReceive(byte value) {
	
    }
}
