/*
 * Edits the populated type of one trigger entity, picked by category id and io address, choosing
 * between latch and momentary. The arguments are read in onAttach so onCreate can use the category
 * id to load the entity map. onResume checks the radio button that matches the trigger agent's
 * populated code. A click writes the matching populated text onto the entity and returns to the
 * previous screen; the trigger itself changes only when TriggerEditFragment saves.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.model.Trigger;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class TriggerTypeFragment extends Fragment {

    public static final String TAG = "TriggerType";
    private static final String CATEGORY_ID = "categoryId";
    private static final String IO_ADDRESS = "io_address";
    /**
     * Entities of the chosen category, keyed by io address.
     */
    private HashMap<Integer, Entity> entityMap;

    private RadioGroup radioGroup;
    private TriggerAgent triggerAgent;
    private String categoryId;
    private int ioAddress;

    /**
     * Packs the category id and io address into the arguments, which onAttach reads back.
     */
    public static TriggerTypeFragment newInstance(String categoryId, int ioAddress) {
        TriggerTypeFragment triggerTypeFragment = new TriggerTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_ID, categoryId);
        bundle.putInt(IO_ADDRESS, ioAddress);
        triggerTypeFragment.setArguments(bundle);
        return triggerTypeFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here so both values are ready before onCreate runs.
        categoryId = getArguments().getString(CATEGORY_ID);
        ioAddress = getArguments().getInt(IO_ADDRESS);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        triggerAgent = new TriggerAgent();
        entityMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                categoryId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_type, container, false);
        TextView title = view.findViewById(R.id.title_area);
        // The title uses the fixed trigger category name rather than categoryId.
        String categoryName = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_BCM")
                .get("ID_BCM_CATEGORY_TRIGGER").getName();
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC",
                "ID_DC_CATEGORY_SETTINGS");
        title.setText(new StringBuilder().append(mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName)
                .append(" > ").append(getString(R.string.edit)).append(" > ").append(categoryName));

        TextView option1 = view.findViewById(R.id.option_name_1);
        option1.setText(getString(R.string.latch_mode));

        TextView option2 = view.findViewById(R.id.option_name_2);
        option2.setText(getString(R.string.momentary_mode));

        radioGroup = view.findViewById(R.id.type_group);

        RadioButton radioButton1 = view.findViewById(R.id.radio_button_1);
        RadioButton radioButton2 = view.findViewById(R.id.radio_button_2);


        RadioButtonClickListener radioButtonClickListener = new RadioButtonClickListener();

        radioButton1.setOnClickListener(radioButtonClickListener);
        radioButton2.setOnClickListener(radioButtonClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing entity leaves the selection untouched.
        Entity entity = entityMap.get(ioAddress);
        if (entity == null) {
            return;
        }
        ConcurrentHashMap<Integer, Trigger> triggerMap = triggerAgent.getTriggerHashMap();

        Trigger trigger = triggerMap.get(entity.getIoAddress());
        // The selection follows the trigger's stored code, not the entity's populated text; any
        // other code leaves the group as it is.
        int type = trigger.getPopulatedCode();
        if (type == Trigger.POPULATED_CODE_LATCH) {
            radioGroup.check(R.id.radio_button_1);
        } else if (type == Trigger.POPULATED_CODE_MOMENTARY) {
            radioGroup.check(R.id.radio_button_2);
        }
    }

    /**
     * Sets the entity's populated text, which TriggerEditFragment.saveChange later maps to a
     * trigger code, then pops back to the edit list; nothing happens if the entity is missing.
     */
    private class RadioButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Entity entity = entityMap.get(ioAddress);

            if (entity != null) {
                if (v.getId() == R.id.radio_button_1) {
                    entity.setPopulated(getString(R.string.latch_populated));
                } else if (v.getId() == R.id.radio_button_2) {
                    entity.setPopulated(getString(R.string.momentary_populated));
                }
                getFragmentManager().popBackStack();
            }
        }
    }
}
