package com.elsalia.ncspdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.activity.LicenseActivity;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's start from its manifest, through the licence and the first passcode, to the home page and the BCM. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** PF 0xEA request to all nodes from the DC's address 0x44, priority 6. */
    private static final int REQUEST_ALL = 0x18EAFF44;

    @Test
    public void firstStartAcceptsLicenceCreatesPasscodeShowsHomeAndTalksToBcm() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        ActivityController<? extends Activity> launcher = Tablet.launch();
        HomePageActivity home = (HomePageActivity) launcher.get();

        // The licence comes first; Accept answers 100 to request 200 and the home page saves it.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LicenseActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(200, asked.requestCode);
        launcher.pause().stop();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, asked.intent).setup().get();
        licence.findViewById(R.id.btnAccept).performClick();
        assertTrue(licence.isFinishing());
        assertEquals(100, shadowOf(licence).getResultCode());
        shadowOf(home).receiveResult(asked.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        launcher.restart().resume();
        idle();
        assertTrue(new DCPreferenceAgent().loadLicenseAgreement(home));
        for (ShadowActivity.IntentForResult next; (next = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(200, next.requestCode);
        }

        // With no passcode stored, the home page asks for a new one, entered twice.
        Fragment create = home.getSupportFragmentManager().findFragmentByTag("ChangePasscode");
        assertTrue(create.isVisible());
        View pad = create.getView();
        assertEquals(home.getString(R.string.passcode_title_create), ((TextView) pad.findViewById(R.id.label)).getText().toString());
        for (int round = 0; round < 2; round++) {
            for (int key : new int[] {R.id.key_number_1, R.id.key_number_9, R.id.key_number_8, R.id.key_number_4}) {
                pad.findViewById(key).performClick();
            }
            pad.findViewById(R.id.button_1).performClick();
        }
        idle();
        assertEquals("1984", new PasscodeKeeper().getPasscode(home));
        assertFalse(create.isVisible());

        // The home page: tank bars, voltages, toggles and the floor plan's buttons.
        Fragment buttons = home.getSupportFragmentManager().findFragmentByTag("TBDButtonFragment");
        assertTrue(buttons.isVisible());
        assertEquals(EXPECTED_BUTTONS, categoriesOf((ViewGroup) buttons.getView().findViewById(R.id.GridLayout1)));
        ViewGroup tanks = home.findViewById(R.id.top_tank_area);
        assertEquals(4, tanks.getChildCount());
        ProgressBar tank = (ProgressBar) ((ViewGroup) tanks.getChildAt(0)).getChildAt(1);
        // Two batteries (label and value each), pump and heater, three light shortcuts.
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.bottom_area1)).getChildCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.bottom_area2)).getChildCount());
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.bottom_area3)).getChildCount());

        // The startup queries reach the bus: tank status straight from RVCCommand, the BCM function
        // status through UIControl, DCCenter and CanRVProtocol.
        assertEquals(REQUEST_ALL, bcm.awaitSent(0x0EAFF, 10000, 0xB7, 0xFF, 0x01).id);
        assertEquals(REQUEST_ALL, bcm.awaitSent(0x0EAFF, 10000, 0x98, 0xFE, 0x01).id);

        // A tank status from the BCM (level 1 of 2) fills its bar to half.
        bcm.queue(6 << 26 | 0x1FFB7 << 8 | 0x80, tank.getId(), 1, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        long end = System.currentTimeMillis() + 10000;
        while (tank.getProgress() != 50 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(50, tank.getProgress());
    }

    @Test
    public void homePageClosedBeforeTheLicenceIsAccepted() throws Exception {
        // The home page goes away while the licence is still asked for; nothing was set up for it to undo.
        ActivityController<? extends Activity> launcher = Tablet.launch();
        HomePageActivity home = (HomePageActivity) launcher.get();
        assertEquals(LicenseActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        launcher.pause().stop().destroy();
        assertTrue(home.isDestroyed());
    }

    /** The factory floor plan's categories by their order (settings is its last), then TPMS and weight (manifest). */
    private static final List<String> EXPECTED_BUTTONS = Arrays.asList("ID_BCM_CATEGORY_LIGHT_GROUP",
            "ID_BCM_CATEGORY_SLIDE", "ID_BCM_CATEGORY_AWNING", "ID_BCM_CATEGORY_TANK_HEATER",
            "ID_BCM_CATEGORY_GENERATOR", "ID_HVAC_CATEGORY_HVAC", "ID_INVERTER_CATEGORY", "ID_BCM_CATEGORY_HITCH",
            "ID_BCM_CATEGORY_JACK", "ID_BCM_CATEGORY_TRIGGER", "ID_DC_CATEGORY_SETTINGS", "ID_DC_TPMS", "ID_DC_WEIGHT");

    private static List<String> categoriesOf(ViewGroup grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ids.add(((TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0)).getCategoryId());
        }
        return ids;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
