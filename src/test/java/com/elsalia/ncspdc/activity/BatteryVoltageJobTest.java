package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battery voltages from the BCM on the home page; a low house battery dims it and raises the alert. */
@RunWith(RobolectricTestRunner.class)
public class BatteryVoltageJobTest {

    /** DC source status from the BCM: instance, 20, voltage in 0.05 V, low byte first. */
    private static final int DC_SOURCE = 6 << 26 | 0x1FFFD << 8 | 0x80;

    @Test
    public void voltagesShowAndLowHouseBatteryRaisesAlertUntilItRecovers() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        ViewGroup batteries = home.findViewById(R.id.bottom_area1);
        // Value ids are the io addresses, labels io + 300.
        TextView b1 = batteries.findViewById(1);
        TextView b1Label = batteries.findViewById(301);
        TextView b2 = batteries.findViewById(2);
        assertEquals("B1", b1Label.getText().toString());

        bcm.queue(DC_SOURCE, 1, 20, 252, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        bcm.queue(DC_SOURCE, 2, 20, 220, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        await(b1, "12.6V");
        await(b2, "11.0V");
        assertTrue(b1.isEnabled());
        // The chassis battery is low under 11.9 V.
        assertFalse(b2.isEnabled());

        // The house battery is low under 10.8 V: dimmed, and its alert is shown.
        bcm.queue(DC_SOURCE, 1, 20, 200, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        await(b1, "10.0V");
        assertFalse(b1.isEnabled());
        assertFalse(b1Label.isEnabled());
        Dialog alert = AlarmAgent.getDialogHashMap().get("LOW_POWER_DIALOG_1");
        assertTrue(alert.isShowing());
        assertEquals("Battery 1 low power", ((TextView) alert.findViewById(R.id.description)).getText().toString());

        // Recovered: the alert closes.
        bcm.queue(DC_SOURCE, 1, 20, 250, 0, 0xFF, 0xFF, 0xFF, 0xFF);
        await(b1, "12.5V");
        assertTrue(b1.isEnabled());
        assertFalse(alert.isShowing());
        assertNull(AlarmAgent.getDialogHashMap().get("LOW_POWER_DIALOG_1"));
    }

    private static void await(TextView view, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000;
                !text.equals(view.getText().toString()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
