/*
 * Checks the language page. English is shown and preselected; French is picked and saved with the
 * hardware key and its confirm, and the app restarts. Afterwards the application's configuration
 * is French, and a newly built language page shows French strings with French selected.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.LocaleActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** French chosen on the language page and saved with a hardware key; the app restarts in French. */
@RunWith(RobolectricTestRunner.class)
public class LocaleJobTest {

    @Test
    public void savedFrenchRestartsTheAppInFrench() throws Exception {
        Activity home = HomeScreen.open().get();
        LocaleActivity locale = HomeScreen.settingsRow(home, R.id.settings_locale, LocaleActivity.class);
        // The title still uses the English strings before the change.
        assertEquals("Settings > Language", ((TextView) locale.findViewById(R.id.title_area)).getText().toString());
        assertEquals(R.id.radio_button_1, ((RadioGroup) locale.findViewById(R.id.type_group)).getCheckedRadioButtonId());

        locale.findViewById(R.id.radio_button_2).performClick();
        // KEYCODE_BUTTON_2 asks whether to save and opens the EditEntityConfirm fragment.
        locale.onKeyDown(KeyEvent.KEYCODE_BUTTON_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
        HomeScreen.idle();
        // Confirm is reached through the fragment's own view, and the restart follows on later
        // idles.
        locale.getSupportFragmentManager().findFragmentByTag("EditEntityConfirm").getView().findViewById(R.id.button2).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s for the process to be killed.
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(locale.isFinishing());

        // After the restart the screens take the French strings, and the page preselects French.
        assertEquals(Locale.FRENCH, home.getApplication().getResources().getConfiguration().locale);
        // A new activity is built because the old page is finishing; it comes up with French
        // already checked.
        LocaleActivity again = Robolectric.buildActivity(LocaleActivity.class).setup().get();
        assertEquals("Settings > Langue", ((TextView) again.findViewById(R.id.title_area)).getText().toString());
        assertEquals(R.id.radio_button_2, ((RadioGroup) again.findViewById(R.id.type_group)).getCheckedRadioButtonId());
    }
}
