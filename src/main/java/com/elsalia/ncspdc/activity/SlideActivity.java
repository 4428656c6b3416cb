/*
 * Hosts a slides fragment and reacts to device messages while slides are operated. onStart
 * registers this activity with the alarm, HVAC schedule, status-change and ack agents inherited
 * from DecorActivity, and attaches a swipe listener that moves to the neighbouring workflow
 * activity by index; onDestroy unregisters them. Alarm and notification messages are handled on
 * the UI thread by inherited charger methods, and if any of them returns true a synthetic
 * ACTION_UP touch is dispatched to end an ongoing press. Some status changes are forwarded to the
 * fragment as slide updates.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.SlideAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.SlidesFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

/**
 * The SlideActivity shows the slide status changes, handles alarm and
 * notification messages while the slides are operated, and shows the low power
 * notice.
 */
public class SlideActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
		DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "SlideActivity";
	private SlideAgent slideAgent;
	/**
	 * Position of this screen in the workflow sequence, read from the intent and defaulting to 0;
	 * swipes launch the index one above or below it.
	 */
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
		// get the instance of SlideAgent for slide operations
		slideAgent = new SlideAgent();

		SlidesFragment slidesFragment = new SlidesFragment();
		replaceFragment(slidesFragment, "SlidesFragment");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration happens here but is undone only in onDestroy, so a stopped but live
		// instance stays registered; the currentActivity checks in the callbacks keep it from
		// acting then.
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		statusChangeAgent.registerStatusChangeListener(this);
		ackAgent.registerAckListener(this);

		findViewById(R.id.title_area).setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				// With index 2, a right swipe asks WorkflowAgent for index 3. This screen finishes
				// only if that launch succeeds, so an out-of-range index keeps it open.
				launch(activityIndex + 1);
			}

			@Override
			public void onSwipeLeft() {
				launch(activityIndex - 1);
			}

			private void launch(int index) {
				try {
					boolean launched = WorkflowAgent.launchActivityByIndex(index, SlideActivity.this,
							bcmAgent.isTravelLockAndEngaged());
					if (launched)
						finish();
				} catch (Exception e) {
					// A failed launch is swallowed, and it is logged only in debug builds.
					if (debug)
						Log.e(TAG, "exception", e);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		alarmAgent.unregisterAlarmMessageReceiver(this);
		alarmAgent.unregisterHvacScheduleOnReceiver(this);
		statusChangeAgent.unregisterStatusChangeListener(this);
		ackAgent.unregisterAckListener(this);
		finish();
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] message) {
		// check if the activity receiving the message is current activity
		if (this != currentActivity)
			return;

		// Registered receivers that are not the current activity return early, so a message is
		// handled once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each handler is combined with |=, which still calls every handler while any
				// single true result forces the touch release.
				boolean needsSlideStop = false;

				// 0x06 - Power operations and LOW LEVEL PROCEDURES
				// 0x0A - Water heater alarm
				// 0x0C - A1 Alarm Message
				// 0x0E - A2 Alarm Message
				// 0x1F - Notification
				switch (deviceType) {
					case 0x06:
						needsSlideStop |= lowPowerMessageCharger(deviceIOAddress);
						break;
					case 0x0C:
						// A1 alarms are handled only for IO address 0x01, and message bytes 0 to 3
						// are passed with positions 1 to 4, so the message needs at least four
						// bytes.
						if (deviceIOAddress == 0x01) {
							needsSlideStop |= alarmMessageCharger(message[0], 1);
							needsSlideStop |= alarmMessageCharger(message[1], 2);
							needsSlideStop |= alarmMessageCharger(message[2], 3);
							needsSlideStop |= alarmMessageCharger(message[3], 4);

							bcmAgent.sendOEAlarmNotification(0x0C, message);
						}
						break;
					case 0x0E:
						if (message[0] == 0x05) {
							needsSlideStop |= generatorWarningCharger();

							bcmAgent.sendOEAlarmNotification(0x0E, message);
						}
						break;
					case 0x0A:
						if (message[1] == 0x01) {
							needsSlideStop |= waterHeaterFaultCharger();

							bcmAgent.sendOEAlarmNotification(0x0A, message);
						}
						break;
					case 0x1F:
						// The bits are read from the notification data held by bcmAgent, not from
						// message. A cleared bit removes the matching dialog from the shared map
						// by its name and dismisses it, so a later alarm can show it again.
						byte[] notificationStatus = bcmAgent.getNotificationData();

						needsSlideStop |= opcMessageCharger();

						// Notification - water heater NOT faulted without
						// Bit0
						if ((notificationStatus[1] & 0x01) == 0) {
							String name = getString(R.string.water_heater_fault_dialog);
							Dialog dialog = AlarmAgent.getDialogHashMap().remove(name);
							if (dialog != null) {
								dialog.dismiss();
							}
						}

						// Notification - generator NOT warned without Bit3
						if ((notificationStatus[1] & 0x08) == 0) {
							String name = getString(R.string.generator_warning_dialog);
							Dialog dialog = AlarmAgent.getDialogHashMap().remove(name);
							if (dialog != null) {
								dialog.dismiss();
							}
						}

						needsSlideStop |= clockBatteryMessageCharger();

						// if the travel lock is engaged, redirect home page
						if (bcmAgent.isTravelLockAndEngaged()) {
							// An engaged travel lock always stops the slide and redirects to the
							// home screen.
							needsSlideStop = true;
							WorkflowAgent.redirectToActivity(SlideActivity.this, "ID_DC_HOME");
						}

						needsSlideStop |= autoGenMessageCharger();
						needsSlideStop |= checkGenMessageCharger();
						needsSlideStop |= generatorFaultFirstCodeMessageCharger();
						needsSlideStop |= generatorFaultSecondCodeMessageCharger();
						break;
				}

				// if any alarm message return true, send the ACTION_UP of touch
				// event
				if (needsSlideStop)
					dispatchMotionUp();
			}
		});
	}

	@Override
	public void statusOnChange(int high, int low) {
		final SlidesFragment fragment = (SlidesFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
		final int deviceIOAddress = low;
		// Masking with 0xff lets a sign-extended byte still match, for example -128 becomes 128.
		// Groups 4, 11, 7 and 8 reach the fragment update, 128 only sends the trigger
		// configuration, and any other value is ignored.
		switch (high & 0xff) {
			case 4:
			case 11:
				break;
			case 7:
			case 8:
				break;
			case 128:
				TriggerAgent triggerAgent = new TriggerAgent();
				triggerAgent.sendTriggerConfigurationCommand();
				return;
			default:
				return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment is null when none is attached to the fragment area, and then the
				// change is dropped.
				if (fragment != null) {
					fragment.slideStatusChange(deviceIOAddress);
				}
			}
		});
	}

	@Override
	public void onReceive(byte ackId) {

	}

	/**
	 * Processes for displaying low-power notification.
	 */
	public void showMessage() {
		// parses the low-power telegram
		lowPowerNoticeCharger();
	}

	/**
	 * Notice hvac schedule is on, then stop the slide moving and send ACTION_UP
	 * event.
	 */
	@Override
	public void noticeScheduleOn() {
		if (this != currentActivity)
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The press is released before the HVAC schedule message is shown.
				dispatchMotionUp();
				hvacScheduleOnMessageCharger();
			}
		});
	}

	private void dispatchMotionUp() {
		// Both the down time and the event time are now, at coordinates 0,0, and the event goes
		// through the activity's dispatch so the view holding the press sees it end.
		MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 0, 0, 0);
		dispatchTouchEvent(upEvent);
	}
}
