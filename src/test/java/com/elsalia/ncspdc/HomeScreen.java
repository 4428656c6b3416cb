package com.elsalia.ncspdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.activity.LicenseActivity;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.view.TBDButton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** The way to the home page a user takes on a first start: the licence accepted, a passcode created. */
public final class HomeScreen {
    public static final String PASSCODE = "1984";

    private HomeScreen() {
    }

    /** Starts the tablet and returns the home page with its button grid shown. */
    public static ActivityController<? extends Activity> open() throws Exception {
        ActivityController<? extends Activity> launcher = Tablet.launch();
        HomePageActivity home = (HomePageActivity) launcher.get();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        launcher.pause().stop();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, asked.intent).setup().get();
        licence.findViewById(R.id.btnAccept).performClick();
        shadowOf(home).receiveResult(asked.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        launcher.restart().resume();
        idle();
        View pad = home.getSupportFragmentManager().findFragmentByTag("ChangePasscode").getView();
        for (int round = 0; round < 2; round++) {
            for (char key : PASSCODE.toCharArray()) {
                pad.findViewById(KEYS[key - '0']).performClick();
            }
            pad.findViewById(R.id.button_1).performClick();
        }
        idle();
        return launcher;
    }

    private static final int[] KEYS = {R.id.key_number_0, R.id.key_number_1, R.id.key_number_2, R.id.key_number_3,
            R.id.key_number_4, R.id.key_number_5, R.id.key_number_6, R.id.key_number_7, R.id.key_number_8,
            R.id.key_number_9};

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for at most 10 s, and checks that it does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Builds the activity that from just started, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The home page's button for the category. */
    public static TBDButton tile(Activity home, String categoryId) {
        ViewGroup grid = home.findViewById(R.id.GridLayout1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TBDButton button = (TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (categoryId.equals(button.getCategoryId())) {
                return button;
            }
        }
        throw new AssertionError("no tile " + categoryId);
    }

    /** Home → Settings button → the settings row, paging down until it shows; builds the screen it starts. */
    public static <T extends Activity> T settingsRow(Activity home, int row, Class<T> screen) {
        tile(home, "ID_DC_CATEGORY_SETTINGS").performClick();
        SettingActivity settings = next(home, SettingActivity.class);
        while (settings.findViewById(row) == null) {
            settings.findViewById(R.id.scrolldown).performClick();
        }
        settings.findViewById(row).performClick();
        return next(settings, screen);
    }
}
