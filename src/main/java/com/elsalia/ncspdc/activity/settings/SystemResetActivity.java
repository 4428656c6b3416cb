/*
 * Hosts the system reset page and, while it is the front activity, turns alarm and HVAC schedule
 * callbacks into messages and dialogs. onCreate creates the AlarmAgent and shows
 * SystemResetFragment. onStart registers the alarm, schedule and status-change receivers, and
 * onDestroy removes them. Status changes arrive without a foreground check and are answered with
 * trigger or floor plan commands.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.SystemResetFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class SystemResetActivity extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver, DeviceStatusRecord.DeviceStatusOnChangeListener {
    private final String TAG = "SystemResetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers both alarm receivers on it.
        alarmAgent = new AlarmAgent();

        Fragment fragment = new SystemResetFragment();
        // The fragment is tagged "SystemReset"; the TAG field is not used for it.
        replaceFragment(fragment, "SystemReset");
    }

    @Override
    protected void onStart() {
        super.onStart();
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        // Status changes keep arriving until onDestroy, even while another activity is in front.
        statusChangeAgent.registerStatusChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        statusChangeAgent.unregisterStatusChangeListener(this);
    }

    /**
     * Ignored unless this is currentActivity; unlisted device types fall through the switch
     * untouched.
     */
    @Override
    public void onReceive(int deviceType, int deviceIOAddress, byte[] data) {

        //is or not current activity
        if(this != currentActivity) return;

        switch (deviceType) {
            //低电告警
            case 6:
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerMessageCharger(deviceIOAddress);
                    }
                });
            }
            break;

            //热水器故障
            case 10:
            {
                // Only a second byte equal to 0x01 shows the message and forwards the frame, so
                // data must hold at least two bytes.
                if(data[1] == 0x01){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(10,data);
                        }
                    });
                }
            }
            break;

            //告警信息
            case 12:
            {
                // Handles IO address 1 only, mapping data[0] to data[3] onto alarm slots 1 to 4.
                if(deviceIOAddress == 0x01){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alarmMessageCharger(data[0],1);
                            alarmMessageCharger(data[1],2);
                            alarmMessageCharger(data[2],3);
                            alarmMessageCharger(data[3],4);
                            bcmAgent.sendOEAlarmNotification(12,data);
                        }
                    });
                }
            }
            break;

            //发电机警告
            case 14:
            {
                // Other first-byte values are dropped silently.
                if(data[0] == 0x05){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(14,data);
                        }
                    });
                }
            }
            break;

            // opc gen clk status
            case 31:
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decision uses bcmAgent's stored notification bytes rather than this
                        // frame's data.
                        byte[] notificationStatus = bcmAgent.getNotificationData();
                        opcMessageCharger();
                        // A cleared 0x01 bit closes the water heater dialog and a cleared 0x08 bit
                        // closes the generator dialog, each removed from the agent's map before
                        // dismissal; a missing entry yields null and is skipped.
                        if((notificationStatus[1] & 0x01) == 0)
                        {
                            String warningDialog = getString(R.string.water_heater_fault_dialog);
                            Dialog dialog = alarmAgent.getDialogHashMap().remove(warningDialog);
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if((notificationStatus[1] & 0x08) == 0)
                        {
                            String warningDialog = getString(R.string.generator_warning_dialog);
                            Dialog dialog = alarmAgent.getDialogHashMap().remove(warningDialog);
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        clockBatteryMessageCharger();
                        // The redirect does not end the runnable, so the generator helpers below
                        // still run.
                        if(bcmAgent.isTravelLockAndEngaged()){
                            WorkflowAgent.redirectToActivity(SystemResetActivity.this, "ID_DC_HOME");
                        }

                        //自动发电提示
                        autoGenMessageCharger();

                        //检查发电机提示
                        checkGenMessageCharger();

                        //发电机状态提示
                        generatorFaultFirstCodeMessageCharger();

                        generatorFaultSecondCodeMessageCharger();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void noticeScheduleOn() {

        //is or not current activity
        if(this != currentActivity) return;

        // The message helper runs on the main thread, and only when this is the front activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }

    @Override
    public void statusOnChange(int deviceType, int deviceIOAddress) {
        // Runs on the main thread with no currentActivity check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The low byte of deviceType selects the branch, so 0x180 (384) & 0xFF gives 128
                // and sends trigger configuration.
                int type = (deviceType & 0xFF);
                switch (type) {
                    case 128:
                    {
                        // Send trigger information
                        TriggerAgent triggerAgent = new TriggerAgent();
                        triggerAgent.sendTriggerConfigurationCommand();
                    }
                    break;
                    case 40:
                    {
                        // The inner post runs only after the outer runnable finishes; no locale
                        // listener is set here before the floor plan send.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bcmAgent.sendSwitchPlateFloorPlan(SystemResetActivity.this);
                            }
                        });
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }
}
