package com.elsalia.ncspdc.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SystemResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The DC gives the switch plates their passcode and, after a floor-plan reset, their floor plan. */
@RunWith(RobolectricTestRunner.class)
public class SwitchPlateJobTest {

    /** The switch-plate download DGN to all nodes, from 0x44. */
    private static final int PASSCODE = 0x197DFF44;

    @Test
    public void passcodeAndFloorPlanGoToTheSwitchPlates() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomeScreen.open();

        // At start, with no passcode yet, the plates' passcode is off; once created it is on.
        int[] off = awaitId(bcm, PASSCODE, 0);
        assertArrayEquals(new int[] {1, 'T', 'S', '9'}, Arrays.copyOf(off, 4));
        assertEquals(3, off[4] & 0xF);
        int[] on = awaitId(bcm, PASSCODE, 1);
        assertArrayEquals(new int[] {1, 'T', 'S', '9'}, Arrays.copyOf(on, 4));
        assertEquals(2, on[4] & 0xF);

        // Settings, system reset, reset the floor plan, confirm.
        SystemResetActivity reset = Robolectric.buildActivity(SystemResetActivity.class).setup().get();
        reset.findViewById(R.id.title_floorplan).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button2).performClick();

        // The plate (address 0x83, index 1) gets its floor plan: an announce for DGN 0x17D83, then the packets.
        BcmStandIn.Frame announce = bcm.awaitSent(0x0ECFF, 20000, 0x20);
        assertEquals(7, announce.id >>> 26);
        assertArrayEquals(new int[] {0x83, 0x7D, 0x01}, Arrays.copyOfRange(announce.data, 5, 8));
        int length = announce.data[1] | announce.data[2] << 8;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int seq = 1; seq <= announce.data[3]; seq++) {
            int[] packet = bcm.awaitSent(0x0EBFF, 5000, seq).data;
            for (int i = 1; i < 8; i++) {
                payload.write(packet[i]);
            }
        }
        byte[] got = Arrays.copyOf(payload.toByteArray(), length);
        assertEquals("ASASP", new String(got, 0, 5));
        assertEquals(1, got[6]);
        // Its entities by order: index, length, category, io, operator, names, end.
        assertEquals("\1\23\3\5\1Interior\nLights\3" + "\2\23\3\6\1Exterior\nLights\3"
                + "\3\16\11\0\1Water\nPump\3", new String(got, 7, length - 7));

        // With every plate sent, the app starts anew.
        for (long end = System.currentTimeMillis() + 10000;
                !ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The data of the n-th sent frame with this id (0 the first), waiting up to 10 s. */
    private static int[] awaitId(BcmStandIn bcm, int id, int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            int seen = 0;
            for (BcmStandIn.Frame f : bcm.sent()) {
                if (f.id == id && seen++ == n) {
                    return f.data;
                }
            }
        }
        throw new AssertionError("not sent: " + Integer.toHexString(id) + " #" + n);
    }
}
