/*
 * Checks the DC software page: the version text built from Build.DISPLAY, and the Update dialog.
 * The dialog starts the updater only when its package is installed. Confirm is tapped twice on the
 * same dialog, before and after the package is installed, to see both cases.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The DC OS version from the build's display id, and Update opening the system updater. */
@RunWith(RobolectricTestRunner.class)
public class DcOsUpdateJobTest {

    /**
     * The package the Update button launches; it is installed partway through by
     * CalibrationJobTest.install.
     */
    private static final String UPDATER = "com.android.fwupdate";

    @Test
    public void showsTheOsVersionAndOpensTheUpdater() throws Exception {
        // Set by reflection before the page opens. The expected version is this value's first
        // three words run together, "NCSPDC2.0.7", with the rest dropped.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "NCSP DC 2.0.7 Release 20260101");
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        page.findViewById(R.id.dc).performClick();
        HomeScreen.idle();
        // The DC page is the fragment tagged SoftwareDC, shown after the dc tap and an idle.
        View screen = page.getSupportFragmentManager().findFragmentByTag("SoftwareDC").getView();
        assertEquals(page.getString(R.string.dc_version_format, "NCSPDC2.0.7"),
                ((TextView) screen.findViewById(R.id.version)).getText().toString());

        screen.findViewById(R.id.button_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No updater: nothing opens and the dialog stays.
        dialog.findViewById(R.id.button2).performClick();
        // getNextStartedActivity also consumes the intent, so the later call sees only the second
        // start.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        CalibrationJobTest.install(UPDATER);
        dialog.findViewById(R.id.button2).performClick();
        // The package now resolves, so Confirm starts it and the dialog dismisses itself.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(UPDATER, started.getComponent().getPackageName());
        assertFalse(dialog.isShowing());
    }
}
