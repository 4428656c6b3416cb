/*
 * Tests CloudDevice, the DC's cloud client, with no cloud behind it. Tablet.start runs before each
 * test. The command and password tests replace DCCenter's private mEquip by reflection with an
 * EquipControl that records each SendData it receives, so the writes a cloud command produces can
 * be checked field by field. The OTA test serves an index and a file from a loopback HttpServer
 * and watches the OTAListener callbacks.
 */
package com.elsalia.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsalia.common.SendData;
import com.elsalia.dc.CloudDevice;
import com.elsalia.dc.DCCenter;
import com.elsalia.dc.EquipControl;
import com.elsalia.dc.OTAListener;
import com.elsalia.dc.SystemLog;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DC's cloud client without the cloud: commands in, and the OTA index and download. */
@RunWith(RobolectricTestRunner.class)
public class CloudDeviceTest {

    /**
     * Holds what the recording EquipControl receives; JUnit builds a new instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<SendData> sent = new ArrayList<SendData>();

    @Before
    public void startTablet() {
        Tablet.start();
    }

    /** DCCenter as its init leaves it, with the equipment recording what it is sent. */
    private CloudDevice cloudWithEquipment() throws Exception {
        SystemLog.init(RuntimeEnvironment.getApplication());
        // The field is private, so it is reached by reflection and replaced on the DCCenter
        // singleton; the anonymous subclass only adds each written SendData to sent.
        Field equip = DCCenter.class.getDeclaredField("mEquip");
        equip.setAccessible(true);
        equip.set(DCCenter.getInstance(), new EquipControl() {
            @Override
            public void write(SendData send) {
                sent.add(send);
            }
        });
        return new CloudDevice(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cloudCommandBecomesSendData() throws Exception {
        CloudDevice cloud = cloudWithEquipment();
        // the payload the demo programs send
        cloud.processSysCommand("{\"cmd\":[{\"opeator\":\"9\",\"ioaddress\":\"1\",\"eqaddress\":\"0\",\"type\":\"10\",\"data\":\"\"},"
                + "{\"data\":\"7525752501\",\"eqaddress\":\"0\",\"ioaddress\":\"2\",\"opeator\":\"14\",\"type\":\"17\"}],"
                + "\"command_source\":\"command-device\"}");
        // Each cmd entry becomes one write, in order: the string fields type, ioaddress and
        // opeator come out as numbers, an empty data string leaves data null, and the hex string
        // 7525752501 becomes five bytes, two hex digits per byte.
        assertEquals(2, sent.size());
        assertEquals(10, sent.get(0).type);
        assertEquals(1, sent.get(0).ioAddress);
        assertEquals(9, sent.get(0).operate);
        assertNull(sent.get(0).data);
        assertEquals(17, sent.get(1).type);
        assertEquals(2, sent.get(1).ioAddress);
        assertEquals(14, sent.get(1).operate);
        assertArrayEquals(new byte[] {0x75, 0x25, 0x75, 0x25, 0x01}, sent.get(1).data);
    }

    @Test
    public void passwordConfirmationStoresOnlyASuccess() throws Exception {
        CloudDevice cloud = cloudWithEquipment();
        // Only a reply whose ResponseCode is 0000 stores newpassword; the 0129 reply leaves the
        // old password in place, and neither reply writes to the equipment.
        cloud.setPassword("old");
        cloud.processSysCommand("{\"ResponseCode\":\"0129\",\"mail\":\"a@b.c\",\"password\":\"old\",\"newpassword\":\"new\"}");
        assertEquals("old", cloud.getPassword());
        cloud.processSysCommand("{\"ResponseCode\":\"0000\",\"mail\":\"a@b.c\",\"password\":\"old\",\"newpassword\":\"new\"}");
        assertEquals("new", cloud.getPassword());
        assertEquals(0, sent.size());
    }

    @Test
    public void otaIndexIsOfferedAndItsFileDownloaded() throws Exception {
        final byte[] firmware = "BCM firmware image".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; base is built from the port actually bound, so
        // the index's url can point back at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/index.json", exchange -> {
            byte[] body = ("[{\"type\":\"BCM FW\",\"version\":\"1.2.03\",\"url\":\"" + base + "/ncspbcm.bin\"}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/ncspbcm.bin", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(firmware);
            }
        });
        server.start();
        try {
            // OTA_INDEX is static, so it is set before the client is built and cleared in finally
            // to keep it out of later tests in this JVM.
            CloudDevice.OTA_INDEX = base + "/index.json";
            CloudDevice cloud = new CloudDevice(RuntimeEnvironment.getApplication());
            final List<String> offered = new ArrayList<String>();
            final String[] done = new String[3];
            final CountDownLatch checked = new CountDownLatch(1);
            cloud.setOTAListener(new OTAListener() {
                @Override
                public void canUpdate(ArrayList<String> types, ArrayList<String> versions) {
                    offered.add(types.get(0) + " " + versions.get(0));
                    checked.countDown();
                }

                @Override
                public void DownloadCompeleted(String type, String fileName, String version, boolean success) {
                    done[0] = type;
                    done[1] = fileName;
                    done[2] = version + " " + success;
                }

                @Override
                public void DownloadFileProgress(String type, float progress) {
                }
            });
            // canUpdate counts the latch down, so this waits up to 10 seconds for an index check
            // that finishes after the listener was set.
            assertTrue(checked.await(10, TimeUnit.SECONDS));
            assertEquals("BCM FW 1.2.03", offered.get(0));

            // The results are asserted as soon as this call returns, so the download and its
            // DownloadCompeleted callback are expected to complete within it.
            cloud.downloadOTAFile("BCM FW");
            assertEquals("BCM FW", done[0]);
            assertEquals("1.2.03 true", done[2]);
            // The file is found under the OTA public directory by the name the callback reported,
            // and it must match the served bytes exactly.
            assertArrayEquals(firmware, Files.readAllBytes(new File(FileUtility.getOTAPublicDirectory(), done[1]).toPath()));
        } finally {
            server.stop(0);
            CloudDevice.OTA_INDEX = null;
        }
    }
}
