/*
 * Hosts the inverter screen. onCreate sets the activity_main layout, reads the ACTIVITY_INDEX
 * extra and installs an InverterFragment. onStart subscribes to alarm, schedule, status and
 * acknowledgement callbacks and arms a swipe on the title bar, and onDestroy removes each
 * subscription. Status changes for device types 35 to 38 are forwarded to the fragment in
 * fragmentArea and resend the trigger configuration. Alarm and notification messages drive the
 * inherited DecorActivity message helpers on the UI thread, only while this instance is
 * currentActivity.
 */
package com.elsalia.ncspdc.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.InverterFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class InverterActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener, DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener, DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "InverterActivity";
	/**
	 * Swipe position of this screen; it is 0 when the starting intent has no ACTIVITY_INDEX extra.
	 */
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity_main layout is set before replaceFragment is called.
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		activityIndex = intent.getIntExtra("ACTIVITY_INDEX", 0);
		Fragment fragment = new InverterFragment();
		replaceFragment(fragment, "InverterFragment");
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onStart() {
		super.onStart();
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		// All four registrations are undone in onDestroy, so they stay active while the screen is
		// stopped.
		statusChangeAgent.registerStatusChangeListener(InverterActivity.this);
		ackAgent.registerAckListener(InverterActivity.this);

		//切換頁面功能
		View contentFragmentArea = findViewById(R.id.fragmentArea);
		View title = contentFragmentArea.findViewById(R.id.title_area);
		// A right swipe asks for activityIndex + 1 and a left swipe for activityIndex - 1; from
		// index 0 a left swipe requests -1.
		title.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				launch(activityIndex+1);
			}

			@Override
			public void onSwipeLeft() {
				launch(activityIndex-1);
			}

			private void launch(int i) {
				try {
					// The screen finishes only when launchActivityByIndex reports a match;
					// exceptions are logged only when debug is set.
					boolean isMatched = WorkflowAgent.launchActivityByIndex(i, InverterActivity.this, bcmAgent.isTravelLockAndEngaged());
					if (isMatched) finish();
				} catch (Exception e) {
					if (debug) Log.e(TAG, "exception", e);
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
		// Masking keeps the low eight bits, so a sign-extended byte of -128 still selects case
		// 128.
		switch(deviceType & 0xFF){
			case 128: // trigger
				TriggerAgent triggerAgent = new TriggerAgent();
				triggerAgent.sendTriggerConfigurationCommand();
				break;
			case 35: // inverters
			case 36:
			case 37:
			case 38:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fragment is looked up on the UI thread at each change, and the
						// update is dropped when fragmentArea holds no fragment.
						InverterFragment fragment = (InverterFragment) (getSupportFragmentManager().findFragmentById(R.id.fragmentArea));
						if (fragment != null) {
							fragment.statusOnChange(deviceType);
						}
					}
				});
				// inverter changes also resend the trigger configuration
				new TriggerAgent().sendTriggerConfigurationCommand();
				break;
		}
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {

		// Registered screens that are not currentActivity ignore the message.
		if(this != currentActivity) return;

		switch (deviceType) {
			case 10: // water heater
				// Needs at least two data bytes; only data[1] equal to 1 raises the fault and the
				// notification.
				if(data[1]==0x01) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waterHeaterFaultCharger();
						}
					});
					bcmAgent.sendOEAlarmNotification(10, data);
				}
				break;
			case 12: // switch alarm
				// Only address 1 is handled, and the first four data bytes become alarm slots 1 to
				// 4.
				if(deviceIOAddress==0x01) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alarmMessageCharger(data[0], 1);
							alarmMessageCharger(data[1], 2);
							alarmMessageCharger(data[2], 3);
							alarmMessageCharger(data[3], 4);
							bcmAgent.sendOEAlarmNotification(12, data);
						}
					});
				}
				break;
			case 14: // generator warning
				// Handled only when the first data byte is 5.
				if(data[0]==0x05) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							generatorWarningCharger();
							bcmAgent.sendOEAlarmNotification(14, data);
						}
					});
				}
				break;
			case 31: // notification status
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Bit 0x01 of byte 1 clear closes the water heater fault dialog, and bit
						// 0x08 clear closes the generator warning dialog; a value of 0x01 closes
						// only the generator one. Each dialog is removed from the shared
						// AlarmAgent map before it is dismissed.
						byte[] notificationStatus = bcmAgent.getNotificationData();
						opcMessageCharger();
						if((notificationStatus[1] & 0x01) == 0){
							final String WaterHeaterFaultDialog = getString(R.string.water_heater_fault_dialog);
							Dialog waterHeaterFaultDialog = AlarmAgent.getDialogHashMap().remove(WaterHeaterFaultDialog);
							if(waterHeaterFaultDialog != null){
								waterHeaterFaultDialog.dismiss();
							}
						}
						if((notificationStatus[1] & 0x08) == 0){
							final String GeneratorWarningDialog = getString(R.string.generator_warning_dialog);
							Dialog generatorWarningDialog = AlarmAgent.getDialogHashMap().remove(GeneratorWarningDialog);
							if(generatorWarningDialog != null){
								generatorWarningDialog.dismiss();
							}
						}
						clockBatteryMessageCharger();

						// The redirect to ID_DC_HOME does not stop the generator message updates
						// below it.
						if(bcmAgent.isTravelLockAndEngaged()){
							WorkflowAgent.redirectToActivity(InverterActivity.this, "ID_DC_HOME");
						}
						autoGenMessageCharger();
						checkGenMessageCharger();
						generatorFaultFirstCodeMessageCharger();
						generatorFaultSecondCodeMessageCharger();
					}
				});
				break;
			case 6: // low power
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lowPowerMessageCharger(deviceIOAddress);
					}
				});
				break;
		}
	}

	@Override
	public void onReceive(byte ackCode) {
	}

	@Override
	public void noticeScheduleOn() {
		// Same currentActivity check as onReceive; the schedule message is shown on the UI thread.
		if(this != currentActivity) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hvacScheduleOnMessageCharger();
			}
		});
	}
}
