/*
 * Lets the user pick one of three weight types, stored as 1, 2 or 3, each with its own radio
 * button. onCreate checks the button that matches the stored type. A click on a different button
 * shuts down the BCM link, saves the new type and restarts the whole app. While started, the
 * screen is registered with alarmAgent and shows alarm and HVAC schedule dialogs only when it is
 * the current activity.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

/**
 * Equipment DC - Settings - Weight.
 * 
 */
public class WeightSetupActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	/**
	 * Used only in onCreate, to check the button for the stored type.
	 */
	private RadioGroup radioGroup;

	/** Creates the activity. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pp_setup);

		TextView title = (TextView) findViewById(R.id.title_area);
		String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
		// Falls back to the settings string when the configured title is empty.
		title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > PP");

		// One listener instance serves all three buttons and tells them apart by view ID.
		RadioButtonClickListener radioButtonClickListener = new RadioButtonClickListener();

		RadioButton PPGps = (RadioButton) findViewById(R.id.radio_button_1);
		PPGps.setOnClickListener(radioButtonClickListener);

		RadioButton PPAll = (RadioButton) findViewById(R.id.radio_button_2);
		PPAll.setOnClickListener(radioButtonClickListener);

		RadioButton PPSca = (RadioButton) findViewById(R.id.radio_button_3);
		PPSca.setOnClickListener(radioButtonClickListener);

		DCPreferenceAgent dcPreferenceAgent = getDcPreferenceAgent();
		int weightType = dcPreferenceAgent.getWeightType(getApplicationContext());
		radioGroup = (RadioGroup) findViewById(R.id.type_group);

		// A stored value outside 1 to 3 leaves no button checked.
		if (weightType == 1) {
			radioGroup.check(R.id.radio_button_1);
		} else if (weightType == 2) {
			radioGroup.check(R.id.radio_button_2);
		} else if (weightType == 3) {
			radioGroup.check(R.id.radio_button_3);
		}
	}

	/** Starts the activity. */
	@Override
	protected void onStart() {
		super.onStart();

		// Register receivers for the alarm message and hvac schedule.
		alarmAgent.registerAlarmMessageReceiver(WeightSetupActivity.this);
		alarmAgent.registerHvacScheduleOnReceiver(WeightSetupActivity.this);
	}

	/** Stops the activity. */
	@Override
	protected void onStop() {
		// Pairs with the registration in onStart, so a stopped screen no longer receives alarm or
		// schedule calls.
		super.onStop();

		// Unregister the alarm message and hvac schedule receivers.
		alarmAgent.unregisterAlarmMessageReceiver(WeightSetupActivity.this);
		alarmAgent.unregisterHvacScheduleOnReceiver(WeightSetupActivity.this);
	}

	/**
	 * Receives the alarm message from the DeviceStatusRecord, in respective of
	 * equipment active device.
	 */
	public void onReceive(int deviceType, final int deviceIOAddress, final byte[] data) {
		// Returns at once unless this activity is the one currently in front.
		if (this != currentActivity) {
			return;
		}

		switch (deviceType) {
		// Device type 6, low power alarm
		case 6:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					lowPowerMessageCharger(deviceIOAddress);
				}
			});
			break;
		// Device type 10, water heater message
		case 10:
			// The water-heater dialog and its notification are sent only when data[1] equals 1.
			if (data[1] != 1)
				break;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					waterHeaterFaultCharger();
					bcmAgent.sendOEAlarmNotification(10, data);
				}
			});
			break;
		// Device type 12, alarm message
		case 12:
			// Other addresses are ignored; for address 1, bytes 0 to 3 map to alarm slots 1 to 4.
			if (deviceIOAddress != 1)
				break;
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
			break;
		// Device type 14, generator warning
		case 14:
			// Only a first byte of 5 raises the generator warning.
			if (data[0] != 5)
				break;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					generatorWarningCharger();
					bcmAgent.sendOEAlarmNotification(14, data);
				}
			});
			break;
		// Device type 31, BCM alert notification
		case 31:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Reads fresh notification bytes from bcmAgent, shadowing the received
					// parameter.
					byte data[] = bcmAgent.getNotificationData();

					opcMessageCharger();

					// clear waterheater alarm
					if ((data[1] & 0x01) == 0) {
						// A clear bit 0 in data[1] removes and dismisses the water-heater dialog.
						// For example, data[1] = 0x01 keeps it, while 0x00 dismisses both this
						// dialog and the generator one.
						final Dialog dialog = alarmAgent.getDialogHashMap().remove(getString(R.string.water_heater_fault_dialog));
						if (dialog != null) {
							dialog.dismiss();
						}
					}
					// clear generator alarm
					if ((data[1] & 0x08) == 0) {
						final Dialog dialog = alarmAgent.getDialogHashMap().remove(getString(R.string.generator_warning_dialog));
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					clockBatteryMessageCharger();
					// The travel lock was engaged, redirect to home page
					if (bcmAgent.isTravelLockAndEngaged()) {
						// Redirects home when the travel lock is engaged, then carries on with the
						// remaining checks.
						WorkflowAgent.redirectToActivity(WeightSetupActivity.this, "ID_DC_HOME");
					}

					autoGenMessageCharger();
					checkGenMessageCharger();
					generatorFaultFirstCodeMessageCharger();
					generatorFaultSecondCodeMessageCharger();
				}
			});
			break;
		}
	}

	/** schedule message */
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

	private class RadioButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			// The comparison, save and restart run on a new background thread, not on the UI
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					// Maps the clicked button to its type: radio_button_1 to 1, radio_button_2 to
					// 2 and radio_button_3 to 3; any other view leaves 0.
					int nWeightType = 0;

					if (v.getId() == R.id.radio_button_1)
					{
						nWeightType = 1;
					}
					else if (v.getId() == R.id.radio_button_2)
					{
						nWeightType = 2;
					}
					else if (v.getId() == R.id.radio_button_3)
					{
						nWeightType = 3;
					}

					DCPreferenceAgent dcPreferenceAgent = getDcPreferenceAgent();
					// Example: with 2 stored, a tap on radio_button_3 gives 3, and since 3 differs
					// from 2 the link is shut down, 3 is saved and the app restarts.
					int nOldType = dcPreferenceAgent.getWeightType(getApplicationContext());

					// Clicking the button that is already selected saves nothing and does not
					// restart; only a restart tears the BCM link down.
					if (nWeightType != nOldType)
					{
						bcmAgent.unregiesterBroadCastReceiver();
						bcmAgent.stopBTManager();
						bcmAgent.deleteDCCenter();

						// Saved before restartApp so the restarted app reads the new type.
						dcPreferenceAgent.saveWeightType(getApplicationContext(), nWeightType);

						WorkflowAgent.restartApp(WeightSetupActivity.this);
					}
				}
			}).start();
		}
	}
}
