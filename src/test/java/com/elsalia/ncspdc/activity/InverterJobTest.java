/*
 * Opens the inverter screen from its home tile and feeds it CAN frames until it shows readings.
 * Each frame id packs priority 6 from bit 26 up, the DGN shifted left by 8, and BCM as the low
 * byte. The screen takes only one report of each kind per 2 s, so the loop re-queues the whole set
 * every half second. It stops once allShown sees every tracked field filled, or after 10 s, and
 * the assertions then check the decoded text.
 */
package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The inverter screen, from its home button, shows the transfer switch, inverter and charger readings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class InverterJobTest {

    /**
     * Source address placed in the low byte of every queued frame id.
     */
    private static final int BCM = 0x80;

    @Test
    public void inverterScreenShowsTransferSwitchInverterAndChargerReadings() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        home.findViewById(android.R.id.content).findViewWithTag("ID_INVERTER_CATEGORY").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(InverterActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(InverterActivity.class, started).setup().get();
        // Before any frame arrives the fields read -.-, and allShown relies on that placeholder.
        assertEquals("Voltage: -.-  V", text(screen, R.id.ac_load_voltage));

        // 0.05 V and 0.05 A (from -1600 A) a bit, 1/128 Hz a bit, little-endian: 120 V = 0x0960,
        // 5 A = 0x7D64, 60 Hz = 0x1E00; 13.6 V = 0x0110, 10 A = 0x7DC8. The ATS reports as instance 9.
        // The devices report every half second; the app takes one report of each kind per 2 s.
        long end = System.currentTimeMillis() + 10000;
        while (!allShown(screen) && System.currentTimeMillis() < end) {
            // Payload starts with the instance byte. Then voltage 0x60,0x09 = 2400 × 0.05 = 120.0
            // V, current 0x64,0x7D = 32100 × 0.05 − 1600 = 5.0 A, and frequency 0x00,0x1E = 7680 /
            // 128 = 60.0 Hz. The next two frames reuse this layout with instance 1.
            bcm.queue(6 << 26 | 0x1FFAD << 8 | BCM, 9, 0x60, 0x09, 0x64, 0x7D, 0x00, 0x1E, 0xFF);
            bcm.queue(6 << 26 | 0x1FFD7 << 8 | BCM, 1, 0x60, 0x09, 0x64, 0x7D, 0x00, 0x1E, 0xFF);
            bcm.queue(6 << 26 | 0x1FFCA << 8 | BCM, 1, 0x60, 0x09, 0x64, 0x7D, 0x00, 0x1E, 0xFF);
            // Charger frame: 0x10,0x01 = 272 × 0.05 = 13.6 V and 0xC8,0x7D = 32200 × 0.05 − 1600 =
            // 10.0 A, with the last three bytes 0xFF.
            bcm.queue(6 << 26 | 0x1FFC7 << 8 | BCM, 1, 0x10, 0x01, 0xC8, 0x7D, 0xFF, 0xFF, 0xFF);
            Thread.sleep(500);
            HomeScreen.idle();
        }
        for (int id : new int[] {R.id.transfer_voltage, R.id.ac_load_voltage, R.id.ac_input_voltage}) {
            assertEquals("Voltage: 120.0 V", text(screen, id));
        }
        for (int id : new int[] {R.id.transfer_current, R.id.ac_load_current, R.id.ac_input_current}) {
            assertEquals("Current: 5.0  A", text(screen, id));
        }
        for (int id : new int[] {R.id.transfer_frequency, R.id.ac_load_frequency, R.id.ac_input_frequency}) {
            assertEquals("Frequency: 60.0 Hz", text(screen, id));
        }
        assertEquals("Voltage: 13.6 V", text(screen, R.id.battery_charge_voltage));
        assertEquals("Current: 10.0  A", text(screen, R.id.battery_charge_current));
    }

    /**
     * Checks one field per frame kind, the three frequencies and the charge current, so the loop
     * stops once each of them has left the -.- placeholder.
     */
    private static boolean allShown(Activity screen) {
        for (int id : new int[] {R.id.transfer_frequency, R.id.ac_load_frequency, R.id.ac_input_frequency,
                R.id.battery_charge_current}) {
            if (text(screen, id).contains("-.-")) {
                return false;
            }
        }
        return true;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
