/*
 * Checks that confirming the calibration dialog launches an outside calibrator app, but only when
 * one is installed. Before install, confirming starts nothing and leaves the dialog open. install
 * registers a launcher activity for the package in the shadow package manager, after which
 * confirming starts that package with the new-task flag.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.CalibrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Set, then Confirm, opens the touch-screen calibrator, once it is installed. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationJobTest {

    /**
     * Package name of the outside calibrator app that the page looks for.
     */
    private static final String CALIBRATOR = "org.openaos.tscalibrator";

    @Test
    public void confirmOpensTheCalibratorWhenInstalled() throws Exception {
        Activity page = BrightnessJobTest.openRow(R.id.settings_calibration, CalibrationActivity.class);
        page.findViewById(R.id.set).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Not installed: nothing opens and the dialog stays.
        dialog.findViewById(R.id.button2).performClick();
        // Nothing may start while the package is unknown.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        install(CALIBRATOR);
        dialog.findViewById(R.id.button2).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(CALIBRATOR, started.getComponent().getPackageName());
        // The flag checks that the calibrator is started in its own task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Puts an outside app with a launcher activity on the tablet. */
    static void install(String pkg) throws PackageManager.NameNotFoundException {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity and its MAIN/LAUNCHER filter make the package resolvable as a launchable
        // app.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
