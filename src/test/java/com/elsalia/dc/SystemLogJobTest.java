package com.elsalia.dc;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** What passes between the DC, the BCM and the clients is logged to storage, 100 lines at a time. */
@RunWith(RobolectricTestRunner.class)
public class SystemLogJobTest {

    @Test
    public void bcmStatusesAreWrittenToTheLogFile() throws Exception {
        HomeScreen.open();
        BcmStandIn bcm = Tablet.bcm();

        // Tank 1 goes up and down: 100 changes.
        for (int i = 0; i < 100; i++) {
            bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x80, 1, 1 + i % 2, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        }
        File log = new File(Environment.getExternalStorageDirectory(), "log_0.txt");
        String text = "";
        for (long end = System.currentTimeMillis() + 20000;
                !text.contains("BCM 0005008000010") && System.currentTimeMillis() < end; Thread.sleep(100)) {
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // A line: date, time, direction, where from, the status in hex (type 5, BCM 0x80, io 1).
        assertTrue(text, text.matches("(?s).*\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d S BCM 0005008000010.*"));
    }
}
