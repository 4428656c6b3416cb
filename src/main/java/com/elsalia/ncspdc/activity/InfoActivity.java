/*
 * Shows an InfoFragment and maps three key codes. One opens the home page, one steps back through
 * the fragment's web view history and finishes when there is none, and one replaces this screen
 * with settings. Alarm and HVAC schedule callbacks are registered in onStart and removed in
 * onDestroy. They turn device messages into dialogs and notices through the inherited
 * DecorActivity helpers, on the UI thread and only while this instance is currentActivity.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.InfoFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class InfoActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "InfoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A new AlarmAgent is assigned here, before onStart registers this screen with it.
		alarmAgent = new AlarmAgent();

		Fragment fragment = new InfoFragment();
		replaceFragment(fragment, "InfoFragment");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alarmAgent.unregisterAlarmMessageReceiver(this);
		alarmAgent.unregisterHvacScheduleOnReceiver(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case 188:
				// Only key down starts HomePageActivity; FLAG_ACTIVITY_CLEAR_TOP closes screens
				// above an existing instance in its task. Both down and up are reported as
				// handled, so neither reaches the default dispatch.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Intent mainIntent = new Intent();
					mainIntent.setClass(getBaseContext(), HomePageActivity.class);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mainIntent);
				}
				return true;
			case 189:
				try {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Any exception here, such as a fragment of another type or a missing
						// view, is printed and the key still counts as handled.
						InfoFragment currentFragment = (InfoFragment) (getSupportFragmentManager().findFragmentById(R.id.fragmentArea));
						if (currentFragment != null) {
							WebView watchWebView = (WebView) currentFragment.getView().findViewById(R.id.info);
							// Back walks the web history first and finishes the screen only when
							// there is nothing to go back to.
							if (watchWebView.canGoBack()) {
								watchWebView.goBack();
							} else {
								finish();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			case 191:
				// Only key down opens settings, but true is returned for both down and up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Calling finish before starting settings keeps this screen off the back stack
					// under settings.
					finish();
					Intent settingIntent = new Intent();
					settingIntent.setClass(getBaseContext(), SettingActivity.class);
					settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settingIntent);
				}
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data) {

		// Registered screens that are not currentActivity ignore the message.
		if(this != currentActivity) return;

		switch (deviceType) {
			case 10: // water heater
				// Needs at least two data bytes; the fault dialog and the notification follow only
				// when data[1] is 1.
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
				// The first four data bytes become alarm slots 1 to 4, so data must hold at least
				// four bytes.
				if(deviceIOAddress==0x01){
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
				if(data[0]==0x05){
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
						// When bit 0x01 of byte 1 is clear the water heater fault dialog is
						// closed, and when bit 0x08 is clear the generator warning dialog is
						// closed; a value of 0x09 closes neither. Each dialog is removed from the
						// shared map before dismissal.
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
						// that follow.
						if(bcmAgent.isTravelLockAndEngaged()){
							WorkflowAgent.redirectToActivity(InfoActivity.this, "ID_DC_HOME");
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
		// Same currentActivity check as onReceive; the schedule message is posted to the UI
		// thread.
		if(this != currentActivity) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hvacScheduleOnMessageCharger();
			}
		});
	}
}
