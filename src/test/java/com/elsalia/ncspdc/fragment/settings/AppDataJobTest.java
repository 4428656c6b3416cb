/*
 * Checks that deleting the app data puts the factory floor plan back, clears the stored passcode
 * and licence flag, and ends the process. The test opens the home screen and overwrites the
 * floor-plan file with an edited copy of the bundled asset. openAdministration then walks through
 * Settings and the passcode pad to the administration screen. The test confirms the delete, waits
 * for the BCM frame and the process kill, and compares the file and preferences with the factory
 * state.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Deleting the app data from the administration page brings back the factory state and restarts. */
@RunWith(RobolectricTestRunner.class)
public class AppDataJobTest {

    @Test
    public void deleteAppDataRestoresFactoryFloorPlanClearsSettingsAndRestarts() throws Exception {
        Activity home = HomeScreen.open().get();
        // The app's floor-plan file. The test overwrites it before the delete so that the restore
        // has something to undo.
        File floorPlan = new File(home.getFilesDir(), "floorplan/NCSP3FP.json");
        byte[] factory;
        try (InputStream in = home.getAssets().open("NCSP3FP.json")) {
            // available() is taken as the whole asset length. The assertion fails if one read()
            // does not fill the buffer, so the stored factory bytes are complete.
            factory = new byte[in.available()];
            assertEquals(factory.length, in.read(factory));
        }
        // Writing "Drinking Water" in place of "Fresh Water" makes the file on disk differ from
        // the asset bytes before the delete.
        Files.write(floorPlan.toPath(), new String(factory, StandardCharsets.UTF_8)
                .replace("Fresh Water", "Drinking Water").getBytes(StandardCharsets.UTF_8));

        AdministrationActivity admin = openAdministration(home);
        admin.findViewById(R.id.app_data).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // button2 of the newest dialog confirms the delete.
        confirm.findViewById(R.id.button2).performClick();

        // The BCM gets the factory tank configuration (100K each), then the app restarts.
        assertNotNull(Tablet.bcm().awaitSent(0x1FE92, 15000, 0, 4, 0x80, 4, 0x80, 4, 0x80, 0x80));
        // Polls for up to 15 s. Each pass idles the main thread every 50 ms so that posted restart
        // work runs, and the loop stops once the own pid is recorded as killed.
        long end = System.currentTimeMillis() + 15000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        // This repeats the loop's condition, so the test fails if the 15 s ran out without a kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(admin.isFinishing());
        assertArrayEquals(factory, Files.readAllBytes(floorPlan.toPath()));
        // The null default means the key must be gone, not just set to another value.
        assertNull(home.getSharedPreferences("SystemPasscode", Context.MODE_PRIVATE).getString("userPasscode", null));
        assertFalse(home.getSharedPreferences("BcmPreference", Context.MODE_PRIVATE).getBoolean("license_agreement", false));
    }

    /** Home → Settings → Administration, through the installer code. */
    private static AdministrationActivity openAdministration(Activity home) {
        // Opens Settings through the home tile with this id string.
        HomeScreen.tile(home, "ID_DC_CATEGORY_SETTINGS").performClick();
        SettingActivity settings = HomeScreen.next(home, SettingActivity.class);
        // Pages the list down until the Administration row is in the view hierarchy.
        while (settings.findViewById(R.id.settings_administration) == null) {
            settings.findViewById(R.id.scrolldown).performClick();
        }
        settings.findViewById(R.id.settings_administration).performClick();
        // Idling lets the fragment transaction commit, so the passcode fragment has a view before
        // it is looked up by tag.
        HomeScreen.idle();
        View pad = settings.getSupportFragmentManager().findFragmentByTag("PasscodeFragment").getView();
        // Taps four pad keys in this order to enter the code.
        for (int key : new int[] {R.id.key_number_4, R.id.key_number_3, R.id.key_number_6, R.id.key_number_9}) {
            pad.findViewById(key).performClick();
        }
        return HomeScreen.next(settings, AdministrationActivity.class);
    }
}
