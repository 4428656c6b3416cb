/*
 * Hosts the cloud account settings fragment, lets a swipe on the title area step to the
 * neighbouring settings screen, and turns alarm and HVAC schedule notifications into on-screen
 * messages. The index read in onCreate sets which neighbours a swipe opens. onStart registers this
 * activity as an alarm and schedule receiver and installs the swipe listener; onDestroy
 * unregisters the receivers. Each notification callback checks that this activity is current and
 * posts its work with runOnUiThread.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.CloudAccountFragment;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

public class CloudAccountActivity extends DecorActivity implements
    DeviceStatusRecord.AlarmMessageReceiver,
    DeviceStatusRecord.HvacScheduleStatusReceiver
{
  private final String TAG = "CloudAccountActivity";
  private int activityIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Position of this screen in the settings sequence; a missing extra gives 0, so a left swipe
    // then asks for index -1.
    activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);

    Fragment fragment = new CloudAccountFragment();
    replaceFragment(fragment, "CloudAccount");
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    alarmAgent.registerAlarmMessageReceiver(this);
    alarmAgent.registerHvacScheduleOnReceiver(this);

    // The title area is found inside the fragment area, so both views must already be in the
    // layout when onStart runs; each onStart sets a new listener in place of the old one.
    View layout = this.findViewById(R.id.fragmentArea);
    View view = layout.findViewById(R.id.title_area);

    view.setOnTouchListener(new SwipeTouchListener(this)
    {
      // A right swipe moves one index forward and a left swipe one back: from index 3, right asks
      // for 4 and left asks for 2.
      public void onSwipeRight()
      {
        launch(activityIndex + 1);
      }
      public void onSwipeLeft()
      {
        launch(activityIndex - 1);
      }

      private void launch(int index)
      {
        try
        {
          // The travel lock state is passed along, and this screen finishes only when a launch is
          // reported, so a false result leaves the user here.
          boolean launched = WorkflowAgent.launchActivityByIndex(index, CloudAccountActivity.this, bcmAgent.isTravelLockAndEngaged());
          if (launched)
            finish();
        }
        catch (Exception e)
        {
          // Failures are swallowed, so a bad swipe never closes the screen; the log is written
          // only when debug is set.
          if (debug) Log.e(TAG, "exception", e);
        }
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    alarmAgent.unregisterAlarmMessageReceiver(this);
    alarmAgent.unregisterHvacScheduleOnReceiver(this);
  }

  @Override
  public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data)
  {
    // Notifications are dropped while another screen is current.
    if (this != currentActivity) return;

    switch (deviceType)
    {
      case 6:
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            lowPowerMessageCharger(deviceIOAddress);
          }
        });
        break;

      case 10:
        // Only when data[1] equals 1 is the fault shown and forwarded.
        if (data[1] == 1)
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              waterHeaterFaultCharger();
              bcmAgent.sendOEAlarmNotification(10, data);
            }
          });
        break;

      case 14:
        if (data[0] == 5)
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              generatorWarningCharger();
              bcmAgent.sendOEAlarmNotification(14, data);
            }
          });
        break;

      case 12:
        // Only address 1 is handled: bytes data[0] to data[3] go to alarmMessageCharger with
        // positions 1 to 4, then the whole array is forwarded.
        if (deviceIOAddress == 1)
        {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              alarmMessageCharger(data[0], 1);
              alarmMessageCharger(data[1], 2);
              alarmMessageCharger(data[2], 3);
              alarmMessageCharger(data[3], 4);

              bcmAgent.sendOEAlarmNotification(12, data);
            }
          });
        }
        break;
      case 31:
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            byte[] bcmdata = bcmAgent.getNotificationData();

            opcMessageCharger();

            // A clear bit 0x01 in byte 1 closes the water heater dialog, and a clear bit 0x08
            // closes the generator dialog; each is removed from the shared map first so it cannot
            // be found again.
            if ((bcmdata[1] & 0x01) == 0)
            {
              Dialog dialog = AlarmAgent.getDialogHashMap().remove(getString(R.string.water_heater_fault_dialog));
              if (dialog != null)
                dialog.dismiss();
            }

            if ((bcmdata[1] & 0x08) == 0)
            {
              Dialog dialog = AlarmAgent.getDialogHashMap().remove(getString(R.string.generator_warning_dialog));
              if (dialog != null)
                dialog.dismiss();
            }

            clockBatteryMessageCharger();

            // The redirect does not stop this runnable; the generator helpers still run after it.
            if (bcmAgent.isTravelLockAndEngaged())
              WorkflowAgent.redirectToActivity(CloudAccountActivity.this, "ID_DC_HOME");

            autoGenMessageCharger();
            checkGenMessageCharger();
            generatorFaultFirstCodeMessageCharger();
            generatorFaultSecondCodeMessageCharger();
          }
        });
        break;
    }
  }

  @Override
  public void noticeScheduleOn()
  {
    if (this != currentActivity) return;

    this.runOnUiThread(new Runnable()
    {
      public void run()
      {
        hvacScheduleOnMessageCharger();
      }
    });
  }
}
