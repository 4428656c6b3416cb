package com.elsalia.ncspdc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** T31: the tyre sensor ids entered in settings are stored by position for the TPMS screen. */
@RunWith(RobolectricTestRunner.class)
public class TpmsSetupJobTest {

    @Test
    public void enteredSensorIdsAreSavedAndShownAgain() throws Exception {
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        Activity settings = open(home, tile(home, "ID_DC_CATEGORY_SETTINGS"), SettingActivity.class);
        TPMSSetupActivity setup = open(settings, entry(settings, R.id.settings_tpms), TPMSSetupActivity.class);

        ((EditText) setup.findViewById(R.id.edtLF)).setText("11234");
        ((EditText) setup.findViewById(R.id.edtRR3)).setText("0ABCD");
        setup.findViewById(R.id.btn_done).performClick();
        assertTrue(setup.isFinishing());
        SharedPreferences saved = setup.getSharedPreferences("TPMSSettingFile", Context.MODE_PRIVATE);
        assertEquals("11234", saved.getString("LF", null));
        assertEquals("0ABCD", saved.getString("RR3", null));
        assertEquals("", saved.getString("RF", null));

        TPMSSetupActivity again = Robolectric.buildActivity(TPMSSetupActivity.class).setup().get();
        assertEquals("11234", ((EditText) again.findViewById(R.id.edtLF)).getText().toString());
    }

    /** Clicks the view and builds the activity it starts. */
    private static <T extends Activity> T open(Activity from, View view, Class<T> cls) {
        view.performClick();
        HomeScreen.idle();
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static TBDButton tile(HomePageActivity home, String categoryId) {
        ViewGroup grid = home.findViewById(R.id.GridLayout1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TBDButton button = (TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (categoryId.equals(button.getCategoryId())) {
                return button;
            }
        }
        throw new AssertionError("no tile " + categoryId);
    }

    /** The settings list's entry, paging down to it. */
    private static View entry(Activity settings, int id) {
        for (int page = 0; settings.findViewById(id) == null && page < 5; page++) {
            settings.findViewById(R.id.scrolldown).performClick();
        }
        return settings.findViewById(id);
    }
}
