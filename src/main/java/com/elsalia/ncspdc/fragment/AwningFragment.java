/*
 * Builds the awning control screen: a title, an optional latch button for the light-group entity
 * keyed 8, and one labelled row of in and out buttons for each awning entity. The touches of all
 * these buttons go to one SustainableTouchListener backed by this fragment's AwningAgent. onAttach
 * runs before onCreateView in the Fragment lifecycle, so the drawables, switch values and agent it
 * prepares are ready when the views are built. onResume, lightStatusChange and awningStatusChange
 * later find buttons again by the ids assigned at build time and refresh their enabled state and
 * look from the light and awning agents.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.AwningActivity;
import com.elsalia.ncspdc.agent.AwningAgent;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.listener.SustainableTouchListener;
import com.elsalia.ncspdc.model.Awning;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.HashMap;
import java.util.List;

/**
 * Implements LowPowerReminder so that onCreateView can register this fragment with awningAgent,
 * which lets lowPowerNotice reach the host activity.
 */
public class AwningFragment extends Fragment implements LowPowerReminder {

    public static final String TAG = "AwningFragment";
    /**
     * Created in onAttach and shared by the touch listener, the low-power registration and the
     * motor-activity checks in awningStatusChange.
     */
    private AwningAgent awningAgent;
    /**
     * Set only in onCreateView when light-group entity 8 exists, otherwise null; every later use
     * sits inside the same entity-8 check.
     */
    private LightAgent lightAgent;
    /**
     * Switch-type values read from integer resources; decorStateButton pairs each one with its
     * matching background drawable.
     */
    private int stateOn, stateOff;
    private Drawable stateOnBackground, stateOffBackground;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay.
     */
    public AwningFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loads the two button backgrounds and switch values once per attach and creates a fresh
        // AwningAgent, replacing any agent from an earlier attach.
        stateOnBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect);
        stateOffBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect_2);
        stateOn = context.getResources().getInteger(R.integer.switch_on);
        stateOff = context.getResources().getInteger(R.integer.switch_off);
        awningAgent = new AwningAgent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.awning_fragment, container,
                false);
        TextView title = (TextView) view.findViewById(R.id.title_area);
        String titleName = FloorPlanManager
                .getTitleName("ID_EQUIPMENT_BCM",
                        "ID_BCM_CATEGORY_AWNING");
        title.setText(titleName);

        LinearLayout linearLayout = (LinearLayout) view
                .findViewById(R.id.linear_layout);
        boolean addLine = false;

        Resources resources = getResources();

        WidgetFactory factory = new WidgetFactory(getContext());
        HashMap<Integer, Entity> lightEntityHashmap = FloorPlanManager
                .getCategoryEntity("ID_EQUIPMENT_BCM",
                        "ID_BCM_CATEGORY_LIGHT_GROUP");
        Entity lightEntity;
        // Looks up the light-group entity under key 8; when it is absent, no light button is
        // built, lightAgent stays null and the first awning row gets no separator.
        if((lightEntity=lightEntityHashmap.get(8))!=null){
            LightsFragment lightsFragment= new LightsFragment();
            // LightsFragment is attached by hand here only so that it builds a LightAgent and can
            // supply a click listener; it is not placed on screen.
            lightsFragment.onAttach(getContext());
            lightAgent=lightsFragment.getLightAgent();
            int width = (int) resources
            .getDimension(R.dimen.square_button_width);
            int height = (int) resources
            .getDimension(R.dimen.square_button_height);
            // The latch starts in the off look; onResume and lightStatusChange redraw it from the
            // real light state.
            int switchType = resources.getInteger(R.integer.switch_off);

            View view1 = factory.createSingleLatchView(lightEntity, getActivity(),
                    width, height, switchType);
            ViewGroup.LayoutParams layoutParams = view1.getLayoutParams();
            // Edits the latch view's layout params in place, shrinking the height by one vertical
            // button margin. This requires createSingleLatchView to have set params on the view.
            layoutParams.height = (int) (layoutParams.height - resources.getDimension(R.dimen.square_button_margin_vertical));
            linearLayout.addView(view1);
            addLine =true;


            // A light is looked up by I/O address in the interior map first and in the
            // other-lights map second; onResume and lightStatusChange use the same order.
            Light light = lightAgent.getInteriorLightHashMap().get(
                    lightEntity.getIoAddress());
            if (light == null) {
                light = lightAgent.getOtherLightHashMap().get(
                        lightEntity.getIoAddress());
            }
            if (light != null) {
                // The latch button is found by the entity's I/O address, the id under which the
                // same button is looked up again in onResume and lightStatusChange.
                SquareButton button = (SquareButton) linearLayout
                        .findViewById(lightEntity.getIoAddress());
                if (button != null) {
                    // Inner-class instance bound to lightsFragment, so clicks act through that
                    // fragment's state and agent.
                    LightsFragment.LightOnClickListener clickListener = lightsFragment.new LightOnClickListener();
                    button
                            .setOnClickListener(clickListener);
                }
            }
        }

        int spaceLineHeight = (int) resources
                .getDimension(R.dimen.space_line);
        int verticalMargin = (int) resources
                .getDimension(R.dimen.square_button_margin_vertical);

        List<Entity> awningEntityList = FloorPlanManager
                .getSortedCategoryEntityList(
                        "ID_EQUIPMENT_BCM",
                        "ID_BCM_CATEGORY_AWNING");
        // A single listener instance serves every in and out button on the screen.
        SustainableTouchListener sustainableTouchListener = new SustainableTouchListener(awningAgent);
        for (int i = 0; i < awningEntityList.size(); i++) {
            Entity entity = awningEntityList.get(i);
            // insert line
            if (addLine) {
                // A separator goes before an entity whenever something was placed above it.
                // Example: with light 8 and three awnings there are three separators, and without
                // light 8 there are two. A separator is still added before an entity whose row
                // createButtonArea skips.
                View viewLine = new View(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        spaceLineHeight);
                layoutParams.setMargins(0, verticalMargin, 0, verticalMargin);
                viewLine.setBackgroundColor(ContextCompat.getColor(
                        getContext(), android.R.color.white));
                viewLine.setLayoutParams(layoutParams);

                linearLayout.addView(viewLine);
            }

            View view2 = createButtonArea(factory, entity);
            if (view2 != null) {
                linearLayout.addView(view2);
            }

            int groupId = entity.getIoAddress();
            // Sets the same reminder on each pass, so one call would have the same effect; with an
            // empty list the reminder is never registered.
            awningAgent.setLowPowerReminder(this);
            if (view2 != null) {
                // Direction index 0 is the out button and 1 is the in button, matching the ids
                // createButtonArea assigned to each.
                int outButtonId = Awning.generateButtonId(groupId, 0);
                view2.findViewById(outButtonId).setOnTouchListener(
                        sustainableTouchListener);
                int inButtonId = Awning.generateButtonId(groupId, 1);
                view2.findViewById(inButtonId).setOnTouchListener(
                        sustainableTouchListener);
            }

            addLine = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<Integer, Entity> lightEntityHashmap = FloorPlanManager
                .getCategoryEntity("ID_EQUIPMENT_BCM",
                        "ID_BCM_CATEGORY_LIGHT_GROUP");
        Entity lightEntity;
        if((lightEntity=lightEntityHashmap.get(8))!=null){
            // getView() returns the view built in onCreateView, because onResume follows
            // onCreateView in the lifecycle.
            SquareButton button = (SquareButton) getView().findViewById(
                    lightEntity.getIoAddress());
            if (button != null) {
                // while warning light 17 is on, the button is disabled
                Light warningLight = lightAgent.getOtherLightHashMap().get(17);
                // This step only disables the button. If the warning light is off, the enabled
                // state is left as it was, and the light-state decoration below is applied only
                // while the button is enabled.
                if(warningLight!=null && warningLight.isOn()){
                    button.setEnabled(!warningLight.isOn());
                }

                Light light = lightAgent.getInteriorLightHashMap().get(
                        lightEntity.getIoAddress());
                if (light == null) {
                    light = lightAgent.getOtherLightHashMap().get(
                            lightEntity.getIoAddress());
                }
                if (light != null) {
                    if(button.isEnabled()){
                        decorStateButton(light.isOn(),button);
                    }

                }
            }
        }
    }

    private View createButtonArea(WidgetFactory widgetFactory,
                                  Entity entity) {
        // With tank-heater permission, the awning at I/O address 2 gets no row; returning null
        // makes onCreateView skip both adding the row and attaching the touch listener.
        if (FloorPlanManager.isTankHeaterPermission()) {
            if (entity.getIoAddress() == 2) {
                return null;
            }
        }

        Resources resources = getResources();

        // The outer RelativeLayout holds the label centred vertically on the left and the button
        // group aligned to the right, with the same horizontal margin on each side.
        RelativeLayout layout_1 = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams_1 = null;
        layoutParams_1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) resources
                .getDimension(R.dimen.layout_horizontal_margine);
        layoutParams_1.setMargins(margin, 0, margin, 0);
        layout_1.setLayoutParams(layoutParams_1);

        RelativeLayout.LayoutParams layoutParams_2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams_2.addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);
        TextView textView = widgetFactory
                .createTextView(layoutParams_2,
                        R.dimen.activity_content_title_textsize,
                        android.R.id.text1);
        textView.setText(entity.getLabel());

        RelativeLayout.LayoutParams layoutParams_3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams_3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);

        LinearLayout layout_2 = new LinearLayout(getActivity());
        layout_2.setOrientation(LinearLayout.HORIZONTAL);
        layout_2.setLayoutParams(layoutParams_3);

        int width = (int) getResources().getDimension(R.dimen.square_button_width);
        int height = (int) getResources().getDimension(R.dimen.square_button_height);

        SquareButton outButton = new SquareButton(getActivity());
        LinearLayout.LayoutParams lParams_1 = new LinearLayout.LayoutParams(
                width,
                height);
        lParams_1.gravity = Gravity.CENTER;
        outButton.setLayoutParams(lParams_1);
        outButton.setIconName(getString(R.string.out));
        outButton.setClickable(true);
        outButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.square_button));

        int groupId = entity.getIoAddress();
        // If generateButtonId throws, the trace is printed and the button keeps no id or tag. The
        // tag holds the same direction index that was used to build the id.
        try {
            int outButtonId = Awning.generateButtonId(groupId, 0);
            outButton.setId(outButtonId);
            outButton.setTag(Integer.valueOf(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SquareButton inButton = new SquareButton(getActivity());
        LinearLayout.LayoutParams lParams_2 = new LinearLayout.LayoutParams(
                width,
                height);
        lParams_2.gravity = Gravity.CENTER;
        int marginVertical = (int) resources
                .getDimension(R.dimen.square_button_margin_vertical);
        // Only the in button has a right margin; it is added first, so the margin separates it
        // from the out button to its right.
        lParams_2.setMargins(0, 0, marginVertical, 0);
        inButton.setLayoutParams(lParams_2);
        inButton.setIconName(getString(R.string.in));
        inButton.setClickable(true);
        inButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.square_button));

        try {
            int inButtonId = Awning.generateButtonId(groupId, 1);
            inButton.setId(inButtonId);
            inButton.setTag(Integer.valueOf(1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        layout_2.addView(inButton);
        layout_2.addView(outButton);

        layout_1.addView(textView);
        layout_1.addView(layout_2);

        return layout_1;
    }

    // refreshes the state of the light 8 button
    public void lightStatusChange(int tempIO){
        HashMap<Integer, Entity> lightEntityHashmap = FloorPlanManager
                .getCategoryEntity("ID_EQUIPMENT_BCM",
                        "ID_BCM_CATEGORY_LIGHT_GROUP");
        Entity lightEntity;
        if((lightEntity=lightEntityHashmap.get(8))!=null){
            SquareButton button = (SquareButton) getView().findViewById(
                    lightEntity.getIoAddress());
            if (button != null) {
                Light warningLight = lightAgent.getOtherLightHashMap().get(17);
                if(warningLight!=null && warningLight.isOn()){
                    if(button.isEnabled()){
                        button.setEnabled(false);
                    }
                }else{
                    button.setEnabled(true);
                    Light light = lightAgent.getInteriorLightHashMap().get(lightEntity.getIoAddress());
                    // fall back to the other lights
                    if(light==null){
                        light=lightAgent.getOtherLightHashMap().get(lightEntity.getIoAddress());
                    }
                    if(light!=null){
                        decorStateButton(light.isOn(),button);
                    }
                }
                // Forces a redraw, because enabled state and switch type change how the
                // SquareButton is drawn.
                button.invalidate();
            }
        }
    }

    /**
     * Sets the background and switch type together so the look and the button's state stay
     * consistent; the same Drawable instances are reused across calls.
     */
    public void decorStateButton(boolean isOn,SquareButton squareButton){
        if (isOn) {
            squareButton.setBackground(stateOnBackground);
            squareButton.setSwitchType(stateOn);
        } else {
            squareButton.setBackground(stateOffBackground);
            squareButton.setSwitchType(stateOff);
        }
    }

    /*
    * @detail Disables the awning buttons while the motor is active
    * */
    public void awningStatusChange(int tempIO){
        // Buttons are refreshed only while the static current view id is -1. In any other case, an
        // event status of 1 resets the id to -1 so the next call refreshes them. When refreshed,
        // every in and out button is enabled or disabled by isMotorActivity.
        if( AwningAgent.getCurrentViewId() == -1){
            List<Entity> awningEntityList = FloorPlanManager
                    .getSortedCategoryEntityList(
                            "ID_EQUIPMENT_BCM",
                            "ID_BCM_CATEGORY_AWNING");
            for (int i = 0; i < awningEntityList.size(); i++) {
                SquareButton sbtn;
                Entity  entity    = awningEntityList.get(i);
                int     outInt    = Awning.generateButtonId(entity.getIoAddress(),0);
                int     inInt     = Awning.generateButtonId(entity.getIoAddress(),1);
                // Skips the lookup when the fragment has no view, for example before onCreateView
                // or after the view is destroyed.
                if(getView()!=null){
                    if((sbtn =(SquareButton) getView().findViewById(outInt))!=null){
                        if(awningAgent.isMotorActivity()){
                            sbtn.setEnabled(false);
                        }else{
                            sbtn.setEnabled(true);
                        }
                        sbtn.invalidate();
                    }
                    if((sbtn =(SquareButton) getView().findViewById(inInt))!=null){
                        if(awningAgent.isMotorActivity()){
                            sbtn.setEnabled(false);
                        }else{
                            sbtn.setEnabled(true);
                        }
                        sbtn.invalidate();
                    }
                }
            }
        }else{
            if( AwningAgent.getEventStatus() == 1){
                AwningAgent.setCurrentViewId(-1);
            }
        }
    }

    /**
     * Casts the host to AwningActivity, so this fragment must be hosted by that activity for the
     * notice to be shown.
     */
    @Override
    public void lowPowerNotice() {
        ((AwningActivity)getActivity()).showMessage();
    }
}
