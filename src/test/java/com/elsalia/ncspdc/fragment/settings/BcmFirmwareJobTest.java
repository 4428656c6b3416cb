package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elsalia.background.BackUpdate;
import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The BCM version, and a firmware update from the USB stick over CAN, step by step with the BCM. */
@RunWith(RobolectricTestRunner.class)
public class BcmFirmwareJobTest {

    private static final int FW_COMMAND = 0x1FE8E;
    static final int FW_DATA = 0x1FE8D;
    /** The BCM's download status, priority 6 from address 0x80. */
    static final int FW_STATUS = 6 << 26 | 0x1FE8F << 8 | 0x80;

    private final AppUsbUpdateJobTest.UsbStick stick = new AppUsbUpdateJobTest.UsbStick();

    @After
    public void unplug() {
        stick.unplug();
    }

    @Test
    public void showsTheVersionThenSendsTheNewestFirmwareFromTheStick() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        int from = bcm.sent().size();
        page.findViewById(R.id.bcm).performClick();
        HomeScreen.idle();
        View screen = page.getSupportFragmentManager().findFragmentByTag("SoftwareBCM").getView();
        TextView version = screen.findViewById(R.id.version);

        // The page asks for the generic configuration status; the BCM's answer is its version.
        from = awaitAfter(bcm, from, 0x0EAFF, 0xD8, 0xFE, 0x01);
        bcm.queue(6 << 26 | 0x1FED8 << 8 | 0x80, 0, 0, 0, 0, 1, 4, 2, 0xFF);
        String expected = page.getString(R.string.bcm_version_format, "1.4.2");
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(version.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertEquals(expected, version.getText().toString());

        byte[] firmware = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        stick.put("ncspbcmv1.2.0.bin", new byte[8]);
        stick.put("ncspbcmv1.10.0.bin", firmware);
        // Older than 1.10.0, though its digits run together (1910) are more than 1100.
        stick.put("ncspbcmv1.9.10.bin", new byte[8]);
        screen.findViewById(R.id.button_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();

        // Erase, then the partition status, then the file in 8-byte chunks, each acknowledged.
        from = eraseToFirstChunk(bcm, from);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, bcm.sent().get(from - 1).data);
        bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);
        from = awaitAfter(bcm, from, FW_DATA);
        assertArrayEquals(new int[] {9, 10}, Arrays.copyOf(bcm.sent().get(from - 1).data, 2));
        bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);

        // The checksum: length 10 and the byte sum 55; then flashing.
        from = awaitAfter(bcm, from, FW_COMMAND, 35, 10, 0, 0, 55);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.class, progress.getClass());
        bcm.queue(FW_STATUS, 0x23, 0, 0, 0, 0, 0, 0, 0);
        from = awaitAfter(bcm, from, FW_COMMAND, 0x30);
        bcm.queue(FW_STATUS, 0x30, 0, 0, 0, 0, 0, 0, 0);

        // The page takes the success without holding the UI thread for the 5 s to the version request.
        HomeScreen.waitFor(() -> BackUpdate.getInstance().getState() == 6);
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(-1, BackUpdate.getInstance().getState());
        assertTrue(System.currentTimeMillis() - start < 4000);

        // Done: the progress closes and the page asks the BCM for its new version.
        end = System.currentTimeMillis() + 10000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        assertFalse(progress.isShowing());
        awaitAfter(bcm, from, 0x0EAFF, 0xD8, 0xFE, 0x01);

        // The finished transfer's 10 s watch is over: the update does not turn to failed later.
        Thread.sleep(11000);
        assertEquals(-1, BackUpdate.getInstance().getState());
    }

    @Test
    public void aTransferTheBcmStopsAcknowledgingFailsWithoutTheChecksum() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        int from = bcm.sent().size();
        page.findViewById(R.id.bcm).performClick();
        HomeScreen.idle();
        View screen = page.getSupportFragmentManager().findFragmentByTag("SoftwareBCM").getView();
        stick.put("ncspbcmv1.10.0.bin", new byte[16]);
        screen.findViewById(R.id.button_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        eraseToFirstChunk(bcm, from);

        // No chunk is acknowledged: 10 s on, the transfer is cancelled and the page shows the failure.
        long end = System.currentTimeMillis() + 15000;
        while (BackUpdate.getInstance().getState() != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        assertEquals(page.getString(R.string.update_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString());
        assertNull(bcm.awaitSent(FW_COMMAND, 1000, 35));
    }

    /** Erase, then the partition status, both answered; returns the count up to and with the first chunk. */
    static int eraseToFirstChunk(BcmStandIn bcm, int from) throws InterruptedException {
        from = awaitAfter(bcm, from, FW_COMMAND, 0x10);
        bcm.queue(FW_STATUS, 0x10, 0, 0, 0, 0, 0, 0, 0);
        from = awaitAfter(bcm, from, FW_COMMAND, 0x20);
        bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);
        return awaitAfter(bcm, from, FW_DATA);
    }

    /** The checksum, then flashing, both answered; returns the count up to and with the flash command. */
    static int checksumThenFlash(BcmStandIn bcm, int from) throws InterruptedException {
        from = awaitAfter(bcm, from, FW_COMMAND, 35);
        bcm.queue(FW_STATUS, 0x23, 0, 0, 0, 0, 0, 0, 0);
        from = awaitAfter(bcm, from, FW_COMMAND, 0x30);
        bcm.queue(FW_STATUS, 0x30, 0, 0, 0, 0, 0, 0, 0);
        return from;
    }

    /** Waits for a frame sent after the first `from` ones; returns the count up to and with it. */
    static int awaitAfter(BcmStandIn bcm, int from, int dgn, int... prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<BcmStandIn.Frame> sent = bcm.sent();
            for (int i = from; i < sent.size(); i++) {
                int[] data = sent.get(i).data;
                if (sent.get(i).dgn() == dgn && data.length >= prefix.length
                        && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix)) {
                    return i + 1;
                }
            }
            Thread.sleep(20);
            HomeScreen.idle();
        }
        throw new AssertionError("no frame on " + Integer.toHexString(dgn) + " " + Arrays.toString(prefix));
    }
}
