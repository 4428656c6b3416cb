/*
 * Drives the reset-all-settings flow on the Robolectric tablet. It opens settings from the home
 * screen, passes the user passcode on the keypad dialog and reaches the passcode page, where the
 * reset row is. Before confirming, it saves the recovery plan's bytes and overwrites the live plan
 * with an empty JSON object, so the restore can be checked byte for byte. After the bus
 * configuration and the restart, the live plan must equal the recovery copy, and the passcode and
 * the license acceptance must both be cleared.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.PasscodeActivity;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Reset all settings, behind the user passcode: recovery floor plan, BCM configuration, preferences cleared, restart. */
@RunWith(RobolectricTestRunner.class)
public class ResetAllSettingsJobTest {

    @Test
    public void resetRestoresThePlanClearsPreferencesAndRestarts() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        FragmentActivity settings = (FragmentActivity) PasscodeJobTest.open(HomeScreen.open().get(), null);
        settings.findViewById(R.id.settings_passcode).performClick();
        HomeScreen.idle();
        // The keypad dialog is a child of the settings fragment, so it is found through that
        // fragment's child manager and not the activity's.
        DialogFragment ask = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("SettingsFragment").getChildFragmentManager().findFragmentByTag("PasscodeFragment");
        View pad = ask.getDialog().findViewById(android.R.id.content);
        for (int key : new int[] {R.id.key_number_1, R.id.key_number_9, R.id.key_number_8, R.id.key_number_4}) {
            pad.findViewById(key).performClick();
        }
        Activity page = PasscodeJobTest.open(settings, PasscodeActivity.class);

        File live = new File(page.getFilesDir(), "floorplan/NCSP3FP.json");
        byte[] recovery = Files.readAllBytes(new File(page.getFilesDir(), "floorplan/recovery/NCSP3FP.json").toPath());
        Files.write(live.toPath(), "{}".getBytes());
        // Counts the frames already sent, so the wait below looks only at frames sent after the
        // reset is confirmed.
        int from = bcm.sent().size();
        FloorPlanResetJobTest.confirm(page, R.id.reset_all_settings);
        FloorPlanResetJobTest.awaitConfigurationAndRestart(bcm, from, false);

        assertArrayEquals(recovery, Files.readAllBytes(live.toPath()));
        assertFalse(new PasscodeKeeper().hasPasscode(page));
        assertFalse(new DCPreferenceAgent().loadLicenseAgreement(page));
    }
}
