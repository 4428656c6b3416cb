/*
 * Hosts the passcode settings pages and, while it is the front activity, turns alarm and HVAC
 * schedule callbacks into on-screen messages. onCreate builds the AlarmAgent and shows
 * SystemPasscodeFragment. onStart registers this activity on that agent, so the agent has to exist
 * before onStart runs, and onDestroy unregisters it. Each callback first checks currentActivity,
 * then posts its UI work to the main thread through helpers and the bcmAgent inherited from
 * DecorActivity.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.ChangePasscodeFragment;
import com.elsalia.ncspdc.fragment.settings.SetPasscodeTimerFragment;
import com.elsalia.ncspdc.fragment.settings.SystemPasscodeFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class PasscodeActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = "SystemPasscode";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart registers both receivers on this object.
        alarmAgent = new AlarmAgent();
        Fragment fragment = new SystemPasscodeFragment();
        replaceFragment(fragment, TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers stay registered until onDestroy, so callbacks can still arrive while another
        // activity is in front; the currentActivity checks in the callbacks drop those.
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
     * Picks a branch by device type and ignores any type other than 6, 10, 12, 14 and 31; every
     * branch runs its UI work through runOnUiThread so dialogs are touched on the main thread.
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
                // Reads data[1], so data needs at least two bytes; only a value of exactly 0x01
                // shows the message, and the raw frame is then forwarded under type 10.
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
                // Only frames from IO address 1 are handled; bytes 0 to 3 go to
                // alarmMessageCharger with slots 1 to 4, so data needs four bytes.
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
                // Any first byte other than 0x05 is dropped without showing or forwarding
                // anything.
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
                        // Status is re-read from bcmAgent instead of taken from data, and byte 1
                        // of it decides which open warning dialogs to close.
                        byte[] notificationStatus = bcmAgent.getNotificationData();
                        opcMessageCharger();
                        // With bit 0x01 clear, the water heater dialog is removed from the agent's
                        // map and dismissed; if none is stored, remove returns null and nothing
                        // happens. A status byte of 0x08 closes this dialog but keeps the
                        // generator one.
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
                        // After this redirect the rest of the runnable still runs its message
                        // helpers.
                        if(bcmAgent.isTravelLockAndEngaged()){
                            WorkflowAgent.redirectToActivity(PasscodeActivity.this, "ID_DC_HOME");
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For key 189 on the timer or change-passcode page, the back stack is popped and the key
        // is consumed; with any other fragment, or none in fragmentArea, default handling applies.
        switch(keyCode){
            case 189:
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment f = fragmentManager.findFragmentById(R.id.fragmentArea);
                if(f == null){
                    return super.onKeyDown(keyCode, event);
                }
                //点击内页返回键
                if(f instanceof SetPasscodeTimerFragment ||
                        f instanceof ChangePasscodeFragment){
                    fragmentManager.popBackStack();
                    return true;
                }else{
                    return super.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void noticeScheduleOn() {

        //is or not current activity
        if(this != currentActivity) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }
}
