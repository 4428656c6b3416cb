/*
 * Lets the user view and edit twelve TPMS sensor IDs and stores them through DCPreferenceAgent.
 * The IDs are keyed LF, RF, LR and RR, plus the same keys with suffix 2 and 3. onCreate loads the
 * saved values into the map returned by tpmsAgent and copies them into the EditText fields; the
 * Done button rebuilds that map from the fields, writes it out and closes the screen. While
 * started, the activity is registered with alarmAgent, so device alarms and HVAC schedule notices
 * raise their dialogs here, but only while it is the current activity.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.TPMSAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.HashMap;

/**
 * Equipment DC - Settings - TPMS.
 * 
 */
public class TPMSSetupActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	/**
	 * Supplies the ID map used by both the load step and the Done handler; it must be assigned
	 * before loadTPMSSeting runs, since that method reads its map.
	 */
	private TPMSAgent tpmsAgent;

	/** Creates the activity. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before loadTPMSSeting, because that method looks up the EditText
		// fields by ID.
		setContentView(R.layout.activity_tpms_setup);

		// Declared final so the Done listener below can use it to write the settings.
		final DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
		tpmsAgent = new TPMSAgent();
		loadTPMSSeting();

		TextView title = (TextView) findViewById(R.id.title_area);
		// When the configured title is empty, the settings string resource is used instead; either
		// way the TPMS title is appended after " > ".
		String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
		title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " + getString(R.string.tpms_title));
		Button mbtnDone = (Button) findViewById(R.id.btn_done);
		mbtnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> tpmsIdMap = tpmsAgent.getTpmsIdMap();
				// Clearing first leaves the map with exactly the twelve keys written below,
				// whatever it held before; an empty field is stored as an empty string, not left
				// out.
				tpmsIdMap.clear();
				tpmsIdMap.put("LF", ((EditText) findViewById(R.id.edtLF)).getText().toString());
				tpmsIdMap.put("RF", ((EditText) findViewById(R.id.edtRF)).getText().toString());
				tpmsIdMap.put("LR", ((EditText) findViewById(R.id.edtLR)).getText().toString());
				tpmsIdMap.put("RR", ((EditText) findViewById(R.id.edtRR)).getText().toString());
				tpmsIdMap.put("LF2", ((EditText) findViewById(R.id.edtLF2)).getText().toString());
				tpmsIdMap.put("RF2", ((EditText) findViewById(R.id.edtRF2)).getText().toString());
				tpmsIdMap.put("LR2", ((EditText) findViewById(R.id.edtLR2)).getText().toString());
				tpmsIdMap.put("RR2", ((EditText) findViewById(R.id.edtRR2)).getText().toString());
				tpmsIdMap.put("LF3", ((EditText) findViewById(R.id.edtLF3)).getText().toString());
				tpmsIdMap.put("RF3", ((EditText) findViewById(R.id.edtRF3)).getText().toString());
				tpmsIdMap.put("LR3", ((EditText) findViewById(R.id.edtLR3)).getText().toString());
				tpmsIdMap.put("RR3", ((EditText) findViewById(R.id.edtRR3)).getText().toString());
				// The write comes after the map is filled and before finish, so the stored values
				// match the fields at the moment Done was tapped.
				dcPreferenceAgent.writeTPMSSetting(TPMSSetupActivity.this);
				TPMSSetupActivity.this.finish();
			}
		});
	}

	/** Starts the activity. */
	@Override
	protected void onStart() {
		super.onStart();

		// Register receivers for the alarm message and hvac schedule.
		alarmAgent.registerAlarmMessageReceiver(TPMSSetupActivity.this);
		alarmAgent.registerHvacScheduleOnReceiver(TPMSSetupActivity.this);
	}

	/** Stops the activity. */
	@Override
	protected void onStop() {
		super.onStop();

		// Unregister the alarm message and hvac schedule receivers.
		alarmAgent.unregisterAlarmMessageReceiver(TPMSSetupActivity.this);
		alarmAgent.unregisterHvacScheduleOnReceiver(TPMSSetupActivity.this);
	}

	/** load TPMS setup value */
	private void loadTPMSSeting() {
		DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
		// The preference load runs before the map is read, so the fields show the stored IDs; a
		// key missing from the map gives null, which setText shows as an empty field.
		dcPreferenceAgent.loadTPMSSeting(this);
		HashMap<String, String> tpmsIdMap = tpmsAgent.getTpmsIdMap();

		((EditText) findViewById(R.id.edtLF)).setText(tpmsIdMap.get("LF"));
		((EditText) findViewById(R.id.edtRF)).setText(tpmsIdMap.get("RF"));
		((EditText) findViewById(R.id.edtLR)).setText(tpmsIdMap.get("LR"));
		((EditText) findViewById(R.id.edtRR)).setText(tpmsIdMap.get("RR"));
		((EditText) findViewById(R.id.edtLF2)).setText(tpmsIdMap.get("LF2"));
		((EditText) findViewById(R.id.edtRF2)).setText(tpmsIdMap.get("RF2"));
		((EditText) findViewById(R.id.edtLR2)).setText(tpmsIdMap.get("LR2"));
		((EditText) findViewById(R.id.edtRR2)).setText(tpmsIdMap.get("RR2"));
		((EditText) findViewById(R.id.edtLF3)).setText(tpmsIdMap.get("LF3"));
		((EditText) findViewById(R.id.edtRF3)).setText(tpmsIdMap.get("RF3"));
		((EditText) findViewById(R.id.edtLR3)).setText(tpmsIdMap.get("LR3"));
		((EditText) findViewById(R.id.edtRR3)).setText(tpmsIdMap.get("RR3"));
	}

	/**
	 * Receives the alarm message from the DeviceStatusRecord, in respective of
	 * equipment active device.
	 */
	public void onReceive(int deviceType, final int deviceIOAddress, final byte[] data) {
		// Alarms that arrive while another activity is in front are ignored, so only the visible
		// screen raises the dialogs.
		if (this != currentActivity) {
			return;
		}

		switch (deviceType) {
		// Device type 6, low power alarm
		case 6:
			// Each handler goes through runOnUiThread, which runs it at once on the UI thread or
			// posts it there, because the dialogs must be touched on that thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					lowPowerMessageCharger(deviceIOAddress);
				}
			});
			break;
		// Device type 10, water heater message
		case 10:
			// Only a second byte of 1 raises the water-heater fault; any other value is dropped
			// without sending a notification.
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
			// Only address 1 is handled; its first four bytes are passed in order as alarm slots 1
			// to 4.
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
			// A first byte of 5 is the only value that raises the generator warning.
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

					// This local array shadows the parameter, so the BCM case reads its state from
					// bcmAgent rather than from the received bytes.
					byte data[] = bcmAgent.getNotificationData();

					opcMessageCharger();

					// clear waterheater alarm
					if ((data[1] & 0x01) == 0) {
						// A clear bit 0 in the second byte means the water-heater fault is over.
						// The dialog is taken out of the shared map before it is dismissed, and a
						// missing entry is skipped. For example, 0x08 dismisses this dialog but
						// keeps the generator one.
						final Dialog dialog = alarmAgent.getDialogHashMap().remove(getString(R.string.water_heater_fault_dialog));
						if (dialog != null) {
							dialog.dismiss();
						}
					}
					// clear generator alarm
					if ((data[1] & 0x08) == 0) {
						// Bit 3 (mask 0x08) works the same way for the generator warning dialog.
						final Dialog dialog = alarmAgent.getDialogHashMap().remove(getString(R.string.generator_warning_dialog));
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					clockBatteryMessageCharger();
					// The travel lock was engaged, redirect to home page
					if (bcmAgent.isTravelLockAndEngaged()) {
						// The redirect does not return early, so the generator checks below still
						// run after it.
						WorkflowAgent.redirectToActivity(TPMSSetupActivity.this, "ID_DC_HOME");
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

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		switch (keyCode) {
		// Hardware back key
		case 189:
			// Key 189 is consumed by returning true, so super never handles it.
			onBackKeyEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Handler for the back key event.
	 */
	private void onBackKeyEvent() {

		// Only the soft keyboard is hidden, and only when an EditText has focus; this key does not
		// close the activity.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (view instanceof EditText) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
