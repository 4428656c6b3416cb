/*
 * Builds a screen of trigger buttons, one row for each non-input entity in the BCM trigger
 * category, and keeps their look in step with the trigger agent. onAttach loads drawables and
 * switch codes, and onCreate takes the agent from the hosting TriggerActivity, so both must run
 * before onCreateView builds the rows. Latch buttons get a click listener that toggles the
 * trigger, and momentary buttons get a touch listener that sends a command on press and another on
 * release. onResume, triggerStatusChange and motorStatusChange repaint buttons found by a view id
 * equal to the entity's IO address. The agent calls back through lowPowerNotice, because this
 * fragment registers itself as its reminder.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.TriggerActivity;
import com.elsalia.ncspdc.agent.SustainableAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.model.Trigger;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.HashMap;
import java.util.List;

public class TriggerFragment extends Fragment implements LowPowerReminder {

    public static final String TAG = "TriggerFragment";

    private TriggerAgent triggerAgent;
    /**
     * Switch-type codes read from integer resources and passed to SquareButton.setSwitchType to
     * mark latch buttons as on or off.
     */
    private int stateOn;
    private int stateOff;
    /**
     * Backgrounds for the on and off states; one Drawable instance is set on every button that
     * shows that state.
     */
    private Drawable stateOnDrawable;
    private Drawable stateOffDrawable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Loaded here so they are ready before onCreateView and before any status callback
        // repaints a button.
        stateOnDrawable  = ContextCompat.getDrawable(context, R.drawable.rounded_rect);
        stateOffDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_rect_2);
        stateOn = getResources().getInteger(R.integer.switch_on);
        stateOff = getResources().getInteger(R.integer.switch_off);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a TriggerActivity, or it throws ClassCastException; the
        // agent must be set before onCreateView uses it.
        triggerAgent = ((TriggerActivity) getActivity()).getTriggerAgent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trigger_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title_area);
        String triggerName = FloorPlanManager.getTitleName(
                "ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_TRIGGER"
        );
        title.setText(triggerName);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
        List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList(
                "ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_TRIGGER"
        );
        // Stays false until the first row is added, so separators go only between rows. For
        // example, three non-input entities give two lines.
        boolean addLine = false;
        LaunchOnClickListener launchOnClickListener = new LaunchOnClickListener();
        // Registers this fragment so the agent's low-power path can reach lowPowerNotice.
        triggerAgent.setLowPowerReminder(this);
        // One listener is shared by every momentary button; it works on the view passed to
        // onTouch, not on a stored button.
        TriggerMotorTouchListener triggerMotorTouchListener = new TriggerMotorTouchListener(
                triggerAgent);

        int heightOfLine = (int) getResources().getDimension(R.dimen.space_line);
        int topBottomMarginOfLine = (int) getResources().getDimension(R.dimen.square_button_margin_vertical);
        WidgetFactory line = new WidgetFactory(getContext());
        for (int i = 0; i < entityList.size(); i++) {
            Entity entity = entityList.get(i);
            // Input entities get no row and no separator.
            if (Trigger.populatedNameCodeConvert(
                    entity.getPopulated()) != Trigger.POPULATED_CODE_INPUT) {
                if (addLine) {
                    View lineView = new View(getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, heightOfLine);
                    layoutParams.setMargins(0, topBottomMarginOfLine, 0, topBottomMarginOfLine);
                    lineView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    lineView.setLayoutParams(layoutParams);
                    linearLayout.addView(lineView);
                }
                View buttonArea = createButtonArea(line, entity);
                linearLayout.addView(buttonArea);

                // The button is found by the id createButtonArea gave it, the entity's IO address,
                // so this lookup relies on that address being unique among the rows.
                SquareButton triggerBtn = (SquareButton) linearLayout.findViewById(entity.getIoAddress());
                // Latch buttons get the click listener and momentary buttons get the touch
                // listener; any other non-input code gets a row but no listener.
                if (Trigger.populatedNameCodeConvert(
                        entity.getPopulated()) == Trigger.POPULATED_CODE_LATCH) {
                    triggerBtn.setOnClickListener(launchOnClickListener);
                } else {
                    if (Trigger.populatedNameCodeConvert(
                            entity.getPopulated()) == Trigger.POPULATED_CODE_MOMENTARY) {
                        triggerBtn.setOnTouchListener(triggerMotorTouchListener);
                    }
                }
                addLine = true;
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints every latch button from the agent's on flag each time the screen resumes;
        // momentary buttons are left as they are.
        List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList(
                "ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_TRIGGER"
        );
        for (int i = 0; i < entityList.size(); i++) {
            Entity entity = entityList.get(i);
            if (Trigger.populatedNameCodeConvert(
                    entity.getPopulated()) != Trigger.POPULATED_CODE_INPUT) {

                // The agent's map is keyed by IO address; an entity with no entry keeps its
                // current look.
                Trigger trigger = triggerAgent.getTriggerHashMap().get(entity.getIoAddress());
                if (trigger != null) {
                    // Handle the latch button
                    if (trigger.getPopulatedCode() == Trigger.POPULATED_CODE_LATCH) {

                        decorLaunchButton(
                                trigger.isOn(),
                                (SquareButton) getView().findViewById(entity.getIoAddress())
                        );
                    }
                }
            }
        }
    }

    /**
     * Static, so it holds no fragment reference and only talks to the agent it is given.
     */
    public static class TriggerMotorTouchListener implements View.OnTouchListener {
        private SustainableAgent manager;
        /**
         * Static, so every instance shares it; it only ever holds 0 after a press or 1 after a
         * release, and is copied into the agent before each command.
         */
        private static int eventStatus = 0;

        public TriggerMotorTouchListener(SustainableAgent sustainableAgent) {
            manager = sustainableAgent;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // remember which button is being touched
            manager.setCurrentViewId(v.getId());
            int action = event.getAction();
            // Masking drops the pointer-index bits, so pointer-down and pointer-up actions keep
            // their own codes and match no case below.
            int maskedAction = action & MotionEvent.ACTION_MASK;
            SquareButton sb = (SquareButton) v;

            // a touch that leaves the button counts as a release
            if (sb.isTouchOutOfBound(event)) {
                maskedAction = MotionEvent.ACTION_UP;
            }
            // While locked or in low power, the notice is shown and a press is refused; a release
            // still falls through so a held button gets its off command.
            if (manager.isTravelLockAndEngaged() || manager.isHouseLowPower()) {
                // send the error
                if (manager.getLowPowerReminder() != null) {
                    manager.getLowPowerReminder().lowPowerNotice();
                }
                if (maskedAction != MotionEvent.ACTION_UP) {
                    return false;
                }
            }
            // A move that stays inside the button matches no case and is only consumed.
            switch (maskedAction) {
                case MotionEvent.ACTION_DOWN:
                    // send the momentary on command
                    eventStatus = 0;
                    manager.setEventStatus(eventStatus);
                    // Sends the press command for this button's id, which is also the IO address
                    // set in createButtonArea.
                    manager.sendCommand(v.getId(), (byte) 18);
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Cancel, up, outside and any move that leaves the button all send the release
                // command, so each further move outside the bounds sends it again.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    v.setPressed(false);

                    // send the momentary off command
                    eventStatus = 1;
                    manager.setEventStatus(eventStatus);
                    manager.sendCommand(v.getId(), (byte) 6);
                    break;
            }
            // Returning true consumes the gesture, so later move and up events keep coming to this
            // listener.
            return true;
        }
    }

    /**
     * A current view id of -1 means no momentary button is held; triggerStatusChange sets it back
     * to -1 when a momentary trigger turns off. While an id is set nothing changes, so a held
     * button is not disabled in the middle of a press.
     */
    public void motorStatusChange() {
        // while no momentary button is held, enable or disable them according to motor activity
        int id = triggerAgent.getCurrentViewId();
        if (id == -1) {
            List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList(
                    "ID_EQUIPMENT_BCM",
                    "ID_BCM_CATEGORY_TRIGGER");
            for (int i = 0; i < entityList.size(); i++) {
                Entity entity = entityList.get(i);
                if (Trigger.populatedNameCodeConvert(entity.getPopulated()) == Trigger.POPULATED_CODE_MOMENTARY) {
                    // The button can be null when the entity has no row in this view.
                    SquareButton sb = (SquareButton) getView().findViewById(entity.getIoAddress());
                    if (sb != null) {
                        // One agent-wide motor flag drives every momentary button: all of them are
                        // disabled while it is true and enabled while it is false.
                        boolean value = triggerAgent.isMotorActivity();
                        if (value) {
                            sb.setEnabled(false);
                        } else {
                            sb.setEnabled(true);
                        }
                        sb.invalidate();
                    }
                }
            }
        }
    }


    /**
     * Called with a button id, which equals the entity's IO address, and repaints only that
     * button.
     */
    public void triggerStatusChange(int id) {
        // need to update the view that talks to this trigger. id should be the id of the button or the view
        // that needs to be updated
        SquareButton triggerView = (SquareButton) getView().findViewById(id);
        if (triggerView != null) {
            // The category map is keyed by IO address, so the same id finds the entity behind the
            // button.
            HashMap<Integer, Entity> entityTriggerList = FloorPlanManager.getCategoryEntity(
                    "ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TRIGGER"
            );
            Entity entity = entityTriggerList.get(id);
            if (entity != null) {
                // check to see what type of trigger need to be updated
                if (Trigger.populatedNameCodeConvert(entity.getPopulated()) == Trigger.POPULATED_CODE_LATCH) {

                    Trigger trigger = triggerAgent.getTriggerHashMap().get(id);
                    if (trigger != null) {
                        decorLaunchButton(trigger.isOn(), triggerView);
                    }
                } else if (Trigger.populatedNameCodeConvert(entity.getPopulated()) == Trigger.POPULATED_CODE_MOMENTARY) {
                    Trigger trigger = triggerAgent.getTriggerHashMap().get(id);
                    if (trigger != null && trigger.isOn()) {
                        // Momentary buttons only change background; their switch type keeps the
                        // play code set in createButtonArea. The off state also clears the held id
                        // so motorStatusChange works again.
                        triggerView.setBackground(stateOnDrawable);
                    } else if (trigger != null) {
                        triggerView.setBackground(stateOffDrawable);
                        triggerAgent.setCurrentViewId(-1);
                    }
                }
            }
            // Runs even when no entity or trigger matches the id.
            triggerView.invalidate();
        }
    }

    /**
     * An inner class so it can reach triggerAgent and decorLaunchButton.
     */
    private class LaunchOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Trigger trigger = triggerAgent.getTriggerHashMap().get(v.getId());
            if (trigger == null) {
                return;
            }
            // Sends the inverse of the current flag and then flips the local flag at once; for a
            // trigger that is on, it sends false, stores off and paints the off drawable.
            triggerAgent.sendCommand(v.getId(), !trigger.isOn());
            // assume the command succeeds and toggle the local state
            trigger.setOn(!trigger.isOn());

            decorLaunchButton(trigger.isOn(), ((SquareButton) v));
        }
    }

    /**
     * Background and switch type change together, so a latch button's color and icon always agree.
     */
    private void decorLaunchButton(boolean on, SquareButton btn) {
        if (on) {
            btn.setBackground(stateOnDrawable);
            btn.setSwitchType(stateOn);
        } else {
            btn.setBackground(stateOffDrawable);
            btn.setSwitchType(stateOff);
        }
    }

    /**
     * Builds one row with the entity's label on the left and a fixed-size square button on the
     * right. The button's id is set to the entity's IO address, which every later lookup in this
     * fragment depends on.
     */
    public View createButtonArea(WidgetFactory widgetFactory, Entity entity) {
        Context context = getContext();
        Resources res = context.getResources();

        RelativeLayout relativeLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Every row's label gets the same id, android.R.id.text1, so labels can't be found apart
        // by id.
        TextView triggerNameTextView = widgetFactory.createTextView(
                textParams,
                R.dimen.activity_content_title_textsize,
                android.R.id.text1
        );
        triggerNameTextView.setText(entity.getLabel());

        SquareButton squareButton = new SquareButton(context);
        RelativeLayout.LayoutParams squareButtonParams = new RelativeLayout.LayoutParams(
                (int)res.getDimension(R.dimen.square_button_width),
                (int)res.getDimension(R.dimen.square_button_height)
        );
        squareButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        squareButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        squareButton.setLayoutParams(squareButtonParams);
        squareButton.setId(entity.getIoAddress());
        squareButton.setCircleColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        squareButton.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // Latch buttons start in the off code; momentary buttons get the play code; other types
        // keep SquareButton's default.
        if (Trigger.populatedNameCodeConvert(
                entity.getPopulated()) == Trigger.POPULATED_CODE_LATCH) {
            squareButton.setSwitchType(stateOff);
        } else if (Trigger.populatedNameCodeConvert(
                entity.getPopulated()) == Trigger.POPULATED_CODE_MOMENTARY) {
            squareButton.setSwitchType(
                    getResources().getInteger(R.integer.trigger_play));
        }
        squareButton.setClickable(true);
        // This starting background is replaced by decorLaunchButton or triggerStatusChange once
        // the agent reports a state.
        squareButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.square_button));

        relativeLayout.addView(triggerNameTextView);
        relativeLayout.addView(squareButton);

        return relativeLayout;
    }


    /**
     * Reached from the touch listener through the agent; the cast again requires the host to be a
     * TriggerActivity.
     */
    @Override
    public void lowPowerNotice() {
        ((TriggerActivity) getActivity()).showMessage();
    }
}
