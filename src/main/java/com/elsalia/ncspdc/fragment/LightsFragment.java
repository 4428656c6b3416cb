/*
 * Shows the interior lights from FloorPlanManager as pages of up to six rows, and mirrors their
 * state held in a LightAgent. Each row is either a latch button or a dimmer row with an on/off
 * button, a level label and up/down step buttons. Each on/off button uses the entity's io address
 * as its view id. The dimmer's up, down and label buttons use Light.generateButtonId of that
 * address with index 0, 1 and 2, which is how the listeners and refresh code find them again.
 * ListPanelManufacture, set up in onStart, uses this fragment as its adapter for attachElements
 * and resetElementStatus. Clicks and held presses send commands through the agent and update the
 * shared Light objects, StatusUpdate redraws buttons when the agent reports changes, and onAttach
 * must run before any of this because it creates the agent, button maps and cached drawables.
 */
package com.elsalia.ncspdc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.LightActivity;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ListPanelManufacture;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListPanelManufacture.ListAdapter through attachElements and resetElementStatus, each
 * of which takes a page number and works only on the rows of that page.
 */
public class LightsFragment extends Fragment implements ListPanelManufacture.ListAdapter {
    public static final String TAG = "LightsFragment";
    /**
     * Shared-preferences file that onStop writes dimmer levels into; each key is FIELD_NAME
     * followed by the io address, so address 12 is stored under dimmer_12.
     */
    public final static String PREFERENCE_FILENAME = "lightDimmer";
    public final static String FIELD_NAME = "dimmer_";

    private LightAgent lightAgent;
    /**
     * Latch buttons built so far, keyed by io address; attachElements adds to it and nothing in
     * this class clears it, so buttons of pages shown earlier stay in the map.
     */
    private HashMap<Integer, SquareButton> lights;
    /**
     * Dimmer on/off buttons keyed by io address; onStop walks its keys to choose which levels to
     * save, and StatusUpdate uses each button's id as the dimmer key.
     */
    private HashMap<Integer, SquareButton> dimmers;
    private Resources resources;

    /**
     * Switch-type values read from resources in onAttach and paired with the two backgrounds in
     * decorStateButton.
     */
    private int stateOn ;
    private int stateOff ;
    private Drawable stateOnBackground;
    private Drawable stateOffBackground;

    private ListPanelManufacture listPanelManufacture;
    /**
     * Rows per page; row x of page p is list index p × 6 + x, so page 2, row 3 is index 15.
     */
    private final int pageItems = 6;
    /**
     * Current page, refreshed from ListPanelManufacture in onStart and onResume before it is used.
     */
    private int pageNo = 0;
    /**
     * Items-per-page setting handed to ListPanelManufacture; it comes from a resource and is kept
     * apart from pageItems.
     */
    private int itemNumber;
    /**
     * Scroll thumb whose height is set to one page's share of the track once the track has been
     * measured.
     */
    private View thumb;

    /**
     * Caches the resources, both backgrounds and both switch values, and creates the agent and
     * button maps, which onCreateView, onStop and the listeners then use without null checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        resources = context.getResources();
        stateOnBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect);
        stateOffBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect_2);
        stateOn = resources.getInteger(R.integer.switch_on);
        stateOff = resources.getInteger(R.integer.switch_off);
        lightAgent = new LightAgent();
        lights = new HashMap<Integer, SquareButton>();
        dimmers = new HashMap<Integer, SquareButton>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.light_fragment, container, false);

        TextView title = (TextView) v.findViewById(R.id.title_area);
        String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_GROUP");
        title.setText(titleName);

        int lightSize = FloorPlanManager.getInteriorLightIndices().size();
        // Page count rounds up, so 13 lights give ceil(13 / 6.0) = 3 pages.
        final int totalPage = (int) Math.ceil(lightSize / (float) pageItems);
        itemNumber = getResources().getInteger(R.integer.settings_page_item_number);

        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linear_layout);
        thumb = v.findViewById(R.id.thumb);
        final View track = v.findViewById(R.id.track);

        // The track has no height until it is laid out, so the thumb is sized in a pre-draw
        // callback; with 3 pages and a 300 px track the thumb becomes 100 px tall.
        track.getViewTreeObserver() .addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the sizing runs only on the first draw pass.
                        track.getViewTreeObserver().removeOnPreDrawListener(this);
                        int trackHeight = track.getHeight();
                        thumb.getLayoutParams().height = Math.round(trackHeight/(float)totalPage);
                        thumb.requestLayout();
                        // Returning false cancels this draw pass, so the view is drawn again with
                        // the new thumb height.
                        return false ;
                    }});

        attachElements(linearLayout, pageNo);

        return v;
    }

    /**
     * Creates a new ListPanelManufacture on each start and carries over the page number from the
     * previous instance, so coming back to the fragment keeps its page.
     */
    @Override
    public void onStart() {
        super.onStart();
        int totalElements = FloorPlanManager.getInteriorLightIndices().size();
        ViewGroup relativeLayout = (ViewGroup) getView().findViewById(R.id.relativelayout);
        if(listPanelManufacture != null){
            pageNo = listPanelManufacture.getPageNo();
        }
        listPanelManufacture = new ListPanelManufacture(getContext(), relativeLayout, totalElements, itemNumber);
        listPanelManufacture.setPageNo(pageNo);
        listPanelManufacture.setAdapter(this);
        listPanelManufacture.showList();
    }

    /**
     * Reads the panel's current page and refreshes the buttons on it, so they match the agent's
     * state when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(listPanelManufacture != null){
            pageNo = listPanelManufacture.getPageNo();
        }
        resetElementStatus(pageNo);
    }

    /**
     * Saves the level of each dimmer that has a button, keyed by io address.
     */
    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFERENCE_FILENAME,Context.MODE_PRIVATE) ;
        for(int lightKey : dimmers.keySet()){
            //lightKey is also the io address
            Light light = lightAgent.getDimmerHashMap().get(lightKey);
            if(light != null) {
                // A level below 10 is raised to 50 before saving, so the saved value is at least
                // 10, the lowest level the step buttons allow; 0 is saved as 50, while 30 is saved
                // unchanged.
                if(light.getLevel() < 10) {
                    light.setLevel(50);
                }
                lightAgent.saveDimmerRecord(sharedPreferences, (FIELD_NAME + String.valueOf(lightKey)), light.getLevel());
            }
        }
    }

    /**
     * Gives a button the on or off background and the matching switch type, then invalidates it so
     * the change is drawn.
     */
    public void decorStateButton(boolean isStateOn, SquareButton button) {
        if (isStateOn) {
            button.setBackground(stateOnBackground);
            button.setSwitchType(stateOn);
        } else {
            button.setBackground(stateOffBackground);
            button.setSwitchType(stateOff);
        }
        button.invalidate();
    }

    /**
     * Refreshes only the rows of the given page. Latch buttons are read from the interior map,
     * falling back to the other-light map. Dimmers are read from the dimmer map, which also sets
     * whether the step buttons show and writes the level into the label.
     */
    @Override
    public void resetElementStatus(int pageNo) {
        //Check Panic Light
        Light light = lightAgent.getOtherLightHashMap().get(17);
        // When the light at address 17 in the other-light map is on, the activity's panicLightOn
        // is called; unlike in StatusUpdate, the page is still refreshed afterwards.
        if (light != null && light.isOn()) {
            ((LightActivity)getActivity()).panicLightOn();
        }

        //Check all lights status on the page
        for (int x = 0; x < pageItems; x++) {
            // Stops at the end of the list, so a short last page refreshes fewer than six rows; a
            // null entry also ends the page early, as in attachElements.
            if (pageNo * pageItems + x >= FloorPlanManager.getInteriorLightIndices().size()){
                break;
            }

            Entity entity = FloorPlanManager.getInteriorLightIndices().get(pageNo * pageItems + x);
            if (entity == null) {
                break;
            }

            int ioAddress = entity.getIoAddress();
            View v = getView();
            if (entity.isDimmer()) {
                Light lightStatus = lightAgent.getDimmerHashMap().get(ioAddress);
                if (lightStatus != null) {
                    SquareButton lightBtn = dimmers.get(ioAddress);
                    // Addresses with no built button in the map are skipped.
                    if (lightBtn != null) {
                        decorStateButton(lightStatus.isOn(), lightBtn);

                        //Up & Down Button Status
                        int dimmer_up_button_id = Light.generateButtonId(ioAddress, 0);
                        int dimmer_down_button_id = Light.generateButtonId(ioAddress, 1);
                        int dimmer_label_id = Light.generateButtonId(ioAddress, 2);

                        // Step buttons are visible only while the dimmer is on, while the label
                        // gets the level in either state.
                        if(lightStatus.isOn()) {
                            if(v.findViewById(dimmer_up_button_id) != null){
                                v.findViewById(dimmer_up_button_id).setVisibility(View.VISIBLE);
                            }
                            if(v.findViewById(dimmer_down_button_id) != null) {
                                v.findViewById(dimmer_down_button_id).setVisibility(View.VISIBLE);
                            }
                        }else {
                            if(v.findViewById(dimmer_up_button_id) != null) {
                                v.findViewById(dimmer_up_button_id).setVisibility(View.INVISIBLE);
                            }
                            if(v.findViewById(dimmer_down_button_id) != null) {
                                v.findViewById(dimmer_down_button_id).setVisibility(View.INVISIBLE);
                            }
                        }

                        if (v.findViewById(dimmer_label_id) != null) {
                            ((SquareButton)v.findViewById(dimmer_label_id)).setIconName(String.valueOf(lightStatus.getLevel()));
                        }
                    }

                }
            } else {
                Light lightStatus = lightAgent.getInteriorLightHashMap().get(ioAddress);
                // A light missing from the interior map is looked up at the same address in the
                // other-light map.
                if(lightStatus == null){
                    lightStatus = lightAgent.getOtherLightHashMap().get(ioAddress);
                }

                if (lightStatus != null) {
                    SquareButton lightBtn = lights.get(ioAddress);
                    if(lightBtn != null) decorStateButton(lightStatus.isOn(), lightBtn);
                }
            }
        }
    }

    /**
     * Redraws buttons after the agent's state changes. Event type 3 covers latch lights and event
     * type 25 covers a single dimmer; any other type does nothing.
     */
    public void StatusUpdate(int event_type, int ioAddress) {
        View v = getView() ;

        switch (event_type) {
            case 3:
                // If the light at address 17 is on, the activity's panicLightOn is called and
                // nothing on the page is redrawn.
                Light light = lightAgent.getOtherLightHashMap().get(17);
                if (light != null && light.isOn()) {
                    ((LightActivity)getActivity()).panicLightOn();
                    return ;
                }

                // Address 5 refreshes every light-group entity that has a button plus every
                // interior dimmer button; any other address refreshes only its own latch button.
                if(ioAddress == 5) {
                    List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_GROUP");
                    for (Entity entity : entityList) {
                        SquareButton lightBtn = lights.get(entity.getIoAddress());
                        if (lightBtn != null) {
                            Light lightStatus = lightAgent.getInteriorLightHashMap().get(entity.getIoAddress());
                            if (lightStatus != null) {
                                decorStateButton(lightStatus.isOn(), lightBtn);
                                lightBtn.invalidate();
                            }
                        }
                    }

                    Collection<SquareButton> btns = dimmers.values() ;
                    for(SquareButton lightBtn : btns) {
                        if (lightBtn != null) {
                            // A dimmer's on/off button id is its io address, so it doubles as the
                            // dimmer map key.
                            int lightKey = lightBtn.getId() ;
                            Light lightStatus = lightAgent.getDimmerHashMap().get(lightKey);
                            // Only dimmers flagged as interior are refreshed; here the label is
                            // written only while the dimmer is on, so an off dimmer keeps the last
                            // level shown.
                            if (lightStatus != null && lightStatus.isInteriorDimmer()) {
                                decorStateButton(lightStatus.isOn(), lightBtn);

                                int dimmer_up_button_id = 0, dimmer_down_button_id = 0;
                                int dimmer_label_id = 0;

                                //Up & Down Button Status
                                dimmer_up_button_id = Light.generateButtonId(lightKey, 0);
                                dimmer_down_button_id = Light.generateButtonId(lightKey, 1);
                                dimmer_label_id = Light.generateButtonId(lightKey, 2);

                                if(lightStatus.isOn()) {
                                    if(v.findViewById(dimmer_up_button_id) != null){
                                        v.findViewById(dimmer_up_button_id).setVisibility(View.VISIBLE);
                                    }
                                    if(v.findViewById(dimmer_down_button_id) != null) {
                                        v.findViewById(dimmer_down_button_id).setVisibility(View.VISIBLE);
                                    }
                                    if (v.findViewById(dimmer_label_id) != null) {
                                        ((SquareButton)v.findViewById(dimmer_label_id)).setIconName(String.valueOf(lightStatus.getLevel()));
                                    }
                                }else {
                                    if(v.findViewById(dimmer_up_button_id) != null) {
                                        v.findViewById(dimmer_up_button_id).setVisibility(View.INVISIBLE);
                                    }
                                    if(v.findViewById(dimmer_down_button_id) != null) {
                                        v.findViewById(dimmer_down_button_id).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Light lightStatus = lightAgent.getInteriorLightHashMap().get(ioAddress);
                    if(lightStatus == null){
                        lightStatus = lightAgent.getOtherLightHashMap().get(ioAddress);
                    }

                    if (lightStatus != null) {
                        SquareButton lightBtn = lights.get(ioAddress);
                        if(lightBtn != null) {
                            decorStateButton(lightStatus.isOn(), lightBtn);
                            lightBtn.invalidate();
                        }
                    }
                }
                break;
            case 25:
                // Updates one dimmer row: the on/off look, step-button visibility, and the label
                // level while it is on.
                Light lightStatus = lightAgent.getDimmerHashMap().get(ioAddress);
                if (lightStatus != null) {
                    SquareButton lightBtn = dimmers.get(ioAddress);
                    if (lightBtn != null) {
                        decorStateButton(lightStatus.isOn(), lightBtn);

                        int dimmer_up_button_id = Light.generateButtonId(ioAddress, 0);
                        int dimmer_down_button_id = Light.generateButtonId(ioAddress, 1);
                        int dimmer_label_id = Light.generateButtonId(ioAddress, 2);

                        if(lightStatus.isOn()) {
                            if(v.findViewById(dimmer_up_button_id) != null) {
                                v.findViewById(dimmer_up_button_id).setVisibility(View.VISIBLE);
                            }
                            if(v.findViewById(dimmer_down_button_id) != null) {
                                v.findViewById(dimmer_down_button_id).setVisibility(View.VISIBLE);
                            }
                            if(v.findViewById(dimmer_label_id) != null) {
                                ((SquareButton) v.findViewById(dimmer_label_id)).setIconName(String.valueOf(lightStatus.getLevel()));
                                ((SquareButton) v.findViewById(dimmer_label_id)).invalidate();
                            }
                        }else {
                            if(v.findViewById(dimmer_up_button_id) != null) {
                                v.findViewById(dimmer_up_button_id).setVisibility(View.INVISIBLE);
                            }
                            if(v.findViewById(dimmer_down_button_id) != null) {
                                v.findViewById(dimmer_down_button_id).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                break ;
        }
    }

    /**
     * Toggles a latch light. The clicked view's id is the io address, used as the key into the
     * interior map with the other-light map as fallback.
     */
    public class LightOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            Light light = lightAgent.getInteriorLightHashMap()
                    .get(viewId);
            if (light == null) {
                light = lightAgent.getOtherLightHashMap().get(viewId);
            }
            // The command is sent with the inverted state before the local Light is flipped, so
            // both use the same new value; clicking a light that is on sends false.
            lightAgent.sendCommand(viewId, !light.isOn());
            light.setOn(!light.isOn());
            decorStateButton(light.isOn(), (SquareButton) v);
            v.invalidate();
        }
    }

    /**
     * Builds a row with the entity label on the left and a width × height square button on the
     * right, both centred vertically, with the button's id set to the io address.
     */
    public View createSingleButtonArea(WidgetFactory widgetFactory, Entity anEntity,Activity activity, int width, int height, int switchType) {
        RelativeLayout linear = new RelativeLayout(activity);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(linearParams);
        linear.setId(R.id.light_area);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, -1); //android:layout_centerVertical="true"
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        TextView textView = widgetFactory.createTextView(textParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(anEntity.getLabel());

        SquareButton button = new SquareButton(activity);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(width, height);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        button.setLayoutParams(buttonParams);
        button.setSwitchType(switchType);
        button.setId(anEntity.getIoAddress());
        button.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        linear.addView(textView);
        linear.addView(button);

        return linear;
    }

    /**
     * Toggles a dimmer from its on/off button. Turning off hides the step buttons, writes the
     * stored level into the label and sends level 0. Turning on shows the step buttons and sends
     * the stored level, so the Light keeps its level across off and on.
     */
    public class DimmerOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();

            Light lightStatus = lightAgent.getDimmerHashMap().get(viewId);

            int dimmerUpId = Light.generateButtonId(viewId, 0);
            int dimmerDownId = Light.generateButtonId(viewId, 1);
            int dimmerLabelId = Light.generateButtonId(viewId, 2);

            // Stays 0 when switching off, so the command sent for an off switch carries level 0.
            int level = 0;

            View v2 = getView() ;
            if (lightStatus.isOn()) {
                v2.findViewById(dimmerUpId).setVisibility(View.INVISIBLE);
                v2.findViewById(dimmerDownId).setVisibility(View.INVISIBLE);
                ((SquareButton)v2.findViewById(dimmerLabelId)).setIconName(String.valueOf(lightStatus.getLevel()));
                lightStatus.setOn(false);
            } else {
                v2.findViewById(dimmerUpId).setVisibility(View.VISIBLE);
                v2.findViewById(dimmerDownId).setVisibility(View.VISIBLE);
                level = lightStatus.getLevel();
                lightStatus.setOn(true);
            }

            lightAgent.sendDimmerCommand(viewId, level);
            decorStateButton(lightStatus.isOn(), (SquareButton) v);
        }
    }

    /**
     * Handles press-and-hold on the up and down step buttons; one instance is shared by all step
     * buttons of a page, and its fields are reset from the touched button on each event.
     */
    private class DimmerTouchListener implements View.OnTouchListener {

        /**
         * Repeating timer for the current hold, replaced on each press and cancelled on release.
         */
        private Timer timer = null;
        /**
         * Dimmer being stepped, looked up on each touch event and also read from the timer thread
         * through setLevel.
         */
        private Light lightStatus ;
        private int buttonLabelId = 0 ;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.requestFocusFromTouch();
            // The step button's id goes through Light.transferToGroupId to get the key used in the
            // dimmer map.
            int viewId = Light.transferToGroupId(v.getId());
            lightStatus = lightAgent.getDimmerHashMap().get(viewId);
            buttonLabelId = Light.generateButtonId(viewId, 2);

            int buttonType = 0;
            final int action = event.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Up steps by +10 and down by −10; a button with neither switch type steps by
                    // 0.
                    if (((SquareButton)v).getSwitchType() == resources.getInteger(R.integer.up)) {
                        buttonType = 10;
                    } else if (((SquareButton)v).getSwitchType() == resources.getInteger(R.integer.down)) {
                        buttonType = -10;
                    }
                    // One step is applied at once on press, and then the timer repeats it while
                    // the finger stays down.
                    setLevel(buttonType);
                    // Any timer left from an earlier press is cancelled so that only one repeats.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = createTimer(buttonType);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    break;
            }

            v.invalidate();
            // Returning true consumes the event, so the later events of the gesture, including the
            // release, come to this listener.
            return true;
        }

        // Repeats the level step while the button is held down
        private Timer createTimer(final int step) {
            // First repeat after 800 ms, then every 600 ms; holding for 1.5 s gives the press step
            // plus repeats at 0.8 and 1.4 s, three steps in all.
            final long delay = 800;
            final long interval = 600 ;
            // Also stored in the field here; the caller then assigns the same Timer to it again.
            timer = new Timer();

            TimerTask task = new TimerTask() {

                private int offset = step;

                @Override
                public void run() {
                    setLevel(offset);
                }
            };
            timer.schedule(task, delay, interval);
            return timer;
        }

        /**
         * Adds the step to the current level and applies it only if the result stays within 10 to
         * 100; 100 + 10 = 110 is dropped, while 20 − 10 = 10 is kept and sent.
         */
        private void setLevel(int aLevel) {
            int currentLightLevel = lightStatus.getLevel();
            int keyInLightAgent = 0;
            currentLightLevel += aLevel;

            if (currentLightLevel <= 100 && currentLightLevel >= 10) {
                lightStatus.setLevel(currentLightLevel);
                // The agent key is taken from the label button's id through
                // Light.transferToGroupId.
                keyInLightAgent = Light.transferToGroupId(buttonLabelId);
                lightAgent.sendDimmerCommand(keyInLightAgent, lightStatus.getLevel() );

                // setLevel also runs on the Timer's background thread, so the label update is
                // posted to the button to run on the UI thread.
                final SquareButton button = (SquareButton) LightsFragment.this.getView().findViewById(buttonLabelId);
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setIconName(String.valueOf(lightStatus.getLevel()));
                        button.invalidate();
                    }
                });
            }
        }
    }

    public LightAgent getLightAgent() {
        return lightAgent;
    }

    /**
     * Clears the list layout and builds the rows of the given page, at most six. Each on/off
     * button is registered in lights or dimmers and given the shared listeners. A white separator
     * goes between rows, and a blank filler pads a short page to full height.
     */
    @Override
    public void attachElements(ViewGroup aLayout, int pageNo) {
        aLayout.removeAllViews();
        Context context = getContext();
        WidgetFactory widgetFactory = new WidgetFactory(context);
        // One listener instance of each kind serves every row, because each one works from the
        // clicked view's id.
        LightOnClickListener listener = new LightOnClickListener();

        int normalSpaceLine = (int) this.resources.getDimension(R.dimen.square_button_margin_vertical) ;
        int width = (int) this.resources.getDimension(R.dimen.square_button_width) ;
        int height = (int) this.resources.getDimension(R.dimen.square_button_height) ;
        int switchType = this.resources.getInteger(R.integer.switch_off);

        int i = 0;
        Activity activity = getActivity();
        DimmerOnClickListener dimmerOnClickListener = new DimmerOnClickListener() ;
        DimmerTouchListener dimmerTouchListener = new DimmerTouchListener() ;
        int spaceLineHeight = (int) resources.getDimension(R.dimen.space_line);

        for (i = 0; i < pageItems; ++i) {
            if (pageNo * pageItems + i >= FloorPlanManager.getInteriorLightIndices().size()) {
                break;
            }
            Entity anEntity = FloorPlanManager.getInteriorLightIndices().get(pageNo * pageItems + i);
            if(anEntity == null){
                break;
            }
            int ioAddress = anEntity.getIoAddress();

            View viewSet = null;
            // The tag marks dimmer on/off buttons with true and latch buttons with false.
            if (anEntity.isDimmer()) {
                View viewSet2 = createDimmerButtonArea(widgetFactory, anEntity, activity, width, height);
                SquareButton lightBtn = (SquareButton) viewSet2.findViewById(ioAddress);
                lightBtn.setTag(true);
                lightBtn.setOnClickListener(dimmerOnClickListener);
                // Putting by io address replaces the earlier button for the same address when a
                // page is rebuilt.
                dimmers.put(ioAddress,lightBtn) ;

                int dimmer_up_button_id = Light.generateButtonId(ioAddress, 0);
                int dimmer_down_button_id = Light.generateButtonId(ioAddress, 1);
                SquareButton dimmer_up= (SquareButton) viewSet2.findViewById(dimmer_up_button_id);
                // Step buttons are made non-clickable and react only through the touch listener.
                dimmer_up.setClickable(false);
                dimmer_up.setOnTouchListener(dimmerTouchListener);
                SquareButton dimmer_down= (SquareButton) viewSet2.findViewById(dimmer_down_button_id);
                dimmer_down.setClickable(false);
                dimmer_down.setOnTouchListener(dimmerTouchListener);
                viewSet = viewSet2 ;
            } else {
                // WidgetFactory must give the button the io address as its id, or the findViewById
                // below returns null.
                View viewSet2 = widgetFactory.createSingleLatchView(anEntity, getActivity(), width, height, switchType);
                SquareButton lightBtn = (SquareButton) viewSet2.findViewById(ioAddress);
                lightBtn.setTag(false);
                lightBtn.setOnClickListener(listener);
                lights.put(anEntity.getIoAddress(), lightBtn);
                viewSet = viewSet2 ;
            }
            if(viewSet != null) {
                aLayout.addView(viewSet);
            }

            // No separator after the last row of a page or the last entry
            if(i % 6 == 5 || (pageNo * pageItems + i) == FloorPlanManager.getInteriorLightIndices().size() -1) {

            }else{
                // The separator is a full-width white line of space_line height, with the vertical
                // button margin above and below.
                View lineView = new View(context);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, spaceLineHeight);
                lineParams.setMargins(0, normalSpaceLine, 0, normalSpaceLine);
                lineView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
                lineView.setLayoutParams(lineParams);
                aLayout.addView(lineView);
            }
        }

        // Pads a short last page with blank height so the list keeps its full-page size. For
        // example, with 2 rows added, i is 2 and the filler is 4 × (button height + 2 × margin +
        // line height).
        if(i != 6){
            // A full page leaves i at 6 and gets no filler, while an empty page gets six rows of
            // blank height.
            int otherHeight = (6 - i) * ((int) resources.getDimension(R.dimen.square_button_height) + (2 * normalSpaceLine + spaceLineHeight)) ;
            View view = new View(activity) ;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,otherHeight) ;
            view.setLayoutParams(params);
            aLayout.addView(view) ;
        }
    }

    /**
     * Builds a dimmer row in a RelativeLayout from the right edge: the on/off button first, then
     * the level label, up button and down button, each placed LEFT_OF the one before with a gap.
     * Every id comes from the io address, and each setId runs before the next button's LEFT_OF
     * rule reads it.
     */
    public View createDimmerButtonArea(WidgetFactory widgetFactory, Entity anEntity,Activity activity, int width, int height) {
        RelativeLayout linear = new RelativeLayout(activity);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(linearParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, -1); //android:layout_centerVertical="true"
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        TextView textView = widgetFactory.createTextView(textParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(anEntity.getLabel());


        //On - Off button
        SquareButton button = new SquareButton(activity);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(width, height);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

        button.setLayoutParams(buttonParams);
        button.setSwitchType(this.resources.getInteger(R.integer.switch_off));

        button.setId(anEntity.getIoAddress());
        button.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        //Level button
        int padding = (int)resources.getDimension(R.dimen.light_page_controller_gap);
        SquareButton button_v = new SquareButton(activity);
        button_v.setClickable(false);
        RelativeLayout.LayoutParams bt_params_1 = new RelativeLayout.LayoutParams(width, height);
        bt_params_1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        bt_params_1.addRule(RelativeLayout.LEFT_OF, button.getId());
        bt_params_1.setMargins(0, 0, padding, 0);
        button_v.setLayoutParams(bt_params_1);
        // The label starts at 0 and is not clickable; the refresh code and listeners write the
        // real level later.
        button_v.setIconName("0");

        button_v.setId(Light.generateButtonId(anEntity.getIoAddress(), 2));
        button_v.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

        //UP button
        SquareButton button_up = new SquareButton(activity);
        RelativeLayout.LayoutParams bt_params_3 = new RelativeLayout.LayoutParams(width, height);
        bt_params_3.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        bt_params_3.addRule(RelativeLayout.LEFT_OF, button_v.getId());
        bt_params_3.setMargins(0, 0, padding, 0);
        button_up.setLayoutParams(bt_params_3);
        button_up.setSwitchType(this.resources.getInteger(R.integer.up));

        button_up.setId(Light.generateButtonId(anEntity.getIoAddress(), 0));
        button_up.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));
        // Step buttons start hidden and are shown only once the dimmer is found to be on.
        button_up.setVisibility(View.INVISIBLE);

        //DOWN button
        SquareButton button_down = new SquareButton(activity);
        RelativeLayout.LayoutParams bt_params_2 = new RelativeLayout.LayoutParams(width, height);
        bt_params_2.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        bt_params_2.addRule(RelativeLayout.LEFT_OF, button_up.getId());
        bt_params_2.setMargins(0, 0, padding, 0);
        button_down.setLayoutParams(bt_params_2);
        button_down.setSwitchType(this.resources.getInteger(R.integer.down));

        button_down.setId(Light.generateButtonId(anEntity.getIoAddress(), 1));
        button_down.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));
        button_down.setVisibility(View.INVISIBLE);

        linear.addView(textView);
        linear.addView(button);
        linear.addView(button_v);
        linear.addView(button_up);
        linear.addView(button_down);

        return linear;
    }

}
