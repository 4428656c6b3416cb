/*
 * Lets the user switch the first generator entity between gasoline and propane. Each radio choice
 * is applied at once to both the shared GeneratorStatus type byte and that entity's populated
 * text. onCreate snapshots clones of the generator entities so that cancelChange can roll the edit
 * back. Pressing back opens EditEntityConfirmFragment: its onSave callback writes the whole
 * in-memory floor plan to the JSON file, its onDismiss callback restores the snapshot, and both
 * then close the dialog and leave the screen. Edits are made before any confirmation, so the
 * dialog only decides whether to keep them on disk or undo them.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.model.GeneratorStatus;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.floorplan.Metadata;
import com.elsalia.ncspdc.utilities.JsonConfigUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeneratorTypeFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {
    public static final String TAG = "GeneratorType";
    /**
     * Source of the shared GeneratorStatus that onResume reads and that the radio listener and
     * cancelChange change.
     */
    private GeneratorAgent generatorAgent;
    /**
     * Live generator entities from the floor plan, sorted; only the first one is ever edited.
     */
    private List<Entity> entityList;
    /**
     * Clones of entityList taken in onCreate before any edit, so setter calls on the live entities
     * do not reach them.
     */
    private List<Entity> recoveryList;
    private RadioGroup radioGroup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generatorAgent = new GeneratorAgent();

        entityList = new ArrayList<>();
        recoveryList = new ArrayList<>(entityList.size());

        List<Entity> generatorEntityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_GENERATOR");
        // A floor plan with no generator entities leaves both lists empty, which turns the radio
        // listener and cancelChange into no-ops.
        if (generatorEntityList.size() > 0) {
            entityList.addAll(generatorEntityList);
            for (Entity entity : entityList) {
                try {
                    // An entity whose clone fails is left out, so recoveryList can be shorter than
                    // entityList.
                    recoveryList.add((Entity) entity.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_type, container, false);

        String categoryName = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_BCM")
                .get("ID_BCM_CATEGORY_GENERATOR").getName();

        TextView title = (TextView) view.findViewById(R.id.title_area);
        // The breadcrumb reads settings title > edit > generator category name, and falls back to
        // the settings string when the floor plan gives an empty title.
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        title.setText(new StringBuilder()
                .append(mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName)
                .append(" > ")
                .append(getString(R.string.edit))
                .append(" > ")
                .append(categoryName)
                .toString());

        TextView option1 = (TextView) view.findViewById(R.id.option_name_1);
        option1.setText(getString(R.string.generator_type_gasoline));

        TextView option2 = (TextView) view.findViewById(R.id.option_name_2);
        option2.setText(getString(R.string.generator_type_propane));

        radioGroup = (RadioGroup) view.findViewById(R.id.type_group);
        // Built after onCreate has filled entityList, so the listener captures the first generator
        // entity.
        RadioButtonClickListener radioButtonClickListener = new RadioButtonClickListener();
        radioGroup.setOnCheckedChangeListener(radioButtonClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // check fires the radio listener when it changes the selection, so resuming rewrites the
        // entity's populated text to match the stored type. A type other than 0 or 1 leaves the
        // buttons as they are.
        GeneratorStatus generatorStatus = generatorAgent.getGeneratorStatus();
        byte type = generatorStatus.getType();
        // type 0 is propane, type 1 is gasoline
        if (type == 0) {
            radioGroup.check(R.id.radio_button_2);
        } else if (type == 1) {
            radioGroup.check(R.id.radio_button_1);
        }
    }

    public void onBackKeyEvent() {
        // Each back press creates and shows a new dialog under the tag that onSave and onDismiss
        // look up.
        EditEntityConfirmFragment editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
    }

    /**
     * Restores only the first generator entity, found by its IO address in the live category map.
     * An empty recoveryList restores nothing. The type comes from the restored populated
     * text compared without case, and text matching neither string leaves the type unchanged.
     */
    public void cancelChange() {
        if (recoveryList != null && !recoveryList.isEmpty()) {
            HashMap<Integer, Entity> categoryMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                    "ID_BCM_CATEGORY_GENERATOR");

            GeneratorStatus generatorStatus = generatorAgent.getGeneratorStatus();

            Entity entity = categoryMap.get(recoveryList.get(0).getIoAddress());
            entity.setOrder(recoveryList.get(0).getOrder());
            entity.setLabel(recoveryList.get(0).getLabel());
            // Only order, label and populated text are copied back; the live entity's other fields
            // stay as they are.
            entity.setPopulated(recoveryList.get(0).getPopulated());

            if (entity.getPopulated().toLowerCase().equals(getString(R.string.generator_populated_gasoline).toLowerCase())) {
                // Setting the type again keeps GeneratorStatus in step with the restored text,
                // undoing what the radio listener set.
                generatorStatus.setType((byte) 1);
            } else if (entity.getPopulated().toLowerCase().equals(getString(R.string.generator_populated_propane).toLowerCase())) {
                generatorStatus.setType((byte) 0);
            }
        }
    }

    /**
     * Replaces the floor-plan file by writing temp.json and then swapping names, and keeps the old
     * file as NCSP3FP_BACKUP.json until the write succeeds. Returns true only when every step ran
     * without an exception.
     */
    public boolean saveChange() {
        JsonConfigUtility jsonConfigUtility;
        OutputStream out = null;
        File temp = null;
        File backup = null;
        boolean isSuccess = false;

        try {
            jsonConfigUtility = new JsonConfigUtility();

            // backup original file
            backup = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json");
            // The current file is moved aside first so that a failure below can put it back.
            backup.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json"));

            // write file
            temp = new File(getActivity().getFilesDir(), "floorplan/temp.json");
            out = new FileOutputStream(temp);
            Metadata metadata = FloorPlanManager.getMetadata();
            List<Equipment> equipments = new ArrayList<>(FloorPlanManager.getEquipments().values());
            // Writes FloorPlanManager's current metadata and all of its equipments, not just the
            // generator category.
            jsonConfigUtility.writeJsonStream(out, metadata, equipments);

            // close stream
            out.close();
            // rename new file to .json
            temp.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
            // delete backup
            backup = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json");
            // Once the new file is in place, the backup is no longer needed.
            backup.delete();

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            // restore file
            try {
                // On failure the stream is closed, the backup is renamed back to NCSP3FP.json and
                // the partial temp file is removed. backup is assigned before the first rename, so
                // this restore is tried for every failure that follows.
                if (out != null) {
                    out.close();
                }
                if (backup != null) {
                    new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json")
                            .renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
                }
                if (temp != null) {
                    temp.delete();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return isSuccess;
    }

    @Override
    public void onDismiss() {
        // Rolls the entity and type back before closing. The dialog is found by tag, and the
        // screen is left only when the dialog is found.
        cancelChange();
        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment fragment = (EditEntityConfirmFragment) fragmentManager
                .findFragmentByTag("EditEntityConfirm");
        if (fragment != null) {
            fragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onSave() {
        // The save result is ignored: the dialog closes and the screen is left whether or not the
        // file was written, and false is reported to the dialog.
        saveChange();
        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment fragment = (EditEntityConfirmFragment) fragmentManager
                .findFragmentByTag("EditEntityConfirm");
        if (fragment != null) {
            fragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
        return false;
    }

    /**
     * Applies each choice at once: button 1 sets type 1 and the gasoline text, button 2 sets type
     * 0 and the propane text.
     */
    private class RadioButtonClickListener implements RadioGroup.OnCheckedChangeListener {
        private Entity entity;

        public RadioButtonClickListener() {
            // Captured once, when the listener is built; with no generator entity it stays null,
            // and choices then change neither the entity nor GeneratorStatus.
            if (entityList.size() > 0) {
                entity = entityList.get(0);
            }
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            if (entity != null) {
                GeneratorStatus generatorStatus = generatorAgent.getGeneratorStatus();
                if (checkedId == R.id.radio_button_1) {
                    generatorStatus.setType((byte) 1);
                    entity.setPopulated(getString(R.string.generator_populated_gasoline));
                } else if (checkedId == R.id.radio_button_2) {
                    generatorStatus.setType((byte) 0);
                    entity.setPopulated(getString(R.string.generator_populated_propane));
                }
            }
        }
    }
}
