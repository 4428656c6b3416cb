package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.host.cloud.CloudStandIn;
import com.elsalia.iot.remoteapp.EventDispatcher;
import com.elsalia.iot.remoteapp.EventListener;
import com.elsalia.iot.service.impl.ApplicationServiceImpl;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.util.ConstUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.MobileVo;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.LicenseActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** From the app's start, the DC's cloud link carries statuses out and commands in. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {

    /** The account RemoteMultiCmdTest's app uses. */
    private static final String MAIL = "demo180826@mail.example";

    @Test
    public void dcLogsInAtStartPublishesStatusAndCarriesOutCloudCommands() throws Exception {
        CloudStandIn.start(new File("target/cloud"));
        Application app = Tablet.start();
        BcmStandIn bcm = Tablet.bcm();

        // A floor plan whose DC settings name the cloud, and a saved account.
        JsonObject floorPlan = JsonParser.parseReader(new InputStreamReader(app.getAssets().open("NCSP3FP.json"), "UTF-8"))
                .getAsJsonObject();
        for (JsonElement equipment : floorPlan.getAsJsonArray("equipment")) {
            if (equipment.getAsJsonObject().get("id").getAsString().equals("ID_EQUIPMENT_DC")) {
                equipment.getAsJsonObject().getAsJsonArray("category").get(0).getAsJsonObject()
                        .addProperty("hostUrl", "https://localhost:" + CloudStandIn.REST_PORT + "/");
            }
        }
        File file = new File(app.getFilesDir(), "floorplan/NCSP3FP.json");
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write(floorPlan.toString());
        }
        app.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE).edit()
                .putString("CloudAccount", MAIL).putString("CloudPassword", "YOUR_PASSWORD").commit();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> home = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The licence comes first; Accept on its screen lets the start go on.
        ShadowActivity.IntentForResult asked = shadowOf(home.get()).getNextStartedActivityForResult();
        home.pause().stop();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, asked.intent).setup().get();
        licence.findViewById(R.id.btnAccept).performClick();
        shadowOf(home.get()).receiveResult(asked.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        home.restart().resume();

        CloudDevice cloud = DCCenter.getInstance().getClientControl().getmCloud();
        long end = System.currentTimeMillis() + 20000;
        while (!cloud.getloginState().equals("Connected") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("Connected", cloud.getloginState());

        // A tank status from the BCM reaches a remote app as an event-device event.
        Inbox inbox = new Inbox();
        EventDispatcher.addEventListener(inbox);
        ApplicationServiceImpl remote = new ApplicationServiceImpl();
        assertEquals(CommonUtil.responseCodeStatus("0121", "Login Success"), remote.login(mobile()));
        bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x80, 1, 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertNotNull(inbox.await("\"type\":\"5\",\"eqaddress\":\"128\",\"ioaddress\":\"1\""));
        EventDispatcher.removeEventListener(inbox);
        // The DC synced its floor plan at login: the app gets it and its GUID from the cloud.
        assertEquals(CommonUtil.responseResult("0000", "Success", floorPlan.get("guid").getAsString()), remote.getFloorPlanGUID());
        assertEquals(CommonUtil.responseResult("0000", "Success", floorPlan.toString()), remote.getLocalFloorPlan());
        remote.logout();

        // RemoteMultiCmdTest's first command item turns the water heater (io 1) on, gas and electric.
        File target = new File("target/cloud").getAbsoluteFile();
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + new File(target, "hosts"),
                "-Djavax.net.ssl.trustStore=" + new File(target, "truststore.jks"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "RemoteMultiCmdTest")
                .redirectErrorStream(true).redirectOutput(new File("target/RemoteMultiCmdTest.log")).start();
        try {
            assertNotNull(bcm.awaitSent(0x1FFF6, 30000, 1, 3));
        } finally {
            program.destroyForcibly();
            program.waitFor();
            cloud.stop();
        }
    }

    private static MobileVo mobile() {
        CustomerVo customer = new CustomerVo();
        customer.setMail(MAIL);
        customer.setPassword("YOUR_PASSWORD");
        MobileVo mobile = new MobileVo();
        mobile.setCustomer(customer);
        mobile.setAppID("app180824");
        mobile.setMobileOS(ConstUtil.MOBILEOS);
        mobile.setMobileManufacturer("samsung");
        mobile.setMobileModel("NCSP35");
        mobile.setMobileToken("YOUR_PUSH_TOKEN");
        return mobile;
    }

    private static class Inbox implements EventListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        @Override
        public void processSysEvent(String sysEvent) {
            events.add(sysEvent);
        }

        /** The first event holding text, null after 20 s. */
        String await(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (event.contains(text)) {
                    return event;
                }
            }
            return null;
        }
    }
}
