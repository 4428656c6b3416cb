/*
 * Hosts a TriggerFragment screen that reacts to device alarm, status-change and HVAC-schedule
 * callbacks, and lets the user swipe between numbered screens. onStart registers the activity with
 * the inherited alarm, status-change and ack agents, and onDestroy removes those registrations.
 * Alarm callbacks are ignored unless this activity is the current one. Otherwise they run on the
 * UI thread, where any alert helper that returns true causes the ongoing touch to end with a
 * synthetic up event. Status changes are forwarded to the fragment in the fragment area, or send a
 * trigger configuration command.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.TriggerFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class TriggerActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
		DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "TriggerActivity";
	/**
	 * Created in onCreate and returned by getTriggerAgent, so it is null until onCreate has run.
	 */
	private TriggerAgent triggerAgent;
	/**
	 * Position of this screen in the swipe sequence, read from the ACTIVITY_INDEX extra and
	 * defaulting to 0.
	 */
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		triggerAgent = new TriggerAgent();

		activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);

		Fragment triggerFragment = new TriggerFragment();

		replaceFragment(triggerFragment, "TriggerFragment");
	}

	@Override
	protected void onStart() {
		super.onStart();
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		statusChangeAgent.registerStatusChangeListener(this);
		ackAgent.registerAckListener(this);

		// A right swipe launches index+1 and a left swipe index−1, so from index 2 that is 3 or 1.
		// This screen finishes only when the launcher returns true, and exceptions are logged only
		// in debug mode, so a failed launch leaves it in place.
		findViewById(R.id.title_area).setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				launch(activityIndex + 1);
			}

			@Override
			public void onSwipeLeft() {
				launch(activityIndex - 1);
			}

			private void launch(int index) {
				try {
					boolean result = WorkflowAgent.launchActivityByIndex(index, TriggerActivity.this, bcmAgent.isTravelLockAndEngaged());
					if (result)
						finish();
				} catch (Exception e) {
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
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
		// Callbacks that arrive while another activity is current are dropped, so only the visible
		// screen raises alerts.
		if (this != currentActivity)
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Collects the helpers' results with |=, so a single true from any branch is
				// enough to dispatch the up event at the end.
				boolean interruptMotor = false;
				switch (deviceType) {
				case 6:
					interruptMotor |= lowPowerMessageCharger(deviceIOAddress);
					break;
				case 14:
					if (data[0] == 0x05) {
						interruptMotor |= generatorWarningCharger();

						/*
						 * send OE alarm notification
						 */
						bcmAgent.sendOEAlarmNotification(14, data);
					}
					break;
				case 10:
					if (data[1] == 0x01) {
						interruptMotor |= waterHeaterFaultCharger();

						/*
						 * send OE alarm notification
						 */
						bcmAgent.sendOEAlarmNotification(10, data);
					}
					break;
				case 12:
					if (deviceIOAddress == 0x01) {
						interruptMotor |= alarmMessageCharger(data[0], 1);
						interruptMotor |= alarmMessageCharger(data[1], 2);
						interruptMotor |= alarmMessageCharger(data[2], 3);
						interruptMotor |= alarmMessageCharger(data[3], 4);

						/*
						 * send OE alarm notification
						 */
						bcmAgent.sendOEAlarmNotification(12, data);
					}

					break;
				case 31:
					byte[] notificationStatus = bcmAgent.getNotificationData();
					interruptMotor |= opcMessageCharger();
					// Bits of the second notification byte control which dialogs are dismissed.
					// With 0x08, bit 0 is clear, so the water heater dialog is removed from the
					// shared map and dismissed. Bit 3 is set, so the generator dialog stays.
					if ((notificationStatus[1] & 0x01) == 0) {
						String key = getString(R.string.water_heater_fault_dialog);
						Dialog dialog = AlarmAgent.getDialogHashMap().remove(key);
						if (dialog != null)
							dialog.dismiss();
					}
					if ((notificationStatus[1] & 0x08) == 0) {
						String key = getString(R.string.generator_warning_dialog);
						Dialog dialog = AlarmAgent.getDialogHashMap().remove(key);
						if (dialog != null)
							dialog.dismiss();
					}
					interruptMotor |= clockBatteryMessageCharger();

					// An engaged travel lock forces the touch release and redirects to ID_DC_HOME,
					// and the helpers after it still run.
					if (bcmAgent.isTravelLockAndEngaged()) {
						/* engaged travel lock switch */
						interruptMotor = true;
						WorkflowAgent.redirectToActivity(TriggerActivity.this, "ID_DC_HOME");
					}

					interruptMotor |= autoGenMessageCharger();

					interruptMotor |= checkGenMessageCharger();

					interruptMotor |= generatorFaultFirstCodeMessageCharger();

					interruptMotor |= generatorFaultSecondCodeMessageCharger();

					break;
				default:
					break;
				}
				if (interruptMotor)
					dispatchMotionUp();
			}
		});
	}

	@Override
	public void statusOnChange(int deviceType, final int deviceIOAddress) {
		// The fragment is looked up before the switch and may be null, so the UI-thread runnables
		// check it before use.
		final TriggerFragment fragment = (TriggerFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);

		// Masking keeps only the low eight bits, so a sign-extended byte value such as -128
		// matches case 128.
		switch (deviceType & 0xFF) {
		case 128:
			TriggerAgent triggerAgent = new TriggerAgent();

			triggerAgent.sendTriggerConfigurationCommand();
			break;
		case 11:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (fragment != null)
						fragment.triggerStatusChange(deviceIOAddress);
				}
			});

			break;
		case 4:
		case 7:
		case 8:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (fragment != null)
						fragment.motorStatusChange();

				}
			});
			break;
		default:
			break;
		}

	}

	public TriggerAgent getTriggerAgent() {
		return triggerAgent;
	}

	@Override
	public void onReceive(byte ackCode) {
	}

	public void showMessage() {
		lowPowerNoticeCharger();
	}

	@Override
	public void noticeScheduleOn() {
		if (this != currentActivity)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The touch is released before the HVAC schedule message is shown.
				dispatchMotionUp();
				hvacScheduleOnMessageCharger();
			}
		});
	}

	private void dispatchMotionUp() {
		// Builds an ACTION_UP at (0,0) with equal down and event times and sends it through the
		// activity's normal touch dispatch, which ends any gesture in progress.
		MotionEvent mEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
		dispatchTouchEvent(mEvent);
	}

}
