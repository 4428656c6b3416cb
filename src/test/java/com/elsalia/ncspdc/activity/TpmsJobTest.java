package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.UUID;

/** A registered tyre sensor's BLE beacon shows as pressure and temperature at its position. */
@RunWith(RobolectricTestRunner.class)
public class TpmsJobTest {

    private static final UUID SENSOR = UUID.fromString("b54adc00-67f9-11d9-9669-0800200c9a66");
    private static final UUID SENSOR_9BIT = UUID.fromString("b54adc00-67f9-11d9-9669-0800200c9a6a");

    @Test
    public void registeredSensorBeaconShowsPressureAndTemperature() throws Exception {
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        // Sensors 0x11234 and 0x2345 at the front, as the TPMS settings screen stores them; the tablet has BLE.
        home.getSharedPreferences("TPMSSettingFile", Context.MODE_PRIVATE).edit().putString("LF", "11234")
                .putString("RF", "2345").commit();
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        TBDButton tile = HomeScreen.tile(home, "ID_DC_TPMS");
        tile.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        TPMSActivity tpms = Robolectric.buildActivity(TPMSActivity.class, open).setup().get();
        BluetoothAdapter adapter = ((BluetoothManager) tpms.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice sensor = adapter.getRemoteDevice("C0:11:22:33:44:55");
        TextView pressure = tpms.findViewById(R.id.txtTPMSLF);
        TextView temperature = tpms.findViewById(R.id.txtTPMSLFT);

        // minor: bit 15 is id bit 16, bits 8-14 the temperature (65 = 25 °C), bits 0-7 the pressure (100 = 36.25 psi).
        scan.onLeScan(sensor, -60, beacon(SENSOR, 0x1234, 0x8000 | 65 << 8 | 100));
        HomeScreen.idle();
        assertEquals(String.format(tpms.getString(R.string.tpms_psi_format), 36.25f), pressure.getText().toString());
        assertEquals(String.format(tpms.getString(R.string.tpms_temperature), "25"), temperature.getText().toString());

        // Sensor 0x01234 is not registered: nothing changes.
        scan.onLeScan(sensor, -60, beacon(SENSOR, 0x1234, 70 << 8 | 120));
        HomeScreen.idle();
        assertEquals(String.format(tpms.getString(R.string.tpms_psi_format), 36.25f), pressure.getText().toString());

        // The 9-bit layout: bit 14 is pressure bit 8 (0x110 = 98.6 psi), bits 8-13 a third of the temperature (60 = 20 °C).
        scan.onLeScan(sensor, -60, beacon(SENSOR_9BIT, 0x2345, 0x4000 | 20 << 8 | 0x10));
        HomeScreen.idle();
        assertEquals(String.format(tpms.getString(R.string.tpms_psi_format), 272 * 2.5f * 0.145f),
                ((TextView) tpms.findViewById(R.id.txtTPMSRF)).getText().toString());
        assertEquals(String.format(tpms.getString(R.string.tpms_temperature), "20"),
                ((TextView) tpms.findViewById(R.id.txtTPMSRFT)).getText().toString());
    }

    /** A scan record: flags, then an iBeacon manufacturer field with the sensor's UUID, major and minor. */
    private static byte[] beacon(UUID uuid, int major, int minor) {
        byte[] record = new byte[30];
        ByteBuffer.wrap(record).put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5);
        return record;
    }
}
