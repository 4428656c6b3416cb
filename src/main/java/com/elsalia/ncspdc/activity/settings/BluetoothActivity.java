/*
 * Hosts the Bluetooth settings screens, starting with SettingBluetoothFragment, and on API 23 and
 * above first asks for any missing Bluetooth and location permissions. While it is the current
 * activity, it handles alarm events and HVAC schedule notices from alarmAgent and posts the dialog
 * work to the UI thread. Receivers are registered in onStart and removed in onDestroy. Key 189
 * pops the back stack when a device list or status fragment fills the fragment area.
 */
package com.elsalia.ncspdc.activity.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.BluetoothDevicesFragment;
import com.elsalia.ncspdc.fragment.settings.BluetoothStatusFragment;
import com.elsalia.ncspdc.fragment.settings.SettingBluetoothFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class BluetoothActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.HvacScheduleStatusReceiver {

    private final String TAG = "BluetoothActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission checks exist only from API 23; on older versions permissions are
        // granted at install, so the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestWiFiPermissions();
        }

        // The permission request does not block, so the first fragment is placed at once, before
        // the user answers.
        Fragment fragment = new SettingBluetoothFragment();
        replaceFragment(fragment, "SettingBluetoothFragment");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are removed in onDestroy, not onStop, so callbacks can reach a stopped
        // activity; the currentActivity check in each callback filters them out.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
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
    }

    @Override
    public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
        // Alarm events are dropped unless this instance is currentActivity.
        if (this != currentActivity) {
            return;
        }

        // Device types not listed have no effect; each listed case runs its dialog work on the UI
        // thread.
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
                        // These bytes are read when the runnable runs, so they are whatever
                        // bcmAgent holds at that point, and index 1 must exist.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        opcMessageCharger();
                        // For example, notificationStatus[1] = 0x01 keeps the water heater dialog,
                        // but because bit 0x08 is clear it removes the generator warning dialog
                        // from the shared map and dismisses it.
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
                        // The redirect does not end the pass; the auto-gen, check-gen and
                        // generator fault chargers below still run.
                        if(bcmAgent.isTravelLockAndEngaged()){
                            WorkflowAgent.redirectToActivity(BluetoothActivity.this, "ID_DC_HOME");
                        }
                        autoGenMessageCharger();
                        checkGenMessageCharger();
                        generatorFaultFirstCodeMessageCharger();
                        generatorFaultSecondCodeMessageCharger();
                    }
                });
                break;
            case 10:
                // Only data[1] equal to 0x01 shows the water heater fault and forwards the raw
                // event, so data needs two or more bytes.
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
                // A first byte other than 0x05 leaves this type without any dialog or forwarded
                // notification.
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
                // Only IO address 1 is handled, and data[0] to data[3] map to alarm positions 1 to
                // 4, so the array needs at least four bytes.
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

    /**
     * The annotation matches the API 23 guard in onCreate, since checkSelfPermission and
     * requestPermissions on an Activity exist only from that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestWiFiPermissions() {
        // Missing permissions are gathered and requested together in one call, since only one
        // request can be pending at a time. The result lists each permission with its grant.
        List<String> missing = new ArrayList<>();
        // Each of the four permissions is tested on its own, so only those not yet granted are
        // asked for. For example, with only BLUETOOTH granted, the request lists the other three.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH);
        }
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Nothing is requested when all four are already granted; the request uses code 0.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only key 189 is intercepted. The device list and status fragments are popped off the
        // back stack and the key is consumed, while any other fragment, including
        // SettingBluetoothFragment, gets default handling.
        if (keyCode == 189) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentArea);
            if (fragment != null && fragment instanceof BluetoothDevicesFragment || fragment instanceof BluetoothStatusFragment) {
                fragmentManager.popBackStack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void noticeScheduleOn() {
        // Schedule notices use the same current-activity filter and show the HVAC schedule message
        // on the UI thread.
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

}
