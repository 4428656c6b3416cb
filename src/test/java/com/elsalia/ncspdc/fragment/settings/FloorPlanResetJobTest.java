/*
 * Checks the floor plan reset, which copies the recovery plan over the live one, sends the
 * configuration to the BCM and the switch plate, and restarts the app. It first moves the recovery
 * copy aside to get the failure message, then puts it back for a successful run. The static
 * helpers confirm, awaitText and awaitConfigurationAndRestart are also used by
 * FactoryResetJobTest.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SystemResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** The floor plan back to its recovery copy, its configuration sent to the BCM and switch plate, then a restart. */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanResetJobTest {

    @Test
    public void resetCopiesTheRecoveryPlanConfiguresTheBusAndRestarts() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity page = BrightnessJobTest.openRow(R.id.settings_reset_floor_plan, SystemResetActivity.class);
        File live = new File(page.getFilesDir(), "floorplan/NCSP3FP.json");
        File recovery = new File(page.getFilesDir(), "floorplan/recovery/NCSP3FP.json");
        // The recovery file is moved to this name so the reset finds no copy.
        File aside = new File(page.getFilesDir(), "aside.json");
        // The recovery bytes, kept to compare with the live file after the reset.
        byte[] saved = Files.readAllBytes(recovery.toPath());

        // With no recovery copy the reset fails and says so.
        assertTrue(recovery.renameTo(aside));
        Dialog dialog = confirm(page, R.id.title_floorplan);
        awaitText(dialog, page.getString(R.string.floorplan_reset_fail));
        // After the failure, button3 becomes visible in the same dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button3).getVisibility());

        assertTrue(aside.renameTo(recovery));
        // The live plan is blanked so the final comparison proves the copy happened.
        Files.write(live.toPath(), "{}".getBytes());
        int from = bcm.sent().size();
        confirm(page, R.id.title_floorplan);
        awaitConfigurationAndRestart(bcm, from, true);
        assertArrayEquals(saved, Files.readAllBytes(live.toPath()));
    }

    /** Taps a row that asks first, then its Confirm. */
    static Dialog confirm(Activity page, int row) {
        // The row opens a dialog and button2 confirms; the dialog is returned so callers can watch
        // its text.
        page.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button2).performClick();
        return dialog;
    }

    /**
     * Polls for up to 10 s, idling the main looper between 20 ms sleeps, until the description
     * equals text; the final assert reports the last text on a timeout.
     */
    static void awaitText(Dialog dialog, String text) throws InterruptedException {
        TextView description = dialog.findViewById(R.id.description);
        long end = System.currentTimeMillis() + 10000;
        while (!text.equals(description.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertEquals(text, description.getText().toString());
    }

    /**
     * The trigger configuration, 3 s later the tank configuration, then (if asked) the floor plan's
     * switch plate at 0x83 in a multi-packet transfer, then the app restarts.
     */
    static void awaitConfigurationAndRestart(BcmStandIn bcm, int from, boolean switchPlate) throws InterruptedException {
        // BcmFirmwareJobTest.awaitAfter returns the position just past the matched frame. Each
        // wait starts where the last one stopped, so the frames must come in this order.
        from = BcmFirmwareJobTest.awaitAfter(bcm, from, 0x1FE90);
        from = BcmFirmwareJobTest.awaitAfter(bcm, from, 0x1FE92);
        if (switchPlate) {
            from = BcmFirmwareJobTest.awaitAfter(bcm, from, 0x0ECFF, 0x20);
            // from − 1 is the announce frame just matched; its bytes 5 to 7 must be 0x83, 0x7D,
            // 0x01.
            int[] announce = bcm.sent().get(from - 1).data;
            assertArrayEquals(new int[] {0x83, 0x7D, 0x01}, new int[] {announce[5], announce[6], announce[7]});
            // The next frame on 0x0EBFF must carry 1 followed by the characters A, S, A, S, P.
            BcmFirmwareJobTest.awaitAfter(bcm, from, 0x0EBFF, 1, 'A', 'S', 'A', 'S', 'P');
        }
        // The restart shows up as the process being killed; this polls for it for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
