/*
 * Edits the system date, time and time zone, or switches them to automatic update. onCreate builds
 * a time-zone list with one zone per distinct raw offset, sorted by offset. onCreateView fills a
 * spinner from that list, bounds the date picker and wires the controls. A spinner selection
 * applies the zone to the system and to RealTimeClockAgent.cachedDateTime at once. Save either
 * defers to the activity in auto mode or writes the picker values into the cached date time and
 * sends them to the clock. Cancel restores the zone captured at the first onStart and pops the
 * back stack.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.DateTimeActivity;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class DateTimeEditFragment extends Fragment {
    public static final String TAG = "DateTimeEdit";

    /**
     * System zone from the first onStart. Cancel restores it, because spinner selections change
     * the system zone immediately.
     */
    private TimeZone recoveryTimeZone;
    private RealTimeClockAgent realTimeClockAgent;
    /**
     * One zone per raw offset, sorted ascending. The spinner positions map directly onto its
     * indices.
     */
    private List<TimeZone> timeZoneList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realTimeClockAgent = new RealTimeClockAgent();

        // Get exclusive timezone list sorted with offset
        String[] timezoneIdList = getResources().getStringArray(R.array.timezone);
        // Keyed by raw offset, so zones that share an offset collapse. If two IDs both have offset
        // 3600000, the one later in the array replaces the earlier one.
        HashMap<Integer, TimeZone> timeZoneMap = new HashMap<>();
        for (int i = 0; i < timezoneIdList.length; i++) {
            TimeZone timeZone = TimeZone.getTimeZone(timezoneIdList[i]);
            timeZoneMap.put(timeZone.getRawOffset(), timeZone);
        }
        timeZoneList = new ArrayList<>(timeZoneMap.values());
        // HashMap values come in no set order, so sorting is needed. Offsets -18000000, 0 and
        // 3600000 end up in that order.
        Collections.sort(timeZoneList, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone o1, TimeZone o2) {
                return o1.getRawOffset() > o2.getRawOffset() ? 1 : (o1.getRawOffset() == o2.getRawOffset() ? 0 : -1);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.datetime_update, container, false);

        /* Format and display title as main title + current title */
        TextView title = view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        title.setText(String.format("%s > %s", (mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName), getString(R.string.dnt)));

        final Button save = view.findViewById(R.id.button_1);
        save.setEnabled(true);

        Button cancel = view.findViewById(R.id.button_2);

        final TimePicker timePicker = view.findViewById(R.id.timepicker);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        final DatePicker datePicker = view.findViewById(R.id.datepicker);
        datePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, DCApplication.manifestCurrentYear);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);

        // The earliest selectable date is 1 January of DCApplication.manifestCurrentYear. The time
        // of day is left as the current time.
        datePicker.setMinDate(calendar.getTimeInMillis());

        DateTimeUtility dateTimeUtility = new DateTimeUtility();
        int defaultPosition = -1;
        TimeZone defaultZone = calendar.getTimeZone();
        Spinner dropDownList = view.findViewById(R.id.spinner);
        String[] timezoneInfo = new String[timeZoneList.size()];
        for (int i = 0; i < timeZoneList.size(); i++) {
            // An exact ID match always sets the default. A London fallback found earlier in the
            // loop is overwritten when the device's own zone appears later.
            if (defaultZone.getID().equals(timeZoneList.get(i).getID())) {
                defaultPosition = i;
            }

            if ((defaultPosition < 0) && ("Europe/London".equals(timeZoneList.get(i).getID()))) {
                /* Set Europe/London as default selection if current timezone is not found in the list */
                defaultPosition = i;
            }

            TimeZone timeZone = timeZoneList.get(i);
            // The spinner labels line up index for index with timeZoneList.
            timezoneInfo[i] = dateTimeUtility.getTimeZoneText(timeZone, true);
        }
        final ArrayAdapter<String> timezoneAdapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_item, timezoneInfo);
        dropDownList.setAdapter(timezoneAdapter);
        dropDownList.setSelection(defaultPosition);
        dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /* Set system selected timezone */
                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Changes the system zone straight away, before Save. Cancel undoes it with
                // recoveryTimeZone.
                am.setTimeZone(timeZoneList.get(position).getID());

                /* Update a member of cached date time */
                RealTimeClockAgent.cachedDateTime.setTimeZone(timeZoneList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* Disable save button to prevent from multiple clicks */
                v.setEnabled(false);

                // In auto mode the activity handles the clock update. Otherwise the picker values
                // are written and the clock is commanded.
                if (DateTimeUtility.getTimeSettingAuto(getContext())) {
                    ((DateTimeActivity) getActivity()).onRTCReceive();
                } else {

                    /* Update cached date time */
                    RealTimeClockAgent.cachedDateTime.set(Calendar.YEAR, datePicker.getYear());
                    RealTimeClockAgent.cachedDateTime.set(Calendar.MONTH, datePicker.getMonth());
                    RealTimeClockAgent.cachedDateTime.set(Calendar.DATE, datePicker.getDayOfMonth());
                    RealTimeClockAgent.cachedDateTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    // DatePicker months are zero-based like Calendar.MONTH, so they copy across
                    // without adjustment. For example, March is 2 in both.
                    RealTimeClockAgent.cachedDateTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                    /* Seconds are set to 0 */
                    RealTimeClockAgent.cachedDateTime.set(Calendar.SECOND, 0);

                    /* Update real-time clock */
                    realTimeClockAgent.sendCommand();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /* Recover timezone settings */
                AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // Only the system zone is restored here. The cached date time keeps the last zone
                // selected in the spinner.
                am.setTimeZone(recoveryTimeZone.getID());

                FragmentManager fragManager = getFragmentManager();
                fragManager.popBackStack();
            }
        });

        final CheckBox autoDateTime = view.findViewById(R.id.checkbox);

        autoDateTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onClick runs after the box has already toggled. So this is true when the click
                // turned the box off, that is, when the user left auto mode.
                boolean isChecked = !((CheckBox) v).isChecked();

                if (isChecked) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);
                    // Leaving auto mode applies the picker's date and time to the system clock at
                    // once, with seconds set to zero.
                    SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
                }
            }
        });

        /* Clicking the message toggles the checkbox as well */
        final TextView textView = view.findViewById(R.id.check_msg);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoDateTime.setChecked(!autoDateTime.isChecked());
                // callOnClick does not toggle the box again. The setChecked call above has already
                // flipped it, so the onClick listener sees the same state as for a direct click.
                autoDateTime.callOnClick();
            }
        });

        autoDateTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                /* Disable checkbox to prevent from multiple clicks */
                buttonView.setEnabled(false);
                // Re-enabled after 1000 ms, which limits toggling to once per second.
                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonView.setEnabled(true);
                    }
                }, 1000);

                /* Same invoking mechanism as that of above checkbox */
                textView.setEnabled(false);
                textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textView.setEnabled(true);
                    }
                }, 1000);

                // The pickers are editable only in manual mode.
                datePicker.setEnabled(!isChecked);
                timePicker.setEnabled(!isChecked);

                // Store auto-update mode
                DateTimeUtility.setTimeSettingAuto(getContext(), isChecked);
                DateTimeUtility.setTimeZoneSettingAuto(getContext(), isChecked);

                // The config code is 1 for automatic and 2 for manual.
                realTimeClockAgent.setAutoTimeConfig(getContext(), isChecked ? 1 : 2);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists here because onCreateView has already returned it.
        final CheckBox autoDateTime = getView().findViewById(R.id.checkbox);

        /* Restore checkbox state from the saved auto setting */
        if (DateTimeUtility.getTimeSettingAuto(getContext())) {
            // setChecked fires the change listener only when the state actually changes. That
            // listener then sets the pickers' enabled state, saves the settings and briefly
            // disables the controls.
            autoDateTime.setChecked(true);
        } else {
            autoDateTime.setChecked(false);
        }

        /* Enable checkbox and its message */
        autoDateTime.setEnabled(true);
        // The explicit enabling cancels the 1000 ms disable that restoring the checked state may
        // have started.
        getView().findViewById(R.id.check_msg).setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Taken on the first start only, so later starts keep the original zone.
        if (recoveryTimeZone == null) {
            // Runs after onCreateView but before the user can choose a zone, so it records the
            // zone in effect on entry.
            recoveryTimeZone = Calendar.getInstance().getTimeZone();
        }
    }
}
