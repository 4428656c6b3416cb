/*
 * Builds the administration settings screen and wires its controls: wiping app data, exporting the
 * system log, opening the hour-meter and tank screens, and two checkboxes for primary mode and
 * enter detection. onCreateView inflates the layout and binds the views. onActivityCreated then
 * takes the BCM and preference agents from the host AdministrationActivity and fills the
 * checkboxes, so savePrimary and saveEnterDetection depend on both having run. The log export and
 * the data wipe each run on a new plain thread and post their results back with runOnUiThread,
 * because only the UI thread may touch the dialog views. The wipe is a fixed chain of steps that
 * stops at the first exception and shows a failure message.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.dc.SystemLog;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;
import com.elsalia.ncspdc.activity.settings.DcWifiManager;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.BluetoothAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.dao.ScheduleDBHelper;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class AdministrationMainFragment extends Fragment {

    public static final String TAG = "AdministrationMain";
    /**
     * Both agents are taken from the host activity in onActivityCreated and stay null until then;
     * savePrimary uses both, so it must not run earlier.
     */
    private DCPreferenceAgent dcPreferenceAgent;
    private BcmAgent bcmAgent;
    /**
     * Bound in onCreateView and read by savePrimary and saveEnterDetection, which store their
     * checked state in preferences.
     */
    private CheckBox primaryCheck;
    private CheckBox enterDetection;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.administration_main, container, false);
        TextView title = (TextView) result.findViewById(R.id.title_area);
        final String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // When the floor plan gives no title name, the settings string is used instead, so the
        // header reads as that string, then " > ", then the administration string.
        title.setText((titleName.isEmpty() ? getString(R.string.settings) : titleName)
                + " > " + getString(R.string.administration));

        SquareButton deleteAppData = (SquareButton) result.findViewById(R.id.app_data);
        deleteAppData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDeleteAppDataDialog();
            }
        });

        SquareButton exportLogFile = (SquareButton) result.findViewById(R.id.log_file);
        exportLogFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export dialog uses one layout in two phases: button1 is the interrupt
                // control while the export runs, and button2 is the dismiss control once a result
                // arrives.
                final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.upload_message, 3);
                ScreenKeeper dialogScreenKeeper = new ScreenKeeper();
                dialog.getWindow().getDecorView().setOnTouchListener(dialogScreenKeeper);

                final TextView description = (TextView) dialog.findViewById(R.id.description);
                description.setText(getString(R.string.exporting));

                // The interrupt flag is cleared before each export starts, so a press from an
                // earlier run cannot end this one; in this class only the interrupt button below
                // sets it again.
                SystemLog.setInterruptExport(false);
                final Button interruptBtn = (Button) dialog.findViewById(R.id.button1);
                interruptBtn.setVisibility(View.VISIBLE);
                interruptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the text changes on interrupt; the buttons and spinner stay as they
                        // are until the export reports a result through the listener.
                        description.setText(getString(R.string.wait));
                        SystemLog.setInterruptExport(true);
                    }
                });

                View splitLine = dialog.findViewById(R.id.horizontal_space_2);
                splitLine.setVisibility(View.VISIBLE);

                final Button dismissBtn = (Button) dialog.findViewById(R.id.button2);
                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.scan_progress);
                int circleColor = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
                // MULTIPLY tints the spinner's indeterminate drawable with the orange color; the
                // wipe dialog below does the same.
                progress.getIndeterminateDrawable().setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);
                progress.setVisibility(View.VISIBLE);

                SystemLog.ExportListener listener = new SystemLog.ExportListener() {
                    @Override
                    public void exportResult(final int ecode) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Codes 0 and 3 both show the finished text, 1 means the log file
                                // does not exist and 2 means failure; any other code keeps the
                                // current text but still swaps the buttons below.
                                switch (ecode) {
                                    case 0:
                                    case 3:
                                        description.setText(getString(R.string.export_log_finish));
                                        break;
                                    case 1:
                                        description.setText(getString(R.string.export_log_file_not_exist));
                                        break;
                                    case 2:
                                        description.setText(getString(R.string.export_log_fail));
                                        break;
                                    default:
                                        break;
                                }

                                // Whatever the code, the dialog ends in the same state: dismiss
                                // shown, interrupt and spinner hidden, so the user can always
                                // close it.
                                dismissBtn.setVisibility(View.VISIBLE);
                                interruptBtn.setVisibility(View.INVISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                };

                // ExportLogfile runs on its own thread so the UI stays responsive; the listener
                // above is the only way its result reaches the dialog.
                new Thread() {
                    @Override
                    public void run() {
                        SystemLog.ExportLogfile(listener);
                    }
                }.start();
            }
        });

        // This button and the tanks view below each open a sub-screen by replacing this fragment
        // through the host DecorActivity.
        SquareButton hourMeter = (SquareButton) result.findViewById(R.id.generator_hour_meter);
        hourMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DecorActivity) getActivity()).replaceFragment(
                        new GeneratorHourMeterFragment(), "GeneratorHourMeter", true);
            }
        });

        View tank = result.findViewById(R.id.tanks);
        tank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DecorActivity) getActivity()).replaceFragment(
                        new TankRegisterFragment(), "TankRegister", true);
            }
        });

        // Only bound here; their stored values are loaded in onActivityCreated, once the
        // preference agent is available.
        primaryCheck = (CheckBox) result.findViewById(R.id.primary);
        enterDetection = (CheckBox) result.findViewById(R.id.enter_detection);
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AdministrationActivity, otherwise these casts throw.
        bcmAgent = ((AdministrationActivity) getActivity()).getBcmAgent();
        dcPreferenceAgent = ((AdministrationActivity) getActivity()).getDcPreferenceAgent();
        // The stored values are set before the listener is attached, so restoring them does not
        // send an enter-detection command to the BCM.
        primaryCheck.setChecked(dcPreferenceAgent.loadPrimary(getActivity()));
        enterDetection.setChecked(dcPreferenceAgent.loadEnterDetection(getActivity()));
        enterDetection.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle goes to the BCM at once; storing it in preferences is left to
                // saveEnterDetection.
                bcmAgent.setEnterDetection(isChecked);
            }
        });
    }

    /**
     * Stores the primary checkbox, then reads the stored value back; when it is primary, the
     * switch plate gets the passcode if one exists and its passcode time is above 0, otherwise the
     * switch-plate passcode is disabled. When it is not primary, nothing is sent to the BCM.
     */
    public void savePrimary() {
        Activity activity = getActivity();
        dcPreferenceAgent.savePrimary(activity, primaryCheck.isChecked());
        if (dcPreferenceAgent.loadPrimary(activity)) {
            PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
            // Both conditions must hold: a stored passcode with a passcode time of 0 still leads
            // to disabling.
            if (passcodeKeeper.getPasscodeTime(activity) > 0 &&
                passcodeKeeper.hasPasscode(activity)) {
                String passcode = passcodeKeeper.getPasscode(activity);
                bcmAgent.sendSwitchPlatePasscode(passcode);
            } else {
                bcmAgent.disableSwitchPlatePasscode();
            }
        }
    }

    /**
     * Only persists the value; the BCM already received it when the box was toggled.
     */
    public void saveEnterDetection() {
        dcPreferenceAgent.saveEnterDetection(getActivity(), enterDetection.isChecked());
    }

    /**
     * Builds the confirmation dialog for wiping app data; nothing is deleted until confirm is
     * pressed, and cancel just dismisses.
     */
    private Dialog createDeleteAppDataDialog() {
        final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
        ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
        ScreenKeeper dialogScreenKeeper = new ScreenKeeper();
        dialog.getWindow().getDecorView().setOnTouchListener(dialogScreenKeeper);

        final TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(getString(R.string.app_data_delete));

        final Button cancel = (Button) dialog.findViewById(R.id.button1);
        cancel.setText(getString(R.string.app_delete_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button confirm = (Button) dialog.findViewById(R.id.button2);
        confirm.setText(getString(R.string.confirm));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner appears only once the wipe is confirmed, and runs while the worker
                // thread below is busy.
                final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.scan_progress);
                int circleColor = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
                progress.getIndeterminateDrawable().setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);
                progress.setVisibility(View.VISIBLE);

                // All wipe steps run on one new thread in a fixed order; any exception, including
                // a failed file deletion, skips the remaining steps and goes to the catch below.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // clear schedule record
                            ScheduleDBHelper scheduleDBHelper = new ScheduleDBHelper(getContext());
                            scheduleDBHelper.clearScheduleRecord();

                            // delete floor plan(json) file
                            String filesDir = getActivity().getFilesDir().getAbsolutePath();
                            String filePath = filesDir + "/floorplan/NCSP3FP.json";
                            String filePathRecovery = filesDir + "/floorplan/recovery/NCSP3FP.json";
                            FileUtility fileUtility = new FileUtility();

                            // Either file failing to delete aborts the wipe, so the schedule
                            // records may already be cleared while preferences, Wi-Fi and
                            // Bluetooth stay untouched.
                            if (!fileUtility.deleteFile(filePath)) {
                                throw new Exception("Delete floor plan failed!");
                            }
                            if (!fileUtility.deleteFile(filePathRecovery)) {
                                throw new Exception("Delete floor plan failed!");
                            }

                            // reload floor plan to get BCM equipment list
                            FloorPlanManager floorPlanManager = new FloorPlanManager();
                            // The floor plan is reloaded after its files are deleted, and BCM
                            // equipment is picked out by keys containing ID_EQUIPMENT_BCM.
                            floorPlanManager.initManager(getActivity());
                            FloorPlan floorPlan = floorPlanManager.getFloorPlan();
                            ConcurrentHashMap<String, Equipment> equipments = floorPlan.getEquipments();
                            for (String key : equipments.keySet()) {
                                if (key.contains("ID_EQUIPMENT_BCM")) {
                                    // send trigger configuration commands
                                    Equipment currentBCM = equipments.get(key);
                                    final HashMap<String, Category> categories = currentBCM.getCategories();
                                    // A BCM with no trigger or tank-sensor category, or with null
                                    // entities for one, skips that command and moves on.
                                    if (categories.get("ID_BCM_CATEGORY_TRIGGER") != null) {
                                        HashMap<Integer, Entity> triggers = categories.get("ID_BCM_CATEGORY_TRIGGER").getEntities();
                                        if (triggers != null) {
                                            TriggerAgent triggerAgent = new TriggerAgent();
                                            triggerAgent.sendTriggerConfigurationCommand(triggers);
                                            // Waits 3000 ms after the trigger commands before any
                                            // tank commands for the same BCM are sent.
                                            Thread.sleep(3000);
                                        }
                                    }
                                    if (categories.get("ID_BCM_CATEGORY_TANK_SENSOR") != null) {
                                        // send tank configuration commands
                                        HashMap<Integer, Entity> tanks = categories.get("ID_BCM_CATEGORY_TANK_SENSOR").getEntities();
                                        if (tanks != null) {
                                            FuelAgent fuelAgent = new FuelAgent();
                                            fuelAgent.sendTankConfigurationCommand(tanks);
                                        }
                                    }
                                }
                            }

                            // delete all shared preference records
                            DCApplication dcApplication = (DCApplication) getActivity().getApplication();
                            // Preferences are cleared only after every BCM has been sent its
                            // configuration commands.
                            dcApplication.clearAllSharedPreferenceRecord();

                            // disconnect wifi and wait until notified
                            Looper.prepare();
                            DcWifiManager wifiManager = new DcWifiManager();
                            WifiManager wifiNativeManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                            // wait() requires holding the monitor of wifiManager, and blocks this
                            // thread with no timeout until something calls notify on that same
                            // object, so Bluetooth unpairing and the restart only follow after
                            // that.
                            synchronized (wifiManager) {
                                wifiManager.disconnectWiFi(wifiNativeManager);
                                wifiManager.wait();
                            }

                            // unpair all bluetooth devices
                            BluetoothAgent bluetoothAgent = new BluetoothAgent();
                            bluetoothAgent.unpairAllDevice();

                            // restart app
                            WorkflowAgent.restartApp(getActivity());

                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A detached fragment has no activity, so in that case the failure is
                            // only printed and no message is shown.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the activity captured above for the string, so the
                                    // runnable does not rely on the fragment still being attached
                                    // when it runs.
                                    description.setText(activity.getString(R.string.app_data_delete_fail));
                                    description.invalidate();
                                }
                            });
                        }
                    }
                }.start();
            }
        });
        return dialog;
    }

}
