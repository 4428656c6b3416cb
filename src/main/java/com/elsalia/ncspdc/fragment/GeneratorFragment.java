/*
 * Builds and drives a dialog of generator controls: a Prime, Start/Stop and Auto/Manual button
 * column, plus an optional fuel bar and an hour-meter readout, repeated for each generator entity
 * that FloorPlanManager lists. Lifecycle callbacks set things up in order: colours and strings on
 * attach, then the agent, schedule DB helper and status snapshot on create, then views on
 * create-view. The saved schedule is reloaded on start, and the widgets are refreshed from
 * GeneratorStatus on resume. Button touches become GeneratorAgent.sendCommand calls keyed by each
 * view's id. A schedule toggle starts or cancels the agent's schedule thread and pushes the
 * schedule remotely.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.GeneratorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.dao.GeneratorScheduleDBHelper;
import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.GeneratorStatus;
import com.elsalia.ncspdc.model.Tank;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.Calendar;
import java.util.List;

/**
 * Dialog fragment whose view fields are filled during onCreateView and then read by the refresh
 * methods, so those methods must not run before the view is built.
 */
public class GeneratorFragment extends DialogFragment {

    public static final String TAG = "GeneratorFragment";
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Created in onCreate; every button command and status query in this fragment goes through
     * this agent.
     */
    private GeneratorAgent generatorAgent;
    private GeneratorScheduleDBHelper generatorScheduleAgent;
    /**
     * Status object taken once in onCreate; later code reads it both through this field and by
     * calling generatorAgent.getGeneratorStatus() again.
     */
    private GeneratorStatus generatorStatus;
    /**
     * Schedule row with id 1, reloaded in onStart and setScheduleOn; stays null when no such row
     * exists, which disables turning the schedule on.
     */
    private GeneratorSchedule scheduleInfo;
    /**
     * Set only in onActivityCreated; the schedule-button handler reads it to get the BcmAgent.
     */
    private DecorActivity decorActivity;
    private CircleButton primeButton;
    private CircleButton stateButton;
    private CircleButton modeButton;
    private ProgressBar fuelRating;
    private TextView hoursTextView;
    private TextView scheduleText;
    private LinearLayout scheduleArea;
    private ToggleButton point;
    private ImageButton scheduleView;

    private String primeStr;
    private String stateOnStr;
    private String stateOffStr;
    private String autoStr;
    private String manualStr;
    private String fuelStr;
    private String hourStr;
    private String defultHourMeterStr;

    private int stateOnColor;
    private int stateOffColor;
    private int autoModeColor;

    /**
     * Colours and strings are read here, before any view is built, because the button decorators
     * and factories below read these fields.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        stateOnColor = ContextCompat.getColor(context, R.color.colorGreen);
        stateOffColor = ContextCompat.getColor(context, R.color.colorRed);
        autoModeColor = ContextCompat.getColor(context, R.color.colorBlue1);
        colorPrimaryDark =
                ContextCompat.getColor(context, R.color.colorPrimaryDark);
        initStringResource();
    }

    /**
     * The helper is given the activity because it needs a Context for the database; the status is
     * read after the agent exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generatorAgent = new GeneratorAgent();
        generatorScheduleAgent = new GeneratorScheduleDBHelper(getActivity());
        generatorStatus = generatorAgent.getGeneratorStatus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the root's layout params come from the
        // dialog rather than a container.
        View view = inflater.inflate(R.layout.generator, null);
        TextView title = (TextView) view.findViewById(R.id.title_area);
        String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_GENERATOR");
        title.setText(titleName);
        scheduleArea = (LinearLayout) view.findViewById(R.id.schedule_area);
        point = (ToggleButton) view.findViewById(R.id.schedule_point);
        scheduleText = (TextView) view.findViewById(R.id.schedule_text);
        startTimeText = (TextView) view.findViewById(R.id.start_time);
        endTimeText = (TextView) view.findViewById(R.id.end_time);
        scheduleView = (ImageButton) view.findViewById(R.id.schedule_button);
        LinearLayout leftArea = (LinearLayout) view.findViewById(R.id.left_area);
        LinearLayout rightArea = (LinearLayout) view.findViewById(R.id.right_area);
        // Get sorted Generator list.
        List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList(
                "ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_GENERATOR");
        // Each pass overwrites primeButton, stateButton, modeButton, fuelRating and hoursTextView,
        // so after the loop those fields point to the views of the last entity in the list.
        for (Entity entity : entityList) {
            // The entity's ioAddress is the group id of its views.
            int groupId = entity.getIoAddress();
            constructLeftArea(groupId, leftArea);
            constructRightArea(groupId, rightArea);
        }

        // The toggle and label are not meant to take taps directly; taps on the surrounding area
        // are sent to the toggle through performClick, which runs the listener set below.
        point.setClickable(false);
        scheduleText.setClickable(false);
        scheduleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                point.performClick();
            }
        });
        // ToggleButton flips its own checked state before this listener runs, so the final
        // setChecked forces the state this code chose. For example, if no schedule row was loaded,
        // the automatic flip to on is undone.
        point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //disable the schedule alarm
                boolean isChecked = false;
                // Turning on needs both the schedule off and a loaded schedule; any other case,
                // including pressing while already on, falls through to cancel.
                if(!generatorStatus.isScheduleOn()) {
                    // Start and end are computed against the same current Calendar, so both times
                    // use today's date with the stored hour and minute.
                    Calendar currentDateTime = Calendar.getInstance();
                    if (scheduleInfo != null) {
                        long startTime = DateTimeUtility.scheduleMillisecondTime(
                                currentDateTime,
                                scheduleInfo.getStartHour(),
                                scheduleInfo.getStartMinute());
                        long endTime = DateTimeUtility.scheduleMillisecondTime(
                                currentDateTime,
                                scheduleInfo.getStopHour(),
                                scheduleInfo.getStopMinute());
                        generatorStatus.setScheduleId(scheduleInfo.getScheduleId());
                        generatorAgent.restartScheduleThread(startTime, endTime);
                        isChecked = true;
                    }
                }
                if (!isChecked){
                    generatorAgent.cancelScheduleThread();
                }
                // Status is updated before the remote send and the text refresh so both see the
                // new on/off value.
                generatorStatus.setScheduleOn(isChecked);
                generatorScheduleAgent.sendSheduleToRemote();
                scheduleOnOff(generatorStatus.isScheduleOn(),scheduleInfo);
                ((ToggleButton)v).setChecked(isChecked);
            }
        });
        // Opens the schedule editor; onStart reloads schedule 1 when this fragment becomes visible
        // again, which picks up edits made there.
        scheduleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BcmAgent bcmAgent = decorActivity.getBcmAgent();
                WorkflowAgent.launchActivityById("ID_DC_GENERATOR_SCHEDULE", -1
                        , getActivity(), bcmAgent.isTravelLockAndEngaged());
            }
        });
        return view;
    }

    /**
     * Reloads the schedule on every start rather than once, so a schedule changed elsewhere is
     * shown on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        scheduleInfo = generatorScheduleAgent
                .queryGeneratorScheduleByScheduleId(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        decorActivity = (DecorActivity) getActivity();
    }

    /**
     * Refreshes every widget from the status. The fuel bar is updated only when the type is 1, the
     * same condition under which constructRightArea created fuelRating.
     */
    @Override
    public void onResume() {
        super.onResume();
        decorStateButton(generatorStatus.isTurnOn());
        decorModeButton(generatorStatus.isAuto());
        Tank tank = generatorAgent.queryTankState(21);
        if (tank != null) {
            if (generatorAgent.getGeneratorStatus().getType() == 1) {
                fuelRating.setProgress((int) tank.getCurrentVolumne());
            }
        }
        point.setChecked(generatorStatus.isScheduleOn());
        scheduleOnOff(generatorStatus.isScheduleOn(),scheduleInfo);
        setGeneratorHourMeter();
    }

    /**
     * Saves the schedule status each time the fragment stops, after any toggling done while it was
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        generatorAgent.saveScheduleStatus(getActivity());
    }

    /**
     * The button offers the opposite action: while the generator runs it shows the stop label in
     * the off colour, and otherwise the start label in the on colour.
     */
    private void decorStateButton(boolean isStateOn) {
        if (isStateOn) {
            stateButton.setStrokeColor(stateOffColor);
            stateButton.setIconName(stateOffStr);
        } else {
            stateButton.setStrokeColor(stateOnColor);
            stateButton.setIconName(stateOnStr);
        }
    }

    /**
     * Auto mode uses the blue stroke and auto label; manual mode falls back to the dark primary
     * colour read in onAttach.
     */
    private void decorModeButton(boolean isAuto) {
        if(isAuto) {
            modeButton.setStrokeColor(autoModeColor);
            modeButton.setIconName(autoStr);
        } else {
            modeButton.setStrokeColor(colorPrimaryDark);
            modeButton.setIconName(manualStr);
        }
        modeButton.invalidate();
    }

    /**
     * Shows the start and stop times as 12-hour clock text only when the schedule is on and a row
     * is loaded; otherwise both labels are cleared.
     */
    private void scheduleOnOff(boolean isOn,GeneratorSchedule scheduleInfo) {
        if (isOn && scheduleInfo != null) {
            DateTimeUtility dateTimeUtility = new DateTimeUtility();
            int startHour = scheduleInfo.getStartHour();
            int startMinute = scheduleInfo.getStartMinute();
            SpannableString clockTime = dateTimeUtility.get12HourClockTime(startHour,startMinute);
            startTimeText.setText(clockTime);

            int stopHour = scheduleInfo.getStopHour();
            int stopMinute = scheduleInfo.getStopMinute();
            clockTime = dateTimeUtility.get12HourClockTime(stopHour,stopMinute);
            endTimeText.setText(clockTime);
        } else {
            startTimeText.setText("");
            endTimeText.setText("");
        }
        startTimeText.invalidate();
        endTimeText.invalidate();
    }

    /**
     * Same fuel update as in onResume, callable on its own; progress is the tank volume truncated
     * to int, for example 42.9 becomes 42 on the 0 to 100 bar.
     */
    public void setFuelStatus() {
        Tank tank = generatorAgent.queryTankState(21);
        if (tank != null) {
            if (generatorAgent.getGeneratorStatus().getType() == 1) {
                fuelRating.setProgress((int) tank.getCurrentVolumne());
            }
        }
    }

    /**
     * Re-decorates the state button from the agent's current status, using the same
     * opposite-action rule as decorStateButton, and redraws it.
     */
    public void setGeneratorStatus() {
        if (generatorAgent.getGeneratorStatus().isTurnOn()) {
            stateButton.setStrokeColor(stateOffColor);
            stateButton.setIconName(stateOffStr);
            stateButton.invalidate();
        } else {
            stateButton.setStrokeColor(stateOnColor);
            stateButton.setIconName(stateOnStr);
            stateButton.invalidate();
        }
    }

    /**
     * Reads the fragment's status snapshot, not the agent's getter, to pick the mode decoration.
     */
    public void setGeneratorAuto() {
        decorModeButton(generatorStatus.isAuto());
    }

    /**
     * The stored value carries one implied decimal digit. The float is cast to int before
     * dividing, so 12345.7 becomes 12345, giving 1234 and 5, and shows as "01234.5" with the whole
     * part zero-padded to five digits.
     */
    public void setGeneratorHourMeter(){
        float adaptHourMeter = generatorAgent.getGeneratorStatus().getHourMeter();
        int integer = (int) adaptHourMeter /10;
        int decimal = (int) adaptHourMeter%10;
        hoursTextView.setText(String.format("%1$05d.%2$d", integer,decimal));
        // postInvalidate queues the redraw on the UI thread instead of redrawing immediately.
        hoursTextView.postInvalidate();
    }

    /**
     * Adds three buttons whose ids come from generateViewId(groupId, n) with n equal to 0, 1 and
     * 2; sendCommand receives those ids, so each command targets this entity's group.
     */
    private void constructLeftArea(int groupId, LinearLayout linearLayout) {
        // 'Prime' button
        int primeId = GeneratorStatus.generateViewId(groupId, 0);
        primeButton = (CircleButton) createCircleButton();
        primeButton.setIconName(primeStr);
        primeButton.setId(primeId);
        linearLayout.addView(primeButton);
        // A press acts only after it is held for 100 ms. The delayed runnable sends command 10 and
        // dims the stroke to alpha 85, and release restores alpha 255 and sends command 2. A
        // release before 100 ms removes the runnable, so nothing is sent.
        primeButton.setOnTouchListener(new View.OnTouchListener() {
            // Per-button flag recording whether the delayed press action has run; it decides on
            // release whether to send the follow-up command or just cancel.
            private Boolean actionDownOn = new Boolean(false);
            private Runnable runnable;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int maskEvent = event.getAction() & MotionEvent.ACTION_MASK;
                // A finger dragged outside the circle is handled as a release, so the button
                // returns to normal without a real ACTION_UP.
                if (((CircleButton) v).isTouchOutOfBound(event)) {
                    maskEvent = MotionEvent.ACTION_UP;
                }
                switch (maskEvent) {
                    case MotionEvent.ACTION_DOWN:
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!actionDownOn) {
                                    generatorAgent.sendCommand(
                                            v.getId(), (byte) 10);

                                    int newColor = ColorUtility.modifyAlpha(
                                            ((CircleButton) v).getStrokeColor(),
                                            85);
                                    ((CircleButton) v).setStrokeColor(newColor);
                                    v.invalidate();
                                    actionDownOn = true;
                                }
                            }
                        };
                        v.postDelayed(runnable, 100);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (actionDownOn) {
                            int newColor = ColorUtility.modifyAlpha(
                                    ((CircleButton) v).getStrokeColor(),
                                    255);
                            ((CircleButton) v).setStrokeColor(newColor);
                            v.invalidate();
                            generatorAgent.sendCommand(
                                    v.getId(), (byte) 2);
                            actionDownOn = false;
                        } else {
                            v.removeCallbacks(runnable);
                        }
                        break;
                }
                // Returning true consumes the DOWN event, which is required for this listener to
                // receive the later UP and CANCEL events.
                return true;
            }
        });

        // 'State' button
        int stateId = GeneratorStatus.generateViewId(groupId, 1);
        stateButton = (CircleButton) createCircleButton();
        stateButton.setIconName(stateOffStr);
        stateButton.setId(stateId);
        linearLayout.addView(stateButton);
        // Same 100 ms hold rule as Prime. When the hold completes, the stroke turns blue. Command
        // 2 is sent if the generator reports running; otherwise command 1 is sent unless the flag
        // is already set.
        stateButton.setOnTouchListener(new View.OnTouchListener() {
            private Boolean actionDownOn = new Boolean(false);
            private Runnable runnable;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int maskEvent = event.getAction() & MotionEvent.ACTION_MASK;
                if (((CircleButton) v).isTouchOutOfBound(event)) {
                    maskEvent = MotionEvent.ACTION_UP;
                }
                switch (maskEvent) {
                    case MotionEvent.ACTION_DOWN:
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                int newColor = ContextCompat.getColor(getContext(),
                                        R.color.colorBlue1);
                                ((CircleButton) v).setStrokeColor(newColor);
                                v.invalidate();
                                if (generatorAgent.getGeneratorStatus().isTurnOn()) {
                                    generatorAgent.sendCommand(
                                            v.getId(), (byte) 2);
                                } else {
                                    if (!actionDownOn) {
                                        generatorAgent.sendCommand(
                                                v.getId(), (byte) 1);
                                    }
                                }
                                actionDownOn = true;
                            }
                        };
                        v.postDelayed(runnable, 100);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // On release after a completed hold, command 2 is sent and the flag
                        // cleared only when the status reports not running. The icon and stroke
                        // are then redrawn from the current status with the opposite-action rule.
                        if (actionDownOn) {
                            if (!generatorAgent.getGeneratorStatus().isTurnOn()) {
                                generatorAgent.sendCommand(v.getId(), (byte) 2);
                                actionDownOn = false;
                            }
                            if (generatorAgent.getGeneratorStatus().isTurnOn()) {
                                ((CircleButton) v).setStrokeColor(stateOffColor);
                                ((CircleButton) v).setIconName(stateOffStr);
                            } else {
                                ((CircleButton) v).setStrokeColor(stateOnColor);
                                ((CircleButton) v).setIconName(stateOnStr);
                            }
                            v.invalidate();
                        } else {
                            v.removeCallbacks(runnable);
                        }
                        break;
                }
                return true;
            }
        });

        // 'Auto' button
        int modeId = GeneratorStatus.generateViewId(groupId, 2);
        modeButton = (CircleButton) createCircleButton();
        modeButton.setIconName(autoStr);
        modeButton.setId(modeId);
        linearLayout.addView(modeButton);
        // Flips the auto flag on the agent's status, sends the mode command, then redecorates.
        // Enabling auto also shows a message through the host activity, which therefore must be a
        // GeneratorActivity.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!generatorAgent.getGeneratorStatus().isAuto()) {
                    generatorAgent.getGeneratorStatus().setAuto(true);
                    String message = getString(R.string.auto_mode_message);
                    ((GeneratorActivity)getActivity()).
                            showMessage(getString(R.string.generator_enable_auto_mode)
                                    , message, 3);
                } else {
                   generatorAgent.getGeneratorStatus().setAuto(false);
                }
                generatorAgent.sendAutoModeCommand();
                decorModeButton(generatorAgent.getGeneratorStatus().isAuto());
            }
        });
    }

    /**
     * The fuel column is added only for generator type 1; the hour-meter column is always added.
     */
    private void constructRightArea(int groupId, LinearLayout linearLayout) {
        WidgetFactory factory = new WidgetFactory(getContext());
        if (generatorAgent.getGeneratorStatus().getType() == 1) {
            // 'Fuel' bar
            View fuelArear = createFuelArea(factory, groupId);
            linearLayout.addView(fuelArear);
        }
        // 'Hour Meter' text
        View hourMeterArea = createHourMeterArea(factory, groupId);
        linearLayout.addView(hourMeterArea);
    }

    /**
     * Builds a fixed-width vertical column. The label and the frame each get zero height with
     * weight 1, so they split the column height equally.
     */
    private View createFuelArea(WidgetFactory factory, int groupId) {
        Context context = getContext();
        int width = (int) (getResources().getDimension(R.dimen.generator_fuel_area_wdith));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                width,ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = factory.createLinearLayout(containerParams,
                LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // 'Fuel' label
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        TextView textView = factory.createTextView(layoutParams,
                R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textView.setText(fuelStr);

        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        frameLayout.setLayoutParams(frameParams);

        // Slot 3 of this entity's id range identifies the fuel bar.
        int fuelId = GeneratorStatus.generateViewId(groupId, 3);
        width = (int) (getResources().getDimension(R.dimen.tank_entity_width_2));
        int height = (int) (getResources().getDimension(R.dimen.tank_entity_height_2));
        LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingBarParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Horizontal determinate bar with max 100; onResume and setFuelStatus write the truncated
        // tank volume into it.
        fuelRating = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleHorizontal);
        int padding = (int) getResources().getDimension(R.dimen.generator_padding_top);
        fuelRating.setLayoutParams(ratingBarParams);
        fuelRating.setPadding(0, padding, 0, 0);
        fuelRating.setIndeterminate(false);
        fuelRating.setProgressDrawable(ContextCompat.
                getDrawable(getContext(), R.drawable.custom_progress_bar_horizontal_2));
        fuelRating.setMax(100);
        fuelRating.setId(fuelId);
        fuelRating.setMinimumHeight(height);

        frameLayout.addView(fuelRating);

        linearLayout.addView(textView);
        linearLayout.addView(frameLayout);
        return linearLayout;
    }

    /**
     * Same two-half column as the fuel area: a title on top and the meter text below, which keeps
     * generateViewId slot 4 as its id.
     */
    private View createHourMeterArea(WidgetFactory factory, int groupId) {
        Context context = getContext();
        int width = (int) (getResources().getDimension(R.dimen.generator_hours_area_wdith));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                width,LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = factory.createLinearLayout(
                containerParams, LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        TextView hoursTitle = factory.createTextView(layoutParams,
                R.dimen.activity_content_title_textsize, android.R.id.text1);
        hoursTitle.setText(hourStr);
        hoursTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        int meterId = GeneratorStatus.generateViewId(groupId, 4);
        LinearLayout.LayoutParams meterParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        hoursTextView = factory.createTextView(meterParams,
                R.dimen.activity_content_title_textsize, meterId);
        // Shows the default string until setGeneratorHourMeter writes the real reading.
        hoursTextView.setText(defultHourMeterStr);
        hoursTextView.setTextColor(ContextCompat.getColor(context,R.color.colorBlue1));
        hoursTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        linearLayout.addView(hoursTitle);
        linearLayout.addView(hoursTextView);

        return linearLayout;
    }

    /**
     * Returns a plain View, so callers cast it back to CircleButton; the size comes from dimension
     * resources, with equal left and right margins and centred gravity.
     */
    private View createCircleButton() {
        CircleButton button = new CircleButton(getActivity());
        int circleButtonWidth = (int) (getResources().getDimension(R.dimen.circle_button_width));
        int circleButtonHeight = (int) (getResources().getDimension(R.dimen.circle_button_height));
        float margin = getResources().getDimension(R.dimen.generator_circle_button_horizontal_margin);
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(circleButtonWidth,circleButtonHeight);
        buttonParams.setMargins((int) margin,0,(int)margin,0);
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        return button;
    }

    /**
     * Called from onAttach, which is the first point where getString has a Context to read
     * resources from.
     */
    private void initStringResource() {
        primeStr = getString(R.string.button_prime);
        stateOnStr = getString(R.string.button_start);
        stateOffStr = getString(R.string.button_stop);
        autoStr = getString(R.string.button_auto);
        manualStr = getString(R.string.button_manual);
        fuelStr = getString(R.string.fuel);
        hourStr = getString(R.string.hours_label);
        defultHourMeterStr = getString(R.string.defult_generator_hours);
    }

    private int colorPrimaryDark;

    /**
     * Syncs the toggle with the agent's status, reloads schedule 1, and refreshes the time labels
     * using the toggle's new checked state.
     */
    public void setScheduleOn(){
        point.setChecked(generatorAgent.getGeneratorStatus().isScheduleOn());
        scheduleInfo = generatorScheduleAgent.queryGeneratorScheduleByScheduleId(1);
        scheduleOnOff(point.isChecked(),scheduleInfo);
    }
}
