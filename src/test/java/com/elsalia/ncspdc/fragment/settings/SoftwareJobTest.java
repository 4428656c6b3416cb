package com.elsalia.ncspdc.fragment.settings;

import static com.elsalia.ncspdc.fragment.settings.BcmFirmwareJobTest.FW_DATA;
import static com.elsalia.ncspdc.fragment.settings.BcmFirmwareJobTest.FW_STATUS;
import static com.elsalia.ncspdc.fragment.settings.BcmFirmwareJobTest.awaitAfter;
import static com.elsalia.ncspdc.fragment.settings.BcmFirmwareJobTest.checksumThenFlash;
import static com.elsalia.ncspdc.fragment.settings.BcmFirmwareJobTest.eraseToFirstChunk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elsalia.background.BackUpdate;
import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.agent.OTAAgent;
import com.elsalia.ncspdc.model.ota.OTAInfo;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The hidden way to the system settings, and OTA from the cloud: check, download, install. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareJobTest {

    @Test
    public void hiddenGestureOpensSystemSettingsAndOtaDownloadsAndInstallsBcmFirmware() throws Exception {
        // As the README has it: a folder of files and their index, served by Python's static web server.
        final byte[] firmware = "BCM firmware image".getBytes(StandardCharsets.UTF_8);
        File folder = Files.createTempDirectory("ota").toFile();
        Files.write(new File(folder, "ncspbcm.bin").toPath(), firmware);
        Process server = new ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
                "--directory", folder.getPath()).redirectErrorStream(true).start();
        try {
            // "Serving HTTP on 127.0.0.1 port N (http://127.0.0.1:N/) ..."
            String serving = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String base = serving.substring(serving.indexOf("(http://") + 1, serving.indexOf("/)"));
            Files.write(new File(folder, "index.json").toPath(), ("[{\"type\":\"BCM FW\",\"version\":\"1.2.03\",\"url\":\"" + base
                    + "/ncspbcm.bin\"},{\"type\":\"DC APP\",\"version\":\"3.0.01\",\"url\":\"" + base + "/missing.apk\"}]")
                    .getBytes(StandardCharsets.UTF_8));
            writeFloorPlanWithOtaUrl(base + "/index.json");
            Activity home = HomeScreen.open().get();

            // The home page's start reads the floor plan's OTA index and offers what is newer.
            long end = System.currentTimeMillis() + 10000;
            while (OTAAgent.getOtaHashMap().size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("1.2.03", OTAAgent.getOtaHashMap().get("BCM FW").getVersion());

            SoftwareActivity software = HomeScreen.settingsRow(home, R.id.settings_software, SoftwareActivity.class);
            TextView title = software.findViewById(R.id.title_area);

            // A long press does nothing before ten taps on the title, and opens the system settings after.
            while (shadowOf(software).getNextStartedActivityForResult() != null) {
                // drops the launches that led here
            }
            for (int tap = 0; tap < 9; tap++) {
                title.performClick();
            }
            title.performLongClick();
            assertNull(shadowOf(software).getNextStartedActivityForResult());
            title.performClick();
            title.performLongClick();
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(software).getNextStartedActivityForResult().intent.getAction());

            // The OTA page offers the firmware; Download fetches it; Install starts the BCM update.
            assertEquals(software.getString(R.string.asterisk_ota), ((TextView) software.findViewById(R.id.title_ota)).getText().toString());
            software.findViewById(R.id.ota).performClick();
            HomeScreen.idle();
            // A download that fails is offered again.
            View app = software.findViewById(R.id.linear_layout).findViewById(1);
            app.findViewById(R.id.button).performClick();
            end = System.currentTimeMillis() + 10000;
            while (app.findViewById(R.id.button).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                HomeScreen.idle();
            }
            assertEquals(View.VISIBLE, app.findViewById(R.id.button).getVisibility());
            assertEquals(16, software.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE).getInt("DC APP_OTA_STATUS", 0));

            View row = software.findViewById(R.id.linear_layout).findViewById(3);
            TextView rowTitle = row.findViewById(R.id.title);
            assertTrue(rowTitle.getText().toString().endsWith(software.getString(R.string.ota_ready_download)));
            row.findViewById(R.id.button).performClick();
            end = System.currentTimeMillis() + 10000;
            while (!rowTitle.getText().toString().endsWith(software.getString(R.string.ota_ready_update))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                HomeScreen.idle();
            }
            assertEquals(software.getString(R.string.bcm_version) + ": 1.2.03" + software.getString(R.string.ota_ready_update),
                    rowTitle.getText().toString());
            assertArrayEquals(firmware, Files.readAllBytes(new File(FileUtility.getOTAPublicDirectory(), "ncspbcm_update.bin").toPath()));

            software.findViewById(R.id.button_1).performClick();
            Dialog install = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) install.findViewById(R.id.description)).getText().toString()
                    .contains(software.getString(R.string.bcm_version) + ": 1.2.03"));
            install.findViewById(R.id.button2).performClick();
            // The BCM is told to erase its flash: download command 0x10.
            assertNotNull(Tablet.bcm().awaitSent(0x1FE8E, 10000, 0x10));
            // The BCM takes the 18 bytes in three chunks, checks them and flashes.
            BcmStandIn bcm = Tablet.bcm();
            int from = eraseToFirstChunk(bcm, 0);
            for (int chunk = 1; chunk < 3; chunk++) {
                bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);
                from = awaitAfter(bcm, from, FW_DATA);
            }
            bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);
            from = checksumThenFlash(bcm, from);
            HomeScreen.waitFor(() -> BackUpdate.getInstance().getState() == 6);
            // The 5 s before the page asks for the new version pass on the main thread's clock, not in
            // a sleep holding it: the progress is still up after the poll that sees the end.
            Dialog progress = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertTrue(progress.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(progress.isShowing());
            awaitAfter(bcm, from, 0x0EAFF, 0xD8, 0xFE, 0x01);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void oneTouchUpdateWaitsForTheDownloadsThenFlashesTheFirmwareFirst() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        OTAAgent ota = OTAAgent.getInstance(page);
        OTAAgent.getOtaHashMap().clear();
        OTAAgent.getOtaHashMap().put("BCM FW", offer("1.0.01", 2));
        ota.setOneTouch(true);

        // One-touch mode: Install waits for the firmware download, and is enabled when it completes.
        page.findViewById(R.id.ota).performClick();
        HomeScreen.idle();
        View install = page.getSupportFragmentManager().findFragmentByTag("OTAUpdate").getView().findViewById(R.id.button_1);
        assertFalse(install.isEnabled());
        Files.write(new File(FileUtility.getOTAPublicDirectory(), "BCM_FW.part").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        ota.DownloadCompeleted("BCM FW", "BCM_FW.part", "1.0.01", true);
        HomeScreen.idle();
        assertTrue(install.isEnabled());

        // The notice's Update: the firmware goes first; the app, not downloaded, is not marked for install.
        OTAInfo app = offer("3.0.01", 1);
        OTAAgent.getOtaHashMap().put("DC APP", app);
        Intent update = new Intent(page, SoftwareActivity.class).putExtra(page.getString(R.string.ota_all_download_complete), true)
                .putExtra(page.getString(R.string.ota_one_touch_update), true);
        ActivityController<SoftwareActivity> oneTouch = Robolectric.buildActivity(SoftwareActivity.class, update).setup();
        assertEquals(1, app.getStatus());

        // The screen is left while the firmware goes out; its end, later, finds no screen and harms nothing.
        int from = eraseToFirstChunk(bcm, 0);
        HomeScreen.waitFor(PasscodeKeeper::isUpdateBCMFirmWare);
        oneTouch.pause().stop().destroy();
        bcm.queue(FW_STATUS, 0x20, 0, 0, 0, 0, 0, 0, 0);
        checksumThenFlash(bcm, from);
        HomeScreen.waitFor(() -> BackUpdate.getInstance().getState() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ota.setOneTouch(false);
    }

    private static OTAInfo offer(String version, int status) {
        OTAInfo info = new OTAInfo();
        info.setVersion(version);
        info.setStatus((byte) status);
        return info;
    }

    /** The factory floor plan with the DC settings' otaUrl, where the app reads it at start. */
    private static void writeFloorPlanWithOtaUrl(String otaUrl) throws Exception {
        Application app = Tablet.start();
        JsonObject floorPlan = JsonParser.parseReader(new InputStreamReader(app.getAssets().open("NCSP3FP.json"), "UTF-8"))
                .getAsJsonObject();
        for (JsonElement equipment : floorPlan.getAsJsonArray("equipment")) {
            if (equipment.getAsJsonObject().get("id").getAsString().equals("ID_EQUIPMENT_DC")) {
                equipment.getAsJsonObject().getAsJsonArray("category").get(0).getAsJsonObject().addProperty("otaUrl", otaUrl);
            }
        }
        File file = new File(app.getFilesDir(), "floorplan/NCSP3FP.json");
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write(floorPlan.toString());
        }
    }
}
