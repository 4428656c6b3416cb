/*
 * Shows live tyre pressure and temperature for up to twelve wheel positions by decoding BLE
 * iBeacon advertisements, and also reacts to alarm and HVAC-schedule notifications. onCreate loads
 * the position-to-sensor-ID map, starts a BLE scan whose callback feeds updateIbeaconData, and
 * starts a BleMonitor thread. updateIbeaconData matches each beacon to a configured position,
 * records it in bleDevices and writes the decoded values to that position's views via tpmsOutput.
 * Every 20 seconds BleMonitor takes and clears bleDevices, and tpmsContactMonitor greys out any
 * position that had a reading but went unreported in that window.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.dc.BLEControl;
import com.elsalia.dc.BLEListener;
import com.elsalia.dc.iBeaconClass;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.TPMSAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.listener.SwipeTouchListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TPMSActivity extends DecorActivity implements DeviceStatusRecord.AlarmMessageReceiver,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String         TAG                = "TPMSActivity";
    /**
     * Position keys reported since BleMonitor's last sweep, each mapped to the reporting device;
     * guarded by synchronizing on the map itself because the scan callback and the monitor thread
     * both touch it.
     */
    private HashMap<String, BluetoothDevice> bleDevices;
    private BLEListener          mListener;
    /**
     * True only when BLE initialised, so onDestroy stops the scan only when one was started.
     */
    private boolean              initBle            = false;
    private BleMonitor           monitor;

    /**
     * Position of this screen in the swipe sequence, taken from the launching intent and
     * defaulting to 0.
     */
    private int                  activityIndex;
    /**
     * Read-only view of position key (for example "LF") to the sensor ID as a hex string; an empty
     * string means no sensor is configured there.
     */
    private Map<String, String>  mvTPMSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpms);

        // Only AddDevice acts: scan records that do not parse as an iBeacon give null and are
        // dropped, the rest go to updateIbeaconData.
        mListener = new BLEListener() {
            @Override
            public void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
                iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(
                        device, rssi, scanRecord);
                if (ibeacon == null)
                    return;
                updateIbeaconData(ibeacon, device);
            }

            @Override
            public void DeviceConnected() {
            }

            @Override
            public void DeviceDisConnected() {
            }

            @Override
            public void ServiceDiscovered() {
            }

            @Override
            public void Notification(byte[] byNotify) {
            }
        };
        // Must run before scanning starts, because the scan callback iterates mvTPMSID and would
        // fail on a null map.
        loadTPMSSeting();
        BLEControl bleControl = BLEControl.getInstance();

        // scanLeDevice and its stop in onDestroy depend on this result; without BLE only
        // a toast is shown.
        initBle = bleControl.init(this);
        if (initBle) {
            bleControl.setListener(mListener);
            bleControl.scanLeDevice(true);
        } else {
            Toast.makeText(this,
                           getString(R.string.no_ble),
                           Toast.LENGTH_SHORT).show();
        }
        activityIndex = getIntent().getIntExtra("ACTIVITY_INDEX", 0);
        // Swiping the title area moves one screen along the sequence: right goes to index + 1,
        // left to index - 1.
        findViewById(R.id.title_area).setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                launch(activityIndex + 1);
            }

            @Override
            public void onSwipeLeft() {
                launch(activityIndex - 1);
            }

            // Finishes this activity only when WorkflowAgent reports a launch; any exception is
            // swallowed and logged only in debug builds, so a failed swipe leaves the screen as it
            // is.
            private void launch(int index) {
                try {
                    boolean result = WorkflowAgent.launchActivityByIndex(index,
                            TPMSActivity.this,
                            bcmAgent.isTravelLockAndEngaged());
                    if (result) {
                        finish();
                    }
                } catch (Exception e) {
                    if (debug) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
        });
        // BleMonitor locks on this map, so it has to exist before the monitor thread is started on
        // the next lines.
        bleDevices = new HashMap<String, BluetoothDevice>();
        monitor = new BleMonitor();
        monitor.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so alarm and schedule callbacks reach this
        // screen only while it is visible.
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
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
        // Stops the monitor loop; the thread exits only after its current 20-second sleep ends.
        monitor.setFlag(false);
        if (initBle) {
            BLEControl bleControl = BLEControl.getInstance();
            bleControl.scanLeDevice(false);
        }
    }

    private void loadTPMSSeting() {
        dcPreferenceAgent.loadTPMSSeting(this);
        // The preference load must come first so that TPMSAgent returns the stored IDs.
        mvTPMSID = Collections.unmodifiableMap(TPMSAgent.getTpmsIdMap());
    }

    /**
     * Matches one beacon against each configured position, and for every match records the
     * position as seen and shows its decoded pressure and temperature.
     */
    private void updateIbeaconData(final iBeaconClass.iBeacon beacon,
            final BluetoothDevice device) {
        String uuid = beacon.proximityUuid;
        // Beacons with any proximity UUID other than these three are ignored; the UUID also
        // selects the decoding branch below.
        if (!("b54adc00-67f9-11d9-9669-0800200c9a66".equals(uuid)
                    || "b54adc00-67f9-11d9-9669-0800200c9a6a".equals(uuid)
                    || "b54adc00-67f9-11d9-9669-0800200c9a67".equals(uuid))) {
            return;
        }

        for (String key : mvTPMSID.keySet()) {
            String strTPMSID = mvTPMSID.get(key);
            // Positions with no configured sensor are skipped.
            if ("".equals(strTPMSID))
                continue;
            // If the stored ID is not valid hex, the parse fails, nTPMSID stays 0 and only a
            // beacon whose computed ID is 0 matches.
            int nTPMSID = 0;
            try {
                nTPMSID = Integer.parseInt(strTPMSID, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sensor ID is the major value with bit 15 of minor moved to bit 16; for example
            // minor 0x8123 and major 0x1234 give 0x10000 + 0x1234 = 0x11234.
            int nID = ((beacon.minor & 0x8000) << 1) + beacon.major;
            if (nID != nTPMSID)
                continue;
            // Marks this position as heard in the current window, which keeps BleMonitor from
            // resetting it on the next sweep.
            synchronized (bleDevices) {
                if(false==bleDevices.containsKey(device.getAddress())){
                    bleDevices.put(key, device);
                }
            }
            float fPressure = 0;
            int nTemperture = 0;
            // Pressure takes the low byte of minor plus bit 14 moved to bit 8, and temperature
            // takes bits 8 to 13; for minor 0x4A37 that gives pressure 0x37 | 0x100 = 311 and
            // temperature 0x0A = 10, tripled here to 30.
            if (uuid.equals("b54adc00-67f9-11d9-9669-0800200c9a6a")) {
                fPressure = ((beacon.minor & 0xFF) | (beacon.minor >> 6) & 0x100);
                nTemperture = (beacon.minor >> 8) & 0x3F;
                nTemperture *= 3;
            } else if (uuid.equals("b54adc00-67f9-11d9-9669-0800200c9a67")) {
                fPressure = ((beacon.minor & 0xFF) | (beacon.minor >> 6) & 0x100);
                nTemperture = (beacon.minor >> 8) & 0x3F;
                nTemperture *= 2;
            } else if (uuid.equals("b54adc00-67f9-11d9-9669-0800200c9a66")) {
                // This variant uses only the low byte for pressure and seven bits for temperature,
                // so the raw values 0x7E and 0x7F that tpmsOutput shows in red can only arise
                // here.
                fPressure = (beacon.minor & 0xFF);
                nTemperture = (beacon.minor >> 8) & 0x7F;
            }
            // Both factors are applied to every variant; the raw 311 from the example above
            // becomes 311 × 2.5 × 0.145 ≈ 112.74.
            fPressure *= 2.5;
            fPressure *= 0.145F;
            tpmsOutput(key, fPressure, nTemperture, false);
        }
    }
    /**
     * Alarm callback, ignored unless this activity is the current one; each handled type updates
     * alarm UI on the UI thread.
     */
    @Override
    public void onReceive(final int type, final int address, final byte[] data) {
        if (this != currentActivity) {
            return;
        }

        switch (type) {
            // Only address 1 is handled; it reads the first four bytes of data, one per alarm slot
            // 1 to 4, so data must hold at least four bytes.
            case 12: {
                switch (address) {
	                case 1: {
	                    runOnUiThread(new Runnable(){
	                        public void run() {
	                            alarmMessageCharger(data[0], 1);
	                            alarmMessageCharger(data[1], 2);
	                            alarmMessageCharger(data[2], 3);
	                            alarmMessageCharger(data[3], 4);
	                            bcmAgent.sendOEAlarmNotification(12,data);
	                        }
	                    });
	                    break;
	                }
	                default:
	                    break;
                }
                break;
            }
            case 6: {
                runOnUiThread(new Runnable(){
                    public void run() {
                        lowPowerMessageCharger(address);
                    }
                });
                break;
            }
            // Acts only when data[1] is 1; the OE notification is sent from the calling thread,
            // while the dialog is posted to the UI thread.
            case 10: {
                if (data[1] == 1) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            waterHeaterFaultCharger();
                        }
                    });
                    bcmAgent.sendOEAlarmNotification(10, data);
                }
                break;
            }
            // Acts only when data[0] is 5; here both the warning and the OE notification run on
            // the UI thread.
            case 14:{
                if (data[0] == 5) {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(14, data);
                        }
                    });
                }
                break;
            }
            // Refreshes every status-driven message from the latest notification bytes, and closes
            // dialogs whose condition bits are now clear.
            case 31:{
                runOnUiThread(new Runnable(){
                    public void run() {
                        byte[] notificationStatus = bcmAgent.getNotificationData();
                        
                        opcMessageCharger();
                        
                        // 01 is an octal literal equal to 1, so this tests bit 0; removing the
                        // dialog from the shared map also keeps it from being dismissed twice.
                        if((notificationStatus[1]&01)==0){
                            String title = getString(R.string.water_heater_fault_dialog);
                            Dialog dialog = AlarmAgent.getDialogHashMap().remove(title);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        
                        if((notificationStatus[1]&0x08)==0){
                            String title = getString(R.string.generator_warning_dialog);
                            Dialog dialog = AlarmAgent.getDialogHashMap().remove(title);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        
                        clockBatteryMessageCharger();
                        
                        // While travel lock is engaged this screen is left for the home activity,
                        // and the remaining chargers still run afterwards.
                        if (bcmAgent.isTravelLockAndEngaged()) {
                            WorkflowAgent.redirectToActivity(
                                    TPMSActivity.this,
                                    "ID_DC_HOME");
                        }
                        
                        autoGenMessageCharger();
                        checkGenMessageCharger();
                        
                        generatorFaultFirstCodeMessageCharger();
                        generatorFaultSecondCodeMessageCharger();
                    }
                });
                break;
            }
            default: {
                break;
            }
        }
    }
    
    
    /**
     * Shows the HVAC schedule message only when this activity is the current one.
     */
    @Override
    public void noticeScheduleOn() {
        if (this == currentActivity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hvacScheduleOnMessageCharger();
                }
            });
            return;
        }
    }

    /**
     * Writes pressure and temperature to the views of one position key and sets its status icon;
     * keys outside the twelve listed positions change nothing.
     */
    private void tpmsOutput(String strTag, float fValue, int temperture, boolean _isDisConnect) {
        final boolean isDisConnect = _isDisConnect;
        final String key = strTag;
        final float fPressure = fValue;
        final int nTemperture = temperture;

        TextView txtTPMSC = null;
        TextView txtTPMST = null;
        ImageView sign = null;
        if (key.equals("LF"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT);
            sign = (ImageView)findViewById(R.id.lf_sign);
        }
        else if (key.equals("RF"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT);
            sign = (ImageView)findViewById(R.id.rf_sign);
        }
        else if (key.equals("LR"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT);
            sign = (ImageView)findViewById(R.id.lr_sign);
        }
        else if (key.equals("RR"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT);
            sign = (ImageView)findViewById(R.id.rr_sign);
        }
        else if (key.equals("LF2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT2);
            sign = (ImageView)findViewById(R.id.lf2_sign);
        }
        else if (key.equals("RF2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT2);
            sign = (ImageView)findViewById(R.id.rf2_sign);
        }
        else if (key.equals("LR2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT2);
            sign = (ImageView)findViewById(R.id.lr2_sign);
        }
        else if (key.equals("RR2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT2);
            sign = (ImageView)findViewById(R.id.rr2_sign);
        }
        else if (key.equals("LF3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT3);
            sign = (ImageView)findViewById(R.id.lf3_sign);
        }
        else if (key.equals("RF3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT3);
            sign = (ImageView)findViewById(R.id.rf3_sign);
        }
        else if (key.equals("LR3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT3);
            sign = (ImageView)findViewById(R.id.lr3_sign);
        }
        else if (key.equals("RR3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT3);
            sign = (ImageView)findViewById(R.id.rr3_sign);
        }
        // Requires both text views; the icon view is looked up in the same branch as they are.
        if (txtTPMSC != null && txtTPMST != null) {
            // These tags are what tpmsContactMonitor checks to tell that a position has been shown
            // a reading and may need resetting.
            txtTPMSC.setTag(fPressure);
            txtTPMST.setTag(nTemperture);

            txtTPMSC.setText(String.format(getString(R.string.tpms_psi_format), fPressure));
            int nT = nTemperture;
            int id = R.drawable.tpms_gray;
            // Raw temperatures 0x7F or 0x7E give a red icon and leave the temperature text and
            // colour unchanged, whatever the disconnect flag says.
            if (nTemperture == 0x7F || nTemperture == 0x7E) {
                id = R.drawable.tpms_red;
            } else {
                if(isDisConnect)
                    id = R.drawable.tpms_gray;
                else
                    id = R.drawable.tpms_green;
                // The displayed value is the raw value minus 40: a raw 30 shows as -10, and the
                // reset value 0x28 (40) shows as 0.
                nT = nTemperture - 40;
                txtTPMST.setText(String.format(getString(R.string.tpms_temperature),String.valueOf(nT)));
                // Displayed values of 30 or more are drawn in red, all others in white.
                if (nT >= 30)
                    txtTPMST.setTextColor(0xFFFF0000);
                else
                    txtTPMST.setTextColor(0xFFFFFFFF);
            }
            sign.setImageResource(id);
        }
    }

    /**
     * Resets a position that has shown a reading but is absent from the set of positions heard in
     * the last window.
     */
    private void tpmsContactMonitor(String strTag, Set<String> con)
    {
        final Set<String> set = con;
        final String key = strTag;
        TextView txtTPMSC = null;
        TextView txtTPMST = null;
        if (key.equals("LF"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT);
        }
        else if (key.equals("RF"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT);
        }
        else if (key.equals("LR"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT);
        }
        else if (key.equals("RR"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT);
        }
        else if (key.equals("LF2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT2);
        }
        else if (key.equals("RF2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT2);
        }
        else if (key.equals("LR2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT2);
        }
        else if (key.equals("RR2"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR2);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT2);
        }
        else if (key.equals("LF3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLF3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLFT3);
        }
        else if (key.equals("RF3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRF3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRFT3);
        }
        else if (key.equals("LR3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSLR3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSLRT3);
        }
        else if (key.equals("RR3"))
        {
            txtTPMSC = (TextView) findViewById(R.id.txtTPMSRR3);
            txtTPMST = (TextView) findViewById(R.id.txtTPMSRRT3);
        }
        if (txtTPMSC != null && txtTPMST != null)
        {
            // A null tag means the position was never shown, or was reset and has not been drawn
            // again, so there is nothing to grey out.
            if (txtTPMSC.getTag() != null && txtTPMST.getTag() != null) {
                if (set.size() == 0 || set.contains(key) == false) {
                    txtTPMSC.setTag(null);
                    txtTPMST.setTag(null);
                    // Tags are cleared at once and the view is redrawn on the UI thread with
                    // pressure 0, raw temperature 0x28 (shown as 0) and a grey icon; tpmsOutput
                    // sets the tags again, so a sensor that stays silent is reset on every sweep.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            float fPressure = 0.0f;
                            int nTemperture = 0x28;
                            tpmsOutput(key, fPressure, nTemperture, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Background sweep that runs every 20 seconds until setFlag(false) is called.
     */
    class BleMonitor extends Thread {
        private volatile boolean flag  = true;
        @Override
        public void run()
        {
            BluetoothAdapter.getDefaultAdapter();
            while(flag){
                try {
                    // An interrupt only ends this sleep early; the loop continues while flag is
                    // true.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Set<String> set;
                // Copies and clears the map in one locked step, so reports that arrive during the
                // checks count toward the next window.
                synchronized (bleDevices) {
                    set = new TreeSet<String>(bleDevices.keySet());
                    bleDevices.clear();
                }
                // Checks every position, using the same snapshot for all twelve.
                tpmsContactMonitor("LF", set);
                tpmsContactMonitor("RF", set);
                tpmsContactMonitor("LR", set);
                tpmsContactMonitor("RR", set);
                tpmsContactMonitor("LF2", set);
                tpmsContactMonitor("RF2", set);
                tpmsContactMonitor("LR2", set);
                tpmsContactMonitor("RR2", set);
                tpmsContactMonitor("LF3", set);
                tpmsContactMonitor("RF3", set);
                tpmsContactMonitor("LR3", set);
                tpmsContactMonitor("RR3", set);
            }
        }

        /**
         * Written from onDestroy on the main thread; flag is volatile so the loop sees the change.
         */
        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

}
