/*
 * Lets the user reorder, rename and retype the trigger entities of one floor-plan category, then
 * either roll the edits back or commit them. onCreate snapshots the entities as clones, and
 * onCreateView builds one row per entity in pages of six rows, stepped by scroll buttons. Touch
 * and click listeners swap rows or open the name and type editors. Backing out shows a confirm
 * dialog: dismissing restores the clones, while saving pushes populated codes to the trigger agent
 * and sets a flag so that statusOnChange then rewrites the floor-plan JSON file and closes the
 * screen.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.Trigger;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.floorplan.Metadata;
import com.elsalia.ncspdc.utilities.JsonConfigUtility;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.LockableScrollView;
import com.elsalia.ncspdc.view.SquareButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the confirm dialog's listener: onDismiss discards the edits and onSave commits them.
 */
public class TriggerEditFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {

    public static final String TAG = "TriggerEdit";

    /**
     * Set by saveChange; statusOnChange writes the configuration file only once this is true.
     */
    private boolean quit;
    /**
     * Entities in display order; refreshEntityName labels layout child i from entityList.get(i),
     * and row swaps reorder this list.
     */
    private List<Entity> entityList;
    /**
     * Clones taken in onCreate, which cancelChange uses to restore order, label and populated
     * values; an entity whose clone throws is left out of this list.
     */
    private List<Entity> recoveryList;
    private TriggerAgent triggerAgent;
    /**
     * Holds the dialog opened by onBackKeyEvent so that onDismiss and statusOnChange can close it;
     * it is null until the back key is handled.
     */
    private EditEntityConfirmFragment editEntityConfirmFragment;
    private LockableScrollView lockableScrollView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        triggerAgent = new TriggerAgent();

        entityList = new ArrayList<>();
        entityList.addAll(FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_TRIGGER"));

        recoveryList = new ArrayList<>(entityList.size());

        for (final Entity entity : entityList) {
            try {
                recoveryList.add((Entity) entity.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editable_fragment, container, false);

        String categoryName = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_BCM")
                .get("ID_BCM_CATEGORY_TRIGGER").getName();
        TextView title = view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC",
                "ID_DC_CATEGORY_SETTINGS");
        title.setText(new StringBuilder().append(mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName)
                .append(" > ").append(getString(R.string.edit)).append(" > ").append(categoryName));

        LinearLayout linearLayout = view.findViewById(R.id.linear_layout);

        lockableScrollView = view.findViewById(R.id.scrollView);
        // disable scrolls
        lockableScrollView.setScrollingEnabled(false);
        int entitySize = entityList.size();

        Resources resources = getResources();
        // More than six rows need paging: a right margin makes room for the scroll controller,
        // which is shown only in this case.
        if (entitySize > 6) {
            int margin = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
            params.setMargins(0, 0, margin, 0);

            LinearLayout controller = view.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);
            SquareButton scrollUp = view.findViewById(R.id.scrollup);
            scrollUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentY = lockableScrollView.getScrollY();
                    // One step is one page of six row heights; e.g. a down press at scrollY 0
                    // targets the first row of page two.
                    int move = currentY - getPageOffset();
                    lockableScrollView.scrollTo(0, move);
                }
            });

            SquareButton scrollDown = view.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentY = lockableScrollView.getScrollY();
                    int move = currentY + getPageOffset();
                    lockableScrollView.scrollTo(0, move);
                }
            });
        } else {
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }

        // Pages of six rows, rounded up: 8 entities give ceil(8/6) = 2 pages, 6 give 1 page, and 0
        // give 0 pages.
        int totalPage = (int) Math.ceil((float) entitySize / (float) 6);

        WidgetFactory factory = new WidgetFactory(getContext());

        int buttonWidth = (int) resources.getDimension(R.dimen.square_button_width);
        int buttonHeight = (int) resources.getDimension(R.dimen.square_button_height);
        Activity activity = getActivity();
        PositionListener positionListener = new PositionListener();
        TextViewClickListener textViewClickListener = new TextViewClickListener();
        TypeButtonListener typeButtonListener = new TypeButtonListener();

        for (int i = 0; i < entitySize; i++) {
            // create button area
            final Entity entity = entityList.get(i);

            // Each row's up and down ids are derived from the entity's io address, so the lookups
            // below find that row's own buttons.
            ViewGroup buttonArea = (ViewGroup) createButtonArea(factory, entity, activity, buttonWidth, buttonHeight);
            int upButtonId = Light.generateButtonId(entity.getIoAddress(), 0);
            int downButtonId = Light.generateButtonId(entity.getIoAddress(), 1);

            SquareButton upButton = buttonArea.findViewById(upButtonId);
            // Not clickable, so rows move only through the touch listener when the finger is
            // released.
            upButton.setClickable(false);
            upButton.setOnTouchListener(positionListener);

            SquareButton downButton = buttonArea.findViewById(downButtonId);
            downButton.setClickable(false);
            downButton.setOnTouchListener(positionListener);

            TextView label = buttonArea.findViewById(android.R.id.text1);
            label.setOnClickListener(textViewClickListener);

            // no underline on the last row of each page and on the last entry
            if (i % 6 != 5 && i != (entitySize - 1)) {
                // For example, with 8 entries the rows at indexes 5 and 7 get no underline.
                buttonArea.setBackgroundResource(R.drawable.underline);
            }

            // The type button is added into the same row; its io-address tag tells the listener
            // which entity's type editor to open.
            View typeButton = createTypeButton(factory, entity, activity, buttonWidth, buttonHeight);
            typeButton.setOnClickListener(typeButtonListener);
            buttonArea.addView(typeButton);
            linearLayout.addView(buttonArea);
        }

        // A spacer fills out the last page so that a full-page scroll still aligns: 8 entities
        // leave 2*6-8 = 4 empty rows, so the spacer is four row heights tall.
        if (entitySize < totalPage * 6) {
            View view1 = new View(getActivity());
            int hidden = totalPage * 6 - entityList.size();
            int height = hidden * (int) getResources().getDimension(R.dimen.square_button_container_height);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            view1.setLayoutParams(params);
            // The spacer is a plain View, not a ViewGroup, so refreshEntityName skips it.
            linearLayout.addView(view1);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are not set when the rows are built; this fills them in and re-reads them from
        // entityList each time the screen resumes, including after returning from the name or type
        // editor.
        refreshEntityName();
    }

    /**
     * Builds one row: a vertically centred label on the left, the up button against the right
     * edge, and the down button to its left. The label is tagged with the io address. Both arrow
     * buttons are tagged with generateButtonId(order, 0), which PositionListener turns back into a
     * row index.
     */
    public View createButtonArea(WidgetFactory factory, Entity entity,
                                 Activity activity, int buttonWidth, int buttonHeight) {
        Resources resources = activity.getResources();

        // create button area
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.square_button_container_height));

        RelativeLayout buttonArea = new RelativeLayout(activity);
        buttonArea.setLayoutParams(params);

        // create title
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        TextView textView = factory.createTextView(titleLayoutParams,
                R.dimen.activity_content_title_textsize, android.R.id.text1);
        // set entity io address in textview
        textView.setTag(entity.getIoAddress());
        // set button gap
        int buttonGap = (int) getResources().getDimension(R.dimen.light_page_controller_gap);
        // create up button
        SquareButton upButton = new SquareButton(activity);
        RelativeLayout.LayoutParams upLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        upLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        upLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        upButton.setLayoutParams(upLayoutParams);
        upButton.setSwitchType(resources.getInteger(R.integer.up));
        // The id must be set here, before the down button's LEFT_OF rule reads upButton.getId().
        upButton.setId(Light.generateButtonId(entity.getIoAddress(), 0));
        upButton.setTag(Light.generateButtonId(entity.getOrder(), 0));

        upButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));
        SquareButton downButton = new SquareButton(activity);
        RelativeLayout.LayoutParams downLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        downLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        downLayoutParams.addRule(RelativeLayout.LEFT_OF, upButton.getId());
        // The right margin leaves one gap between the down and up buttons.
        downLayoutParams.setMargins(0, 0, buttonGap, 0);
        downButton.setLayoutParams(downLayoutParams);
        downButton.setSwitchType(resources.getInteger(R.integer.down));
        downButton.setId(Light.generateButtonId(entity.getIoAddress(), 1));
        downButton.setTag(Light.generateButtonId(entity.getOrder(), 0));
        downButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        buttonArea.addView(textView);
        buttonArea.addView(upButton);
        buttonArea.addView(downButton);

        return buttonArea;
    }

    /**
     * Builds the type button, right-aligned but pushed left by two button widths plus three gaps
     * so that it sits beside the down button. Every row reuses android.R.id.button1, so lookups
     * must be scoped to a single row.
     */
    public View createTypeButton(WidgetFactory factory, Entity entity,
                                 Activity activity, int buttonWidth, int buttonHeight) {
        int buttonGap = (int) getResources().getDimension(R.dimen.light_page_controller_gap);

        SquareButton typeButton = new SquareButton(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        layoutParams.setMargins(0, 0, 2 * buttonWidth + 3 * buttonGap, 0);
        typeButton.setLayoutParams(layoutParams);
        typeButton.setIconName(getString(R.string.entity_trigger_type));
        typeButton.setTag(entity.getIoAddress());
        typeButton.setId(android.R.id.button1);

        typeButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));
        return typeButton;
    }

    /**
     * Height of one page is six row heights, the same page size used for underlines and the
     * spacer.
     */
    private int getPageOffset() {
        return (int) getResources().getDimension(R.dimen.square_button_container_height) * 6;
    }

    /**
     * when user click the back key, ask if user need to store changes
     */
    public void onBackKeyEvent() {

        // Opens the save-or-discard dialog with this fragment as listener.
        editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
    }

    /**
     * Copies order, label and populated values from the clones back onto the entities looked up by
     * io address in the category map, undoing reorders, renames and type changes.
     */
    public void cancelChange() {

        if (recoveryList != null) {
            HashMap<Integer, Entity> categoryMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                    "ID_BCM_CATEGORY_TRIGGER");
            for (int i = 0; i < recoveryList.size(); i++) {
                Entity entity = categoryMap.get(recoveryList.get(i).getIoAddress());
                entity.setOrder(recoveryList.get(i).getOrder());
                entity.setLabel(recoveryList.get(i).getLabel());
                entity.setPopulated(recoveryList.get(i).getPopulated());
            }
        }
    }

    /**
     * Marks the screen as quitting, then maps each entity's populated text to a trigger code by
     * case-insensitive comparison. The latch text gives POPULATED_CODE_LATCH, the momentary text
     * gives POPULATED_CODE_MOMENTARY, and any other text leaves the code unchanged. Entities with
     * no trigger at their io address are skipped. The configuration command is sent once, after
     * the loop.
     */
    public boolean saveChange() {
        quit = true;
        ConcurrentHashMap<Integer, Trigger> triggerMap = triggerAgent.getTriggerHashMap();

        for (Entity entity : entityList) {
            Trigger trigger = triggerMap.get(entity.getIoAddress());
            if (trigger != null) {
                if (entity.getPopulated().toLowerCase().equals(getString(R.string.latch_populated).toLowerCase())) {
                    trigger.setPopulatedCode(Trigger.POPULATED_CODE_LATCH);
                } else if (entity.getPopulated().toLowerCase()
                        .equals(getString(R.string.momentary_populated).toLowerCase())) {
                    trigger.setPopulatedCode(Trigger.POPULATED_CODE_MOMENTARY);
                }
            }
        }
        triggerAgent.sendTriggerConfigurationCommand();
        return true;
    }

    /**
     * Rewrites each row's label text, label tag and type-button tag from entityList by child
     * position, so that after a swap the rows show the new order.
     */
    private void refreshEntityName() {
        ViewGroup scrollView = getView().findViewById(R.id.linear_layout);

        for (int i = 0; i < scrollView.getChildCount(); i++) {
            View view = scrollView.getChildAt(i);
            // skip views that are not button areas
            if (view instanceof ViewGroup) {
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setText(entityList.get(i).getLabel());
                    textView.setTag(entityList.get(i).getIoAddress());
                }

                SquareButton typeButton = view.findViewById(android.R.id.button1);
                if (typeButton != null) {
                    typeButton.setTag(entityList.get(i).getIoAddress());
                }
            }
        }
    }


    /**
     * Does nothing unless saveChange has run. It then renames the current floor-plan file to a
     * backup, writes all equipment to a temp file, renames the temp file to the main name and
     * deletes the backup. On any exception it closes the stream, renames originConfiguration back
     * to the main name and deletes the temp file. Only on success, and only if the confirm dialog
     * was opened, does it close the dialog and leave the screen.
     */
    public void statusOnChange() {

        if (quit) {
            OutputStream fileOutputStream = null;
            File newConfiguration = null, originConfiguration = null;
            boolean isSuccess = false;

            try {
                JsonConfigUtility jsonConfigUtility = new JsonConfigUtility();
                originConfiguration = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json");
                File backupConfiguration = new File(getActivity().getFilesDir(),
                        "floorplan/NCSP3FP_BACKUP.json");
                // If the rename succeeds, originConfiguration points at the backup so the error
                // path can move it back.
                if (originConfiguration.renameTo(backupConfiguration)) originConfiguration = backupConfiguration;
                newConfiguration = new File(getActivity().getFilesDir(), "floorplan/temp.json");
                fileOutputStream = new FileOutputStream(newConfiguration);
                Metadata metadata = FloorPlanManager.getMetadata();
                List<Equipment> equipmentList =
                        new ArrayList<>(FloorPlanManager.getEquipments().values());
                // Serialises every equipment entry together with the metadata, not only the
                // triggers.
                jsonConfigUtility.writeJsonStream(fileOutputStream, metadata, equipmentList);
                // Closed before the rename so the temp file is complete when it takes the main
                // name.
                fileOutputStream.close();
                newConfiguration.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
                originConfiguration = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json");
                originConfiguration.delete();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (originConfiguration != null)
                        originConfiguration.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
                    if (newConfiguration != null) newConfiguration.delete();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (isSuccess && editEntityConfirmFragment != null) {
                editEntityConfirmFragment.getDialog().dismiss();
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Dismiss means discard: restore the clones, then close the dialog and go back.
     */
    @Override
    public void onDismiss() {
        cancelChange();
        if (editEntityConfirmFragment != null) {
            editEntityConfirmFragment.getDialog().dismiss();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Returns false whatever saveChange returns; the dialog and screen are closed later by
     * statusOnChange.
     */
    @Override
    public boolean onSave() {
        saveChange();
        return false;
    }

    /**
     * Moves a row one step when the finger is released, and consumes every touch event. The index
     * comes back from the button's order-based tag and is treated as 1-based. With 8 entries,
     * pressing up on index 3 swaps list positions 2 and 1: the moved entity takes the other's
     * order, and the other entity gets order 3.
     */
    private class PositionListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index = Light.transferToGroupId((Integer) v.getTag());

            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int offset = 0;

                if (((SquareButton) v).getSwitchType() == getResources().getInteger(R.integer.up)) {
                    // Index 1 is the first row, which cannot move up; likewise down on the last
                    // index is ignored below.
                    if (index - 1 <= 0) return true; // skip top
                    offset = -1;
                } else if (((SquareButton) v).getSwitchType() == getResources().getInteger(R.integer.down)) {
                    if (index + 1 > entityList.size()) return true; // skip tail
                    offset = 1;
                }
                Entity currentEntity = entityList.get(index - 1);
                Entity swapEntity = entityList.get(index - 1 + offset);
                currentEntity.setOrder(swapEntity.getOrder());
                swapEntity.setOrder(index);
                entityList.set(index - 1, swapEntity);
                entityList.set(index - 1 + offset, currentEntity);
                refreshEntityName();
            }
            return true;
        }
    }

    /**
     * Opens the name editor for the io address stored on the label, on the back stack, so going
     * back returns here and onResume refreshes the labels.
     */
    private class TextViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            TextView textView = (TextView) v;
            int ioAddress = (int) textView.getTag();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentArea,
                    ChangeEntityNameFragment.newInstance("ID_BCM_CATEGORY_TRIGGER", ioAddress));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens the type editor for the io address on the button's tag, on the back stack so that back
     * returns to this list.
     */
    private class TypeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SquareButton btn = (SquareButton) v;
            int ioAddress = (int) btn.getTag();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentArea,
                    TriggerTypeFragment.newInstance("ID_BCM_CATEGORY_TRIGGER", ioAddress));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
