/*
 * Opens the TPMS setup screen through its settings row, types ids into two tyre fields and taps
 * done. It then reads the "TPMSSettingFile" preferences to check that each id is stored under its
 * position's key. A second, fresh setup activity checks that a stored id is loaded back into its
 * field.
 */
package com.elsalia.ncspdc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tyre sensor ids entered in settings are stored by position for the TPMS screen. */
@RunWith(RobolectricTestRunner.class)
public class TpmsSetupJobTest {

    @Test
    public void enteredSensorIdsAreSavedAndShownAgain() throws Exception {
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        TPMSSetupActivity setup = HomeScreen.settingsRow(home, R.id.settings_tpms, TPMSSetupActivity.class);

        ((EditText) setup.findViewById(R.id.edtLF)).setText("11234");
        ((EditText) setup.findViewById(R.id.edtRR3)).setText("0ABCD");
        setup.findViewById(R.id.btn_done).performClick();
        // Done also finishes the screen.
        assertTrue(setup.isFinishing());
        SharedPreferences saved = setup.getSharedPreferences("TPMSSettingFile", Context.MODE_PRIVATE);
        assertEquals("11234", saved.getString("LF", null));
        assertEquals("0ABCD", saved.getString("RR3", null));
        // A field left blank is still written as an empty string; a missing key would read back as
        // the null default and fail.
        assertEquals("", saved.getString("RF", null));

        // A new instance, not a recreated one, so only the saved preferences can carry the value
        // over.
        TPMSSetupActivity again = Robolectric.buildActivity(TPMSSetupActivity.class).setup().get();
        assertEquals("11234", ((EditText) again.findViewById(R.id.edtLF)).getText().toString());
    }
}
