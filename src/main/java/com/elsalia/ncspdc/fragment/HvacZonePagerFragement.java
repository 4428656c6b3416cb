/*
 * Shows and edits one HVAC zone's settings: mode, heat source, fan, vent, vent fan, vent flow,
 * setpoint and a daily schedule. The zone index comes from the fragment arguments. onCreateView
 * builds six labelled CircleButtons from the zone's floor-plan entity. onStart fetches the zone's
 * shared HvacStatus and stored schedule, and onResume fills in the icons and wires the listeners,
 * so those steps must run in that order before any tap. A tap on a mode, source, fan or vent
 * button cycles a one-hot byte in HvacStatus, redraws the affected buttons and calls
 * sendCommand(int) or sendVentCommand(int); these start or re-arm a background thread that waits
 * out the delay and then builds and sends the packet through HvacAgent.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HvacScheduleActivity;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HvacZonePagerFragement extends Fragment {
    private final String TAG = "HvacZonePager";
    /**
     * Key of the zone index in the fragment arguments; the schedule screen receives the same index
     * under an identical literal extra name.
     */
    private static final String ZONE_ID = "zoneId";
    /**
     * Zone index: picks the floor-plan entity in onCreateView, keys the HvacStatus map and the
     * schedule lookup, and is the target of each command and schedule call made here.
     */
    private int zoneId;

    private CircleButton modeButton;
    /**
     * Icon names indexed by the bit position of the one-hot mode byte, so mode 0x08 shows
     * modeArray[3]; the fan, vent, vent-fan and flow arrays below follow the same scheme.
     */
    private String[] modeArray;

    private CircleButton sourceButton;

    private CircleButton fanButton1;
    private String[] fanArray;

    private CircleButton ventButton;
    private String[] ventArray;

    private CircleButton fanButton2;
    private String[] ventFanArray;

    private CircleButton flowButton;
    private String[] flowArray;

    private CircleButton upButton;
    private CircleButton downButton;

    private TextView settingTemperature;
    private TextView envTemperature;
    private View temperaturControl;
    private View scheduleArea;

    /**
     * Shared state of this zone, taken from the agent's map in onStart; the UI listeners, the
     * hold-to-repeat timer and both command threads all read and write it.
     */
    private HvacStatus hvacStatus;

    /**
     * Set in onResume when the zone has a selectable source. While false, the mode cycle skips
     * modes 0x08 and 0x10 and source taps do nothing. No code here sets it back to false.
     */
    private boolean sourceMode;
    private HvacScheduleDBHelper scheduleDBHelper;
    /**
     * Stored schedule for this zone, or null when none is found. It is reloaded in onStart and
     * setScheduleOn and read by scheduleOnOff and the schedule-area toggle.
     */
    private HvacSchedule scheduleInfoPage1;
    /**
     * Display-only indicator of the schedule state; onResume makes it unclickable so it does not
     * take taps meant for the schedule area.
     */
    ToggleButton schedule;
    private TextView startTimeText;
    private TextView endTimeText;

    private HvacAgent hvacAgent;
    /**
     * Pending debounced sender for HVAC commands, null when nothing is waiting; sendCommand(int)
     * creates it and the thread clears it itself under the fragment's monitor.
     */
    private HVACCommandThread hvacCommandThread;
    /**
     * Vent counterpart of hvacCommandThread, managed the same way by sendVentCommand(int).
     */
    private VentCommandThread ventCommandThread;


    /**
     * Stores the zone index in the argument bundle rather than in a field, because the framework
     * keeps arguments when it recreates the fragment.
     */
    public static HvacZonePagerFragement newInstance(int index) {
        HvacZonePagerFragement fragment = new HvacZonePagerFragement();
        Bundle args = new Bundle();
        args.putInt(ZONE_ID, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the icon-name arrays and creates the agent and the schedule DB helper. This runs after
     * onCreateView, so onCreateView must not use them, and before onStart, which uses both.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources resources = getResources();
        modeArray = resources.getStringArray(R.array.hvzc_mode);
        fanArray = resources.getStringArray(R.array.hvzc_fan);
        ventFanArray = resources.getStringArray(R.array.vent_fan);
        ventArray = resources.getStringArray(R.array.hvzc_vent);
        flowArray = resources.getStringArray(R.array.hvzc_flow);
        hvacAgent = new HvacAgent();
        scheduleDBHelper = new HvacScheduleDBHelper(getActivity());
    }

    /**
     * Inflates the zone page, adds the six control buttons for this zone's floor-plan entity and
     * caches the fixed views. When no entity is found, the buttons are not created.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hvac_zone_element, null);
        GridLayout gridLayout = (GridLayout) view.findViewById(R.id.grid_layout);
        // Falls back to zone 0 when the argument is absent; the value then keys the entity lookup
        // just below.
        zoneId = getArguments().getInt(ZONE_ID, 0);
        Entity entity = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_HVAC", "ID_HVAC_CATEGORY_HVAC").get(zoneId);
        if (entity != null) {
            constructButtonArea(entity, gridLayout);
        }

        upButton = (CircleButton) view.findViewById(R.id.set_up);
        downButton = (CircleButton) view.findViewById(R.id.set_down);
        temperaturControl = view.findViewById(R.id.middle_button_right);
        scheduleArea = view.findViewById(R.id.schedule_area);
        settingTemperature = (TextView) view.findViewById(R.id.setting_temperature);
        envTemperature = (TextView) view.findViewById(R.id.env_temperature);
        schedule = (ToggleButton) view.findViewById(R.id.schedule_point);
        startTimeText = (TextView) view.findViewById(R.id.start_time);
        endTimeText = (TextView) view.findViewById(R.id.stop_time);

        LaunchScheduleListener launchScheduleListener = new LaunchScheduleListener();
        view.findViewById(R.id.schedule_button).setOnClickListener(launchScheduleListener);
        return view;
    }

    /**
     * Fetches the status and schedule each time the page starts, so returning from the schedule
     * screen picks up a schedule edited there.
     */
    @Override
    public void onStart() {
        super.onStart();

        hvacStatus = hvacAgent.getHvacHashMap().get(zoneId);

        scheduleInfoPage1 = scheduleDBHelper.queryHvacScheduleByScheduleId(zoneId);
    }

    /**
     * Fills the controls from hvacStatus and installs the listeners. It relies on the views from
     * onCreateView and on hvacStatus from onStart.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A cooler quantity of -1 below marks it as not yet derived, so it is rebuilt from the
        // Fahrenheit value by converting to Celsius and then to the device scale.
        if (hvacStatus.hasSource()) sourceMode = true;

        //將cooler溫度從通訊轉換為scheduleQuantity
        if (hvacStatus.getCoolerTemperatureQuantity() == -1)
            hvacStatus.setCoolerTemperatureQuantity(hvacAgent.celsiusToScale(hvacAgent.fahrenheitToCelsius(hvacStatus.getCoolerTemperature())));

        // The icon index is the mode's bit position, so 0x04 gives modeArray[2]; decorModeButton
        // then sets the ring colours and the visibility of the setpoint controls.
        byte mode = hvacStatus.getHvacMode();
        modeButton.setIconName(modeArray[hvacStatus.calculateLog_2(mode)]);
        decorModeButton(mode, modeButton);
        // Steps to the next mode bit with wrap-around, so 0x04 (index 2) becomes 0x08 (index 3).
        // Without a source, both heater bits are skipped in turn, so 0x04 moves on to index 5.
        // That gives 0x20 only if modeArray has more than five entries; otherwise the index wraps.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte mode = hvacStatus.getHvacMode();
                int index = hvacStatus.calculateLog_2(mode);
                index = (++index) % modeArray.length;
                mode = (byte) (1 << index);

                if (!sourceMode) {
                    if (mode == (byte) 0x08) /* source is heater */ {
                        index = (++index) % modeArray.length;
                        mode = (byte) (1 << index);
                    }
                }

                if (!sourceMode) {
                    if (mode == (byte) 0x10) /* source is heater */ {
                        index = (++index) % modeArray.length;
                        mode = (byte) (1 << index);
                    }
                }

                // index and mode agree at this point, so this stores the chosen bit.
                hvacStatus.setHvacMode((byte) (1 << index));
                decorModeButton(hvacStatus.getHvacMode(), modeButton);
                // Mode 0x01 hides the source, setpoint and fan controls together with their
                // labels. For the buttons built by createButtonArea, child 0 of the parent is the
                // label TextView.
                if (hvacStatus.getHvacMode() == (byte) 0x01) {
                    sourceButton.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    settingTemperature.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    fanButton1.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                } else {

                    String temperatorStr;
                    // In both heater modes the source is normalised before the source button is
                    // shown. With several table entries it is re-stored as 1 << its bit position;
                    // with a single entry, that entry becomes the source.
                    if ((hvacStatus.getHvacMode() == (byte) 0x08) || (hvacStatus.getHvacMode() == (byte) 0x10)) /* source is heater */ {
                        temperatorStr = String.valueOf(hvacStatus.getCoolerTemperature());

                        byte source = hvacStatus.getSource();
                        if (hvacStatus.getSourceCommandTable().length > 1) {
                            index = hvacStatus.calculateLog_2(source);
                            hvacStatus.setSource((byte) (1 << index));
                        } else {
                            source = hvacStatus.getSourceCommandTable()[0];
                            hvacStatus.setSource(source);
                        }
                        sourceButton.setIconName(hvacStatus.getDefaultSourceName(source));
                        sourceButton.setVisibility(View.VISIBLE);
                        ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    } else {
                        temperatorStr = String.valueOf(hvacStatus.getCoolerTemperature());
                        sourceButton.setVisibility(View.INVISIBLE);
                        ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    }

                    settingTemperature.setText(temperatorStr + "\u2109");
                    settingTemperature.setVisibility(View.VISIBLE);
                    ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.VISIBLE);

                    fanButton1.setVisibility(View.VISIBLE);
                    ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    // The fan icon is refreshed because the fan button is visible in every mode
                    // except 0x01.
                    byte fanMode = hvacStatus.getHvacFanType();
                    fanButton1.setIconName(fanArray[hvacStatus.calculateLog_2(fanMode)]);
                    fanButton1.invalidate();
                }

                sourceButton.invalidate();

                decorModeButton(hvacStatus.getHvacMode(), modeButton);

                // Each tap re-arms a 3000 ms wait, so a run of quick taps sends one command about
                // three seconds after the last tap.
                sendCommand(3000);
            }
        });

        byte source = hvacStatus.getSource();
        sourceButton.setIconName(hvacStatus.getDefaultSourceName(source));
        // Acts only when the zone has a source. With several table entries it advances the bit
        // position modulo the table length and skips sources whose floor-plan name is blank. For
        // example, in a three-entry table, from 0x01 with a blank name for 0x02 it lands on 0x04.
        // With a single entry it keeps that entry.
        sourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourceMode) {
                    byte source = hvacStatus.getSource();
                    int index = hvacStatus.calculateLog_2(source);
                    if (hvacStatus.getSourceCommandTable().length > 1) {
                        do {
                            index = (++index) % hvacStatus.getSourceCommandTable().length;
                            source = (byte) (1 << index);
                        } while (hvacStatus.getSourceNameFromFp(source).trim().length() == 0);
                        hvacStatus.setSource((byte) (1 << index));
                    } else {
                        index = hvacStatus.calculateLog_2(hvacStatus.getSourceCommandTable()[0]);
                        hvacStatus.setSource((byte) (1 << index));
                    }
                    ((CircleButton) v).setIconName(hvacStatus.getSourceNameFromFp(hvacStatus.getSource()));
                    v.invalidate();

                    // The fan icon is redrawn because fan choice index 3 depends on the source, as
                    // the fan listener shows.
                    byte fanMode = hvacStatus.getHvacFanType();
                    fanButton1.setIconName(fanArray[hvacStatus.calculateLog_2(fanMode)]);
                    fanButton1.invalidate();

                    sendCommand(3000);
                }
            }
        });

        int index = hvacStatus.calculateLog_2(hvacStatus.getHvacFanType());
        fanButton1.setIconName(fanArray[index]);
        fanButton1.invalidate();
        // Ignored in mode 0x01. Otherwise it advances the fan bit with wrap-around and skips
        // choices the mode forbids. In mode 0x04, from 0x04 (index 2) the next index 3 needs mode
        // 0x08 with source 0x01, so it moves on to index 4 modulo fanArray.length. In mode 0x02, a
        // wrap to index 0 is pushed on to index 1.
        fanButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hvacStatus.getHvacMode() != (byte) 0x01) {
                    byte fan = hvacStatus.getHvacFanType();
                    int index = hvacStatus.calculateLog_2(fan);

                    index = (++index) % fanArray.length;
                    if ((index == 3) && ((hvacStatus.getHvacMode() != (byte) 0x08) || (hvacStatus.getSource() != (byte) 0x01)))  //只有waste heat才能選商業用風扇
                        index = ((++index) % fanArray.length);

                    if ((index == 0) && (hvacStatus.getHvacMode() == (byte) 0x02))  //選取fan only 不能有auto 模式
                        index = ((++index) % fanArray.length);

                    hvacStatus.setHvacFanType((byte) (1 << index));
                    ((CircleButton) v).setIconName(fanArray[hvacStatus.calculateLog_2(hvacStatus.getHvacFanType())]);
                    v.invalidate();

                    sendCommand(3000);
                }
            }
        });

        // The vent and vent-fan buttons and their labels are shown only when the zone has a vent.
        // INVISIBLE keeps their grid cells, so the other buttons do not shift.
        if (hvacStatus.isVentEnable()) {
            ventButton.setVisibility(View.VISIBLE);
            ((ViewGroup) (ventButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
            fanButton2.setVisibility(View.VISIBLE);
            ((ViewGroup) (fanButton2.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            ventButton.setVisibility(View.INVISIBLE);
            ((ViewGroup) (ventButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
            fanButton2.setVisibility(View.INVISIBLE);
            ((ViewGroup) fanButton2.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        }

        index = hvacStatus.calculateLog_2(hvacStatus.getVent());
        ventButton.setIconName(ventArray[index]);
        ventButton.invalidate();
        // Toggles only between bit positions 0 and 1, whatever ventArray's length, so 0x02 becomes
        // 0x01 and 0x01 becomes 0x02. The vent packet is debounced separately from the HVAC
        // command.
        ventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte vent = hvacStatus.getVent();
                int index = hvacStatus.calculateLog_2(vent);
                int maxIndex = 2;   // 2 for : ON & OFF
                index = ((++index) % maxIndex);
                hvacStatus.setVent((byte) (1 << index));
                ((CircleButton) v).setIconName(ventArray[hvacStatus.calculateLog_2(hvacStatus.getVent())]);
                v.invalidate();

                sendVentCommand(3000);
            }
        });

        index = hvacStatus.calculateLog_2(hvacStatus.getVentFan());
        fanButton2.setIconName(ventFanArray[index]);
        fanButton2.invalidate();
        // Cycles the vent-fan bit. When flow control exists, vent fan 0x01 hides the flow button
        // and any other value shows it, and the grid is then asked to lay out again.
        fanButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte fan = hvacStatus.getVentFan();
                int index = hvacStatus.calculateLog_2(fan);

                index = (++index) % ventFanArray.length;
                hvacStatus.setVentFan((byte) (1 << index));
                ((CircleButton) v).setIconName(ventFanArray[hvacStatus.calculateLog_2(hvacStatus.getVentFan())]);
                v.invalidate();

                if (hvacStatus.isVentFlowEnable()) {
                    if (hvacStatus.getVentFan() == (byte) 0x01) {
                        flowButton.setVisibility(View.INVISIBLE);
                        ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    } else {
                        flowButton.setVisibility(View.VISIBLE);
                        ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    }
                    flowButton.getParent().requestLayout();
                }

                sendVentCommand(3000);
            }
        });

        // The flow button is visible only when the zone supports flow and the vent fan is not
        // 0x01.
        if (hvacStatus.isVentFlowEnable()) {
            if (hvacStatus.getVentFan() == (byte) 0x01) {
                flowButton.setVisibility(View.INVISIBLE);
                ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
            } else {
                flowButton.setVisibility(View.VISIBLE);
                ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
            }
        } else {
            flowButton.setVisibility(View.INVISIBLE);
            ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
        }
        index = hvacStatus.calculateLog_2(hvacStatus.getVentFlow());
        flowButton.setIconName(flowArray[index]);
        flowButton.invalidate();
        // Cycles the flow bit with wrap-around, for example 0x01 to 0x02, and sends a vent packet
        // after the debounce.
        flowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte flow = hvacStatus.getVentFlow();
                int index = hvacStatus.calculateLog_2(flow);

                index = (++index) % flowArray.length;
                hvacStatus.setVentFlow((byte) (1 << index));
                ((CircleButton) v).setIconName(flowArray[hvacStatus.calculateLog_2(hvacStatus.getVentFlow())]);
                v.invalidate();

                sendVentCommand(3000);
            }
        });


        // One listener serves both buttons and tells them apart by each CircleButton's switch
        // type.
        TemperatureListener temperatureListener = new TemperatureListener();
        upButton.setOnTouchListener(temperatureListener);
        downButton.setOnTouchListener(temperatureListener);


        // Initial setpoint: heater modes show the heater quantity and the source button, and other
        // modes show the cooler quantity.
        if (hvacStatus.getHvacMode() == (byte) 0x01) {
            String temperatorStr = "-";
            settingTemperature.setText(temperatorStr + "\u2109");

            settingTemperature.setVisibility(View.INVISIBLE);
            ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
            sourceButton.setVisibility(View.INVISIBLE);
            ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
            fanButton1.setVisibility(View.INVISIBLE);
            ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
            int temperatorQuantity;
            if ((hvacStatus.getHvacMode() == (byte) 0x08) || (hvacStatus.getHvacMode() == (byte) 0x10)) {
                temperatorQuantity = hvacStatus.getHeaterTemperatureQuantity();
                sourceButton.setVisibility(View.VISIBLE);
                ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                temperatorQuantity = hvacStatus.getCoolerTemperatureQuantity();
                sourceButton.setVisibility(View.INVISIBLE);
                ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
            }

            // The quantity is converted to Celsius and then to Fahrenheit. Adding 0.5 before the
            // int cast rounds positive values to the nearest degree, so 71.6 becomes 72.
            float celsius = hvacAgent.scaleToCelsius(temperatorQuantity);
            int fahrenheit = (int) (hvacAgent.celsiusToFahrenheit(celsius) + 0.5);
            String temperatorStr = String.valueOf(fahrenheit);
            settingTemperature.setText(temperatorStr + "\u2109");

            settingTemperature.setVisibility(View.VISIBLE);
            ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
            fanButton1.setVisibility(View.VISIBLE);
            ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
        }

        // A negative environment quantity means there is no reading, and it is shown as a dash.
        int temperatorQuantity;
        temperatorQuantity = hvacStatus.getEnvironmentTemperatureQuantity();
        String temperatorStr;
        if (temperatorQuantity < 0) temperatorStr = "-";
        else {
            float celsius = hvacAgent.scaleToCelsius(temperatorQuantity);
            int fahrenheit = (int) (hvacAgent.celsiusToFahrenheit(celsius) + 0.5f);
            temperatorStr = String.valueOf(fahrenheit);
        }
        envTemperature.setText(temperatorStr + "\u2109");
        envTemperature.invalidate();

        scheduleOnOff(hvacStatus.isScheduleOn(), hvacStatus.getScheduleId());
        schedule.setClickable(false);


        // Turns the schedule on only if it is off and a stored schedule exists; otherwise it turns
        // it off and sets the schedule id to 0. The new state is saved through UpdateHVACSchedule
        // before the agent's schedule thread is touched.
        scheduleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int zone = zoneId;
                boolean toggle = hvacStatus.isScheduleOn();

                if (toggle || (scheduleInfoPage1 == null)) {
                    toggle = false;
                    hvacStatus.setScheduleId(0);
                } else {
                    toggle = true;
                    hvacStatus.setScheduleId(zoneId);
                }

                hvacStatus.setScheduleOn(toggle);
                scheduleDBHelper.UpdateHVACSchedule();
                getActivity().getApplicationContext();

                // When the schedule is turned on and today is ticked, today's start and stop times
                // are computed and the schedule thread is restarted. When it is turned on for a
                // day that is not ticked, the agent is not called.
                if (toggle && (scheduleInfoPage1 != null)) {
                    Calendar currentDateTime = Calendar.getInstance();
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a 0 to 6
                    // index into getCheckDay with Sunday first.
                    if (scheduleInfoPage1.getCheckDay()[currentDateTime.get(Calendar.DAY_OF_WEEK) - 1]) {
                        // The owner code follows the source: 0x00 gives 11, 0x02 gives 20 and any
                        // other source gives 13. These are the same numbers sendCommand uses as
                        // command types.
                        int owner = 13;
                        if (hvacStatus.getSource() == (byte) 0x00)
                            owner = 11;
                        else if (hvacStatus.getSource() == (byte) 0x02)  //heat pump
                            owner = 20;

                        long startDateTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfoPage1.getStartHour(),
                                scheduleInfoPage1.getStartMinute());
                        long stopDateTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, scheduleInfoPage1.getStopHour(),
                                scheduleInfoPage1.getStopMinute());
                        hvacAgent.restartScheduleThread(zoneId, startDateTime, stopDateTime, scheduleInfoPage1, owner);
                    }
                } else hvacAgent.cancelScheduleThread(zoneId);

                // Redraws from hvacStatus so the display shows the state that was stored.
                scheduleOnOff(hvacStatus.isScheduleOn(), hvacStatus.getScheduleId());
            }
        });
    }

    /**
     * Saves the schedule state through the agent each time the page stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        hvacAgent.saveScheduleStatus(getActivity());
    }

    /**
     * Opens the schedule screen for this zone through the hosting activity, passing the zone index
     * as an extra.
     */
    private class LaunchScheduleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("zoneId",zoneId) ;
            intent.setClass(getActivity().getBaseContext(), HvacScheduleActivity.class);
            getActivity().startActivityForResult(intent, -1);
        }
    }

    /**
     * Builds and sends the HVAC command from the current state; it runs on HVACCommandThread.
     * Nothing is sent when the cooler setpoint is outside 55 to 90 °F. The fan bits 0x01, 0x02 and
     * 0x04 become codes 4, 1 and 3, and any other value becomes 0.
     */
    public void sendCommand() {
        int currentTemperatureF;

        currentTemperatureF = hvacStatus.getCoolerTemperature();
        if (currentTemperatureF > 90 || currentTemperatureF < 55) return;

        byte fanType = 0;
        if (hvacStatus.getHvacFanType() == (byte) 0x01) fanType = 4;
        else if (hvacStatus.getHvacFanType() == (byte) 0x02) fanType = 1;
        else if (hvacStatus.getHvacFanType() == (byte) 0x04) fanType = 3;
        byte[] data = hvacAgent.generateScheduleData(currentTemperatureF, fanType);

        // The command type follows the mode. 0x04 gives 11. 0x08 gives 12 for a heat pump (source
        // 0x02), 15 for source 0x01 and no send for other sources. 0x10 gives 20 for a heat pump
        // and 13 otherwise. 0x02 gives 14, and any other mode, including 0x01, gives 0.
        if (hvacStatus.getHvacMode() == (byte) 0x04) {
            hvacAgent.sendCommand(zoneId, (byte) 11, data);
        } else if ((hvacStatus.getHvacMode() == (byte) 0x08)) /* source is heater */ {
            if (hvacStatus.getSource() == (byte) 0x02)  //heat pump
                hvacAgent.sendCommand(zoneId, (byte) 12, data);
            else if (hvacStatus.getSource() == (byte) 0x01)
                hvacAgent.sendCommand(zoneId, (byte) 15, data);

        } else if ((hvacStatus.getHvacMode() == (byte) 0x10)) /* source is heater */ {
            if (hvacStatus.getSource() == (byte) 0x02)  //heat pump
                hvacAgent.sendCommand(zoneId, (byte) 20, data);
            else hvacAgent.sendCommand(zoneId, (byte) 13, data);
        } else if ((hvacStatus.getHvacMode() == (byte) 0x02)) {
            hvacAgent.sendCommand(zoneId, (byte) 14, data);
        } else {
            hvacAgent.sendCommand(zoneId, (byte) 0, data);
        }
    }

    /**
     * Packs the vent state into a seven-byte packet for hvacAgent.sendVentCommand; it runs on
     * VentCommandThread. Byte 0 holds control flags, byte 1 the fan speed, byte 2 the flow, damper
     * and interlock flags, bytes 3 and 4 are 0xFF, and bytes 5 and 6 hold the setpoint quantity.
     */
    public void sendVentCommand() {
        byte[] data = new byte[7];

        // Bit 0 of byte 2 carries the flow setting. The damper and interlock bits are ORed in
        // later, so this assignment must come first.
        if (hvacStatus.getVentFlow() == (byte) 0x01) data[2] = 0x01;  //vent_flow nomal
        else data[2] = 0x00;    //vent_flow half 是0x00

        //vent_Status
        /* Start System Command */
        byte status = 0x01;
        // Bits 0, 4 and 2 are set in turn, so byte 0 ends as 0x01 | 0x10 | 0x04 = 0x15.
        data[0] = (byte) ((status << 0) & 0xFF);

        /* Speed control system  0 = Fixed speed control, 1 = Speed control  */
        status = 0x01;
        data[0] = (byte) ((data[0] | (status << 4)) & 0xFF);

        /* Fan speed set enable: fan status fixed */
        status = 0x01;
        // Byte 1 is then chosen from the vent fan's bit position: 1 gives 0x32 (50), 2 gives 0x64
        // (100), 3 gives 0xC8 (200) and anything else gives 0.
        data[0] = (byte) ((data[0] | (status << 2)) & 0xFF);


        /* Fan speed set value */
        if ((byte) hvacStatus.calculateLog_2(hvacStatus.getVentFan()) == 0x01) // FAN_LOW
            data[1] = 0x32;
        else if ((byte) hvacStatus.calculateLog_2(hvacStatus.getVentFan()) == 0x02) // FAN_MID_100
            data[1] = 0x64;
        else if ((byte) hvacStatus.calculateLog_2(hvacStatus.getVentFan()) == 0x03) // FAN_HIGH
            data[1] = (byte) 0xC8;
        else data[1] = 0x00;  // FAN_OFF

        // Damper status 0x04 shifted left by 2 sets bit 4 of byte 2 whenever the vent is not 0x01.
        // With flow 0x01 and vent 0x02, byte 2 ends as 0x01 | 0x10 | 0x40 = 0x51.
        if (hvacStatus.getVent() != (byte) 0x01) status = 0x04;  //Damper 0% OPEN  ON
        else status = 0x00; //Damper 100% CLOSE  OFF
        data[2] = (byte) ((data[2] | (status << 2)) & 0xFF);

        status = 0x01;  //Interlocked operation prohibition 動作許可
        data[2] = (byte) ((data[2] | (status << 6)) & 0xFF);

        int temperatorQuantity = hvacStatus.getVentEnvironmentTemperatureQuantity();
        data[3] = (byte) 0xFF;
        data[4] = (byte) 0xFF;

        // The range check comes after the packet is built, so an out-of-range setpoint drops the
        // whole vent packet.
        int temperatorF = hvacStatus.getCoolerTemperature();
        if (temperatorF > 90 || temperatorF < 55) return;

        int settingTemperatureQuantity = hvacStatus.getCoolerTemperatureQuantity();
        // The quantity is stored little-endian, keeping only its low 16 bits: 0x0123 gives byte 5
        // = 0x23 and byte 6 = 0x01.
        data[6] = (byte) ((settingTemperatureQuantity >> 8) & 0xFF);
        data[5] = (byte) ((settingTemperatureQuantity >> 0) & 0xFF);
        hvacAgent.sendVentCommand(zoneId, data);

    }

    /**
     * Refreshes the views after HvacStatus is changed elsewhere: 17 covers setpoint, mode, source
     * and fan; 18 the room temperature; 19 the vent controls. Other values do nothing. It sets
     * views directly, so callers must be on the UI thread.
     */
    public void statusOnChange(int deviceType) {
        switch (deviceType) {
            case 17:
                int temperatorQuantity;
                int fahrenheit;
                float celsius;
                // Both Fahrenheit setpoints are rebuilt from their device quantities, rounded with
                // +0.5, so the later range checks and the display use the received values.
                temperatorQuantity = hvacStatus.getCoolerTemperatureQuantity();
                celsius = hvacAgent.scaleToCelsius(temperatorQuantity);
                fahrenheit = (int) (hvacAgent.celsiusToFahrenheit(celsius) + 0.5f);
                hvacStatus.setCoolerTemperature(fahrenheit);

                temperatorQuantity = hvacStatus.getHeaterTemperatureQuantity();
                celsius = hvacAgent.scaleToCelsius(temperatorQuantity);
                fahrenheit = (int) (hvacAgent.celsiusToFahrenheit(celsius) + 0.5f);
                hvacStatus.setHeaterTemperature(fahrenheit);

                String temperatorStr;
                if (hvacStatus.getHvacMode() == (byte) 0x01) {
                    sourceButton.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    settingTemperature.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    fanButton1.setVisibility(View.INVISIBLE);
                    ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                } else {
                    // Heater modes display the heater value just derived, and other modes display
                    // the cooler value.
                    if ((hvacStatus.getHvacMode() == (byte) 0x08) || (hvacStatus.getHvacMode() == (byte) 0x10)) /* source is heater */ {
                        temperatorStr = String.valueOf(hvacStatus.getHeaterTemperature());
                        byte source = hvacStatus.getSource();
                        sourceButton.setIconName(hvacStatus.getDefaultSourceName(source));
                        sourceButton.setVisibility(View.VISIBLE);
                        ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    } else {
                        temperatorStr = String.valueOf(hvacStatus.getCoolerTemperature());
                        sourceButton.setVisibility(View.INVISIBLE);
                        ((ViewGroup) (sourceButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    }
                    settingTemperature.setText(temperatorStr + "\u2109");
                    settingTemperature.setVisibility(View.VISIBLE);
                    ((ViewGroup) (settingTemperature.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    fanButton1.setVisibility(View.VISIBLE);
                    ((ViewGroup) (fanButton1.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                }

                Log.i("debug","settingTemperature : " + settingTemperature.getText().toString());
                fanButton1.setIconName(fanArray[hvacStatus.calculateLog_2(hvacStatus.getHvacFanType())]);
                decorModeButton(hvacStatus.getHvacMode(), modeButton);
                sourceButton.invalidate();
                fanButton1.invalidate();
                break;

            case 18:
                int temperatorQuantity2;
                temperatorQuantity2 = hvacStatus.getEnvironmentTemperatureQuantity();
                String envTemperatorStr;
                if (temperatorQuantity2 < 0) envTemperatorStr = "-";
                else {
                    float celsius2 = hvacAgent.scaleToCelsius(temperatorQuantity2);
                    int fahrenheit2 = (int) (hvacAgent.celsiusToFahrenheit(celsius2) + 0.5f);
                    envTemperatorStr = String.valueOf(fahrenheit2);
                }

                envTemperature.setText(envTemperatorStr + "\u2109");
                envTemperature.invalidate();
                break;

            case 19:
                // The vent-fan and flow icons are refreshed, and when flow control exists the flow
                // button's visibility follows the same rule as in onResume.
                fanButton2.setIconName(ventFanArray[hvacStatus.calculateLog_2(hvacStatus.getVentFan())]);
                flowButton.setIconName(flowArray[hvacStatus.calculateLog_2(hvacStatus.getVentFlow())]);
                if (hvacStatus.isVentFlowEnable()) {
                    if (hvacStatus.getVentFan() == (byte) 0x01) {
                        flowButton.setVisibility(View.INVISIBLE);
                        ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.INVISIBLE);
                    } else {
                        flowButton.setVisibility(View.VISIBLE);
                        ((ViewGroup) (flowButton.getParent())).getChildAt(0).setVisibility(View.VISIBLE);
                    }
                    flowButton.getParent().requestLayout();
                }
                ventButton.setIconName(ventArray[hvacStatus.calculateLog_2(hvacStatus.getVent())]);
                flowButton.invalidate();
                fanButton2.invalidate();
                ventButton.invalidate();
                break;
        }
    }

    /**
     * Re-reads this zone's schedule from the database and redraws the schedule display.
     */
    public void setScheduleOn() {
        scheduleInfoPage1 = scheduleDBHelper.queryHvacScheduleByScheduleId(zoneId);
        scheduleOnOff(hvacStatus.isScheduleOn(), hvacStatus.getScheduleId());
    }

    /**
     * When enabled and a schedule exists, shows its start and stop times in 12-hour form; when
     * disabled, blanks both. The indicator mirrors enable. When enabled with no schedule, the
     * earlier time texts stay as they were.
     */
    private void scheduleOnOff(boolean enable, int id) {
        if (enable) {
            if (scheduleInfoPage1 != null) {
                DateTimeUtility dateTime = new DateTimeUtility();
                SpannableString clockTime = dateTime.get12HourClockTime(scheduleInfoPage1.getStartHour(), scheduleInfoPage1.getStartMinute());
                startTimeText.setText(clockTime);

                clockTime = dateTime.get12HourClockTime(scheduleInfoPage1.getStopHour(), scheduleInfoPage1.getStopMinute());
                endTimeText.setText(clockTime);
            }
        } else {
            startTimeText.setText("");
            endTimeText.setText("");
        }

        schedule.setChecked(enable);
        schedule.invalidate();

        startTimeText.invalidate();
        endTimeText.invalidate();
    }

    /**
     * Sets the mode icon and two ring colours, and shows the setpoint controls for modes 0x10
     * (orange and blue), 0x04 (blue), 0x08 (orange) and 0x02 (green). Any other mode keeps
     * colorPrimaryDark on both rings and hides those controls. The colour resource ids are
     * resolved to colour values before being passed on.
     */
    private void decorModeButton(int mode, CircleButton button) {
        int miniCircleColor = R.color.colorPrimaryDark;
        int miniCircleColor2 = R.color.colorPrimaryDark;

        if (mode == 0x10) {
            miniCircleColor = R.color.colorOrange2;
            miniCircleColor2 = R.color.colorBlue1;
            temperaturControl.setVisibility(View.VISIBLE);

        } else if (mode == 0x04) {
            miniCircleColor = R.color.colorBlue1;
            miniCircleColor2 = android.R.color.transparent;
            temperaturControl.setVisibility(View.VISIBLE);

        } else if (mode == 0x08) {
            miniCircleColor = R.color.colorOrange2;
            miniCircleColor2 = android.R.color.transparent;
            temperaturControl.setVisibility(View.VISIBLE);

        } else if (mode == 0x02) {
            miniCircleColor = R.color.colorGreen;
            miniCircleColor2 = android.R.color.transparent;
            temperaturControl.setVisibility(View.VISIBLE);

        } else temperaturControl.setVisibility(View.INVISIBLE);

        int strokeColor = ContextCompat.getColor(getContext(), miniCircleColor);
        int strokeColor2 = ContextCompat.getColor(getContext(), miniCircleColor2);

        button.setIconName(modeArray[hvacStatus.calculateLog_2((byte) mode)]);
        button.setStrokeColor(strokeColor);
        button.setStrokeColor2(strokeColor2);
        button.invalidate();
    }


    /**
     * Adds six label-and-button cells in a fixed order: mode, source, fan, vent, vent fan, flow.
     * Each button id is derived from the entity's IO address and a slot from 0 to 5, and the field
     * is fetched back by that id after its cell is added.
     */
    private void constructButtonArea(Entity entity, GridLayout gridLayout) {
        WidgetFactory widgetFactory = new WidgetFactory(getContext());

        int acModeButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 0);
        gridLayout.addView(createButtonArea(widgetFactory, acModeButtonId, getString(R.string.mode)));
        modeButton = (CircleButton) gridLayout.findViewById(acModeButtonId);
        modeButton.setStrokeColor(R.color.colorOrange2);
        modeButton.setStrokeColor2(R.color.colorGreen);

        int sourceButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 1);
        gridLayout.addView(createButtonArea(widgetFactory, sourceButtonId, getString(R.string.source)));
        sourceButton = (CircleButton) gridLayout.findViewById(sourceButtonId);

        int acFanButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 2);
        gridLayout.addView(createButtonArea(widgetFactory, acFanButtonId, getString(R.string.fan)));
        fanButton1 = (CircleButton) gridLayout.findViewById(acFanButtonId);

        int ventModeButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 3);
        gridLayout.addView(createButtonArea(widgetFactory, ventModeButtonId, getString(R.string.vent)));
        ventButton = (CircleButton) gridLayout.findViewById(ventModeButtonId);

        int ventFanButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 4);
        gridLayout.addView(createButtonArea(widgetFactory, ventFanButtonId, getString(R.string.vent_fan)));
        fanButton2 = (CircleButton) gridLayout.findViewById(ventFanButtonId);

        int ventFlowButtonId = HvacStatus.generateViewId(entity.getIoAddress(), 5);
        gridLayout.addView(createButtonArea(widgetFactory, ventFlowButtonId, getString(R.string.flow)));
        flowButton = (CircleButton) gridLayout.findViewById(ventFlowButtonId);
    }


    /**
     * Builds one cell: a vertical LinearLayout holding the label TextView first and the
     * CircleButton second. The getChildAt(0) calls elsewhere rely on that order to hide or show a
     * button's label.
     */
    private View createButtonArea(WidgetFactory factory, int ButtonId, String buttonName) {
        // create parameter for container layout
        GridLayout.LayoutParams containerParam = new GridLayout.LayoutParams();
        containerParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        containerParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int horizontalMargin = (int) getResources().getDimension(R.dimen.layout_horizontal_margine);
        containerParam.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        // create container
        LinearLayout container = factory.createLinearLayout(containerParam, LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        // TextView
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every label gets android.R.id.text1, so labels cannot be told apart by id; buttons are
        // found by their own ids instead.
        TextView textView = factory.createTextView(textParam, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(buttonName);
        textView.setGravity(Gravity.CENTER);

        // CircleButton
        int width = (int) getResources().getDimension(R.dimen.circle_button_width);
        int height = (int) getResources().getDimension(R.dimen.circle_button_height);
        int verticalMargin = (int) getResources().getDimension(R.dimen.circle_button_vertical_margin);

        CircleButton circleButton = new CircleButton(getActivity());
        LinearLayout.LayoutParams circleButtonParam = new LinearLayout.LayoutParams(width, height);
        circleButtonParam.gravity = Gravity.CENTER;
        circleButtonParam.setMargins(0, 0, 0, verticalMargin);
        circleButton.setLayoutParams(circleButtonParam);
        circleButton.setId(ButtonId);

        // add view to container
        container.addView(textView);
        container.addView(circleButton);

        return container;
    }

    /**
     * Press-and-hold stepping: a press applies one degree at once, then after 800 ms a Timer
     * repeats the step every 500 ms until release, cancel or moving off the button. Release
     * schedules the command send 3 s later.
     */
    private class TemperatureListener implements View.OnTouchListener {
        private final int ONE_DEGREE = 1;
        private Timer timer = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Moving outside the button is treated as a release, which stops the repeat.
            int action = event.getActionMasked();
            if (((CircleButton) v).isTouchOutOfBound(event))
                action = MotionEvent.ACTION_UP;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // hvacStatus is marked not mutable while the setpoint is being adjusted.
                    hvacStatus.setMutable(false);
                    int degree = 0;
                    if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.up)) {
                        degree = ONE_DEGREE;
                    } else if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.down)) {
                        degree = -ONE_DEGREE;
                    }
                    boolean valid = setTemperature(degree);
                    // Returning false on ACTION_DOWN makes Android stop delivering the rest of
                    // this gesture, so an out-of-range first step starts no timer.
                    if (!valid) return false;
                    // Any timer left from an earlier press is cancelled, so only one timer repeats
                    // at a time.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = createTimer(degree);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    sendCommand(3000);
                    break;
            }

            v.invalidate();
            return true;
        }

        /**
         * Creates the repeat timer and stores it in the field as well as returning it. The task
         * runs on the Timer's own thread and re-arms the 3000 ms send on each tick, so holding the
         * button keeps pushing the send back.
         */
        private Timer createTimer(final int step) {
            final long delay = 800;
            final long period = 500;
            timer = new Timer("HvacThermoButton");
            timer.schedule(new TimerTask() {
                private int offset = step;

                @Override
                public void run() {
                    setTemperature(offset);
                    sendCommand(3000);
                }
            }, delay, period);
            return timer;
        }

        /**
         * Steps from the heater value in mode 0x08 and from the cooler value otherwise. A result
         * within 55 to 90 °F is written to both cooler and heater, each with its scale quantity,
         * and true is returned. For example, cooler 90 plus one gives 91, which changes nothing
         * and returns false.
         */
        private boolean setTemperature(int degree) {
            boolean valid = false;
            int newTemperature;

            if (hvacStatus.getHvacMode() == (byte) 0x08) {
                newTemperature = hvacStatus.getHeaterTemperature() + degree;
            } else {
                newTemperature = hvacStatus.getCoolerTemperature() + degree;
            }

            if ((newTemperature <= 90) && (newTemperature >= 55)) {
                valid = true;
                hvacStatus.setCoolerTemperature(newTemperature);
                hvacStatus.setCoolerTemperatureQuantity(hvacAgent.celsiusToScale(hvacAgent.fahrenheitToCelsius(hvacStatus.getCoolerTemperature())));

                hvacStatus.setHeaterTemperature(newTemperature);
                hvacStatus.setHeaterTemperatureQuantity(hvacAgent.celsiusToScale(hvacAgent.fahrenheitToCelsius(hvacStatus.getHeaterTemperature())));

                // Posted to the view because this can run on the timer thread, and views may only
                // be changed on the UI thread.
                settingTemperature.post(new Runnable() {
                    @Override
                    public void run() {
                        settingTemperature.setText(hvacStatus.getCoolerTemperature() + "\u2109");
                    }
                });
            } else {
                valid = false;
            }

            return valid;
        }
    }

    /**
     * Debounce worker: waits until sleepTime counts down, sends the command, and exits unless it
     * was re-armed in the meantime.
     */
    private class HVACCommandThread extends Thread {

        private volatile int sleepTime;

        @Override
        public void run() {
            while (true) {
                hvacStatus.setMutable(false);
                // Counts down in 100 ms ticks, so 3000 takes about 30 ticks; a setSleepTime call
                // in between restarts the count. Interrupts are logged and the countdown carries
                // on.
                while (sleepTime > 0) {
                    try {
                        Thread.sleep(100);
                        synchronized (HvacZonePagerFragement.this) {
                            sleepTime -= 100;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // After the send, the check and the clearing of hvacCommandThread run under the
                // same monitor as sendCommand(int). A re-arm is therefore either seen here,
                // causing another round, or finds the field null and starts a new thread.
                hvacStatus.setMutable(true);
                sendCommand();
                synchronized (HvacZonePagerFragement.this) {
                    if (sleepTime <= 0) {
                        hvacCommandThread = null;
                        break;
                    }
                }
            }
        }

        /**
         * Called only from sendCommand(int) under the fragment monitor; volatile makes the new
         * value visible to the sleeping loop.
         */
        public void setSleepTime(int sleepTime) {
            this.sleepTime = sleepTime;
        }
    }

    /**
     * Same debounce loop as HVACCommandThread, but it sends the vent packet and clears
     * ventCommandThread when done.
     */
    private class VentCommandThread extends Thread {

        private volatile int sleepTime;

        @Override
        public void run() {
            while (true) {
                hvacStatus.setMutable(false);
                while (sleepTime > 0) {
                    try {
                        Thread.sleep(100);
                        synchronized (HvacZonePagerFragement.this) {
                            sleepTime -= 100;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                hvacStatus.setMutable(true);
                sendVentCommand();
                synchronized (HvacZonePagerFragement.this) {
                    if (sleepTime <= 0) {
                        ventCommandThread = null;
                        break;
                    }
                }
            }
        }

        public void setSleepTime(int sleepTime) {
            this.sleepTime = sleepTime;
        }
    }


    /**
     * Re-arms the pending thread if one exists, otherwise starts a new one. It is synchronized on
     * the fragment, the same monitor the threads hold when they clear themselves.
     */
    private synchronized void sendCommand(int delayMillisecond) {
        if (hvacCommandThread != null) {
            hvacCommandThread.setSleepTime(delayMillisecond);
        } else {
            hvacCommandThread = new HVACCommandThread();
            hvacCommandThread.setSleepTime(delayMillisecond);
            hvacCommandThread.start();
        }
    }

    /**
     * Vent counterpart of sendCommand(int) with its own thread, so vent and HVAC sends are
     * debounced independently.
     */
    private synchronized void sendVentCommand(int delayMillisecond) {
        if (ventCommandThread != null) {
            ventCommandThread.setSleepTime(delayMillisecond);
        } else {
            ventCommandThread = new VentCommandThread();
            ventCommandThread.setSleepTime(delayMillisecond);
            ventCommandThread.start();
        }
    }
}
