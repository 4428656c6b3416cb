/*
 * Hosts the administration settings screens in one fragment area, starting with
 * AdministrationMainFragment, and reacts to device events while it is the current activity. Alarm
 * and schedule callbacks arrive through alarmAgent, which registers them in onStart and removes
 * them in onDestroy. Each callback that changes the screen is posted to the UI thread before it
 * touches dialogs or fragments. Status-change callbacks come through statusChangeAgent only after
 * setStatusChangeListener is called, and each delivery unregisters the listener again. Key codes
 * 188, 189 and 191 go to the visible fragment first, so it can save or consume them before default
 * handling.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.AdministrationMainFragment;
import com.elsalia.ncspdc.fragment.settings.CloudAccountFragment;
import com.elsalia.ncspdc.fragment.settings.GeneratorHourMeterFragment;
import com.elsalia.ncspdc.fragment.settings.TankRegisterFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

/**
 * The fields alarmAgent, bcmAgent, statusChangeAgent and currentActivity used below are inherited
 * from DecorActivity and are not declared here.
 */
public class AdministrationActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.DeviceStatusOnChangeListener, DeviceStatusRecord.HvacScheduleStatusReceiver {

    private final String TAG = "AdministrationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = new AdministrationMainFragment();
        // This runs on every creation, including recreation, so a new main fragment is handed to
        // replaceFragment each time.
        replaceFragment(fragment, "AdministrationMain");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are removed in onDestroy rather than onStop, so callbacks can still arrive
        // while the activity is stopped; the currentActivity checks in the callbacks drop those.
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
        // Events are ignored unless this instance is currentActivity.
        if (this != currentActivity) {
            return;
        }

        // Each handled case posts its dialog work with runOnUiThread, so it runs on the main
        // thread whichever thread delivers the event; device types not listed do nothing.
        switch (deviceType) {
            case 6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerMessageCharger(deviceIOAddress);
                    }
                });
                break;
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The notification bytes are read when the runnable runs, not when the
                        // event arrived, so they are whatever bcmAgent returns at that moment; the
                        // array must hold at least two bytes.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        opcMessageCharger();
                        // A clear bit withdraws its dialog by removing it from the shared dialog
                        // map by name and dismissing it. For example, notificationStatus[1] = 0x08
                        // has bit 0x01 clear, so the water heater dialog goes, while bit 0x08 is
                        // set, so the generator warning dialog stays.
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
                        clockBatteryMessageCharger();
                        // When the travel lock check is true the screen redirects to the home id,
                        // yet the chargers below still run in the same pass.
                        if(bcmAgent.isTravelLockAndEngaged()){
                            WorkflowAgent.redirectToActivity(AdministrationActivity.this, "ID_DC_HOME");
                        }
                        autoGenMessageCharger();
                        checkGenMessageCharger();
                        generatorFaultFirstCodeMessageCharger();
                        generatorFaultSecondCodeMessageCharger();
                    }
                });
                break;
            case 10:
                // Only data[1] equal to 0x01 raises the water heater fault and forwards the raw
                // event, so data must hold at least two bytes.
                if (data[1] == 0x01) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                    });
                }
                break;
            case 14:
                // Only a first byte of 0x05 triggers the generator warning; other values for this
                // type are dropped.
                if (data[0] == 0x05) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                    });
                }
                break;
            case 12:
                // Only IO address 1 is handled. Its first four bytes each go to
                // alarmMessageCharger with a position from 1 to 4, so data needs at least four
                // bytes, and the raw event is forwarded once after all four.
                if (deviceIOAddress == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alarmMessageCharger(data[0], 1);
                            alarmMessageCharger(data[1], 2);
                            alarmMessageCharger(data[2], 3);
                            alarmMessageCharger(data[3], 4);
                            bcmAgent.sendOEAlarmNotification(deviceType, data);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only these three key codes get special routing; every other key goes straight to default
        // handling.
        if (keyCode == 188 || keyCode == 189 || keyCode == 191) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentArea);
            // A visible tank register or hour meter fragment handles the key itself, and returning
            // true stops the activity from acting on it too.
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof TankRegisterFragment) {
                    ((TankRegisterFragment) fragment).onBackKeyEvent(keyCode);
                    return true;
                } else if (fragment instanceof GeneratorHourMeterFragment) {
                    ((GeneratorHourMeterFragment) fragment).onBackKeyEvent(keyCode);
                    return true;
                }
            }
            // On the main fragment, the primary and enter detection settings are saved and the key
            // still falls through to default handling. The cloud account fragment is told of any
            // of the three keys, but only 189 also pops the back stack and consumes the key.
            if (fragment != null && fragment instanceof AdministrationMainFragment) {
                ((AdministrationMainFragment) fragment).savePrimary();
                ((AdministrationMainFragment) fragment).saveEnterDetection();
            } else if (fragment != null && fragment instanceof CloudAccountFragment) {
                ((CloudAccountFragment) fragment).onBackKeyEvent();
                if (keyCode == 189) {
                    fragmentManager.popBackStack();
                    return true;
                }
            } else if (fragment != null && fragment instanceof AdministrationMainFragment) {
                fragmentManager.popBackStack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void statusOnChange(int deviceType, int deviceIOAddress) {
        // Masking with 0xff keeps only the low byte, so a sign-extended byte such as -128
        // (0xFFFFFF80) still matches case 128.
        switch (deviceType & 0xff) {
            case 128:
                // Unlike the other cases, this runs on the calling thread and sends the trigger
                // configuration command through a new TriggerAgent.
                TriggerAgent triggerAgent = new TriggerAgent();
                triggerAgent.sendTriggerConfigurationCommand();
                break;
            case 32:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The fragment is found by the tag it was added with, and only a visible
                        // one is told of the change.
                        Fragment fragment = fragmentManager.findFragmentByTag("TankRegister");
                        if (fragment != null && fragment.isVisible()) {
                            ((TankRegisterFragment) fragment).statusOnChange();
                        }
                    }
                });
                break;
            case 30:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentByTag("GeneratorHourMeter");
                        if (fragment != null && fragment.isVisible()) {
                            ((GeneratorHourMeterFragment) fragment).statusOnChange();
                        }
                    }
                });
        }
        // Every call, whatever the type, removes this listener, so a further status change is
        // received only after setStatusChangeListener registers it again.
        statusChangeAgent.unregisterStatusChangeListener(this);
    }

    @Override
    public void noticeScheduleOn() {
        // Schedule notices follow the same current-activity filter before the HVAC schedule
        // message is shown on the UI thread.
        if (this != currentActivity) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }

    /**
     * Arms the status listener that statusOnChange removes after one delivery, so it must be
     * called again before each change that should be received.
     */
    public void setStatusChangeListener() {
        statusChangeAgent.registerStatusChangeListener(this);
    }
}
