/*
 * Builds a grid of jack controls from the floor-plan entities in the jack category. Each entity
 * gets a label and two CircleButtons, whose ids come from Jack.generateButtonId with the entity's
 * IO address and 0 for the push/out button or 1 for the pull/in button. The fragment registers
 * itself as the low-power reminder on the host JackActivity's JackAgent and attaches a
 * SustainableTouchListener to every button. The agent's state is then reflected back through
 * jackStatusChange, which enables or disables all buttons, dims the active one, or restores both
 * after release. lowPowerNotice forwards to the activity, and the host must be a JackActivity
 * because every path casts getActivity() to it.
 */
package com.elsalia.ncspdc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.JackActivity;
import com.elsalia.ncspdc.agent.JackAgent;
import com.elsalia.ncspdc.listener.SustainableTouchListener;
import com.elsalia.ncspdc.model.Jack;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class JacksFragment extends Fragment implements LowPowerReminder {

    public static final String TAG = JacksFragment.class.getSimpleName();
    private boolean debug = true;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.jack_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title_area);
        String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_JACK");
        title.setText(titleName);
        GridLayout gridLayout = (GridLayout) view.findViewById(R.id.grid_layout);
        // The same sorted list drives the buttons built here and the lookup loop in
        // jackStatusChange, so both produce the same ids.
        List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_JACK");
        WidgetFactory factory = new WidgetFactory(getContext());
        for (Entity entity : entityList) {
            createButtonArea(factory, entity, gridLayout);
            // One IO address serves both buttons of the entity; the second argument of
            // generateButtonId tells them apart.
            int buttonOutIoAddressForJackHashMap = entity.getIoAddress();

            // The cast throws ClassCastException if the host activity is not a JackActivity.
            JackAgent jackAgent = ((JackActivity)getActivity()).getJackAgent();
            jackAgent.setLowPowerReminder(this);
            //register Sustainable touch listener.
            SustainableTouchListener sustainableTouchListener = new SustainableTouchListener(jackAgent);
            int buttonIdOut = Jack.generateButtonId(buttonOutIoAddressForJackHashMap, 0);
            // The lookup finds the button that createButtonArea has just added under the same
            // generated id.
            gridLayout.findViewById(buttonIdOut).setOnTouchListener(sustainableTouchListener);
            int buttonIdIn = Jack.generateButtonId(buttonOutIoAddressForJackHashMap, 1);
            gridLayout.findViewById(buttonIdIn).setOnTouchListener(sustainableTouchListener);

        }
        return view;
    }

    /**
     * Adds three views per entity in grid order: the label, then the pull (in, 1) button, then the
     * push (out, 0) button. The buttons share one size, and their vertical margins are mirrored.
     */
    private void createButtonArea(WidgetFactory factory,
                                  Entity entity,
                                  GridLayout gridLayout) {

        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        int margin = (int) getResources().getDimension(R.dimen.jack_title_button_margin);
        // Only a bottom margin is set, which separates the label from the buttons beneath it.
        layoutParams.setMargins(0, 0, 0, margin);

        TextView textView = factory.createTextView(layoutParams,
                R.dimen.activity_content_title_textsize, android.R.id.text1);

        textView.setText(entity.getLabel());
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        textView.setIncludeFontPadding(false);


        CircleButton circleButtonPush = new CircleButton(getActivity());
        int w = (int) getResources().getDimension(R.dimen.circle_button_width);
        int h = (int) getResources().getDimension(R.dimen.circle_button_height);
        int marginTop = (int) getResources().getDimension(R.dimen.jack_button_margin_top);
        int marginLeftRight = (int) getResources().getDimension(R.dimen.jack_button_margin_horizontal);
        int marginBottom = (int) getResources().getDimension(R.dimen.jack_button_margin_bottom);
        GridLayout.LayoutParams buttonParamsPush = new GridLayout.LayoutParams();

        buttonParamsPush.width = w;
        buttonParamsPush.height = h;
        buttonParamsPush.setMargins(marginLeftRight, marginTop, marginLeftRight, marginBottom);
        buttonParamsPush.setGravity(Gravity.CENTER_HORIZONTAL);
        circleButtonPush.setLayoutParams(buttonParamsPush);
        circleButtonPush.setClickable(true);
        circleButtonPush.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // The push button takes the "down" switch type from the integer resources; the pull button
        // takes "up".
        circleButtonPush.setSwitchType(getResources().getInteger(R.integer.down));

        int buttonIoAddress = entity.getIoAddress();

        //setup push button id.
        try {
            int buttonIdPush = Jack.generateButtonId(buttonIoAddress, 0);
            circleButtonPush.setId(buttonIdPush);
            // The tag 0 matches the second argument given to generateButtonId, marking this as the
            // out button.
            circleButtonPush.setTag(0);
        } catch (Exception e) {
            e.printStackTrace();
        }


        CircleButton circleButtonPull = new CircleButton(getActivity());
        GridLayout.LayoutParams buttonParamsPull = new GridLayout.LayoutParams();
        buttonParamsPull.width = w;
        buttonParamsPull.height = h;
        // Top and bottom margins are swapped relative to the push button, so the pair mirrors
        // vertically.
        buttonParamsPull.setMargins(marginLeftRight, marginBottom, marginLeftRight, marginTop);
        buttonParamsPull.setGravity(Gravity.CENTER_HORIZONTAL);
        circleButtonPull.setLayoutParams(buttonParamsPull);
        circleButtonPull.setClickable(true);
        circleButtonPull.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        circleButtonPull.setSwitchType(getResources().getInteger(R.integer.up));

        //setup pull button id.
        try {
            int buttonIdPull = Jack.generateButtonId(buttonIoAddress, 1);
            circleButtonPull.setId(buttonIdPull);
            // Tag 1 marks the in button, matching its id suffix.
            circleButtonPull.setTag(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The order of addView fixes each view's cell in the grid, so reordering these calls moves
        // the buttons.
        gridLayout.addView(textView);
        gridLayout.addView(circleButtonPull);
        gridLayout.addView(circleButtonPush);


    }

    /**
     * the real change of jack opr.
     * @param deviceIOAddress - the IO address that status changed.
     */
    public void jackStatusChange(int deviceIOAddress) {
        JackAgent jackAgent = ((JackActivity) getActivity()).getJackAgent();

        //the real change of jack opr.
        if (JackAgent.getCurrentViewId() == -1) {

            List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_JACK");
            for (int i = 0; i < entityList.size(); i++) {
                Entity entity = entityList.get(i);
                int idOut = Jack.generateButtonId(entity.getIoAddress(), 0);
                int idIn = Jack.generateButtonId(entity.getIoAddress(), 1);

                // Skips the entity when the fragment's view is gone, so no lookup runs on a null
                // view.
                if( getView() == null ){
                    continue;
                }
                CircleButton outButton = (CircleButton) getView().findViewById(idOut);
                if (outButton != null) {
                    // While the agent reports motor activity, both buttons are disabled; otherwise
                    // they are re-enabled. invalidate then redraws each one.
                    if (jackAgent.isMotorActivity()) {
                        outButton.setEnabled(false);
                    }else{
                        outButton.setEnabled(true);
                    }
                    outButton.invalidate();
                }
                CircleButton inButton = (CircleButton) getView().findViewById(idIn);
                if (inButton != null) {
                    if (jackAgent.isMotorActivity()) {
                        inButton.setEnabled(false);
                    }else{
                        inButton.setEnabled(true);
                    }
                    inButton.invalidate();
                }

            }

        } else {
            // With a tracked view, only the two buttons of the reported address change.
            int idIn = Jack.generateButtonId(deviceIOAddress, 1);
            int idOut = Jack.generateButtonId(deviceIOAddress, 0);


            // The in button is checked first, so only one button is dimmed per call even if both
            // entries report on.
            if (jackAgent.getJackHashMap().get(idIn).isOn()) {
                CircleButton clickButtonIn = getView() == null ? null : (CircleButton) getView().findViewById(idIn);
                if (clickButtonIn != null) {
                    // The stroke is redrawn through modifyAlpha with 85, whereas the release
                    // branch below passes 255.
                    int tmpColor = ColorUtility.modifyAlpha(clickButtonIn.getStrokeColor(), 85);
                    clickButtonIn.setStrokeColor(tmpColor);
                    clickButtonIn.invalidate();

                }
            } else if (jackAgent.getJackHashMap().get(idOut).isOn()) {
                CircleButton clickButtonOut = getView() == null ? null : (CircleButton) getView().findViewById(idOut);
                if (clickButtonOut != null) {
                    int tmpColor = ColorUtility.modifyAlpha(clickButtonOut.getStrokeColor(), 85);
                    clickButtonOut.setStrokeColor(tmpColor);
                    clickButtonOut.invalidate();

                }
            } else if (JackAgent.getEventStatus() == MotionEvent.ACTION_UP) {
                // Resetting to -1 sends the next status change through the refresh-all branch
                // above.
                JackAgent.setCurrentViewId(-1);
                CircleButton clickButtonOut = getView() == null ? null : (CircleButton) getView().findViewById(idOut);
                CircleButton clickButtonIn = getView() == null ? null : (CircleButton) getView().findViewById(idIn);
                if (clickButtonOut != null) {
                    int tmpColor = ColorUtility.modifyAlpha(clickButtonOut.getStrokeColor(), 255);
                    clickButtonOut.setStrokeColor(tmpColor);
                    clickButtonOut.invalidate();
                }
                if (clickButtonIn != null) {
                    int tmpColor = ColorUtility.modifyAlpha(clickButtonIn.getStrokeColor(), 255);
                    clickButtonIn.setStrokeColor(tmpColor);
                    clickButtonIn.invalidate();
                }
            }

        }


    }

    /**
     * Called through the LowPowerReminder that onCreateView registers on the agent; it delegates
     * the message to JackActivity.showMessage.
     */
    @Override
    public void lowPowerNotice() {
        ((JackActivity) getActivity()).showMessage();

    }
}
