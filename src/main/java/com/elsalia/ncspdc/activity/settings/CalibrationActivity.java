/*
 * Hosts the system calibration settings fragment and turns alarm and HVAC schedule notifications
 * from the device status layer into on-screen messages. onCreate builds the alarm agent and
 * installs the fragment. onStart registers this activity as an alarm and schedule receiver, and
 * onDestroy unregisters it. Each callback first checks that this activity is the current one, then
 * posts its work with runOnUiThread so the message helpers always run on the UI thread.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.SystemCalibrationFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

/**
 * Activity of system calibration setting
 */
public class CalibrationActivity extends DecorActivity implements
    DeviceStatusRecord.AlarmMessageReceiver,
    DeviceStatusRecord.HvacScheduleStatusReceiver
{
  private final String TAG = "SystemCalibration";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The agent must exist before onStart registers this activity with it.
    alarmAgent = new AlarmAgent();
    Fragment fragment = new SystemCalibrationFragment();
    replaceFragment(fragment, "SystemBrightness");
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    alarmAgent.registerAlarmMessageReceiver(this);
    alarmAgent.registerHvacScheduleOnReceiver(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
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
    // Notifications are dropped while another screen is current, so only the foreground activity
    // shows an alarm.
    if (this != currentActivity) return;

    // Any device type without a case is ignored; each case reads only the bytes of data it needs,
    // so data must hold at least that many, such as four bytes for type 12.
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
        // Only when data[1] equals 1 is the fault shown and forwarded; any other value does
        // nothing here.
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
        // positions 1 to 4, then the whole array is forwarded once.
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
            // Byte 1 of the latest notification data carries the flags tested below; a clear bit
            // closes the matching dialog.
            byte[] bcmdata = bcmAgent.getNotificationData();

            opcMessageCharger();

            // Removing the dialog from the shared map before dismissing it keeps later lookups
            // from finding a closed dialog; for example bcmdata[1] = 0x08 closes this dialog but
            // keeps the generator one.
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

            // The redirect does not stop this runnable, so the generator helpers below still run
            // after it.
            if (bcmAgent.isTravelLockAndEngaged())
              WorkflowAgent.redirectToActivity(CalibrationActivity.this, "ID_DC_HOME");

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
    // Same foreground check as onReceive, so a background activity shows no schedule message.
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
