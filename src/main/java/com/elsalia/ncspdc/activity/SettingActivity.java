/*
 * Hosts the settings screen. onCreate installs a SettingsFragment, and onStart registers only the
 * inherited alarm and HVAC schedule receivers, which act while this instance is currentActivity.
 * Alarm handling shows the same messages as the other screens, but it ignores the chargers'
 * results and never dispatches a synthetic release. Keys 189 and 191 leave a visible
 * CloudAccountFragment and return to the settings list. Swipes on the title area launch the
 * neighbouring screen index.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.SettingsFragment;
import com.elsalia.ncspdc.fragment.settings.CloudAccountFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class SettingActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
		DeviceStatusRecord.HvacScheduleStatusReceiver {
	private final String TAG = "SettingActivity";
	private int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// Swipe position, read from the ACTIVITY_INDEX extra and defaulting to 0.
		activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
		Fragment fragment = new SettingsFragment();
		replaceFragment(fragment, "SettingsFragment");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only these two registrations are made; onDestroy removes exactly these.
		alarmAgent.registerAlarmMessageReceiver(this);
		alarmAgent.registerHvacScheduleOnReceiver(this);
		// title_area is searched inside fragmentArea; if it is absent, the chained call throws
		// NullPointerException.
		findViewById(R.id.fragmentArea).findViewById(R.id.title_area)
				.setOnTouchListener(
						new SwipeTouchListener(SettingActivity.this) {

							@Override
							public void onSwipeRight() {
								launch(activityIndex + 1);
							}

							@Override
							public void onSwipeLeft() {
								launch(activityIndex - 1);
							}

							// A true result finishes this activity; exceptions are swallowed and
							// logged only when debug is set.
							private void launch(int index) {
								try {
									boolean result = WorkflowAgent.launchActivityByIndex(
											index, SettingActivity.this, bcmAgent.isTravelLockAndEngaged());
									if (result) {
										finish();
									}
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
	}

	@Override
	public void onReceive(final int deviceType, final int deviceIOAddress,
			final byte[] data) {
	// Dropped unless this instance is currentActivity.
	if (this != currentActivity)
            return;

		// The switch runs on the calling thread. Only the charger work is posted to the UI thread,
		// and the chargers' return values are discarded.
		switch (deviceType) {
		case 6:
			
			runOnUiThread(new Runnable() {
				public void run() {
					lowPowerMessageCharger(deviceIOAddress);
				}
			});
			break;
							
        case 10:
            // Needs at least two data bytes; the notification is sent only when data[1] is 0x01.
            if (data[1] == (byte)0x01)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        waterHeaterFaultCharger();
                    }
                });

                // Sent on the calling thread, outside the posted runnable.
                bcmAgent.sendOEAlarmNotification(deviceType, data);
            }
            break;
            
        case 12:
            // Type 12 is handled only for IO address 1.
            if (deviceIOAddress != 1)
                break;
            
            runOnUiThread(new Runnable() {
                public void run() {
                    // data must hold at least four bytes; each byte is passed with its position 1
                    // to 4.
                    alarmMessageCharger(data[0], 1);
                    alarmMessageCharger(data[1], 2);
                    alarmMessageCharger(data[2], 3);
                    alarmMessageCharger(data[3], 4);
                    // Unlike types 10 and 14, the type 12 notification is sent from inside the UI
                    // runnable, after the chargers.
                    bcmAgent.sendOEAlarmNotification(deviceType, data);
                }
            });
            break;
            
        case 14:
            if (data[0]  == (byte)0x05)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        generatorWarningCharger();
                    }
                });

                // Sent on the calling thread when data[0] is 0x05.
                bcmAgent.sendOEAlarmNotification(deviceType, data);
            }
            break;

        case 31:
            runOnUiThread(new Runnable() {
                public void run() {
                    // Read on the UI thread when the runnable runs.
                    byte[] notificationStatus = bcmAgent.getNotificationData();

                    opcMessageCharger();

                    // With bit 0x01 of byte 1 clear, the water heater fault dialog stored under
                    // its title is removed and dismissed; bit 0x08 does the same for the generator
                    // warning dialog below.
                    if ((notificationStatus[1] & 0x01) == 0)
                    {
                        String oeTitle = getString(R.string.water_heater_fault_dialog);
                        Dialog dlg = alarmAgent.getDialogHashMap().remove(oeTitle);
                        if (dlg != null)
                            dlg.dismiss();
                    }

                    if ((notificationStatus[1] & 0x08) == 0)
                    {
                        String oeTitle = getString(R.string.generator_warning_dialog);
                        Dialog dlg = alarmAgent.getDialogHashMap().remove(oeTitle);
                        if (dlg != null)
                            dlg.dismiss();
                    }

                    clockBatteryMessageCharger();

                    // Redirects to ID_DC_HOME while the travel lock is engaged; the remaining
                    // chargers still run afterwards.
                    if (bcmAgent.isTravelLockAndEngaged())
                    {
                        WorkflowAgent.redirectToActivity(SettingActivity.this, "ID_DC_HOME");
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

  /**
   * on receive HVAC ON schedule message
   */
  @Override
  public void noticeScheduleOn()
  {
    if (this != currentActivity)
            return;

    runOnUiThread(new Runnable() {
      public void run() {
        hvacScheduleOnMessageCharger();

      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // For keys 189 and 191 with a visible CloudAccountFragment, the fragment is told first, then
    // replaced by a new SettingsFragment, and the key is consumed. Any other key or fragment falls
    // through to the default handling.
    if(keyCode == 189 || keyCode == 191){
       Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
      	if (fragment != null && fragment.isVisible() && fragment instanceof CloudAccountFragment) {
      		((CloudAccountFragment)fragment).onBackKeyEvent();
      		 fragment = new SettingsFragment();
      		replaceFragment(fragment, "SettingsFragment");
      		return true;
      	}
    }
    return super.onKeyDown(keyCode, event);
  }
}
