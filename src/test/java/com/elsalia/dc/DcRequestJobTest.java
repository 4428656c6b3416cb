package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.elsalia.host.Tablet;
import com.elsalia.host.cloud.CloudStandIn;
import com.elsalia.ncspdc.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A phone's requests to the DC itself (type 0x1000) are answered on its channel. */
@RunWith(RobolectricTestRunner.class)
public class DcRequestJobTest {

    private static final String MAIL = "demo-phone@mail.example";

    @Test
    public void dcAnswersMacAccountLoginScheduleAndFloorPlanRequests() throws Exception {
        CloudStandIn.start(new File("target/cloud"));
        Activity home = HomeScreen.open().get();
        CloudDevice.HOSTURL = "https://localhost:" + CloudStandIn.REST_PORT + "/";
        PhoneAppJobTest.Phone phone = PhoneAppJobTest.Phone.connect(home);

        // The DC's id, its Bluetooth address; each request is acknowledged (0x60) first.
        phone.send(request(0x01));
        phone.await(0x1000, 0x60);
        assertEquals(Tablet.BLUETOOTH_ADDRESS, new String(data(phone.await(0x1000, 0x01))));

        // The cloud account is stored, then the DC logs in with it and out again.
        phone.send(request(0x02, MAIL.getBytes()));
        phone.await(0x1000, 0x02);
        phone.send(request(0x03, "YOUR_PASSWORD".getBytes()));
        phone.await(0x1000, 0x03);
        assertEquals(MAIL, home.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE).getString("CloudAccount", ""));
        CloudDevice cloud = DCCenter.getInstance().getClientControl().getmCloud();
        phone.send(request(0x04));
        phone.await(0x1000, 0x04);
        awaitLogin(cloud, "Connected");
        phone.send(request(0x05));
        phone.await(0x1000, 0x05);
        awaitLogin(cloud, "Disconnected");

        // The generator schedule: 07:30 to 09:00, off; read back as set, all days.
        byte[] schedule = {0x7F, 0, 0, 450 >> 8, (byte) 450, 0, 0, 540 >> 8, (byte) 540, 0};
        phone.send(request(0x11, schedule));
        assertArrayEquals(schedule, data(phone.await(0x1000, 0x10)));
        phone.send(request(0x10));
        assertArrayEquals(schedule, data(phone.await(0x1000, 0x10)));

        // The floor plan: the first 800 bytes, the rest as the phone asks to go on (0x31).
        phone.send(request(0x21));
        byte[] first = phone.await(0x1000, 0x30);
        ByteArrayOutputStream plan = new ByteArrayOutputStream();
        plan.write(first, 11, first.length - 11);
        phone.send(request(0x31));
        for (byte[] next = null; next == null || next[8] != 2; ) {
            next = phone.await(0x1000, 0x30);
            plan.write(next, 10, next.length - 10);
        }
        byte[] recovery = Files.readAllBytes(new File(home.getFilesDir(), "floorplan/recovery/NCSP3FP.json").toPath());
        assertArrayEquals(recovery, plan.toByteArray());
    }

    /** type 0x1000, host 0, io 0, the operation, its data. */
    private static byte[] request(int operation, byte... data) {
        byte[] b = Arrays.copyOf(new byte[] {0x10, 0, 0, 0, 0, 0, (byte) operation}, 7 + data.length);
        System.arraycopy(data, 0, b, 7, data.length);
        return b;
    }

    private static byte[] data(byte[] frame) {
        return Arrays.copyOfRange(frame, 7, frame.length);
    }

    private static void awaitLogin(CloudDevice cloud, String state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000;
                !cloud.getloginState().equals(state) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(state, cloud.getloginState());
    }
}
