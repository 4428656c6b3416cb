/*
 * Edits one stored HVAC schedule: its start and stop times, the mode A temperature and an optional
 * mode B temperature. The schedule is loaded by id once the activity exists and snapshotted on
 * every resume. The touch listeners then change it in place: they step a value once on press and
 * keep stepping from a Timer while the button is held. Leaving through the home button goes
 * straight to the redirect when nothing changed. After an edit it opens a confirm dialog instead.
 * One dialog callback persists the schedule and restarts today's matching zone schedules; the
 * other puts the snapshot back. Both then redirect the host activity.
 */
package com.elsalia.ncspdc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HvacScheduleActivity;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.dao.HvacScheduleDBHelper;
import com.elsalia.ncspdc.fragment.settings.ScheduleConfirmFragment;
import com.elsalia.ncspdc.model.HvacSchedule;
import com.elsalia.ncspdc.model.HvacStatus;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.ncspdc.view.CircleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the ScheduleConfirmFragment listener: onSave and onDismiss are the two outcomes of the
 * dialog opened by triggerHomeIconClick.
 */
public class HvacSchedulePagerFragement extends Fragment implements ScheduleConfirmFragment.DialogButtonListener {

    private final String TAG = "HvacSchedule";
    private CircleButton btnModeB;
    private CircleButton setAUp;
    private CircleButton setADown;
    private CircleButton setBUp;
    private CircleButton setBDown;
    private CircleButton startTimeUp;
    private CircleButton stopTimeUp;
    private CircleButton startTimeDown;
    private CircleButton stopTimeDown;
    private TextView temperatureA;
    private TextView temperatureB;
    private TextView startTime;
    private TextView stopTime;
    /**
     * Key code handed to HvacScheduleActivity.redirectTo after saving or discarding; the home
     * button stores -1 here.
     */
    private int returnKeyCode;
    /**
     * Working copy that every listener mutates directly; onDismiss replaces it with
     * recoverySchedule, and the listeners read this field rather than keeping their own reference.
     */
    private HvacSchedule schedule;
    /**
     * Clone taken in onResume, so a discard returns to the values shown when the page last
     * resumed, not to the database row.
     */
    private HvacSchedule recoverySchedule;
    private HvacScheduleDBHelper scheduleAgent;
    /**
     * Read from the arguments; it selects the row to load and is stamped onto the schedule before
     * saving.
     */
    private int scheduleId;
    /**
     * Set by any button press and cleared on each resume; it decides whether leaving needs the
     * confirm dialog and whether onSave writes anything.
     */
    private boolean modifed;
    private View temperatureControlB;

    /**
     * Passes the index through the arguments bundle so it survives fragment recreation; onCreate
     * falls back to 0 if the key is absent.
     */
    public static HvacSchedulePagerFragement newInstance(int index) {
        HvacSchedulePagerFragement fragment = new HvacSchedulePagerFragement();
        Bundle bundle = new Bundle();
        bundle.putInt("scheduleId", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        scheduleId = bundle.getInt("scheduleId", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hvac_schedule_element, null);
        setAUp = (CircleButton) view.findViewById(R.id.temperature_a_up);
        setADown = (CircleButton) view.findViewById(R.id.temperature_a_down);
        setBUp = (CircleButton) view.findViewById(R.id.temperature_b_up);
        setBDown = (CircleButton) view.findViewById(R.id.temperature_b_down);
        startTimeUp = (CircleButton) view.findViewById(R.id.start_up);
        stopTimeUp = (CircleButton) view.findViewById(R.id.stop_up);
        startTimeDown = (CircleButton) view.findViewById(R.id.start_down);
        stopTimeDown = (CircleButton) view.findViewById(R.id.stop_down);
        btnModeB = (CircleButton) view.findViewById(R.id.btn_mode_b);
        temperatureA = (TextView) view.findViewById(R.id.temperature_a);
        temperatureB = (TextView) view.findViewById(R.id.temperature_b);
        startTime = (TextView) view.findViewById(R.id.start_time);
        stopTime = (TextView) view.findViewById(R.id.stop_time);
        LinearLayout daySelector = (LinearLayout) view.findViewById(R.id.day_selector);
        LinearLayout.LayoutParams dayParams = (LinearLayout.LayoutParams) daySelector.getLayoutParams();
        dayParams.weight = 1;
        temperatureControlB = view.findViewById(R.id.mode_b_temp_control);
        ImageButton homeButton = (ImageButton) view.findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the key code recorded for the redirect once saving or discarding finishes.
                triggerHomeIconClick(-1);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits for the activity because the DB helper is built from it; a missing row
        // yields a fresh HvacSchedule, so later code does not see a null schedule.
        scheduleAgent = new HvacScheduleDBHelper(getActivity());
        schedule = scheduleAgent.queryHvacScheduleByScheduleId(scheduleId);
        if (schedule == null) {
            schedule = new HvacSchedule();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag before the snapshot starts a new editing session on each resume, with
        // the clone as the baseline that onDismiss restores.
        modifed = false;
        try {
            recoverySchedule = (HvacSchedule) schedule.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.hvac_time_format));
        DateTimeUtility dateTimeUtility = new DateTimeUtility();
        int hour = schedule.getStartHour();
        int minute = schedule.getStartMinute();
        // Times are kept as hour and minute fields that setTime wraps into 0-23 and 0-59, and are
        // rendered through DateTimeUtility as 12-hour text.
        final SpannableString clockTime = dateTimeUtility.get12HourClockTime(hour, minute);
        startTime.setText(clockTime);
        hour = schedule.getStopHour();
        minute = schedule.getStopMinute();
        final SpannableString stopClockTime = dateTimeUtility.get12HourClockTime(hour, minute);
        stopTime.setText(stopClockTime);

        temperatureA.setText(schedule.getTemperatureModeA() + "℉");
        temperatureB.setText(schedule.getTemperatureModeB() + "℉");
        // The mode B icon, stroke colour and the visibility of the B temperature and its controls
        // follow isModeB; the click listener below flips the flag and repeats the same two
        // branches.
        if (schedule.isModeB()) {
            btnModeB.setIconName(getResources().getString(R.string.button_on));
            btnModeB.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorBlue1));
            temperatureB.setText(schedule.getTemperatureModeB() + "℉");
            temperatureControlB.setVisibility(View.VISIBLE);
        } else {
            btnModeB.setIconName(getResources().getString(R.string.button_off));
            btnModeB.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            temperatureB.setVisibility(View.INVISIBLE);
            temperatureControlB.setVisibility(View.INVISIBLE);
        }
        btnModeB.invalidate();
        setBUp.invalidate();
        setBDown.invalidate();
        btnModeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifed = true;
                if (schedule.isModeB()) {
                    schedule.setModeB(false);
                    btnModeB.setIconName(getResources().getString(R.string.button_off));
                    btnModeB.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                    temperatureB.setVisibility(View.INVISIBLE);
                    temperatureControlB.setVisibility(View.INVISIBLE);
                } else {
                    schedule.setModeB(true);
                    btnModeB.setIconName(getResources().getString(R.string.button_on));
                    btnModeB.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorBlue1));
                    temperatureB.setVisibility(View.VISIBLE);
                    temperatureControlB.setVisibility(View.VISIBLE);
                }
                btnModeB.invalidate();
                setBUp.invalidate();
                setBDown.invalidate();
            }
        });
        // true selects mode B. One instance serves both the up and the down button of a pair: the
        // button's switch type picks the direction, and the pair shares a single Timer.
        TemperatureListener temperatureBListener = new TemperatureListener(true);
        setBUp.setOnTouchListener(temperatureBListener);
        setBDown.setOnTouchListener(temperatureBListener);
        TemperatureListener temperatureAListener = new TemperatureListener(false);
        setAUp.setOnTouchListener(temperatureAListener);
        setADown.setOnTouchListener(temperatureAListener);
        // false edits the start time and true the stop time; fresh listeners are attached on every
        // resume.
        TimeTouchListener timeTouchListener = new TimeTouchListener(schedule, false);
        startTimeUp.setOnTouchListener(timeTouchListener);
        startTimeDown.setOnTouchListener(timeTouchListener);
        timeTouchListener = new TimeTouchListener(schedule, true);
        stopTimeUp.setOnTouchListener(timeTouchListener);
        stopTimeDown.setOnTouchListener(timeTouchListener);
    }

    /**
     * Checks the working schedule without changing it. It returns -1 when start and stop have the
     * same hour and minute, -2 when no weekday is checked, and 0 otherwise. The confirm dialog is
     * given this code, and onSave tests it again.
     */
    public int rollbackSchedule() {
        if (schedule.getStartHour() == schedule.getStopHour()) {
            if (schedule.getStartMinute() == schedule.getStopMinute()) {
                return -1;//啟始時間不能等於結束時間
            }
        }
        if (!(schedule.getCheckDay()[0] || schedule.getCheckDay()[1] || schedule.getCheckDay()[2]
                || schedule.getCheckDay()[3] || schedule.getCheckDay()[4] || schedule.getCheckDay()[5]
                || schedule.getCheckDay()[6])) {
            return -2;// 請至少選一個星期
        }
        return 0;
    }


    /**
     * All seven weekdays are switched on before validation, so this path can only produce -1 or 0;
     * a schedule with start 08:00 and stop 08:00 still yields -1.
     */
    public void triggerHomeIconClick(int keyCode){
        schedule.getCheckDay()[0] = true;
        schedule.getCheckDay()[1] = true;
        schedule.getCheckDay()[2] = true;
        schedule.getCheckDay()[3] = true;
        schedule.getCheckDay()[4] = true;
        schedule.getCheckDay()[5] = true;
        schedule.getCheckDay()[6] = true;
        returnKeyCode = keyCode;
        // Without edits there is nothing to confirm, and onSave skips the write and only
        // redirects.
        if (modifed) {
            ScheduleConfirmFragment scheduleConfirmFragment = ScheduleConfirmFragment.getInstance(this);
            int rollbackCode = rollbackSchedule();
            scheduleConfirmFragment.setRollbackCode(rollbackCode);
            scheduleConfirmFragment.show(getFragmentManager(), "ScheduleConfirm");
        } else {
            onSave();
        }
    }

    @Override
    public void onDismiss() {
        // Drops all edits by putting back the resume-time clone; the redirect happens only when
        // the confirm dialog is still registered under its tag.
        schedule = recoverySchedule;
        ScheduleConfirmFragment scheduleFragment = (ScheduleConfirmFragment) getFragmentManager().findFragmentByTag("ScheduleConfirm");
        if (scheduleFragment != null) {
            scheduleFragment.getDialog().dismiss();
            scheduleFragment.onDestroy();
            ((HvacScheduleActivity) getActivity()).redirectTo(returnKeyCode);
        }
    }

    @Override
    public boolean onSave() {
        // With no edits the write is skipped and control falls through to the dialog cleanup and
        // redirect.
        if (modifed) {
            schedule.getCheckDay()[0] = true;
            schedule.getCheckDay()[1] = true;
            schedule.getCheckDay()[2] = true;
            schedule.getCheckDay()[3] = true;
            schedule.getCheckDay()[4] = true;
            schedule.getCheckDay()[5] = true;
            schedule.getCheckDay()[6] = true;
            // Because every weekday was just set, only equal start and stop times fail here.
            // Failure closes the dialog but returns before the redirect, so the user stays on this
            // page.
            if (rollbackSchedule() < 0) {
                ScheduleConfirmFragment scheduleFragment = (ScheduleConfirmFragment) getFragmentManager().findFragmentByTag("ScheduleConfirm");
                if (scheduleFragment != null) {
                    scheduleFragment.getDialog().dismiss();
                    scheduleFragment.onDestroy();
                }
                return false;
            } else {
                // The schedule is stamped with category 2 and this page's scheduleId before it is
                // written, and UpdateHVACSchedule runs after the write.
                schedule.setCategory(2);
                schedule.setScheduleId(scheduleId);
                scheduleAgent.saveSchedule(schedule);
                scheduleAgent.UpdateHVACSchedule();

                HvacAgent hvacAgent = new HvacAgent();
                // Each zone whose controller has its schedule turned on re-reads that schedule
                // from the database, so the values just saved reach every zone using this id.
                for (int zoneId : hvacAgent.getHvacHashMap().keySet()) {// 更新每個HVAC控制器的排程
                    HvacStatus hvacStatus = hvacAgent.getHvacHashMap().get(zoneId);
                    if (hvacStatus.isScheduleOn()) {// 過濾HVAC控制器中未設定排程
                        HvacSchedule scheduleInfo = scheduleAgent.queryHvacScheduleByScheduleId(hvacStatus.getScheduleId());
                        if (scheduleInfo != null) {// 過濾HVAC控制器中已儲存但儲存到DB中但已被刪除的排程
                            Calendar calendar = Calendar.getInstance();
                            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting
                            // 1 indexes checkDay with Sunday at 0; on a Wednesday, 4 - 1 = 3.
                            if (scheduleInfo.getCheckDay()[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {// 過濾HVAC控制器中排程不是今天的
                                // The value passed on is 11 for source 0, 20 for source 2 and 13
                                // for any other source.
                                int hvacSource = 13;
                                if (hvacStatus.getSource() == 0) {
                                    hvacSource = 11;
                                } else if (hvacStatus.getSource() == 2) {
                                    hvacSource = 20;
                                }
                                // Both conversions receive the same Calendar that was used for the
                                // weekday check above.
                                long startScheduleTime = DateTimeUtility.scheduleMillisecondTime(calendar, scheduleInfo.getStartHour(), scheduleInfo.getStartMinute());
                                long endScheduleTime = DateTimeUtility.scheduleMillisecondTime(calendar, scheduleInfo.getStopHour(), scheduleInfo.getStopMinute());
                                hvacAgent.restartScheduleThread(zoneId, startScheduleTime, endScheduleTime, scheduleInfo, hvacSource);
                            }
                        }
                    }
                }
            }
        }
        // Reached after a successful save or when nothing changed; closes the dialog if it exists,
        // then redirects with the stored key code.
        ScheduleConfirmFragment scheduleFragment = (ScheduleConfirmFragment) getFragmentManager().findFragmentByTag("ScheduleConfirm");
        if (scheduleFragment != null) {
            scheduleFragment.getDialog().dismiss();
            scheduleFragment.onDestroy();
        }
        ((HvacScheduleActivity) getActivity()).redirectTo(returnKeyCode);
        // Returns false on every path.
        return false;
    }


    /**
     * Changes the mode A or mode B temperature in whole degrees. It steps once on press and then
     * repeats from a Timer while the button is held. The repeating stops on release, on cancel, or
     * when the finger leaves the button.
     */
    private class TemperatureListener implements View.OnTouchListener {
        private boolean isModeB;
        private final int ONE_DEGREE = 1;
        private Timer timer = null;

        public TemperatureListener(boolean isModeB) {
            this.isModeB = isModeB;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int maskEvent = event.getActionMasked();
            if (((CircleButton) v).isTouchOutOfBound(event)) {// 滑動出按鈕範圍,視為放開
                maskEvent = MotionEvent.ACTION_UP;
            }
            switch (maskEvent) {
                case MotionEvent.ACTION_DOWN:
                    modifed = true;
                    // Direction comes from the CircleButton switch type; a type matching neither
                    // resource leaves the step at 0, so the timer runs but changes nothing.
                    int degree = 0;
                    if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.up)) {
                        degree = 1;
                    } else if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.down)) {
                        degree = -1;
                    }
                    setTemperature(degree);
                    // Any earlier timer is cancelled first so one listener never drives two
                    // repeating tasks, which matters because the up and down buttons share this
                    // instance.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = createTimer(degree);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    break;
                default:
                    break;
            }
            v.invalidate();
            return true;
        }

        /**
         * TimerTask runs on the Timer's own thread, so each step is posted to the UI thread, where
         * the schedule is also saved.
         */
        private Timer createTimer(final int degree) {
            // The first repeat comes 0.8 s after the press, then one every 0.5 s. Holding up from
            // 70 gives 71 at the press, then steps at 0.8, 1.3, 1.8 and 2.3 s, reaching 75.
            long delay = 800;   // 0.8 seconds
            long period = 500;  // 0.5 seconds
            // Assigns the field as well as returning it, so the caller's assignment stores the
            // same Timer.
            timer = new Timer("HvacThermoButton");
            timer.schedule(new TimerTask() {
                private int offset = degree;

                @Override
                public void run() {
                    // temperatureA only supplies the UI-thread queue here; setTemperature itself
                    // chooses A or B from isModeB.
                    temperatureA.post(new Runnable() {
                        @Override
                        public void run() {
                            setTemperature(offset);
                        }
                    });
                }
            }, delay, period);
            return timer;
        }

        /**
         * Reads the current value, adds the offset and stores the result only within 55 to 90
         * inclusive. An out-of-range step is dropped rather than clamped, so an up press at 90
         * leaves 90.
         */
        private void setTemperature(int offset) {
            int degree = isModeB ? schedule.getTemperatureModeB() : schedule.getTemperatureModeA();
            degree = degree + offset;
            if (degree <= 90 && degree >= 55) {
                if (isModeB) {
                    schedule.setTemperatureModeB(degree);
                    temperatureB.post(new Runnable() {
                        @Override
                        public void run() {
                            temperatureB.setText(schedule.getTemperatureModeB() + "℉");
                        }
                    });
                } else {
                    schedule.setTemperatureModeA(degree);
                    temperatureA.post(new Runnable() {
                        @Override
                        public void run() {
                            temperatureA.setText(schedule.getTemperatureModeA() + "℉");
                        }
                    });
                }
            }
        }
    }

    /**
     * Changes the start or stop time: one minute per press, then steps of ten minutes while held,
     * with the button stroke dimmed for the length of the press.
     */
    private class TimeTouchListener implements View.OnTouchListener {
        private boolean isModifyStopTime;
        private Timer timer = null;
        private DateTimeUtility dateTimeUtility;

        public TimeTouchListener(HvacSchedule schedule, boolean isModifyStopTime) {
            dateTimeUtility = new DateTimeUtility();
            this.isModifyStopTime = isModifyStopTime;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int maskEvent = event.getActionMasked();
            if (((CircleButton) v).isTouchOutOfBound(event)) {// 滑動出按鈕範圍,視為放開
                maskEvent = MotionEvent.ACTION_UP;//MotionEvent.ACTION_UP : 不認定為已經點選
            }
            // There is no default branch, so moves inside the button only trigger the redraw
            // below.
            switch (maskEvent) {
                case MotionEvent.ACTION_DOWN:
                    modifed = true;
                    // Alpha 85 dims the stroke while pressed; ACTION_UP or ACTION_CANCEL restores
                    // alpha 255.
                    int color = ((CircleButton) v).getStrokeColor();
                    int alpha = 85;
                    int newColor = ColorUtility.modifyAlpha(color, alpha);
                    ((CircleButton) v).setStrokeColor(newColor);
                    int minuteOffset = 0;
                    if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.up)) {
                        minuteOffset = 1;
                    } else if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.down)) {
                        minuteOffset = -1;
                    }
                    setTime(minuteOffset);
                    // Cancelling first keeps a single repeating task per listener, which the up
                    // and down buttons of a pair share.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = createTimer(minuteOffset);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    color = ((CircleButton) v).getStrokeColor();
                    alpha = 255;
                    newColor = ColorUtility.modifyAlpha(color, alpha);
                    ((CircleButton) v).setStrokeColor(newColor);
                    break;
            }
            v.invalidate();
            return true;
        }

        private Timer createTimer(final int key) {
            // Repeats start after 0.8 s and then run every 0.3 s. Holding up from 9:00 gives 9:01
            // at the press, then 9:11, 9:21 and 9:31 at 0.8, 1.1 and 1.4 s.
            long delay = 800;   // 0.8 seconds
            long period = 300;  // 0.3 seconds
            timer = new Timer("HvacTimeButton");
            timer.schedule(new TimerTask() {
                // The held step is ten times the press direction, so a down button repeats at -10
                // minutes.
                private int offset = key * 10;

                @Override
                public void run() {
                    // startTime only supplies the UI-thread queue; setTime updates start or stop
                    // according to isModifyStopTime.
                    startTime.post(new Runnable() {
                        @Override
                        public void run() {
                            setTime(offset);
                        }
                    });
                }
            }, delay, period);
            return timer;
        }

        private void setTime(int offset) {
            int min = isModifyStopTime ? schedule.getStopMinute() : schedule.getStartMinute();
            int hour = isModifyStopTime ? schedule.getStopHour() : schedule.getStartHour();
            // Offsets never exceed 10 in magnitude, so a single wrap step is enough: 23:55 plus 10
            // gives 65 minutes, stored as 0:05, and 0:03 minus 10 gives -7, stored as 23:53.
            min = min + offset;
            // Wrap minutes into 0-59 and carry into the hour, which wraps into 0-23
            if (min < 0) {
                min = (min + 60) % 60;
                hour = (hour - 1 + 24) % 24;
            } else if (min >= 60) {
                min = min % 60;
                hour = (hour + 1) % 24;
            }

            // The schedule fields change at once; only the label refresh is posted to the view.
            if (isModifyStopTime) {
                schedule.setStopHour(hour);
                schedule.setStopMinute(min);
                final SpannableString clockTime = dateTimeUtility.get12HourClockTime(hour, min);
                stopTime.post(new Runnable() {
                    @Override
                    public void run() {
                        stopTime.setText(clockTime);// 設定結束時間
                    }
                });
            } else {
                schedule.setStartHour(hour);
                schedule.setStartMinute(min);
                final SpannableString clockTime = dateTimeUtility.get12HourClockTime(hour, min);
                startTime.post(new Runnable() {
                    @Override
                    public void run() {
                        startTime.setText(clockTime);// 設定開始時間
                    }
                });
            }
        }
    }
}
