/*
 * Shows the entities of one BCM equipment category as a paged list and lets the user open
 * ChangeEntityNameFragment for any row, then keep or discard the edits. The fragment must be made
 * with newInstance, because onAttach reads categoryId from its arguments before onCreate loads the
 * entities and clones them into recoveryList. onCreateView builds one row per entity, six rows to
 * a page, and onResume copies the current labels into the rows. A back key press shows
 * EditEntityConfirmFragment, which calls back onDismiss to restore the clones or onSave to write
 * the whole floor plan to JSON.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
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

public class AlarmEditFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {

    public static final String TAG = "EditEntity";
    private final static String CATEGORY_NAME = "categoryName";
    private final static String CATEGORY_ID = "categoryId";

    /**
     * Row i in linear_layout shows entityList.get(i), so refreshEntityName depends on this order
     * staying the same as the order the rows were added in.
     */
    private List<Entity> entityList; //modify entityList, cancel changed, use recoveryList
    /**
     * Holds clones taken in onCreate before any edit. cancelChange copies them back onto the live
     * entities, matching each one by io address.
     */
    private List<Entity> recoveryList;
    private String categoryId;
    private LockableScrollView lockableScrollView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getArguments is only non-null when the fragment was made through newInstance, so a
        // direct construction fails here.
        this.categoryId = this.getArguments().getString(CATEGORY_ID);
    }

    public static AlarmEditFragment newInstance(String categoryId) {
        AlarmEditFragment fragment = new AlarmEditFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entityList = new ArrayList<Entity>();
        entityList.addAll( FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM" ,categoryId) );
        recoveryList = new ArrayList<Entity>(entityList.size());

        // If an entity cannot be cloned it is left out, so recoveryList can be shorter than
        // entityList and that entity's edits are not rolled back.
        for(Entity entity:entityList) {
            try {
                recoveryList.add((Entity) entity.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.editable_fragment, container, false);
        String categoryName = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_BCM").get(categoryId).getName();
        TextView textView = (TextView) rootView.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");

        // An empty configured title falls back to the settings string, giving for example
        // "Settings > Edit > <category name>".
        StringBuilder stringBuilder = new StringBuilder()
                .append(mainTitleName.isEmpty()? getString(R.string.settings): mainTitleName )
                .append(" > ").append(getString(R.string.edit))
                .append(" > ").append(categoryName);
        textView.setText(stringBuilder.toString());

        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout);


        lockableScrollView = (LockableScrollView) rootView.findViewById(R.id.scrollView);
        // Touch scrolling is off, so the list only moves through the page buttons below, one page
        // of six rows per press.
        lockableScrollView.setScrollingEnabled(false);
        int count = entityList.size();
        Resources resources = getResources();
        // With more than six rows, a right margin makes room for the up and down controller, which
        // is then shown.
        if(count > 6) {

            int margin_right = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
            frameParams.setMargins(0, 0,margin_right, 0);

            LinearLayout controller = (LinearLayout) rootView.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);

            SquareButton scrollUp = (SquareButton) rootView.findViewById(R.id.scrollup);
            scrollUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int scrollToY = lockableScrollView.getScrollY() - getPageOffset();

                    lockableScrollView.scrollTo(0 , scrollToY);
                }
            });

            SquareButton scrollDown = (SquareButton) rootView.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int scrollToY = lockableScrollView.getScrollY() + getPageOffset();
                    lockableScrollView.scrollTo(0 ,scrollToY );

                }
            });
        } else {
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }


        // Number of six-row pages: 8 entities give ceil(8/6) = 2, 6 give 1, and 0 give 0.
        int multiple = (int)Math.ceil((float)count/6f);
        WidgetFactory widgetFactory = new WidgetFactory(getContext());
        int svg_width = (int) resources.getDimension(R.dimen.square_button_width);
        int svg_height = (int) resources.getDimension(R.dimen.square_button_height);
        Activity activity = getActivity();

        TextViewClickListener textViewClickListener = new TextViewClickListener();
        for (int i = 0; i < count; i++) {

            Entity entity = entityList.get(i) ;
            View view = createView(widgetFactory , entity ,  activity, svg_width, svg_height);

            view.setOnClickListener(textViewClickListener);

            // The underline is left off the last row of each page (index 5, 11, …) and off the
            // final row. With 8 entities, rows 0–4 and 6 are underlined and rows 5 and 7 are not.
            if (!(i % 6 == 5) && !(i == (count - 1))) {
                view.setBackgroundResource(R.drawable.underline);
            }
            if (view != null) {
                linearLayout.addView(view);
            }

        }
        // Pads the last page to a full six rows so each page scroll lines up with row boundaries.
        // For 8 entities: (12 − 8) × row height = 4 rows of blank space. With 0 entities, multiple
        // is 0 and nothing is added.
        if(count < 6 * multiple) {
            View emptyView = new View(activity);
            int offset = (int)getResources().getDimension(R.dimen.square_button_container_height);
            int height = (6 * multiple - count) * offset;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height);
            emptyView.setLayoutParams(layoutParams);
            linearLayout.addView(emptyView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshEntityName();
    }

    /**
     * Builds one row: its id is the entity's io address, which TextViewClickListener reads back,
     * and its tag is the entity's order. The text view, with id text1, starts empty and is filled
     * by refreshEntityName.
     */
    public View createView(WidgetFactory widgetFactory, Entity entity , Activity activity, int svg_width, int svg_height) {
        activity.getResources();
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.square_button_container_height)
        );

        relativeLayout.setLayoutParams(relativeLayoutParams);
        relativeLayout.setId(entity.getIoAddress());

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // -1 is RelativeLayout.TRUE, which turns on these parent-relative rules.
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);

        TextView titleTextView = widgetFactory.createTextView(textParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        relativeLayout.addView(titleTextView);
        relativeLayout.setTag(entity.getOrder());
        return relativeLayout;
    }

    private int getPageOffset() {
        // One page is six row heights, the same six rows per page used for the underlines and the
        // filler.
        return  (int)getResources().getDimension(R.dimen.square_button_container_height) * 6;
    }

    /**
     * The dialog gets this fragment as its listener. Its tag "EditEntityConfirm" is how onDismiss
     * and onSave find it again.
     */
    public void onBackKeyEvent() {
        EditEntityConfirmFragment editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
    }

    public void cancelChange() {
        if(recoveryList != null ) { //use the recoveryList restore original data
            // Light-group rows may be dimmers, whose live entities sit in the dimmer-light
            // equipment's map, so each clone is routed by isDimmer. This branch restores order,
            // label and populated; the general branch below also restores message.
            if(categoryId.equals("ID_BCM_CATEGORY_LIGHT_GROUP")) {
                HashMap<Integer, Entity> lightMap  = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_GROUP");
                HashMap<Integer, Entity> dimMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_DIMMER_LIGHT", "ID_DIMMER_CATEGORY_DIMMER_LIGHT");

                for (int i = 0; i < recoveryList.size(); i++)  {
                    if(recoveryList.get(i).isDimmer()) {
                        Entity dimmer = dimMap.get(recoveryList.get(i).getIoAddress());
                        dimmer.setOrder(recoveryList.get(i).getOrder());
                        dimmer.setLabel(recoveryList.get(i).getLabel());
                        dimmer.setPopulated(recoveryList.get(i).getPopulated());
                    } else {
                        Entity light = lightMap.get(recoveryList.get(i).getIoAddress());
                        light.setOrder(recoveryList.get(i).getOrder());
                        light.setLabel(recoveryList.get(i).getLabel());
                        light.setPopulated(recoveryList.get(i).getPopulated());
                    }
                }
            } else {
                HashMap<Integer, Entity> entityMap  = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",categoryId);
                for (int i = 0; i < recoveryList.size(); i++)  {
                    // Each recovered io address is looked up in the category's live map. The
                    // setters below assume the entity is still there.
                    Entity entity = entityMap.get(recoveryList.get(i).getIoAddress());
                    entity.setOrder(recoveryList.get(i).getOrder());
                    entity.setLabel(recoveryList.get(i).getLabel());
                    entity.setPopulated(recoveryList.get(i).getPopulated());
                    entity.setMessage(recoveryList.get(i).getMessage());
                }
            }
        }

    }

    /**
     * Writes the whole floor plan (metadata plus every equipment), not only this category. The
     * steps are: rename the original to a backup, write temp.json, rename temp to the original
     * name, then delete the backup. It returns true only when no exception was thrown.
     */
    public boolean saveChange() {
        JsonConfigUtility jsonConfigUtility;
        OutputStream os = null;
        File originFile = null;
        File tempFile = null;
        boolean saveResult = false;
        try {
            jsonConfigUtility = new JsonConfigUtility();

            originFile = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json");
            // Moving the original aside first leaves a copy to restore if the write fails.
            originFile.renameTo(new File(getActivity().getFilesDir() , "floorplan/NCSP3FP_BACKUP.json")) ;
            tempFile = new File(getActivity().getFilesDir() , "floorplan/temp.json");
            os = new FileOutputStream(tempFile);


            Metadata metadata = FloorPlanManager.getMetadata();
            List<Equipment> equipmentList = new ArrayList<Equipment>(FloorPlanManager.getEquipments().values());
            jsonConfigUtility.writeJsonStream(os, metadata, equipmentList);
            // The stream is closed before the rename so the whole JSON is on disk under the final
            // name.
            os.close();
            tempFile.renameTo(new File(getActivity().getFilesDir() , "floorplan/NCSP3FP.json"));
            originFile = new File(getActivity().getFilesDir(),"floorplan/NCSP3FP_BACKUP.json");
            originFile.delete();
            saveResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if(os != null )  os.close();
                if(originFile != null) {
                    new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json").renameTo(new File(getActivity().getFilesDir() , "floorplan/NCSP3FP.json"));
                }
                if(tempFile != null) tempFile.delete();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return saveResult;
    }

    private void refreshEntityName() {
        // The filler view added in onCreateView is a plain View, not a ViewGroup, so it is
        // skipped. entityList.get(i) is therefore reached only for entity rows, whose index i
        // matches the list.
        ViewGroup viewGroup = (ViewGroup) getView().findViewById(R.id.linear_layout);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                TextView textView = (TextView) ((ViewGroup) view).findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setText(entityList.get(i).getLabel());
                }
            }
        }
    }

    @Override
    public void onDismiss() {
        // Discards the edits first, then closes the confirm dialog and pops the top back stack
        // entry.
        cancelChange();
        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment saveConfirmFragment = (EditEntityConfirmFragment)fragmentManager.findFragmentByTag("EditEntityConfirm");
        if (saveConfirmFragment != null) {
            saveConfirmFragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onSave() {
        // The dialog is closed and the back stack popped whether or not the write succeeded, and
        // the method returns false in every case.
        saveChange();

        FragmentManager fragmentManager = getFragmentManager();
        EditEntityConfirmFragment saveConfirmFragment = (EditEntityConfirmFragment)fragmentManager.findFragmentByTag("EditEntityConfirm");
        if (saveConfirmFragment != null) {
            saveConfirmFragment.getDialog().dismiss();
            fragmentManager.popBackStack();
        }
        return false;
    }

    private class TextViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The row id was set to the entity's io address in createView. Adding the rename
            // screen to the back stack means returning from it resumes this fragment, and onResume
            // then shows the new label.
            int ioAddress = Integer.valueOf(view.getId());
            FragmentManager manager = getFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentArea, ChangeEntityNameFragment.newInstance(categoryId, ioAddress));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

}
