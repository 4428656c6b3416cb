/*
 * Shows the entities of one floor-plan category as a paged list of rows, six per page, which the
 * user can reorder with up and down buttons or rename by tapping a label. onCreate fills a working
 * list and keeps cloned copies as a recovery list. onCreateView builds one row per entity. A
 * shared touch listener swaps neighbouring entries and their order values, then refreshEntityName
 * rewrites every row's label and tags from the working list. The back key opens a confirm dialog
 * whose callbacks either write the whole floor plan to JSON through saveChange or restore the
 * copies through cancelChange, then pop the back stack.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.content.Context;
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
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.Category;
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

/**
 * Acts as the confirm dialog's listener: onDismiss discards the edits and onSave keeps them, and
 * both leave the screen.
 */
public class EditEntityFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {
    public static final String TAG = "EditEntity";

    /**
     * Argument key written by newInstance and read in onAttach, so instances must be created
     * through newInstance or getArguments has nothing to read.
     */
    private static final String CATEGORY_ID = "categoryId";
    /**
     * Passed with an entity's io address to Light.generateButtonId; createButtonArea and
     * onCreateView must use the same pair so the lookup finds the buttons just created.
     */
    private final int BUTTON_UP = 0;
    private final int BUTTON_DOWN = 1;
    private String categoryId;
    /**
     * Working list in on-screen order; index i is always the entity shown in row i.
     */
    private List<Entity> entityList;
    /**
     * Clones taken before editing; cancelChange copies their order, label and populated values
     * back onto the live entities.
     */
    private List<Entity> recoveryList;
    private LockableScrollView lockableScrollView;
    private SquareButton scrollUp;
    private SquareButton scrollDown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here because onCreate, which runs after onAttach, already needs the category id.
        categoryId = getArguments().getString(CATEGORY_ID);
    }

    public static EditEntityFragment newInstance(String categoryId){
        EditEntityFragment fragment = new EditEntityFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Getting and copying data.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entityList = new ArrayList<Entity>();

        // The light group may mix interior and dimmer cards, which is why isDimmer is checked in
        // the row builder, refreshEntityName and cancelChange.
        if(categoryId.equals("ID_BCM_CATEGORY_LIGHT_GROUP")){
            entityList.addAll(FloorPlanManager.getInteriorLightIndices());

            recoveryList = new ArrayList<>(entityList.size());
            for(Entity entity: entityList){
                try {
                    // If cloning fails, that entity gets no recovery copy, so cancelChange leaves
                    // it as edited.
                    recoveryList.add((Entity)entity.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Every other category comes from the BCM equipment, already sorted, so the rows start
            // in stored order.
            entityList.addAll(FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", categoryId));

            recoveryList = new ArrayList<>(entityList.size());
            for(Entity entity: entityList){
                try {
                    recoveryList.add((Entity)entity.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Setting up UI
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editable_fragment, container, false);

        //Setup layout margins(dimens)
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relativelayout);
        int margin_horizontal = (int) getResources().getDimension(R.dimen.entity_margin_horizontal);
        int margin_vertical = (int) getResources().getDimension(R.dimen.entity_margin_vertical);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
        layoutParams.setMargins(margin_horizontal, margin_vertical, 0, margin_vertical);

        Category category = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_BCM").get(categoryId);

        String categoryName = category.getName();
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");

        TextView editableTextView = (TextView) view.findViewById(R.id.title_area);
        // The title path falls back to the settings string when the floor plan gives an empty
        // title.
        editableTextView.setText((mainTitleName.isEmpty()? getString(R.string.settings): mainTitleName) + " > " + getString(R.string.edit) + " > " + categoryName);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        lockableScrollView =(LockableScrollView)view.findViewById(R.id.scrollView);
        // The user cannot drag the list; it moves only through the controller buttons, one page at
        // a time.
        lockableScrollView.setScrollingEnabled(false);

        int size = entityList.size();
        Resources resources = getResources();
        // Only lists longer than one page of six rows show the scroll controller, and the list is
        // narrowed to leave room for it.
        if (size > 6) {                                                                             //Setup controller
            int spaceForController = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);       //the space between the end of list and edge of the container
            FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
            linearLayoutParams.setMargins(0, 0, spaceForController, 0);

            LinearLayout controller = (LinearLayout) view.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);

            SquareButton scrollUp = (SquareButton) view.findViewById(R.id.scrollup);
            scrollUp.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    /*Get current position from ScrollView*/
                    int currentY = lockableScrollView.getScrollY();

                    /*Subtract offset from the position*/
                    int moveTo = currentY - getPageOffset();

                    /*Scroll to position specifically.*/
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });

            SquareButton scrollDown = (SquareButton) view.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    /*Get current position from ScrollView*/
                    int currentY = lockableScrollView.getScrollY();

                    /*Add offset to the position*/
                    int moveTo = currentY + getPageOffset();

                    /*Scroll to position specifically.*/
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });
        } else {
            // With at most six rows everything fits on one page, so the scroll bar is hidden.
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }

        // calculate how many pages at least we need
        int pageNum = (int)Math.ceil(size / 6f);                                                        //How many pages(screens) we need
        WidgetFactory widgetFactory = new WidgetFactory(getContext());                              //Generate widget factory for creating widgets with specifications
        int button_width = (int) resources.getDimension(R.dimen.square_button_width);                //button_width and button_height setup from dimens
        int button_height = (int) resources.getDimension(R.dimen.square_button_height);
        final Activity activity = getActivity();
        // One instance of each listener serves all rows; the row is found from the view's tags,
        // not from the listener.
        final View.OnTouchListener positionListener = new PositionListener();
        final View.OnClickListener textViewClickListener = new TextViewClickListener();
        int padding = (int) getResources().getDimension(R.dimen.entity_item_padding);               //Generate a padding as margin between the buttons
        for (int i = 0; i < size; ++i) {
            final Entity entity = entityList.get(i);
            View buttonArea = createButtonArea(widgetFactory, entity, activity, button_width, button_height, i);

            int buttonUp = Light.generateButtonId(entity.getIoAddress(), BUTTON_UP);
            int buttonDown = Light.generateButtonId(entity.getIoAddress(), BUTTON_DOWN);
            SquareButton upButton = (SquareButton) buttonArea.findViewById(buttonUp);
            // The buttons act only through the touch listener, which handles ACTION_UP and
            // consumes every event.
            upButton.setClickable(false);
            upButton.setOnTouchListener(positionListener);

            SquareButton downButton = (SquareButton) buttonArea.findViewById(buttonDown);
            downButton.setClickable(false);
            downButton.setOnTouchListener(positionListener);

            TextView textView = (TextView)buttonArea.findViewById(android.R.id.text1);
            textView.setOnClickListener(textViewClickListener);

            // Page position is i % 6. Rows 0 to 4 of a page, except the very last entity, get an
            // underline divider and extra height.
            if(i % 6 != 5){
                if(i != size - 1){                                                                  //Generate a middle line if the item is not the last one of a page, and not the last item
                    buttonArea.getLayoutParams().height += padding;                                     //Enlarge the list item by the padding to make room for the middle line
                    buttonArea.setPadding(0, 0, 0, padding);
                    buttonArea.setBackgroundResource(R.drawable.underline);                             //Draw the underline divider
                }
            }

            // setPadding replaces all four sides, so for rows at positions 1 to 4 this call leaves
            // only the top padding, while the height has grown by the padding twice.
            if(i%6 != 0){
                buttonArea.getLayoutParams().height += padding;
                buttonArea.setPadding(0, padding, 0, 0);                                            //set top for the padding
            }

            if(i%6 == 0){
                // The first row of a page has no top padding on the row, so its label is pushed up
                // instead with bottom padding.
                buttonArea.findViewById(android.R.id.text1).setPadding(0, 0, 0, padding);
            }

            // The last row of a page has no underline; its label gets top padding.
            if(i%6 == 5){
                buttonArea.findViewById(android.R.id.text1).setPadding(0, padding, 0, 0);
            }


            if (buttonArea != null) {
                linearLayout.addView(buttonArea);
            }
        }

        // If the last page is not a full page, add a new view as placeholder
        int numbersPerPage = pageNum * 6;
        if(size < numbersPerPage) {
            View placeholder = new View(activity);
            // Continuing the example, the 4 empty slots get a spacer 4 × (button height + 2 ×
            // padding) tall. The last page then keeps full height and paged scrolling stays
            // aligned.
            int height = (numbersPerPage - size) * (int)(getResources().getDimension(R.dimen.square_button_height) + padding * 2 );
            ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            placeholder.setLayoutParams(layoutParam);
            linearLayout.addView(placeholder);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are re-read from the working list on each resume, so a name changed in the editor
        // opened by TextViewClickListener shows on return.
        refreshEntityName();
    }

    /**
     * Build views following the archetype before adding in linear layout.
     */
    public View createButtonArea(WidgetFactory widgetFactory, Entity entity, Activity activity, int button_width, int button_height, int order) {
        Resources resources = activity.getResources();

        RelativeLayout buttonArea = new RelativeLayout(activity);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.square_button_height));
        buttonArea.setLayoutParams(linearParam);

        RelativeLayout.LayoutParams textViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is the value of RelativeLayout.TRUE, which turns the rule on.
        textViewParam.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        textViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        TextView textView = widgetFactory.createTextView(textViewParam, R.dimen.activity_content_title_textsize, android.R.id.text1);
        // The label's plain tag is the io address and its keyed tag is the category id;
        // TextViewClickListener reads both to open the name editor.
        textView.setTag(entity.getIoAddress());                                                     //The tag is set again on every refresh
        String entityCategoryId = categoryId;
        if(entity.isDimmer()){                                                                      //If the entity turns out to be the dimmer card, use dimmer card id
            // Dimmer cards are edited under the dimmer category, so the name editor looks them up
            // there.
            entityCategoryId = "ID_DIMMER_CATEGORY_DIMMER_LIGHT";
        }
        textView.setTag(R.id.edit_category_id, entityCategoryId);

        int offset = (int) getResources().getDimension(R.dimen.light_page_controller_gap);

        SquareButton buttonUp = new SquareButton(activity);
        RelativeLayout.LayoutParams buttonUpParam = new RelativeLayout.LayoutParams(button_width, button_height);
        buttonUpParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        buttonUp.setLayoutParams(buttonUpParam);
        buttonUp.setSwitchType(resources.getInteger(R.integer.up));
        // The id must be set before the down button's LEFT_OF rule below refers to it.
        buttonUp.setId(Light.generateButtonId(entity.getIoAddress(), BUTTON_UP));                                 //Unique id for the button
        // Row index in the working list; PositionListener reads it to know which entries to swap.
        buttonUp.setTag(order);
        buttonUp.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        SquareButton buttonDown = new SquareButton(activity);
        RelativeLayout.LayoutParams buttonDownParam = new RelativeLayout.LayoutParams(button_width, button_height);
        buttonDownParam.addRule(RelativeLayout.LEFT_OF, buttonUp.getId());
        // Keeps a gap between the down and up buttons.
        buttonDownParam.setMargins(0, 0, offset, 0);
        buttonDown.setLayoutParams(buttonDownParam);
        buttonDown.setSwitchType(resources.getInteger(R.integer.down));
        buttonDown.setId(Light.generateButtonId(entity.getIoAddress(), BUTTON_DOWN));                                 //Unique id for the button
        buttonDown.setTag(order);
        buttonDown.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        buttonArea.addView(textView);
        buttonArea.addView(buttonUp);
        buttonArea.addView(buttonDown);

        return buttonArea;
    }

    /**
     * Obtain the space to the next page from top
     */
    private int getPageOffset() {
        int square_button_height = (int) getResources().getDimension(R.dimen.square_button_height);
        int square_button_margin_vertical = (int) getResources().getDimension(R.dimen.square_button_margin_vertical);

        return square_button_height * 6 + square_button_margin_vertical * 2 * 5;
    }

    public void onBackKeyEvent() {
        // The tag given here is the one onDismiss and onSave use to find and close the dialog.
        EditEntityConfirmFragment editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
    }

    /**
     * Recover the changes so as to obtain the original order.
     */
    public void cancelChange(){

        if(recoveryList != null){
            if(categoryId.equals("ID_BCM_CATEGORY_LIGHT_GROUP")) {
                HashMap<Integer, Entity> interiorLightMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_GROUP");
                HashMap<Integer, Entity> dimmerLightMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_DIMMER_LIGHT", "ID_DIMMER_CATEGORY_DIMMER_LIGHT");
                for(int i = 0; i < recoveryList.size(); i++){
                    Entity entity;
                    if(recoveryList.get(i).isDimmer()){                                             //The light group mixes interior and dimmer cards, so look up the proper category
                        entity = dimmerLightMap.get(recoveryList.get(i).getIoAddress());            //Get the entity from FloorPlanManager first
                        entity.setOrder(recoveryList.get(i).getOrder());                            //.. then re-set value according to the backup list saved before editing.
                        entity.setLabel(recoveryList.get(i).getLabel());
                        entity.setPopulated(recoveryList.get(i).getPopulated());
                    } else {
                        entity = interiorLightMap.get(recoveryList.get(i).getIoAddress());
                        entity.setOrder(recoveryList.get(i).getOrder());
                        entity.setLabel(recoveryList.get(i).getLabel());
                        entity.setPopulated(recoveryList.get(i).getPopulated());
                    }
                }
            } else {
                HashMap<Integer, Entity> entityMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", categoryId);
                for(int i = 0; i < recoveryList.size(); i++){
                    Entity entity = entityMap.get(recoveryList.get(i).getIoAddress());           //Get the entity from FloorPlanManager first
                    entity.setOrder(recoveryList.get(i).getOrder());                             //.. then re-set value according to the backup list saved before editing.
                    entity.setLabel(recoveryList.get(i).getLabel());
                    entity.setPopulated(recoveryList.get(i).getPopulated());
                }
            }
        }
    }

    /**
     * Save changes made in EditEntityFragment
     * Backup and restore mechanisms are adopted.
     * @return true if the floor plan file was written
     */
    public boolean saveChange(){
        OutputStream outputStream = null;
        File backup = null;
        File temp = null;
        try {
            JsonConfigUtility jsonConfigUtility = new JsonConfigUtility();

            // backup data before overwriting
            backup = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json");
            // After this rename the variable still holds the original path; in the catch block it
            // only serves as a null check, and the restore names the backup path directly.
            backup.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json"));

            // write json to a temp file before overwriting the original file
            temp = new File(getActivity().getFilesDir(), "floorplan/temp.json");
            outputStream = new FileOutputStream(temp);
            Metadata metadata = FloorPlanManager.getMetadata();
            // Every piece of equipment is written, not only this category, because the file holds
            // the whole floor plan.
            List<Equipment> equipments = new ArrayList<Equipment>(FloorPlanManager.getEquipments().values());
            jsonConfigUtility.writeJsonStream(outputStream, metadata, equipments);
            // Closed before the rename so the temp file holds the complete JSON.
            outputStream.close();

            // overwrite original file
            temp.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));

            // delete the backup file
            backup = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json");
            backup.delete();

            return true;

        } catch (Exception e) {
            e.printStackTrace();

            // On failure: close the stream, rename the backup back to the original name, and
            // remove the partial temp file.
            try {
                // close output stream
                if (outputStream != null)
                    outputStream.close();

                // restore the old file
                if (backup != null)
                    new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json").renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));

                if (temp != null)
                    temp.delete();

            } catch (IOException ee) {
                ee.printStackTrace();
            }

            return false;
        }
    }

    /**
     * There may be some changes in the list of entityList, due to UI interaction.
     */
    private void refreshEntityName() {
        ViewGroup viewGroup = (ViewGroup)getView().findViewById(R.id.linear_layout);            //Obtain the container holding all the entity rows
        TextView textView;
        for(int i = 0; i < viewGroup.getChildCount(); i++){
            //use entityList make some order changes
            View childView = viewGroup.getChildAt(i);
            if(childView instanceof ViewGroup){
                textView = (TextView) childView.findViewById(android.R.id.text1);
                if(textView != null) {
                    textView.setText(entityList.get(i).getLabel());
                    // Tags move with the entity, so after a swap a tap on the label still opens
                    // the entity now shown there.
                    textView.setTag(entityList.get(i).getIoAddress());
                    if(entityList.get(i).isDimmer()){                                               //if the entity is a dimmer card, re-set proper category id
                        textView.setTag(R.id.edit_category_id, "ID_DIMMER_CATEGORY_DIMMER_LIGHT");
                    } else {
                        textView.setTag(R.id.edit_category_id, categoryId);
                    }
                }
            }
        }
    }

    /**
     * The discard path: restore the saved values first, then close the dialog and leave the
     * screen.
     */
    @Override
    public void onDismiss() {
        cancelChange();
        /*Dismiss EditEntityConfirmFragment and return to the previous fragment*/
        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment editEntityConfirmFragment = (EditEntityConfirmFragment) fragmentManager.findFragmentByTag("EditEntityConfirm");
        if(editEntityConfirmFragment != null){
            editEntityConfirmFragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Save the changes and return to previous fragment.
     * @return boolean state
     */
    @Override
    public boolean onSave() {
        saveChange();
        /*Dismiss EditEntityConfirmFragment and return to the previous fragment*/
        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment editEntityConfirmFragment = (EditEntityConfirmFragment) fragmentManager.findFragmentByTag("EditEntityConfirm");
        if(editEntityConfirmFragment != null){
            editEntityConfirmFragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
        return false;
    }

    /**
     * Touch callback attached to the up and down buttons of every card in the edit page.
     */
    private class PositionListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The row index set as the tag in createButtonArea.
            int order = (int)v.getTag();
            if(event.getActionMasked() == MotionEvent.ACTION_UP){
            int modify = 0;
                // If the switch type matches neither up nor down, modify stays 0 and the entry is
                // swapped with itself, leaving nothing changed.
                if(((SquareButton)v).getSwitchType() == getResources().getInteger(R.integer.up)){   //up and down are defined by getSwitchType()
                    if((order - 1) < 0) return true;
                    modify = -1;
                } else if (((SquareButton)v).getSwitchType() == getResources().getInteger(R.integer.down)){
                    if((order + 1) >= entityList.size()) return true;
                    modify = 1;
                }

            Entity entity = entityList.get(order);
            Entity replaceEntity = entityList.get(order + modify);
            int temp = entity.getOrder();
            entity.setOrder(replaceEntity.getOrder());
            replaceEntity.setOrder(temp);

            entityList.set(order, replaceEntity);
            entityList.set(order + modify, entity);
            refreshEntityName();
        }

            // Returns true for every event, so the buttons never see a click.
            return true;
        }
    }

    /**
     * The listener works when clicking on name of the entity.
     */
    private class TextViewClickListener implements View.OnClickListener{

        /**
         * Use fragment manager to replace the fragment into change entity name fragment.
         */
        @Override
        public void onClick(View v) {
            // Both tags come from createButtonArea or, after a reorder, from refreshEntityName.
            TextView textView = (TextView) v;
            int ioAddress = (int)textView.getTag();
            String categoryId = (String) textView.getTag(R.id.edit_category_id);                    //category id to distinguish interior card and dimmer card
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentArea, ChangeEntityNameFragment.newInstance(categoryId, ioAddress));
            // Added to the back stack so back returns here, where onResume shows the new name.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
