/*
 * Lets the user set a generator start and stop time with up and down buttons, then checks and
 * stores the schedule when the user leaves. The schedule with id 1 is loaded once the activity
 * exists, or a blank one if none is stored, and shown in onResume. Both TimeTouchListeners change
 * that one shared object directly. Leaving sets all seven days, computes a rollback code and opens
 * the ScheduleConfirm dialog. Its onSave callback stores, sends and may restart the running
 * schedule, while onDismiss navigates without saving; both pick the destination from the key code
 * recorded when leaving began.
 */
package com.elsalia.ncspdc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.dao.GeneratorScheduleDBHelper;
import com.elsalia.ncspdc.fragment.settings.ScheduleConfirmFragment;
import com.elsalia.ncspdc.model.GeneratorSchedule;
import com.elsalia.ncspdc.model.GeneratorStatus;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the dialog's listener so ScheduleConfirmFragment can call back onSave or onDismiss
 * after getInstance(this) registers this fragment.
 */
public class GeneratorScheduleFragment extends Fragment implements ScheduleConfirmFragment.DialogButtonListener {
	public static final String TAG = "GeneratorSchedule";
	@SuppressWarnings("FieldCanBeLocal")
	private CircleButton startUp, stopUp, startDown, stopDown;
	@SuppressWarnings("FieldCanBeLocal")
	private TextView startTime, stopTime;
	@SuppressWarnings("FieldCanBeLocal")
	private ImageButton homeIcon;
	/**
	 * One object shared by both touch listeners; every button press edits it in place, so onSave
	 * stores whatever the buttons last set.
	 */
	private GeneratorSchedule schedule;
	private GeneratorScheduleDBHelper generatorScheduleAgent;
	/**
	 * Recorded by triggerHomeIconClick and read later by onSave and onDismiss: 191 and 188
	 * redirect, any other value (the home icon passes -1) finishes the activity.
	 */
	private int returnKeyCode;
	/**
	 * Kept only so onDestroy can stop any repeat timer still running.
	 */
	private TimeTouchListener startTimeListener, stopTimeListener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		generatorScheduleAgent = new GeneratorScheduleDBHelper(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.generator_schedule, null);

		TextView title = (TextView) view.findViewById(R.id.title_area);
		title.setText(getString(R.string.generator_schedule_title));

		startUp = (CircleButton) view.findViewById(R.id.start_up);
		stopUp = (CircleButton) view.findViewById(R.id.stop_up);
		startDown = (CircleButton) view.findViewById(R.id.start_down);
		stopDown = (CircleButton) view.findViewById(R.id.stop_down);

		startTime = (TextView) view.findViewById(R.id.start_time);
		stopTime = (TextView) view.findViewById(R.id.stop_time);
		homeIcon = (ImageButton) view.findViewById(R.id.home_button);
		homeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerHomeIconClick(-1);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses schedule id 1, the same id onSave writes back.
		schedule = generatorScheduleAgent.queryGeneratorScheduleByScheduleId(1);
		if (schedule == null)
			schedule = new GeneratorSchedule();
	}

	@Override
	public void onResume() {
		super.onResume();
		DateTimeUtility dateTimeUtility = new DateTimeUtility();
		SpannableString clockTime;
		int hour, minute;

		hour = schedule.getStartHour();
		minute = schedule.getStartMinute();
		clockTime = dateTimeUtility.get12HourClockTime(hour, minute);
		startTime.setText(clockTime);

		hour = schedule.getStopHour();
		minute = schedule.getStopMinute();
		clockTime = dateTimeUtility.get12HourClockTime(hour, minute);
		stopTime.setText(clockTime);

		// The old listeners are removed before new ones are attached, so each button has exactly
		// one listener bound to the current schedule.
		startUp.setOnTouchListener(null);
		startDown.setOnTouchListener(null);
		stopUp.setOnTouchListener(null);
		stopDown.setOnTouchListener(null);

		// false makes this listener edit the start time; the one below, built with true, edits the
		// stop time.
		TimeTouchListener timeTouchListener = new TimeTouchListener(schedule, false);
		startTimeListener = timeTouchListener;
		startUp.setOnTouchListener(timeTouchListener);
		startDown.setOnTouchListener(timeTouchListener);

		timeTouchListener = new TimeTouchListener(schedule, true);
		stopTimeListener = timeTouchListener;
		stopUp.setOnTouchListener(timeTouchListener);
		stopDown.setOnTouchListener(timeTouchListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A timer left running would keep posting time changes from its background thread after
		// the fragment is gone.
		if (startTimeListener != null)
			startTimeListener.cancelTimer();
		if (stopTimeListener != null)
			stopTimeListener.cancelTimer();
	}

	/**
	 * Returns -1 when start and stop match to the minute (for example 06:30 and 06:30), else -2
	 * when no day is checked, else 0. Both callers set all seven days first, so from them only -1
	 * or 0 comes back.
	 */
	public int rollbackSchedule() {
		if (((schedule.getStartHour() == schedule.getStopHour()) && (schedule.getStartMinute() == schedule.getStopMinute())))
			return -1;

		if ((schedule.getCheckDay()[0] == false) &&
				(schedule.getCheckDay()[1] == false) &&
				(schedule.getCheckDay()[2] == false) &&
				(schedule.getCheckDay()[3] == false) &&
				(schedule.getCheckDay()[4] == false) &&
				(schedule.getCheckDay()[5] == false) &&
				(schedule.getCheckDay()[6] == false))
			return -2;

		return 0;
	}

	public void triggerHomeIconClick(int keyCode) {
		schedule.getCheckDay()[0] = true;
		schedule.getCheckDay()[1] = true;
		schedule.getCheckDay()[2] = true;
		schedule.getCheckDay()[3] = true;
		schedule.getCheckDay()[4] = true;
		schedule.getCheckDay()[5] = true;
		schedule.getCheckDay()[6] = true;

		int rollbackCode = rollbackSchedule();
		// The code is handed to the dialog before it is shown; the dialog then calls onSave or
		// onDismiss on this fragment.
		ScheduleConfirmFragment scheduleConfirmFragment = ScheduleConfirmFragment.getInstance(this);
		scheduleConfirmFragment.setRollbackCode(rollbackCode);
		scheduleConfirmFragment.show(getFragmentManager(), "ScheduleConfirm");
		returnKeyCode = keyCode;
	}

	/**
	 * Leaves the screen without saving; it acts only if the dialog is still found under its tag.
	 */
	@Override
	public void onDismiss() {
		ScheduleConfirmFragment fragment = (ScheduleConfirmFragment) getFragmentManager()
				.findFragmentByTag("ScheduleConfirm");

		if (fragment != null) {
			fragment.getDialog().dismiss();
			final Activity activity = getActivity();

			switch (returnKeyCode) {
				case 191:
					WorkflowAgent.redirectToActivity(activity, "ID_DC_CATEGORY_SETTINGS");
					break;

				case 188:
					WorkflowAgent.redirectToActivity(activity, "ID_DC_HOME");
					break;

				default:
					activity.finish();
			}
		}
	}

	/**
	 * Returns false on every path. An invalid schedule only closes the dialog and stays on this
	 * screen; a valid one is saved, sent and then navigates.
	 */
	@Override
	public boolean onSave() {
		schedule.getCheckDay()[0] = true;
		schedule.getCheckDay()[1] = true;
		schedule.getCheckDay()[2] = true;
		schedule.getCheckDay()[3] = true;
		schedule.getCheckDay()[4] = true;
		schedule.getCheckDay()[5] = true;
		schedule.getCheckDay()[6] = true;

		int rollbackCode = rollbackSchedule();
		// A negative code means start equals stop, so nothing is stored and the dialog is closed
		// and destroyed directly.
		if (rollbackCode < 0) {
			ScheduleConfirmFragment fragment = (ScheduleConfirmFragment) getFragmentManager()
					.findFragmentByTag("ScheduleConfirm");

			if (fragment != null) {
				fragment.getDialog().dismiss();
				fragment.onDestroy();
			}

			return false;
		}

		// Fixed to category 1 and id 1 so the next load by id 1 finds this record.
		schedule.setCategory(1);
		schedule.setScheduleId(1);
		generatorScheduleAgent.saveSchedule(schedule);
		generatorScheduleAgent.sendSheduleToRemote();

		final GeneratorAgent generatorAgent = new GeneratorAgent();
		GeneratorStatus generatorStatus = generatorAgent.getGeneratorStatus();
		// The running schedule is restarted only when the schedule is switched on and today is one
		// of the checked days.
		if (generatorStatus.isScheduleOn() == true) {
			Calendar currentDateTime = Calendar.getInstance();
			long startTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, schedule.getStartHour(), schedule.getStartMinute());
			long endTime = DateTimeUtility.scheduleMillisecondTime(currentDateTime, schedule.getStopHour(), schedule.getStopMinute());
			// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives indexes 0 to 6;
			// Wednesday is 4 and reads index 3.
			boolean runToday = schedule.getCheckDay()[currentDateTime.get(Calendar.DAY_OF_WEEK) - 1];

			if (runToday == true)
				generatorAgent.restartScheduleThread(startTime, endTime);
		}

		ScheduleConfirmFragment fragment = (ScheduleConfirmFragment) getFragmentManager()
				.findFragmentByTag("ScheduleConfirm");

		if (fragment != null) {
			fragment.getDialog().dismiss();
			final Activity activity = getActivity();

			switch (returnKeyCode) {
				case 191:
					WorkflowAgent.redirectToActivity(activity, "ID_DC_CATEGORY_SETTINGS");
					break;

				case 188:
					WorkflowAgent.redirectToActivity(activity, "ID_DC_HOME");
					break;

				default:
					activity.finish();
			}
		}

		return false;
	}

	/**
	 * Edits either the start or the stop time of the shared schedule. A press moves the time once;
	 * holding it repeats the move until the button is released.
	 */
	private class TimeTouchListener implements View.OnTouchListener {
		private Timer timer = null;
		private DateTimeUtility dateTimeUtility = new DateTimeUtility();
		private GeneratorSchedule schedule;
		private boolean isModifyStopTime;

		public TimeTouchListener(GeneratorSchedule schedule, boolean isEndTime) {
			this.schedule = schedule;
			this.isModifyStopTime = isEndTime;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int maskEvent = event.getActionMasked();
			int alpha;
			int step;

			// Sliding off the button counts as a release, so the timer stops and the stroke is
			// restored.
			if (((CircleButton) v).isTouchOutOfBound(event) == true)
				maskEvent = MotionEvent.ACTION_UP;

			switch (maskEvent) {
				case MotionEvent.ACTION_DOWN:
					// Alpha 85 dims the stroke while the button is pressed; release sets it back
					// to 255.
					alpha = ColorUtility.modifyAlpha(((CircleButton) v).getStrokeColor(), 85);
					((CircleButton) v).setStrokeColor(alpha);
					step = 0;

					// Up steps +1 minute, down steps -1; any other switch type gives 0, which
					// leaves the time as it is.
					if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.up))
						step = 1;
					else if (((CircleButton) v).getSwitchType() == getResources().getInteger(R.integer.down))
						step = -1;

					setTime(step);
					// Any earlier timer is cancelled first so that only one repeat timer runs per
					// listener.
					cancelTimer();
					timer = createTimer(step);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					alpha = ColorUtility.modifyAlpha(((CircleButton) v).getStrokeColor(), 255);
					((CircleButton) v).setStrokeColor(alpha);
					break;
			}

			v.invalidate();
			// Returning true consumes the event, so this view still receives the later move, up
			// and cancel events.
			return true;
		}

		private void cancelTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		/**
		 * After 800 ms the timer applies 10 times the step every 300 ms. For example, holding up
		 * from 10:55 gives 10:56 at once, then 11:06, 11:16 and so on.
		 */
		private Timer createTimer(final int step) {
			long delay = 800L;
			long period = 300L;
			timer = new Timer("GeneratorTimeButton");
			timer.schedule(new TimerTask() {
				private int offset = 10 * step;

				@Override
				public void run() {
					// Runs on the Timer's background thread, so the change is posted to the UI thread.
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

		/**
		 * Adds step minutes and wraps into 0:00 to 23:59. A single carry is enough because steps
		 * are at most ±10 and minutes start within 0 to 59. For example, 00:05 minus 10 gives
		 * minute -5, which becomes 55 with hour 23; 23:58 plus 10 gives 68, which becomes 00:08.
		 */
		private void setTime(int step) {
			int minute = (isModifyStopTime == true) ? schedule.getStopMinute() : schedule.getStartMinute();
			minute += step;
			int hour = (isModifyStopTime == true) ? schedule.getStopHour() : schedule.getStartHour();

			if (minute < 0) {
				minute = ((minute + 60) % 60);
				hour = (((hour - 1) + 24) % 24);
			}
			if (minute >= 60) {
				minute = (minute % 60);
				hour = (((hour + 1) + 24) % 24);
			}

			if (isModifyStopTime == true) {
				// The new values are written to the schedule before the label changes, so a save
				// that follows sees them even if the label update is still waiting to run.
				schedule.setStopHour(hour);
				schedule.setStopMinute(minute);
				final SpannableString clockTime = dateTimeUtility.get12HourClockTime(hour, minute);
				// Posted so that views are updated on the UI thread.
				stopTime.post(new Runnable() {
					@Override
					public void run() {
						stopTime.setText(clockTime);
					}
				});
			} else {
				schedule.setStartHour(hour);
				schedule.setStartMinute(minute);
				final SpannableString clockTime = dateTimeUtility.get12HourClockTime(hour, minute);
				startTime.post(new Runnable() {
					@Override
					public void run() {
						startTime.setText(clockTime);
					}
				});
			}
		}
	}
}
