/*
 * Runs each demo program of the iot library as a separate java process and checks what it prints,
 * while this JVM plays the other end through DeviceServiceImpl or ApplicationServiceImpl.
 * CloudStandIn is started once for the class from target/cloud. Program launches the child JVM
 * against that folder's hosts file and trust store and collects its output for await to search.
 * Inbox receives events and commands from the static dispatchers and is removed after each test;
 * closing a Program kills it, so each try block bounds a program's life.
 */
package com.elsalia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elsalia.host.cloud.CloudStandIn;
import com.elsalia.iot.device.CommandDispatcher;
import com.elsalia.iot.device.CommandListener;
import com.elsalia.iot.remoteapp.EventDispatcher;
import com.elsalia.iot.remoteapp.EventListener;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.iot.vo.MobileVo;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo programs, each run as written in its own JVM against the cloud stand-in, with a
 * DC or an app of the iot library in this JVM on the other end. Programs that keep running are
 * stopped once they printed their result.
 */
public class DemoProgramsTest {

    /**
     * Shared account and DC id; each test that logs a DC in with them logs it out again at its
     * end.
     */
    private static final String MAIL = "demo1901111039@mail.example";
    private static final String DCID = "dcid1901111039";
    /**
     * A receive event fired from the DC side; SelfRemoteLoginTest must print it back unchanged.
     */
    private static final String EVENT = "{\"receive\":[{\"type\":\"25\",\"eqaddress\":\"128\",\"ioaddress\":\"8\",\"result\":\"0\",\"data\":\"3C00\",\"msg\":[]}]}";

    private final Inbox inbox = new Inbox();

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start(new File("target/cloud"));
    }

    /**
     * The dispatchers are called statically, so a listener would stay registered beyond its test
     * unless removed here.
     */
    @After
    public void stopListening() {
        EventDispatcher.removeEventListener(inbox);
        CommandDispatcher.removeCommandListener(inbox);
    }

    @Test
    public void deviceLoginTestLogsIn() throws Exception {
        try (Program program = new Program("DeviceLoginTest")) {
            // The program prints its login reply after responseMsg:; 0121 is the code the dc
            // helper pairs with Login Success.
            assertTrue(program.await("responseMsg:").contains("responseMsg:{\"ResponseCode\":\"0121\""));
        }
    }

    @Test
    public void deviceFloorPlanTestGetsTheGuidOfTheSyncedFloorPlan() throws Exception {
        DeviceServiceImpl dc = dc(MAIL, DCID);
        // The floor plan is synced and the DC logged out before the program starts; the GUID the
        // program prints must be the guid field of that file.
        String floorPlan = CommonUtil.readFile("src/main/assets/NCSP3FP.json");
        assertTrue(dc.syncFloorPlan(floorPlan).contains("0141"));
        dc.logout();
        try (Program program = new Program("DeviceFloorPlanTest")) {
            assertTrue(program.await("FloorPlanGUID:").contains(
                    "FloorPlanGUID:{\"ResponseCode\":\"0000\",\"ResponseStatus\":\"Success\",\"Result\":\"" + guid(floorPlan) + "\"}"));
        }
    }

    @Test
    public void deviceEventTestSendsEventJsonThirtyTimesThenOneEvent() throws Exception {
        try (Program program = new Program("DeviceEventTest")) {
            // The listener and the app login are set up only after the program has logged in.
            program.await("responseMsg:{\"ResponseCode\":\"0121\"");
            // it sleeps 30 s before sending: time for an app to log in
            EventDispatcher.addEventListener(inbox);
            ApplicationServiceImpl app = app(MAIL, "app1901111039");
            String file = CommonUtil.readFile("Event.json");
            for (int i = 0; i < 30; i++) {
                // Each of the 30 events must equal Event.json once both are parsed, so whitespace
                // does not count; 45 seconds per poll leave room for the program's 30-second sleep
                // before its first send.
                assertEquals(JsonParser.parseString(file), JsonParser.parseString(inbox.next(45)));
            }
            assertTrue(inbox.next(10).contains("\"data\":\"0F0000000F1000\""));
            app.logout();
        }
    }

    @Test
    public void deviceMultiEventTestsEventsReachTheCloud() throws Exception {
        try (Program program = new Program("DeviceMultiEventTest")) {
            // The app logs in only after the program reports its events sent, so the event after
            // getFloorPlanValue reflects what the cloud kept.
            program.await("demo180826@mail.example send event done");
            EventDispatcher.addEventListener(inbox);
            ApplicationServiceImpl app = app("demo180826@mail.example", "app180826");
            app.getFloorPlanValue();
            // the cloud keeps the last value of each io
            assertTrue(inbox.next(10).contains("\"IOAddress\":\"128\",\"FPValue\":\"2D00\""));
            app.logout();
        }
    }

    @Test
    public void deviceCommand1PrintsACommandFromAnApp() throws Exception {
        try (Program program = new Program("DeviceCommand1")) {
            program.await("responseMsg:{\"ResponseCode\":\"0121\"");
            ApplicationServiceImpl app = app("demo1812060937@mail.example", "app1812060937");
            // The command must come out of the program with command_source added, printed after
            // its processSysCommand header line.
            app.fireIoVCommand("{\"cmd\":[{\"opeator\":\"9\",\"ioaddress\":\"1\",\"eqaddress\":\"0\",\"type\":\"10\",\"data\":\"\"}]}");
            assertTrue(program.await("\"command_source\":\"command-device\"").contains("DeviceCommand1 processSysCommand.\n"
                    + "{\"cmd\":[{\"opeator\":\"9\",\"ioaddress\":\"1\",\"eqaddress\":\"0\",\"type\":\"10\",\"data\":\"\"}],\"command_source\":\"command-device\"}"));
            app.logout();
        }
    }

    @Test
    public void remoteLoginTestLogsInWhileItsDcIsOnline() throws Exception {
        // offline, the login reports it and connects nothing
        assertEquals(CommonUtil.responseCodeStatus("0126", "DC offline"),
                new ApplicationServiceImpl().login(mobile("demo180824@mail.example", "app180824")));
        // Logged in before the program starts, so its app login finds the DC online; it is logged
        // out only after the program is closed.
        DeviceServiceImpl dc = dc("demo180824@mail.example", "dcid180824");
        try (Program program = new Program("RemoteLoginTest")) {
            assertTrue(program.await("responseMsg:").contains("responseMsg:{\"ResponseCode\":\"0121\""));
        }
        dc.logout();
    }

    @Test
    public void remoteRegisterTestRegisters() throws Exception {
        try (Program program = new Program("RemoteRegisterTest")) {
            assertTrue(program.await("responseMsg:").contains("responseMsg:{\"ResponseCode\":\"0101\""));
        }
    }

    @Test
    public void remoteFloorPlanTestReadsWhatTheDcSynced() throws Exception {
        DeviceServiceImpl dc = dc(MAIL, DCID);
        String floorPlan = CommonUtil.readFile("src/main/assets/NCSP3FP.json");
        dc.syncFloorPlan(floorPlan);
        dc.fireIoVEvents(EVENT);
        try (Program program = new Program("RemoteFloorPlanTest")) {
            String out = program.await("getFloorPlanValue:");
            // The line after the Get Local Floor Plan: header is a JSON reply whose Result holds
            // the floor plan as a string, so it is parsed twice and compared with the synced file.
            String local = out.split("Get Local Floor Plan:\n")[1].split("\n")[0];
            assertEquals(JsonParser.parseString(floorPlan),
                    JsonParser.parseString(JsonParser.parseString(local).getAsJsonObject().get("Result").getAsString()));
            assertTrue(out.contains("getFloorPlanGUID: " + CommonUtil.responseResult("0000", "Success", guid(floorPlan))));
            assertTrue(out.contains("getFloorPlanValue: {\"ResponseCode\":\"0144\""));
        }
        dc.logout();
    }

    @Test
    public void remoteMultiCmdTestsCommandsReachTheDc() throws Exception {
        DeviceServiceImpl dc = dc("demo180826@mail.example", "dcid180826");
        // Registered before the program starts so no command is missed; each of the 100 commands
        // must arrive within 10 seconds of the one before and carry the same data.
        CommandDispatcher.addCommandListener(inbox);
        try (Program program = new Program("RemoteMultiCmdTest")) {
            program.await("demo180826@mail.example send command done");
            for (int i = 0; i < 100; i++) {
                assertTrue(inbox.next(10).contains("\"data\":\"7525752501\""));
            }
        }
        dc.logout();
    }

    @Test
    public void selfRemoteLoginTestCommandsTheDcAndPrintsItsEvents() throws Exception {
        DeviceServiceImpl dc = dc(MAIL, DCID);
        CommandDispatcher.addCommandListener(inbox);
        try (Program program = new Program("SelfRemoteLoginTest")) {
            // Waiting for the separator and then for the first command of type 17 orders the
            // steps: the event is fired only once the program is logged in and sending, and must
            // then be printed back verbatim after processSysEvent.
            assertTrue(program.await("==================").contains("responseMsg:{\"ResponseCode\":\"0121\""));
            assertTrue(inbox.next(10).contains("\"type\":\"17\""));
            dc.fireIoVEvents(EVENT);
            program.await("SelfRemoteLoginTest processSysEvent.\n" + EVENT);
        }
        dc.logout();
    }

    @Test
    public void aDcWithAWrongTokenIsRefusedAndHearsSo() throws Exception {
        // DCID's token is the one the cloud gave at its login; connecting with another, the DC is refused and told.
        dc(MAIL, DCID).logout();
        // Built by hand with the cloud's org and device type but a token the cloud never issued,
        // so connect is expected to throw MqttSecurityException.
        DeviceVo device = new DeviceVo();
        device.setIBOrgID(CloudStandIn.ORG);
        device.setIBDeviceType(CloudStandIn.DEVICE_TYPE);
        device.setIBDeviceID(DCID);
        device.setIBAuthMethod("token");
        device.setIBAuthToken("not-the-token");
        device.setIBCleanSession("true");
        assertThrows(MqttSecurityException.class, () -> new DeviceServiceImpl().connect(device));
    }

    /**
     * Logs a DC in and fails the calling test at once unless the reply is exactly the 0121 Login
     * Success status.
     */
    private static DeviceServiceImpl dc(String mail, String dcid) throws Exception {
        CustomerVo customer = new CustomerVo();
        customer.setMail(mail);
        customer.setPassword("YOUR_PASSWORD");
        DeviceVo device = new DeviceVo();
        device.setCustomer(customer);
        device.setDCID(dcid);
        DeviceServiceImpl dc = new DeviceServiceImpl();
        assertEquals(CommonUtil.responseCodeStatus("0121", "Login Success"), dc.login(device));
        return dc;
    }

    private static MobileVo mobile(String mail, String appId) {
        CustomerVo customer = new CustomerVo();
        customer.setMail(mail);
        customer.setPassword("YOUR_PASSWORD");
        MobileVo mobile = new MobileVo();
        mobile.setCustomer(customer);
        mobile.setAppID(appId);
        mobile.setMobileOS(ConstUtil.MOBILEOS);
        mobile.setMobileManufacturer("samsung");
        mobile.setMobileModel("NCSP35");
        mobile.setMobileToken("YOUR_PUSH_TOKEN");
        return mobile;
    }

    private static ApplicationServiceImpl app(String mail, String appId) throws Exception {
        ApplicationServiceImpl app = new ApplicationServiceImpl();
        assertEquals(CommonUtil.responseCodeStatus("0121", "Login Success"), app.login(mobile(mail, appId)));
        return app;
    }

    /**
     * The floor plan's top-level guid field, which the cloud is expected to report back as its
     * GUID.
     */
    private static String guid(String floorPlan) {
        return JsonParser.parseString(floorPlan).getAsJsonObject().get("guid").getAsString();
    }

    /** What the iot library hands its listeners. */
    private static class Inbox implements EventListener, CommandListener {
        /**
         * A blocking queue lets next wait with a timeout while listener callbacks add from
         * whatever thread calls them.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        @Override
        public void processSysEvent(String sysEvent) {
            messages.add(sysEvent);
        }

        @Override
        public void processSysCommand(String sysCommand) {
            messages.add(sysCommand);
        }

        /**
         * Waits up to the given seconds for the oldest message and fails the test with nothing
         * came if none arrives.
         */
        String next(int seconds) throws InterruptedException {
            String message = messages.poll(seconds, TimeUnit.SECONDS);
            assertNotNull("nothing came", message);
            return message;
        }
    }

    /** A demo program in its own JVM, started from the project folder as the README runs it. */
    private static class Program implements AutoCloseable {
        private final Process process;
        private final StringBuilder out = new StringBuilder();

        /**
         * The child runs this JVM's java binary; jdk.net.hosts.file makes it resolve host names
         * from the hosts file in target/cloud, and the trust store makes it accept that folder's
         * certificates. The class path is surefire's test class path when set, else this JVM's.
         */
        Program(String main) throws IOException {
            File cloud = new File("target/cloud").getAbsoluteFile();
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djdk.net.hosts.file=" + new File(cloud, "hosts"),
                    "-Djavax.net.ssl.trustStore=" + new File(cloud, "truststore.jks"),
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main)
                    .redirectErrorStream(true).start();
            // stderr is merged into stdout; this daemon thread appends each line to out and wakes
            // await, and as a daemon it never keeps this JVM alive.
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    for (String line; (line = lines.readLine()) != null; ) {
                        synchronized (out) {
                            out.append(line).append('\n');
                            out.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // the program ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The output so far, once it holds text. */
        String await(String text) throws InterruptedException {
            // One 60-second deadline covers the whole wait, not each line.
            long end = System.currentTimeMillis() + 60000;
            synchronized (out) {
                while (out.indexOf(text) < 0) {
                    long left = end - System.currentTimeMillis();
                    // Checked before waiting because wait(0) would block with no limit; on timeout
                    // the failure message shows all output so far.
                    assertTrue("no \"" + text + "\" in:\n" + out, left > 0);
                    out.wait(left);
                }
                // Returns the whole output, not just the match, so callers can search it for more
                // than the awaited text.
                return out.toString();
            }
        }

        @Override
        public void close() throws InterruptedException {
            // Kills the program even if it is still running and waits for it to end, so no process
            // outlives its test.
            process.destroyForcibly();
            process.waitFor();
        }
    }
}
