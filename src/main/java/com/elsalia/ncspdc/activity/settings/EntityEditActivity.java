/*
 * Runs the entity edit screens in settings and reacts to device messages while they are shown.
 * onCreate puts SettingEditFragment in place, and onKeyDown later hands buttons 1 and 2 to
 * whichever fragment sits in R.id.fragmentArea. From onStart until onDestroy the activity is
 * registered with alarmAgent for alarm and HVAC schedule callbacks, and with statusChangeAgent for
 * status changes. Device callbacks do nothing unless this instance is currentActivity, and their
 * dialog work is posted to the UI thread.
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
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.AlarmEditFragment;
import com.elsalia.ncspdc.fragment.settings.ChangeEntityNameFragment;
import com.elsalia.ncspdc.fragment.settings.EditEntityConfirmFragment;
import com.elsalia.ncspdc.fragment.settings.EditEntityFragment;
import com.elsalia.ncspdc.fragment.settings.GeneratorTypeFragment;
import com.elsalia.ncspdc.fragment.settings.SettingEditFragment;
import com.elsalia.ncspdc.fragment.settings.TriggerEditFragment;
import com.elsalia.ncspdc.fragment.settings.TriggerTypeFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

/**
 * This activity is for edit entity.
 */
public class EntityEditActivity extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.DeviceStatusOnChangeListener,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = EntityEditActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment;
        fragment = new SettingEditFragment();
        replaceFragment(fragment, "SettingEdit");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts until onDestroy, so an activity that is stopped but still alive keeps
        // getting callbacks; the currentActivity checks in onReceive and noticeScheduleOn keep it
        // from acting then.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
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
     * Dispatches on N2kSource and posts each case's work with runOnUiThread, because the chargers
     * show or dismiss dialogs and the callback need not arrive on the UI thread; sources other
     * than 31, 6, 10, 12 and 14 are dropped.
     */
    @Override
    public void onReceive(int N2kSource, int deviceStatusRaw,
            final byte[] deviceStatus) {
        // Only the instance held in currentActivity reacts; any other registered instance returns
        // here.
        if (this != currentActivity)
            return;

        switch (N2kSource) {
            // notification status
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flags come from bcmAgent, not from deviceStatus, and byte 1 is read
                        // below, so the array must hold at least two bytes.
                        byte[] notificationStatus = bcmAgent
                                .getNotificationData();
                        opcMessageCharger();

                        String info = getString(R.string.water_heater_fault_dialog);
                        Dialog dialog = null;
                        // When bit 0x01 of byte 1 is clear, the dialog stored under the water
                        // heater fault text is removed from AlarmAgent's shared map and closed;
                        // e.g. byte 1 = 0x08 gives 0x08 & 0x01 = 0, so this dialog closes.
                        if ((notificationStatus[1] & 0x01) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        info = getString(R.string.generator_warning_dialog);
                        // The same rule with bit 0x08 covers the generator warning dialog; byte 1
                        // = 0x09 is non-zero under both masks and leaves both dialogs open.
                        if ((notificationStatus[1] & 0x08) == 0) {
                            dialog = AlarmAgent.getDialogHashMap().remove(info);
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        clockBatteryMessageCharger();

                        // The redirect to ID_DC_HOME does not end the runnable, so the generator
                        // chargers below still run.
                        if (bcmAgent.isTravelLockAndEngaged()) {
                            WorkflowAgent.redirectToActivity(
                                    EntityEditActivity.this, "ID_DC_HOME");
                        }
                        autoGenMessageCharger();

                        checkGenMessageCharger();

                        generatorFaultFirstCodeMessageCharger();

                        generatorFaultSecondCodeMessageCharger();
                    }
                });

                break;
            // low power
            case 6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerMessageCharger(deviceStatusRaw);

                    }
                });
                break;
            // water heater fault
            case 10:
                // Only byte 1 equal to 0x01 shows the fault and forwards the message; deviceStatus
                // needs at least two bytes.
                if (deviceStatus[1] == (byte) 0x01) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waterHeaterFaultCharger();
                            bcmAgent.sendOEAlarmNotification(
                                    10, deviceStatus);
                        }
                    });
                }
                break;
            // alarm messages
            case 12:
                // Only deviceStatusRaw 1 is handled: bytes 0 to 3 go to alarmMessageCharger as
                // positions 1 to 4, so four bytes are required, and the whole array is forwarded
                // once after all four.
                switch (deviceStatusRaw) {
                    case 1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alarmMessageCharger(deviceStatus[0], 1);
                                alarmMessageCharger(deviceStatus[1], 2);
                                alarmMessageCharger(deviceStatus[2], 3);
                                alarmMessageCharger(deviceStatus[3], 4);
                                bcmAgent.sendOEAlarmNotification(
                                        12, deviceStatus);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            // generator warning
            case 14:
                // The generator warning is shown and forwarded only when byte 0 is 0x05.
                if (deviceStatus[0] == (byte) 0x05) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(
                                    14, deviceStatus);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void statusOnChange(int sender, int target) {
        // Masking keeps only the low byte, so a sender passed as a negative int still matches;
        // e.g. -128 is 0xFFFFFF80, and 0xFFFFFF80 & 0xff = 128.
        switch (sender & 0xff) {
            case 128:
                // A new TriggerAgent is created for each such change, only to send the trigger
                // configuration command.
                TriggerAgent triggerAgent = new TriggerAgent();
                triggerAgent.sendTriggerConfigurationCommand();
                break;
            case 33:
                Fragment fragment;
                // The trigger edit screen is found by tag and notified only while it is visible;
                // the cast requires the fragment under "TriggerEdit" to be a TriggerEditFragment.
                fragment = getSupportFragmentManager().findFragmentByTag(
                        "TriggerEdit");

                if (fragment != null && fragment.isVisible()) {
                    TriggerEditFragment triggerFragment = (TriggerEditFragment) fragment;
                    triggerFragment.statusOnChange();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A visible fragment of one of the listed types consumes the key by returning true; any
        // other fragment, or any other key, falls through to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_1
                || keyCode == KeyEvent.KEYCODE_BUTTON_2) {
            Fragment fragment;
            FragmentManager fragManager = getSupportFragmentManager();
            fragment = fragManager.findFragmentById(R.id.fragmentArea);
            if (fragment != null && fragment.isVisible()) {
                // The name editor closes the soft keyboard instead of leaving the screen.
                if (fragment instanceof ChangeEntityNameFragment) {
                    ((ChangeEntityNameFragment) fragment).hideInputMethod();
                    return true;
                } else if (fragment instanceof EditEntityFragment) {
                    ((EditEntityFragment) fragment).onBackKeyEvent();
                    return true;
                } else if (fragment instanceof TriggerEditFragment) {
                    ((TriggerEditFragment) fragment).onBackKeyEvent();
                    return true;
                } else if (fragment instanceof EditEntityConfirmFragment) {
                    // The confirm screen has no key handler of its own, so the key pops the back
                    // stack to the previous entry.
                    fragManager.popBackStack();
                    return true;
                } else if (fragment instanceof GeneratorTypeFragment) {
                    ((GeneratorTypeFragment) fragment).onBackKeyEvent();
                    return true;
                } else if (fragment instanceof AlarmEditFragment) {
                    ((AlarmEditFragment) fragment).onBackKeyEvent();
                    return true;
                }else if (fragment instanceof TriggerTypeFragment) {
                    fragManager.popBackStack();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void noticeScheduleOn() {
        if (this != currentActivity)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });

    }
}
