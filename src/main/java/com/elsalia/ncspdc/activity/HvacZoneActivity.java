/*
 * Hosts the HVAC zone screen. onCreate reads the ACTIVITY_INDEX extra and installs an
 * HvacZoneFragment. onStart subscribes to alarm, schedule and status callbacks and arms a swipe on
 * the title bar, and onDestroy removes those subscriptions. Status changes for device types 17 to
 * 19 go to the pager fragment in the hvac_panel container. Alarm and notification messages drive
 * the inherited DecorActivity message helpers, with UI work posted through runOnUiThread and only
 * while this instance is currentActivity.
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
import com.elsalia.ncspdc.fragment.HvacZoneFragment;
import com.elsalia.ncspdc.fragment.HvacZonePagerFragement;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class HvacZoneActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.DeviceStatusOnChangeListener, DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "HvacZoneActivity";
	/**
	 * Position of this screen in the swipe order; it is 0 when the starting intent has no
	 * ACTIVITY_INDEX extra.
	 */
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		activityIndex = intent.getIntExtra("ACTIVITY_INDEX", 0);
		Fragment fragment = new HvacZoneFragment();
		replaceFragment(fragment, "HvacZoneFragment");
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are added in onStart and removed in onDestroy, so they stay attached while the
		// screen is stopped but not yet destroyed.
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		statusChangeAgent.registerStatusChangeListener(this);

		//切換頁面功能
		View contentFragmentArea = findViewById(R.id.fragmentArea);
		View title = contentFragmentArea.findViewById(R.id.title_area);
		// A right swipe asks for activityIndex + 1 and a left swipe for activityIndex - 1; from
		// index 3 a right swipe requests 4.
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
					// The screen finishes only when launchActivityByIndex reports a match; any
					// exception is swallowed and logged only when debug is set.
					boolean isMatched = WorkflowAgent.launchActivityByIndex(i, HvacZoneActivity.this, bcmAgent.isTravelLockAndEngaged());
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
	}

	@Override
	public void statusOnChange(final int deviceType, final int deviceIOAddress) {
		// Masking keeps the low eight bits, so both a sign-extended byte value of -128 and 0x180
		// land on case 128.
		switch(deviceType & 0xFF){
			case 128: // trigger
				TriggerAgent triggerAgent = new TriggerAgent();
				triggerAgent.sendTriggerConfigurationCommand();
				break;
			case 17: // HVAC zones
			case 18:
			case 19:
				// The fragment is looked up on the UI thread at each change; if hvac_panel holds
				// no fragment, the update is dropped.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HvacZonePagerFragement fragment = (HvacZonePagerFragement) (getSupportFragmentManager().findFragmentById(R.id.hvac_panel));
						if (fragment != null) {
							fragment.statusOnChange(deviceType);
						}
					}
				});
				break;
		}
	}

	/**
	 * Passes the schedule-on state to the pager fragment on the UI thread; nothing happens if the
	 * panel has no fragment.
	 */
	public void setScheduleOn() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HvacZonePagerFragement fragment = (HvacZonePagerFragement) (getSupportFragmentManager().findFragmentById(R.id.hvac_panel));
				if (fragment != null) {
					fragment.setScheduleOn();
				}
			}
		});
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {

		// Registered screens that are not currentActivity ignore the message.
		if(this != currentActivity) return;

		switch (deviceType) {
			case 10: // water heater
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
				// Only address 1 is handled; the first four data bytes go to alarmMessageCharger
				// as slots 1 to 4, so data needs at least four bytes.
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
						// Byte 1 carries flags: bit 0x01 clear closes the water heater fault
						// dialog, bit 0x08 clear closes the generator warning dialog, so a value
						// of 0x08 closes only the water heater one. Each dialog is first removed
						// from the shared AlarmAgent map under its string resource key.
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
						// When isTravelLockAndEngaged is true the screen is redirected to
						// ID_DC_HOME, and the generator message updates below still run.
						if(bcmAgent.isTravelLockAndEngaged()){
							WorkflowAgent.redirectToActivity(HvacZoneActivity.this, "ID_DC_HOME");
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
	public void noticeScheduleOn() {
		// Same currentActivity check as onReceive before the schedule message is shown.
		if(this != currentActivity) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hvacScheduleOnMessageCharger();
			}
		});
	}
}
