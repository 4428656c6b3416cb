package com.elsalia.ncspdc.fragment.settings;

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
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsalia.common.AppDefine;
import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.view.SquareButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Behind the installer code: hour meter, tank sensors, log export, primary DC and enter detection. */
@RunWith(RobolectricTestRunner.class)
public class AdministrationJobTest {

    /**
     * Fixed mount point the export writes to; it is a real host path, so the test cleans up
     * whatever it creates there.
     */
    private static final File USB = new File("/mnt/media_rw/udisk");

    @Test
    public void hourMeterTanksLogExportAndPrimaryReachTheBcmAndStorage() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        // The factory floor plan with Generator Fuel (io 21, which gets no tank row) first among the tank sensors.
        Application app = Tablet.start();
        // The shipped plan is read as UTF-8 text so one field can be edited by string replace,
        // which needs the exact spacing of that asset to match.
        String plan = new String(app.getAssets().open("NCSP3FP.json").readAllBytes(), StandardCharsets.UTF_8);
        File planFile = new File(app.getFilesDir(), "floorplan/NCSP3FP.json");
        planFile.getParentFile().mkdirs();
        // Moving io 21 to order 0 puts Generator Fuel first; the copy is written under the files
        // directory before HomeScreen.open, and the later check that rows 0 to 2 are Fresh, Grey
        // and Black Water shows it got no row of its own.
        Files.write(planFile.toPath(), plan.replace("\"io_address\": 21, \"order\": 5", "\"io_address\": 21, \"order\": 0")
                .getBytes(StandardCharsets.UTF_8));
        Activity home = HomeScreen.open().get();
        SettingActivity settings = openSettings(home);
        showRow(settings, R.id.settings_administration).performClick();
        HomeScreen.idle();
        View pad = settings.getSupportFragmentManager().findFragmentByTag("PasscodeFragment").getView();
        // The installer code, one key click each, before the administration screen can be awaited.
        for (int key : new int[] {R.id.key_number_4, R.id.key_number_3, R.id.key_number_6, R.id.key_number_9}) {
            pad.findViewById(key).performClick();
        }
        AdministrationActivity admin = HomeScreen.next(settings, AdministrationActivity.class);

        // The hour meter takes hours and one decimal; the BCM's generator data closes the page.
        admin.findViewById(R.id.generator_hour_meter).performClick();
        HomeScreen.idle();
        Fragment meter = admin.getSupportFragmentManager().findFragmentByTag("GeneratorHourMeter");
        TextView label = meter.getView().findViewById(R.id.label);
        // Save with nothing typed gives the empty message; "12" with no decimal gives the format
        // message, so a valid entry needs one decimal digit.
        meter.getView().findViewById(R.id.button_1).performClick();
        assertEquals(admin.getString(R.string.generator_hour_empty), label.getText().toString());
        type(meter.getView(), R.id.key_number_1, R.id.key_number_2, R.id.button_1);
        assertEquals(admin.getString(R.string.generator_hour_format_invalid), label.getText().toString());
        // 98765.4 typed here is reported by the agent as 987654, so the meter is held in tenths of
        // an hour.
        type(meter.getView(), R.id.key_number_9, R.id.key_number_8, R.id.key_number_7, R.id.key_number_6,
                R.id.key_number_5, R.id.key_period, R.id.key_number_4, R.id.button_1);
        confirm(admin);
        // The request is awaited before the reply is queued; the page is expected to stay until
        // the BCM's answer on 0x1FE97 arrives.
        assertNotNull(bcm.awaitSent(0x1FE96, 10000, 0, 0x81, 0, 0, 4, 0xCD, 0x81, 0x01));
        bcm.queue(6 << 26 | 0x1FE97 << 8 | 0x80, 1, 0, 0, 0, 4, 0xCD, 0x81, 0x01);
        awaitGone(admin, "GeneratorHourMeter");
        assertEquals(987654f, new GeneratorAgent().getGeneratorStatus().getHourMeter(), 0f);

        // Fresh water (io 0) one register up, saved by the back key; the BCM's reply writes the floor plan.
        admin.findViewById(R.id.tanks).performClick();
        HomeScreen.idle();
        View tanks = admin.getSupportFragmentManager().findFragmentByTag("TankRegister").getView();
        String[] names = {"Fresh Water", "Grey Water", "Black Water"};
        for (int io = 0; io < names.length; io++) {
            // Each tank row is found through its label button (tag 2), whose parent holds the
            // row's name text.
            View row = (View) tanks.findViewById(Light.generateButtonId(io, 2)).getParent();
            assertEquals(names[io], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        // A bare ACTION_UP on io 0's up button (tag 0) registers the press, moving the label to
        // 125K.
        tanks.findViewById(Light.generateButtonId(0, 0)).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("125K", ((SquareButton) tanks.findViewById(Light.generateButtonId(0, 2))).getIconName());
        // Key code 189 is handled by the activity as the back key; leaving the tanks page asks to
        // save.
        admin.onKeyDown(189, new KeyEvent(KeyEvent.ACTION_DOWN, 189));
        HomeScreen.idle();
        confirm(admin);
        assertNotNull(bcm.awaitSent(0x1FE92, 10000, 0, 5, 0x80, 4, 0x80, 4, 0x80, 0x80));
        // The queued reply repeats the sent bytes; the floor plan on disk is checked for the new
        // adc value after the page closes.
        bcm.queue(6 << 26 | 0x1FE93 << 8 | 0x80, 0, 5, 0x80, 4, 0x80, 4, 0x80, 0x80);
        awaitGone(admin, "TankRegister");
        assertEquals("125K", freshWaterAdc(new File(admin.getFilesDir(), "floorplan/NCSP3FP.json")));

        // The log files go to the USB stick's fixed path, made here as root and removed after.
        boolean hadUsb = USB.exists();
        boolean hadMediaRw = USB.getParentFile().exists();
        try {
            admin.findViewById(R.id.log_file).performClick();
            Dialog export = ShadowDialog.getLatestDialog();
            TextView description = export.findViewById(R.id.description);
            // The export runs while its dialog is shown; the loop waits up to 10 s for the finish
            // text.
            long end = System.currentTimeMillis() + 10000;
            while (!description.getText().toString().equals(admin.getString(R.string.export_log_finish))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                HomeScreen.idle();
            }
            assertEquals(admin.getString(R.string.export_log_finish), description.getText().toString());
            File[] logs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("log_"));
            assertTrue(logs.length > 0);
            for (File log : logs) {
                assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(USB, log.getName()).toPath()));
            }
            export.findViewById(R.id.button2).performClick();
        } finally {
            // Cleanup runs even on failure: each external-storage file name and logcat.txt are
            // deleted from the stick path, then the folders the test created.
            for (File log : Environment.getExternalStorageDirectory().listFiles()) {
                new File(USB, log.getName()).delete();
            }
            new File(USB, "logcat.txt").delete();
            if (!hadUsb) {
                USB.delete();
            }
            if (!hadMediaRw) {
                USB.getParentFile().delete();
            }
        }

        // Enter detection (shown on, applied on each click) and primary turned off; the back key saves both.
        View detection = admin.findViewById(R.id.enter_detection);
        detection.performClick();
        detection.performClick();
        // The second click sets the flag to 1 and the third back to 0, so each click is applied at
        // once and the switch ends off before the back key saves it.
        assertEquals(1, AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT);
        detection.performClick();
        assertEquals(0, AppDefine.DEMO_IOS_CONNECTED_OPEN_LIGHT);
        admin.findViewById(R.id.primary).performClick();
        admin.onKeyDown(189, new KeyEvent(KeyEvent.ACTION_DOWN, 189));
        // Running the main looper 200 ms ahead lets the work posted by the back key run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(admin.isFinishing());
        SharedPreferences saved = admin.getSharedPreferences("BcmPreference", Context.MODE_PRIVATE);
        // Both reads default to true, so false proves the value was written.
        assertFalse(saved.getBoolean("primary_dc", true));
        assertFalse(saved.getBoolean("enter_detection", true));
        // A DC that is not primary offers neither Wi-Fi nor the cloud in its settings.
        SettingActivity again = openSettings(home);
        // showRow returns null when four pages down still lack the row.
        assertNull(showRow(again, R.id.settings_wifi));
        assertNull(showRow(again, R.id.settings_clobal_connection));
    }

    private static SettingActivity openSettings(Activity home) {
        HomeScreen.tile(home, "ID_DC_CATEGORY_SETTINGS").performClick();
        return HomeScreen.next(home, SettingActivity.class);
    }

    /** Pages down until the row shows; null when no page has it. */
    private static View showRow(SettingActivity settings, int row) {
        // At most four scroll-down clicks; the loop stops as soon as the row is in the view tree.
        for (int page = 0; page < 4 && settings.findViewById(row) == null; page++) {
            settings.findViewById(R.id.scrolldown).performClick();
        }
        return settings.findViewById(row);
    }

    private static void type(View pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
    }

    /** Save on the confirm dialog. */
    private static void confirm(AdministrationActivity admin) {
        HomeScreen.idle();
        admin.getSupportFragmentManager().findFragmentByTag("EditEntityConfirm").getView().findViewById(R.id.button2).performClick();
    }

    private static void awaitGone(AdministrationActivity admin, String tag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s, idling the main looper so the fragment's removal can
        // run; the assert below fails if it never goes.
        while (admin.getSupportFragmentManager().findFragmentByTag(tag) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertNull(admin.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Walks the equipment, category and io entries of the written floor plan and returns the adc
     * of tank sensor io 0, or null when none is found.
     */
    private static String freshWaterAdc(File floorPlan) throws Exception {
        try (FileReader in = new FileReader(floorPlan)) {
            for (JsonElement equipment : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("equipment")) {
                for (JsonElement category : equipment.getAsJsonObject().getAsJsonArray("category")) {
                    if (category.getAsJsonObject().get("id").getAsString().equals("ID_BCM_CATEGORY_TANK_SENSOR")) {
                        for (JsonElement io : category.getAsJsonObject().getAsJsonArray("io")) {
                            if (io.getAsJsonObject().get("io_address").getAsInt() == 0) {
                                return io.getAsJsonObject().get("adc").getAsString();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
