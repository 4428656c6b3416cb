package com.elsalia.ncspdc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Choosing another weight sensor type saves it and restarts the app, which reopens the scale with it. */
@RunWith(RobolectricTestRunner.class)
public class WeightSetupJobTest {

    @Test
    public void sameTypeKeepsTheLinkOtherTypeIsSavedAndRestarts() throws Exception {
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        WeightSetupActivity setup = HomeScreen.settingsRow(home, R.id.settings_pp, WeightSetupActivity.class);
        assertEquals(R.id.radio_button_1, ((RadioGroup) setup.findViewById(R.id.type_group)).getCheckedRadioButtonId());

        // The type already chosen: nothing is saved and the BCM link stays (key 190 still switches the lights).
        setup.findViewById(R.id.radio_button_1).performClick();
        Thread.sleep(500); // the click's work runs on its own thread
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 190));
        assertNotNull(Tablet.bcm().awaitSent(0x1FFBC, 10000, 5));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        setup.findViewById(R.id.radio_button_3).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(3, setup.getSharedPreferences("PPSettingFile", Context.MODE_PRIVATE).getInt("PPType", 0));
    }
}
