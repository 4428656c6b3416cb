package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The BCM's alarms and notifications shown as dialogs, their dismissal acknowledged to the BCM. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {

    private static final int FROM_BCM = 6 << 26 | 0x80;
    private static final int NOTIFICATIONS = FROM_BCM | 0x1FE95 << 8;
    private static final int DIGITAL_INPUT = FROM_BCM | 0x1FFB8 << 8;

    @Test
    public void alarmsShowAsDialogsAndDismissIsAcknowledged() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();

        // The smoke alarm input (io 1, bit 4), on before the BCM's first notification status, shows
        // the floor plan's message for alarm 1 only.
        bcm.queue(DIGITAL_INPUT, 0x01, 0x10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertNotNull(awaitDialog("Smoke alarm tripped."));
        assertNull(shownDialog("LP gas detected."));

        // Over-current (notification byte 1, bit 5): Dismiss acknowledges with that bit cleared.
        bcm.queue(NOTIFICATIONS, 0xFF, 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00);
        Dialog overCurrent = awaitDialog(home.getString(R.string.high_current));
        overCurrent.findViewById(R.id.button1).performClick();
        assertFalse(overCurrent.isShowing());
        assertNotNull(bcm.awaitSent(0x1FE94, 10000, 0x00, 0xFF, 0x00, 0xFF));

        // A generator fault code (byte 5) is named; Dismiss acknowledges it with 0 at that byte.
        bcm.queue(NOTIFICATIONS, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00);
        Dialog fault = awaitDialog(home.getString(R.string.generator_fault_message_low_oil_pressure));
        fault.findViewById(R.id.button1).performClick();
        assertNotNull(bcm.awaitSent(0x1FE94, 10000, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00));
    }

    private static Dialog awaitDialog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog;
        while ((dialog = shownDialog(text)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertNotNull("no dialog: " + text, dialog);
        return dialog;
    }

    private static Dialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView description = dialog.findViewById(R.id.description);
            if (dialog.isShowing() && description != null && text.contentEquals(description.getText())) {
                return dialog;
            }
        }
        return null;
    }
}
