/*
 * Shows the gross weight for two channels and raises alarm and HVAC-schedule alerts while this
 * activity is current. onCreate fills both weight lines with a "-" placeholder and sets up swipe
 * navigation on the title area. onStart registers with the inherited alarm agent and refreshes the
 * weights, and onStop unregisters, so alerts are handled only between those calls. Alarm work is
 * posted to the UI thread, and the helpers' return values are discarded, so no touch is
 * interrupted.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WeightAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.PPObject;

import java.util.concurrent.ConcurrentHashMap;

public class WeightActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "WeightActivity";
	private int weight_type;
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weight);

		TextView v1 = (TextView) findViewById(R.id.textview1);
		// The placeholders remain until updateWeight finds a reading for that channel.
		v1.setText(String.format(getString(R.string.weight_channel_1), "-"));

		v1 = (TextView) findViewById(R.id.textview2);
		v1.setText(String.format(getString(R.string.weight_channel_2), "-"));
		activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
		// A right swipe moves to index+1 and a left swipe to index−1. This screen finishes only
		// when the launch returns true, and errors are logged only in debug mode.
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
					boolean result = WorkflowAgent.launchActivityByIndex(index, WeightActivity.this, bcmAgent.isTravelLockAndEngaged());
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
	protected void onStart() {
		super.onStart();
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		// Runs on every start, so returning to the screen shows the latest stored readings.
		updateWeight();

	}

	@Override
	protected void onStop() {
		super.onStop();
		alarmAgent.unregisterAlarmMessageReceiver(this);
		alarmAgent.unregisterHvacScheduleOnReceiver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {
		// Alarms are ignored unless this activity is the current one.
		if (this != currentActivity)
			return;
		switch (deviceType) {
		case 6:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lowPowerMessageCharger(deviceIOAddress);
				}
			});
			break;
		case 14:
			if (data[0] == 0x05) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						generatorWarningCharger();

						/*
						 * send OE alarm notification
						 */
						bcmAgent.sendOEAlarmNotification(14, data);
					}
				});
			}

			break;
		case 10:
			// Acts only when data[1] is 0x01. The fault dialog is posted to the UI thread, but the
			// notification is sent on the calling thread, so it can go out before the dialog
			// appears.
			if (data[1] == 0x01) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						waterHeaterFaultCharger();
					}
				});
				/*
				 * send OE alarm notification
				 */
				bcmAgent.sendOEAlarmNotification(10, data);
			}
			break;
		case 12:
			// The first four data bytes are passed as slots 1 to 4, so data must hold at least
			// four bytes here.
			if (deviceIOAddress == 0x01) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						alarmMessageCharger(data[0], 1);
						alarmMessageCharger(data[1], 2);
						alarmMessageCharger(data[2], 3);
						alarmMessageCharger(data[3], 4);

						/*
						 * send OE alarm notification
						 */
						bcmAgent.sendOEAlarmNotification(12, data);
					}
				});
			}

			break;
		case 31:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					byte[] notificationStatus = bcmAgent.getNotificationData();
					opcMessageCharger();
					// The water heater and generator warning dialogs are removed from the shared
					// map and dismissed when bit 0 or bit 3 of the second notification byte is
					// clear.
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
					clockBatteryMessageCharger();

					// The redirect does not stop the remaining helpers below from running.
					if (bcmAgent.isTravelLockAndEngaged()) {
						/* engaged travel lock switch */
						WorkflowAgent.redirectToActivity(WeightActivity.this, "ID_DC_HOME");
					}

					autoGenMessageCharger();

					checkGenMessageCharger();

					generatorFaultFirstCodeMessageCharger();

					generatorFaultSecondCodeMessageCharger();
				}

			});

			break;
		default:
			break;
		}

	}

	@Override
	public void noticeScheduleOn() {
		if (this != currentActivity)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hvacScheduleOnMessageCharger();
			}
		});
	}

	/**
	 * Posts its work to the UI thread, so it can be called from any thread.
	 */
	public void updateWeight() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WeightAgent weightAgent = WeightAgent.getInstance();
				ConcurrentHashMap<Integer, PPObject> receiveData = weightAgent.getPpObjects();
				// Each entry's gross weight is joined with its unit string. Channel 0x01 fills the
				// first line, 0x02 the second, and other channels are skipped. For a reading of
				// 12.5 with unit text kg, the first line shows the weight_channel_1 format applied
				// to "12.5kg".
				for (PPObject ppObject : receiveData.values()) {
					String gross_weight = ppObject.getGrossWeight() + getString(ppObject.getUnit());
					if (ppObject.getChannel() == 0x01) {
						TextView v1 = (TextView) findViewById(R.id.textview1);
						v1.setText(String.format(getString(R.string.weight_channel_1), gross_weight));
					} else if (ppObject.getChannel() == 0x02) {
						TextView v1 = (TextView) findViewById(R.id.textview2);
						v1.setText(String.format(getString(R.string.weight_channel_2), gross_weight));
					}
				}
			}
		});
	}

}
