package com.elsalia.ncspdc.agent;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.elsalia.dc.PhoneAppJobTest;
import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** A generator and an HVAC schedule, set from a phone, start the generator and cool zone 1 on time. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFiringJobTest {

    @Test
    public void schedulesFireAtTheirStartTime() throws Exception {
        Activity home = HomeScreen.open().get();
        BcmStandIn bcm = Tablet.bcm();
        PhoneAppJobTest.Phone phone = PhoneAppJobTest.Phone.connect(home);
        // Zone 1 reads 80 F, so a schedule in automatic mode cools it too.
        bcm.queue(6 << 26 | 0x1FF9C << 8 | 0x85, 1, 0x75, 0x25, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);

        // The schedules start at the next minute and stop two minutes later (minutes of the day).
        Calendar now = Calendar.getInstance();
        while (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 57) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        int start = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1;
        int stop = start + 2;

        // Generator schedule: days, start, stop (4 bytes each, high first), on.
        byte[] generator = {0x10, 0x00, 0, 0, 0, 0, 0x11, 0x7F, 0, 0, (byte) (start >> 8), (byte) start,
                0, 0, (byte) (stop >> 8), (byte) stop, 1};
        phone.send(generator);
        phone.await(0x1000, 0x10);

        // HVAC schedules: zone 1 uses schedule 1; four records of id, days, start, stop, 70 F, 70 F, mode B off.
        byte[] hvac = new byte[7 + 56];
        hvac[0] = 0x10;
        hvac[6] = 0x15;
        hvac[7] = 1;
        for (int record = 0; record < 4; record++) {
            int at = 7 + 4 + record * 13;
            hvac[at] = (byte) (record + 1);
            hvac[at + 1] = 0x7F;
            hvac[at + 4] = (byte) (start >> 8);
            hvac[at + 5] = (byte) start;
            hvac[at + 8] = (byte) (stop >> 8);
            hvac[at + 9] = (byte) stop;
            hvac[at + 10] = 70;
            hvac[at + 11] = 70;
        }
        phone.send(hvac);
        phone.await(0x1000, 0x16);

        // At the start time: the BCM's generator start, and zone 1's thermostat to cool.
        assertNotNull(bcm.awaitSent(0x1FE96, 70000, 0, 2));
        assertNotNull(bcm.awaitSent(0x1FEF9, 10000, 1, 1));
    }
}
