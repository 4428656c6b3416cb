/*
 * Hosts the software settings pages: it shows the OTA update page when launched with the
 * download-complete extra and otherwise shows SystemSoftwareFragment. Like the other settings
 * activities it creates an AlarmAgent in onCreate, registers on it and on statusChangeAgent in
 * onStart, and drops those registrations in onDestroy. Alarm frames become messages only while
 * this is currentActivity. Device status changes are forwarded to the BCM page, answered with
 * trigger or floor plan commands, and the locale path ends in saveChange, which saves preferences
 * and restarts the app. OTA notices and download progress reach only the software page or OTA page
 * when it is visible. Unlike PasscodeActivity, the alarm status branch here has no travel-lock
 * redirect.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.OTAUpdateFragment;
import com.elsalia.ncspdc.fragment.settings.SoftwareBCMFragment;
import com.elsalia.ncspdc.fragment.settings.SystemSoftwareFragment;
import com.elsalia.ncspdc.listener.LocaleChangeListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.Locale;

public class SoftwareActivity extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.DeviceStatusOnChangeListener, DeviceStatusRecord.HvacScheduleStatusReceiver, LocaleChangeListener {
    public static final String USB_PATH = "/mnt/media_rw/udisk";
    /**
     * Tag for the default SystemSoftwareFragment; the OTA page uses its own "OTAUpdate" tag.
     */
    private final String TAG = "SystemSoftware";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alarmAgent = new AlarmAgent();

        Fragment fragment;
        Intent intent = getIntent();
        // The extra's key is the ota_all_download_complete string resource; a missing extra reads
        // as false, so a plain launch opens SystemSoftwareFragment.
        boolean isMatch = intent.getBooleanExtra(getString(R.string.ota_all_download_complete), false);
        if (isMatch) {
            fragment = new OTAUpdateFragment();
            replaceFragment(fragment, "OTAUpdate");
        } else {
            fragment = new SystemSoftwareFragment();
            replaceFragment(fragment, TAG);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        // Unlike the alarm receivers, statusOnChange has no currentActivity check, so status
        // changes are handled even while another activity is in front until onDestroy.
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
     * Reads data[1] in type 10 and data[0..3] in type 12, so frames of those types must be long
     * enough; unlisted types are ignored.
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
                        // Bit 0x01 of byte 1 guards the water heater dialog and bit 0x08 the
                        // generator dialog; each dialog is dismissed only when its bit is clear.
                        // For example, a byte of 0x01 closes only the generator dialog.
                        byte[] notificationStatus = bcmAgent.getNotificationData();
                        opcMessageCharger();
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
    public void statusOnChange(int deviceType, int deviceIOAddress) {
        // The whole dispatch runs on the main thread because the branches touch fragments.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the low byte picks the branch: 0x128 (296) & 0xFF is 0x28, so it lands in
                // case 40, while the fragment in case 16 still receives the unmasked deviceType.
                int type = (deviceType & 0xFF);
                switch (type) {
                    case 16:
                    {
                        // Forwarded only when the BCM page is what fragmentArea currently holds;
                        // on any other page the change is dropped.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
                        if (fragment != null) {
                            if (fragment instanceof SoftwareBCMFragment) {
                                ((SoftwareBCMFragment) fragment).statusOnChange(deviceType, deviceIOAddress);
                            }
                        }
                    }
                    break;
                    case 128:
                    {
                        // Send trigger information
                        TriggerAgent triggerAgent = new TriggerAgent();
                        triggerAgent.sendTriggerConfigurationCommand();
                    }
                    break;
                    case 40:
                    {
                        // Already on the main thread, so this second post only delays the work
                        // until the current runnable has finished.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is set before the send so it is in place by the
                                // time the floor plan command runs.
                                bcmAgent.setLocaleChangeListener(SoftwareActivity.this);
                                bcmAgent.sendSwitchPlateFloorPlan(SoftwareActivity.this);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            // Pops only when a visible fragment other than SystemSoftwareFragment is shown and the
            // back stack is non-empty; otherwise control falls through to default handling, which
            // on the software page leaves the activity.
            case 189:
                FragmentManager fragManager = getSupportFragmentManager();
                Fragment fragment = fragManager.findFragmentById(R.id.fragmentArea);
                if(fragment == null){
                    return super.onKeyDown(keyCode, event);
                }
                if(fragment.isVisible() &&
                   !(fragment instanceof SystemSoftwareFragment)){
                    if(fragManager.getBackStackEntryCount() > 0){
                        fragManager.popBackStack();
                        return true;
                    }
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Posts the HVAC schedule message only while this is the front activity.
     */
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

    @Override
    public void updateNotice() {
        // Kept final so the posted runnable can use the same fragment that passed the checks.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
        if(fragment == null){
            return;
        }

        // On any page other than the visible SystemSoftwareFragment, even the base class update is
        // skipped.
        if(fragment.isVisible() && (fragment instanceof SystemSoftwareFragment)){
            super.updateNotice();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((SystemSoftwareFragment)fragment).setOTATitle(fragment.getView());
                }
            });
        }
    }

    @Override
    public void downloadStatusOnChange(byte resultCode, String extraData) {
        // The base class handles the result first; only extraData is passed on, and resultCode is
        // not forwarded to the fragment.
        super.downloadStatusOnChange(resultCode, extraData);

        final String detail = extraData;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress reaches the OTA page only when it exists, is an OTAUpdateFragment and
                // is visible; each failed check returns quietly.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
                if(fragment == null){
                    return;
                }

                if(!(fragment instanceof OTAUpdateFragment)){
                    return;
                }

                if(!fragment.isVisible()){
                    return;
                }

                OTAUpdateFragment otaUpdateFragment = (OTAUpdateFragment) fragment;
                otaUpdateFragment.downloadStatusOnChange(detail);
            }
        });
    }

    @Override
    public void saveChange() {

        //读取原本floor plan语言
        try{
            String interiorPath = getFilesDir().getAbsolutePath();
            // The floor plan file sits in the app's private files directory under floorplan/.
            String strDestFilename = interiorPath + "/floorplan/NCSP3FP.json";

            //解析floor plan
            FloorPlanManager floorPlanManager = new FloorPlanManager();
            FloorPlan floorPlan = floorPlanManager.parseFloorPlan(strDestFilename);
            // English is the fallback: the language is compared case-insensitively, so "French"
            // maps to Locale.FRENCH, and any other value, such as "english", stays Locale.ENGLISH.
            Locale oldLocale = Locale.ENGLISH;
            String language = floorPlan.getMetadata().getLanguage();
            if("french".equals(language.toLowerCase())){
                oldLocale = Locale.FRENCH;
            }

            //保存修改
            DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
            // Receives the floor plan's language from before the change, not the new one.
            dcPreferenceAgent.saveChange(oldLocale);
        }catch (Exception e){
            e.printStackTrace();
        }finally {

            //重启App
            WorkflowAgent.restartApp(this);
        }
    }
}
