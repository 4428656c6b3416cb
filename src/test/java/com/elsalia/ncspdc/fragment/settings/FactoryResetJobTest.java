/*
 * Checks the factory reset on the system reset page. The live floor plan is replaced with the plan
 * shipped in the assets, the configuration frames go to the BCM and the app restarts, while the
 * recovery copy stays as it was. The waiting and sequencing reuse FloorPlanResetJobTest's helpers.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SystemResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The factory floor plan from the app's assets, its configuration sent, then a restart; the recovery copy stays. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetJobTest {

    @Test
    public void factoryResetRestoresTheShippedPlanAndKeepsTheRecoveryCopy() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity page = BrightnessJobTest.openRow(R.id.settings_reset_floor_plan, SystemResetActivity.class);
        File live = new File(page.getFilesDir(), "floorplan/NCSP3FP.json");
        File recovery = new File(page.getFilesDir(), "floorplan/recovery/NCSP3FP.json");
        byte[] shipped;
        // The shipped bytes are read from the asset named by the factory_floor_plan string; they
        // are the expected result.
        try (InputStream asset = page.getAssets().open(page.getString(R.string.factory_floor_plan))) {
            shipped = readAll(asset);
        }
        // Overwriting the live plan with "{}" means a pass proves the file was rewritten.
        Files.write(live.toPath(), "{}".getBytes());
        // The recovery copy differs from the shipped plan ("Living Room" becomes "Lounge"), so a
        // reset that copied recovery would fail the first comparison.
        byte[] edited = new String(shipped, "UTF-8").replace("Living Room", "Lounge").getBytes("UTF-8");
        Files.write(recovery.toPath(), edited);

        int from = bcm.sent().size();
        FloorPlanResetJobTest.confirm(page, R.id.title_factory);
        // true means the switch plate frames are expected as well.
        FloorPlanResetJobTest.awaitConfigurationAndRestart(bcm, from, true);
        assertArrayEquals(shipped, Files.readAllBytes(live.toPath()));
        // The recovery copy must be unchanged, byte for byte.
        assertArrayEquals(edited, Files.readAllBytes(recovery.toPath()));
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 at the end of the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
