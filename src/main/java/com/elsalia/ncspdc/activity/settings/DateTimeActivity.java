/*
 * Hosts the date and time settings, keeps an open edit screen in step with clock updates, and
 * turns alarm and schedule notifications into on-screen messages. onStart registers this activity
 * with four agents (alarm, schedule, real-time clock and acknowledgement), and onDestroy
 * unregisters all of them. Clock updates reach the visible edit fragment whichever activity is
 * current. Alarm notifications run their whole switch on the UI thread and OR each helper's
 * boolean result into one flag; when any helper returns true, a synthetic touch-up event is
 * dispatched after the messages are handled.
 */
package com.elsalia.ncspdc.activity.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.settings.DateTimeEditFragment;
import com.elsalia.ncspdc.fragment.settings.DateTimeMainFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

import java.util.Calendar;

public class DateTimeActivity extends DecorActivity implements
    DeviceStatusRecord.AlarmMessageReceiver,
    DeviceStatusRecord.RTCReceiver,
    DeviceStatusRecord.AckListener,
    DeviceStatusRecord.HvacScheduleStatusReceiver
{
  private final String TAG = "SystemDateTime";
  private RealTimeClockAgent realTimeClockAgent;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Created here because onStart registers with it.
    realTimeClockAgent = new RealTimeClockAgent();
    Fragment fragment = new DateTimeMainFragment();
    replaceFragment(fragment, "DateTimeMain");
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    alarmAgent.registerAlarmMessageReceiver(this);
    alarmAgent.registerHvacScheduleOnReceiver(this);
    realTimeClockAgent.registerRTCReceiver(this);
    ackAgent.registerAckListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    alarmAgent.unregisterAlarmMessageReceiver(this);
    alarmAgent.unregisterHvacScheduleOnReceiver(this);
    realTimeClockAgent.unregisterRTCReceiver(this);
    ackAgent.unregisterAckListener(this);
  }

  @Override
  public void onRTCReceive()
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        FragmentManager fragManager = DateTimeActivity.this.getSupportFragmentManager();
        Fragment fragment = fragManager.findFragmentById(R.id.fragmentArea);

        /** visible edit fragment: pop it if its button is disabled, otherwise refresh the pickers to the current time */
        if (fragment != null && fragment.isVisible() && fragment instanceof DateTimeEditFragment)
        {
          if (!((Button) fragment.getView().findViewById(R.id.button_1)).isEnabled())
            fragManager.popBackStack();

          else
          {
            // Calendar.getInstance reads the device clock now, so the pickers show the time just
            // received; Calendar and DatePicker both count months from zero, so the month is
            // passed as is.
            DatePicker datePicker = (DatePicker) fragment.getView().findViewById(R.id.datepicker);
            TimePicker timePicker = (TimePicker) fragment.getView().findViewById(R.id.timepicker);
            Calendar calendar = Calendar.getInstance();

            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
          }
        }
      }
    });
  }

  @Override
  public void onReceive(final int deviceType, final int deviceIOAddress, final byte[] data)
  {
    // Alarm notifications are dropped while another screen is current.
    if (this != currentActivity) return;

    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Once set, |= keeps the flag true, so a later false cannot clear it; for example a true
        // from lowPowerMessageCharger alone is enough to send the touch-up.
        boolean dismiss = false;

        switch (deviceType)
        {
          case 6:
            dismiss |= lowPowerMessageCharger(deviceIOAddress);
            break;

          case 10:
            // Only when data[1] equals 1 is the fault shown and forwarded.
            if (data[1] == 1)
            {
              dismiss |= waterHeaterFaultCharger();
              bcmAgent.sendOEAlarmNotification(10, data);
            }
            break;

          case 14:
            if (data[0] == 5)
            {
              dismiss |= generatorWarningCharger();
              bcmAgent.sendOEAlarmNotification(14, data);
            }
            break;

          case 12:
            // Only address 1 is handled; each of the four bytes is checked and any true result
            // sets the flag.
            if (deviceIOAddress == 1)
            {
              dismiss |= alarmMessageCharger(data[0], 1);
              dismiss |= alarmMessageCharger(data[1], 2);
              dismiss |= alarmMessageCharger(data[2], 3);
              dismiss |= alarmMessageCharger(data[3], 4);
              bcmAgent.sendOEAlarmNotification(12, data);
            }
            break;

          case 31:
            byte[] bcmdata = bcmAgent.getNotificationData();

            dismiss |= opcMessageCharger();

            // A clear bit 0x01 in byte 1 closes the water heater dialog, and a clear bit 0x08
            // closes the generator dialog; each is removed from the shared map first.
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

            dismiss |= clockBatteryMessageCharger();

            if (bcmAgent.isTravelLockAndEngaged())
            {
              // Travel lock sets the flag whatever the helpers return, and the helpers below still
              // run after the redirect.
              dismiss = true;
              WorkflowAgent.redirectToActivity(DateTimeActivity.this, "ID_DC_HOME");
            }

            dismiss |= autoGenMessageCharger();
            dismiss |= checkGenMessageCharger();
            dismiss |= generatorFaultFirstCodeMessageCharger();
            dismiss |= generatorFaultSecondCodeMessageCharger();
            break;
        }

        // The up event is sent only after every helper has run, so it ends a touch in progress
        // once, not once per message.
        if (dismiss)
          dispatchMotionUp();
      }
    });
  }

  @Override
  public void onReceive(final byte ackCode)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode)
    {
      // When the edit fragment is in the fragment area, this key returns to the previous entry on
      // the back stack and consumes the event; unlike onRTCReceive, visibility is not checked
      // here.
      case 189:
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentArea);

        if (fragment != null && fragment instanceof DateTimeEditFragment)
        {
          fragmentManager.popBackStack();
          return true;
        }

        return super.onKeyDown(keyCode, event);

      default:
        return super.onKeyDown(keyCode, event);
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
        // The touch-up is sent before the schedule message appears, ending any touch in progress.
        dispatchMotionUp();
        hvacScheduleOnMessageCharger();
      }
    });
  }

  private void dispatchMotionUp()
  {
    // Down time and event time are both now, and the up event is at position 0,0 with no meta
    // keys.
    final MotionEvent touchUpEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
    dispatchTouchEvent(touchUpEvent);
  }
}
