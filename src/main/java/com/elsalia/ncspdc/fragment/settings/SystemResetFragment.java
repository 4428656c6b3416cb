/*
 * Offers two resets on a settings screen, each behind a confirmation dialog that the hosting
 * DecorActivity builds and styles. Confirming a floor-plan reset copies the recovery floor-plan
 * JSON over the working one and parses the copy. Confirming a factory reset deletes the working
 * file and reads the plan back from the re-initialised static FloorPlanManager. Both then push the
 * same configuration on a new background thread: trigger and tank-sensor entities of every
 * equipment whose key contains ID_EQUIPMENT_BCM, then a cleared lightDimmer preference file, then
 * the switch plates through the activity's BcmAgent. The UI thread is reached again only when an
 * exception needs the failure text shown.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class SystemResetFragment extends Fragment
{
    public static final String TAG = "SystemReset";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.system_reset, container, false);

        TextView textView;
        textView = (TextView) view.findViewById(R.id.title_area);
        // The title takes the floor plan's own name for the DC settings category and falls back to
        // the settings string when that name is empty, giving "<settings> > <reset>".
        String mainTitle = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        if (mainTitle.isEmpty()) {
            mainTitle = getString(R.string.settings);
        }
        String title = mainTitle + " > " + getString(R.string.reset);
        textView.setText(title);

        TextView textViewReset;
        textViewReset = (TextView) view.findViewById(R.id.title_floorplan);
        // Both click handlers ignore the Dialog that the reset methods return.
        textViewReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetFloorPlan();
            }
        });

        textViewReset = (TextView) view.findViewById(R.id.title_factory);
        textViewReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetFactory();
            }
        });

        return view;
    }

    /**
     * Builds the floor-plan reset dialog and wires three buttons: button1 cancels, button2 starts
     * the reset, and button3 is used only after a failure. The host activity must be a
     * DecorActivity, or the casts throw ClassCastException.
     */
    private Dialog resetFloorPlan()
    {

        final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
        ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
        ScreenKeeper screenKeeper = new ScreenKeeper();
        // Every touch on the dialog's window is also passed to a new ScreenKeeper.
        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

        final TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(getString(R.string.floorplan_reset));

        // button3 becomes the only way out after a failure, when the handler below shows it and
        // hides cancel and confirm.
        final Button dismiss = (Button) dialog.findViewById(R.id.button3);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Button cancel = (Button) dialog.findViewById(R.id.button1);
        cancel.setText(getString(R.string.passcode_delete_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        final Button confirm = (Button) dialog.findViewById(R.id.button2);
        confirm.setText(getString(R.string.confirm));
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The progress bar is found when confirm is pressed and tinted by multiplying its
                // spinner drawable with orange; only the failure path hides it again.
                final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.scan_progress);
                int orange = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
                progress.getIndeterminateDrawable().setColorFilter(orange, PorterDuff.Mode.MULTIPLY);
                progress.setVisibility(View.VISIBLE);

                new Thread(new Runnable()
                {
                    public void run() {
                        // Both streams are declared outside the try block so that finally can
                        // close whichever of them was opened.
                        FileOutputStream fos = null;
                        FileInputStream fis = null;
                        try {
                            // getActivity() runs on the worker thread; if the fragment has been
                            // detached it returns null, the NullPointerException reaches the catch
                            // block, and that block returns without touching the UI.
                            String filesDir = getActivity().getFilesDir().getAbsolutePath();
                            String strDestFilename = filesDir + "/floorplan/NCSP3FP.json";
                            String strRecoveryFilename = filesDir + "/floorplan/recovery/NCSP3FP.json";
                            File src = new File(strRecoveryFilename);
                            File dst = new File(strDestFilename);

                            // The floorplan directory is created when missing, so opening the
                            // output stream does not fail on a fresh install. A missing recovery
                            // file still throws FileNotFoundException on the next line and takes
                            // the failure path.
                            if (!dst.getParentFile().exists()) {
                                dst.getParentFile().mkdirs();
                            }
                            fis = new FileInputStream(src);
                            fos = new FileOutputStream(dst);
                            byte[] buf = new byte[512];
                            int len;
                            // read returns -1 at end of file, which ends the loop; for example, a
                            // 1300-byte file is copied as 512, 512 and 276 bytes.
                            while ((len = fis.read(buf)) > 0) {
                                fos.write(buf, 0, len);
                            }

                            // Parsing the working file before the streams are closed still sees
                            // every byte, because FileOutputStream writes straight to the file
                            // without buffering. Parsing the copy means the devices receive
                            // exactly the recovered content.
                            FloorPlanManager floorPlanManager = new FloorPlanManager();
                            FloorPlan floorPlan = floorPlanManager.parseFloorPlan(strDestFilename);
                            ConcurrentHashMap<String, Equipment> equipments = floorPlan.getEquipments();
                            // Matching is by substring, so several BCM entries are each configured
                            // in turn, in the map's unspecified iteration order.
                            for (String name : equipments.keySet()) {
                                if (name.contains("ID_EQUIPMENT_BCM")) {
                                    Equipment bcm = equipments.get(name);
                                    floorPlan.getMetadata().getVersion();
                                    HashMap<String, Category> categories = bcm.getCategories();
                                    HashMap<Integer, Entity> triggers;

                                    // A missing category or a null entity map skips that push
                                    // without failing the reset.
                                    if (categories.get("ID_BCM_CATEGORY_TRIGGER") != null) {
                                        triggers = categories.get("ID_BCM_CATEGORY_TRIGGER").getEntities();
                                        if (triggers != null) {
                                            // Send trigger
                                            TriggerAgent triggerAgent = new TriggerAgent();
                                            triggerAgent.sendTriggerConfigurationCommand(triggers);
                                            // Waits 3 s after the trigger command before the
                                            // tank-sensor command or the next BCM; an interrupt
                                            // throws InterruptedException and shows the failure
                                            // text.
                                            Thread.sleep(3000);
                                        }
                                    }

                                    if (categories.get("ID_BCM_CATEGORY_TANK_SENSOR") != null) {
                                        // The triggers variable is reused to hold the tank-sensor
                                        // entities.
                                        triggers = categories.get("ID_BCM_CATEGORY_TANK_SENSOR").getEntities();
                                        if (triggers != null) {
                                            // Send tank sensor
                                            FuelAgent fuelAgent = new FuelAgent();
                                            fuelAgent.sendTankConfigurationCommand(triggers);
                                        }
                                    }
                                }
                            }
                            // delete the saved list for dimmer
                            getActivity().getSharedPreferences("lightDimmer", 0).edit().clear().commit();

                            // reset floorplan
                            BcmAgent bcmAgent = ((DecorActivity)getActivity()).getBcmAgent();
                            // The program-name code and switch plates are staged through the
                            // static prepareSendSwitchPlates call before the activity's agent
                            // sends the switch-plate floor plan, and the shown code keeps that
                            // order.
                            byte PN = floorPlan.getProgramNameCode();
                            BcmAgent.prepareSendSwitchPlates(PN, floorPlan.getSwitchPlates());
                            bcmAgent.sendSwitchPlateFloorPlan(getActivity());
                        }
                        catch (final Exception ex)
                        {
                            // Any exception from the copy, parse, agent calls or sleep ends up
                            // here; the work done before it is not undone.
                            ex.printStackTrace();
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            // View changes must run on the main thread, so the captured dialog
                            // views are updated through runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.setVisibility(View.INVISIBLE);
                                    description.setText(activity.getString(R.string.floorplan_reset_fail));
                                    description.invalidate();
                                    // The failure layout hides the spacer, cancel and confirm and
                                    // shows only dismiss, so a failed reset cannot be confirmed
                                    // again from this dialog.
                                    dialog.findViewById(R.id.vertical_space).setVisibility(View.INVISIBLE);
                                    dismiss.setVisibility(View.VISIBLE);
                                    cancel.setVisibility(View.INVISIBLE);
                                    confirm.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        finally {
                            // Errors while closing are swallowed so that they cannot replace the
                            // outcome already reached.
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }).start();
            }
        });

        return dialog;
    }

    /**
     * Builds the factory-reset dialog with the same shell and worker-thread pattern but no dismiss
     * button. On failure only the progress bar and text change, so cancel and confirm stay visible
     * and the reset can be retried.
     */
    private Dialog resetFactory()
    {
        final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
        ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
        ScreenKeeper screenKeeper = new ScreenKeeper();
        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

        final TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(getString(R.string.factory_reset));

        final Button cancel = (Button) dialog.findViewById(R.id.button1);
        cancel.setText(getString(R.string.passcode_delete_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        final Button confirm = (Button) dialog.findViewById(R.id.button2);
        confirm.setText(getString(R.string.confirm));
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.scan_progress);
                int orange = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
                progress.getIndeterminateDrawable().setColorFilter(orange, PorterDuff.Mode.MULTIPLY);
                progress.setVisibility(View.VISIBLE);

                new Thread(new Runnable()
                {
                    public void run() {

                        try {
                            String filesDir = getActivity().getFilesDir().getAbsolutePath();
                            String strDestFilename = filesDir + "/floorplan/NCSP3FP.json";

                            FileUtility fileUtility = new FileUtility();
                            // A false result from deleteFile is turned into an exception so that
                            // it takes the same failure path as the other errors.
                            if (!fileUtility.deleteFile(strDestFilename)) {
                                throw new Exception("Delete floor plan failed.");
                            }

                            new FloorPlanManager();
                            // initManager is re-run with the working file already deleted, and
                            // getFloorPlan then supplies the plan that the loop below pushes
                            // exactly as in the floor-plan reset.
                            FloorPlanManager.initManager(getActivity());
                            FloorPlan floorPlan = FloorPlanManager.getFloorPlan();
                            ConcurrentHashMap<String, Equipment> equipments = floorPlan.getEquipments();
                            for (String name : equipments.keySet()) {
                                if (name.contains("ID_EQUIPMENT_BCM")) {
                                    Equipment bcm = equipments.get(name);
                                    floorPlan.getMetadata().getVersion();
                                    HashMap<String, Category> categories = bcm.getCategories();
                                    HashMap<Integer, Entity> triggers;

                                    if (categories.get("ID_BCM_CATEGORY_TRIGGER") != null) {
                                        triggers = categories.get("ID_BCM_CATEGORY_TRIGGER").getEntities();
                                        if (triggers != null) {
                                            // Send trigger
                                            TriggerAgent triggerAgent = new TriggerAgent();
                                            triggerAgent.sendTriggerConfigurationCommand(triggers);
                                            Thread.sleep(3000);
                                        }
                                    }

                                    if (categories.get("ID_BCM_CATEGORY_TANK_SENSOR") != null) {
                                        triggers = categories.get("ID_BCM_CATEGORY_TANK_SENSOR").getEntities();
                                        if (triggers != null) {
                                            // Send tank sensor
                                            FuelAgent fuelAgent = new FuelAgent();
                                            fuelAgent.sendTankConfigurationCommand(triggers);
                                        }
                                    }
                                }
                            }
                            // delete the saved list for dimmer
                            getActivity().getSharedPreferences("lightDimmer", 0).edit().clear().commit();

                            // reset floorplan
                            BcmAgent bcmAgent = ((DecorActivity)getActivity()).getBcmAgent();
                            byte PN = floorPlan.getProgramNameCode();
                            BcmAgent.prepareSendSwitchPlates(PN, floorPlan.getSwitchPlates());
                            bcmAgent.sendSwitchPlateFloorPlan(getActivity());
                        }
                        catch (final Exception ex)
                        {
                            // No streams are opened here, so unlike the floor-plan reset there is
                            // no finally block.
                            ex.printStackTrace();
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.setVisibility(View.INVISIBLE);
                                    description.setText(activity.getString(R.string.factory_reset_fail));
                                    description.invalidate();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        return dialog;
    }
}
