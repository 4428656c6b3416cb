/*
 * Screen that hosts a GeneratorFragment and keeps it in step with generator, fuel and hour-meter
 * status while handling alarms. onCreate installs the fragment and reads its swipe position.
 * onStart registers with the inherited alarm, status-change and ack agents and hooks swipes on the
 * title area, and onDestroy removes the registrations. Status and alarm callbacks post their work
 * to the UI thread. Alarm handling shows messages through inherited chargers and sends a synthetic
 * touch-up when any of them fired.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.GeneratorFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class GeneratorActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener, DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener, DeviceStatusRecord.HvacScheduleStatusReceiver {

	private final String TAG = "GeneratorActivity";
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the workflow position used by swipes, and it is 0 when the intent has no
		// ACTION_INDEX extra.
		this.activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
		Fragment newFragment = new GeneratorFragment();
		replaceFragment(newFragment, "GeneratorFragment");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// These stay registered until onDestroy, so callbacks can still arrive after onStop.
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		statusChangeAgent.registerStatusChangeListener(this);
		ackAgent.registerAckListener(this);

		View fragmentArea = findViewById(R.id.fragmentArea);
		View title = fragmentArea.findViewById(R.id.title_area);
		// Each onStart replaces the title's single touch listener. A right swipe asks for the next
		// index and a left swipe for the previous one, so from 2 they ask for 3 and 1.
		title.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				launch(activityIndex + 1);
			}

			@Override
			public void onSwipeLeft() {
				launch(activityIndex - 1);
			}

			private void launch(int gotoIndex) {
				try {
					// The screen finishes only on a true result; otherwise it stays open.
					if (WorkflowAgent.launchActivityByIndex(gotoIndex, GeneratorActivity.this, bcmAgent.isTravelLockAndEngaged())) {
						finish();
					}
				} catch (Exception e) {
					// Here the exception is logged without a debug check and then swallowed.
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
	public void statusOnChange(final int deviceType, final int deviceIOAddress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The lookup runs on the UI thread. A missing fragment drops the whole event,
				// including the trigger command in case 128.
				GeneratorFragment fragment = (GeneratorFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
				if (fragment == null) {
					return;
				}

				// The 0xFF mask maps a sign-extended byte such as -128 back to 128.
				switch(deviceType & 0xFF) {
					case 5:
						// Fuel is refreshed only for address 21.
						if(21 == deviceIOAddress) {
							fragment.setFuelStatus();
						}
						break;
					case 14:
						fragment.setGeneratorStatus();
						break;
					case 31:
						fragment.setGeneratorAuto();
						break;
					// Case 30 refreshes both the auto state and the hour meter, while case 31
					// refreshes only the auto state.
					case 30:
						fragment.setGeneratorAuto();
						fragment.setGeneratorHourMeter();
						break;
					case 128:
						TriggerAgent triggerAgent = new TriggerAgent();
						triggerAgent.sendTriggerConfigurationCommand();
						break;
					default:
						break;
				}
			}
		});

	}
	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {

		// Events for an instance that is not current are dropped before any UI work.
		if (this != currentActivity) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isInterrupt = false;

				// Case 10 reads data[1], case 12 reads data[0] to data[3] and case 14 reads
				// data[0]. Case 31 reads the second byte of bcmAgent's notification data instead
				// of data.
				switch(deviceType) {
				case 31:
					byte[] dcStatusData = bcmAgent.getNotificationData();
					// Because |= evaluates every right side, all chargers run and isInterrupt is
					// true if any returned true.
					isInterrupt |= opcMessageCharger();
					// dcStatusData[1],bit0 cleared: dismiss the water heater fault dialog
					if ((dcStatusData[1] & (byte)0x01) == 0x00) {
						Dialog alertDialog = alarmAgent.getDialogHashMap().remove(getString(R.string.water_heater_fault_dialog));
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
					}
					// dcStatusData[1],bit3 cleared: dismiss the generator warning dialog
					if ((dcStatusData[1] & (byte)0x08) == 0x00) {
						Dialog alertDialog = alarmAgent.getDialogHashMap().remove(getString(R.string.generator_warning_dialog));
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
					}
					isInterrupt |= clockBatteryMessageCharger();
					// An engaged travel lock forces an interrupt and redirects to ID_DC_HOME, and
					// the later chargers still run.
					if (bcmAgent.isTravelLockAndEngaged()) {
						isInterrupt = true;
						WorkflowAgent.redirectToActivity(GeneratorActivity.this, "ID_DC_HOME");
					}
					isInterrupt |= autoGenMessageCharger();
					isInterrupt |= checkGenMessageCharger();
					isInterrupt |= generatorFaultFirstCodeMessageCharger();
					isInterrupt |= generatorFaultSecondCodeMessageCharger();
					break;
				case 6:
					isInterrupt |= lowPowerMessageCharger(deviceIOAddress);
					break;
				case 10:
					if (0x01 == data[1]) {
						isInterrupt |= waterHeaterFaultCharger();
						bcmAgent.sendOEAlarmNotification(10, data);
					}
					break;
				case 12:
					// Only address 1 is handled. It passes bytes 0 to 3 to alarm slots 1 to 4 and
					// then forwards the array.
					if (0x01 == deviceIOAddress) {
						isInterrupt |= alarmMessageCharger(data[0], 1);
						isInterrupt |= alarmMessageCharger(data[1], 2);
						isInterrupt |= alarmMessageCharger(data[2], 3);
						isInterrupt |= alarmMessageCharger(data[3], 4);
						bcmAgent.sendOEAlarmNotification(12, data);
					}
					break;
				case 14:
					if (0x05 == data[0]) {
						isInterrupt |= generatorWarningCharger();
						bcmAgent.sendOEAlarmNotification(14, data);
					}
					break;
				default:
					break;
				}

				if (isInterrupt) {
					dispatchMotionUp();
				}
			}
		});

	}

	@Override
	public void onReceive(byte ackCode) {


	}

	/**
	 * Public and posted to the UI thread, so it can be called from any thread; it does nothing
	 * when no fragment is shown.
	 */
	public void setScheduleOn() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GeneratorFragment fragment = (GeneratorFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
				if(fragment != null) {
					fragment.setScheduleOn();
				}
			}
		});
	}

	@Override
	public void noticeScheduleOn() {
		if (this != currentActivity) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The synthetic touch-up is dispatched before the schedule message appears.
				dispatchMotionUp();
				hvacScheduleOnMessageCharger();
			}
		});
	}

	/**
	 * make fragment Ready for function.
	 */
	private void dispatchMotionUp() {
		// Builds an ACTION_UP stamped with the current uptime at point (0,0) and feeds it through
		// the activity's own touch dispatch, so any gesture in progress receives an end event.
		MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
		dispatchTouchEvent(motionEvent);
	}

}
