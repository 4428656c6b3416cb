/*
 * Runs the passcode page, which sits behind the user passcode: the lock timer, a passcode change
 * and a clear. Each step is checked in the stored preferences, and the timer and the change also
 * in the frame sent to the switch plates. The clear comes last because it kills the process and
 * finishes the page. The public helpers are shared with the other settings tests: open reaches
 * Settings or follows the activity just started, and awaitAfter waits for a BCM frame on a DGN.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.PasscodeActivity;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/** The passcode page behind the user passcode: lock timer, change, clear. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    /**
     * DGN of the frames that carry the passcode to the switch plates.
     */
    private static final int SWITCH_PLATE = 0x17DFF;

    @Test
    public void timerChangeAndClearReachPreferencesAndSwitchPlates() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        SettingActivity settings = (SettingActivity) open(home, null);

        // The passcode row asks for the user passcode first.
        settings.findViewById(R.id.settings_passcode).performClick();
        HomeScreen.idle();
        // The passcode prompt is a child fragment of SettingsFragment, so it is found through that
        // fragment's child manager.
        Fragment ask = settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment")
                .getChildFragmentManager().findFragmentByTag("PasscodeFragment");
        // The prompt takes HomeScreen.PASSCODE, the passcode the home screen starts with.
        type(((DialogFragment) ask).getDialog().findViewById(android.R.id.content), HomeScreen.PASSCODE);
        FragmentActivity page = (FragmentActivity) open(settings, PasscodeActivity.class);

        // Five minutes is stored and the switch plates get the passcode 1984, masked.
        int from = bcm.sent().size();
        page.findViewById(R.id.set_timer).performClick();
        HomeScreen.idle();
        page.findViewById(R.id.five_minutes).performClick();
        HomeScreen.idle();
        // 300000 ms is five minutes.
        assertEquals(300000, new PasscodeKeeper().getPasscodeTime(page));
        int[] frame = awaitAfter(bcm, from, SWITCH_PLATE);
        assertEquals(2, frame[4] & 0xF);
        // Only the low nibbles of data bytes 5 and 6 are checked: (1 ^ 0x93) & 0xF = 0x92 & 0xF =
        // 2, and (9 ^ 0x93) & 0xF = 0x9A & 0xF = 0xA.
        assertEquals((1 ^ 0x93) & 0xF, frame[5] & 0xF);
        assertEquals((9 ^ 0x93) & 0xF, frame[6] & 0xF);
        // Byte 7 holds the last two digits with the later one in the high nibble: 8 and 4 give
        // 0x48, and 0x48 ^ 0x93 = 0xDB.
        assertEquals(0x48 ^ 0x93, frame[7]);
        assertNotNull(page.findViewById(R.id.change_passcode));

        // Empty input and a mismatch are refused; a match is stored and sent.
        page.findViewById(R.id.change_passcode).performClick();
        HomeScreen.idle();
        View pad = page.getSupportFragmentManager().findFragmentByTag("ChangePasscode").getView();
        TextView label = pad.findViewById(R.id.label);
        // Pressing OK with nothing typed shows passcode_empty.
        pad.findViewById(R.id.button_1).performClick();
        assertEquals(page.getString(R.string.passcode_empty), label.getText().toString());
        enter(pad, "1234");
        enter(pad, "4321");
        // A second entry that differs gives the mismatch message, and the stored passcode stays as
        // before.
        assertEquals(page.getString(R.string.passcode_changed_mismatch), label.getText().toString());
        assertEquals(HomeScreen.PASSCODE, new PasscodeKeeper().getPasscode(page));
        // The count is taken here so the earlier timer frame is skipped.
        from = bcm.sent().size();
        enter(pad, "1234");
        assertEquals(page.getString(R.string.passcode_title_confirmed), label.getText().toString());
        enter(pad, "1234");
        HomeScreen.idle();
        assertEquals("1234", new PasscodeKeeper().getPasscode(page));
        // 3 and 4 pack as 0x43, and 0x43 ^ 0x93 = 0xD0.
        assertEquals(0x43 ^ 0x93, awaitAfter(bcm, from, SWITCH_PLATE)[7]);

        // Confirming the clear forgets the passcode and restarts the app.
        page.findViewById(R.id.clear_passcode).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button2).performClick();
        // Checked right after the click without waiting, so the clear, the kill and the finish all
        // happen within the click.
        assertFalse(new PasscodeKeeper().hasPasscode(page));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(page.isFinishing());
    }

    /** Taps the Settings button of the home grid (cls null), or follows the activity just started. */
    public static Activity open(Activity from, Class<? extends Activity> cls) {
        // With cls null, clicks the grid button whose category is ID_DC_CATEGORY_SETTINGS. Each
        // grid cell must be a ViewGroup whose first child is a TBDButton, or the cast fails.
        if (cls == null) {
            ViewGroup grid = from.findViewById(R.id.GridLayout1);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TBDButton button = (TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
                if ("ID_DC_CATEGORY_SETTINGS".equals(button.getCategoryId())) {
                    button.performClick();
                }
            }
        }
        // Either way, the activity built is the one just started; if nothing started, next is null
        // and the following lines throw a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (cls != null) {
            assertEquals(cls.getName(), next.getComponent().getClassName());
        }
        try {
            // Built from the started intent so its extras reach the new activity, then set up and
            // idled.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            HomeScreen.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each digit c presses KEYS[c - '0']; a non-digit falls outside the array and throws.
     */
    private static void type(View pad, String digits) {
        for (char key : digits.toCharArray()) {
            pad.findViewById(KEYS[key - '0']).performClick();
        }
    }

    private static void enter(View pad, String digits) {
        type(pad, digits);
        // button_1 is the pad's OK.
        pad.findViewById(R.id.button_1).performClick();
    }

    /** The data of the first frame on dgn sent after the first `from` frames. */
    public static int[] awaitAfter(BcmStandIn bcm, int from, int dgn) throws InterruptedException {
        // Rescans the sent frames from index from every 20 ms for up to 10 s; it returns the
        // frame's data, not a position.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<BcmStandIn.Frame> sent = bcm.sent();
            for (int i = from; i < sent.size(); i++) {
                if (sent.get(i).dgn() == dgn) {
                    return sent.get(i).data;
                }
            }
            Thread.sleep(20);
        }
        // The failure names the DGN in hex.
        throw new AssertionError("no frame on " + Integer.toHexString(dgn));
    }

    /**
     * Indexed by digit, so KEYS[i] is the key for digit i.
     */
    private static final int[] KEYS = {R.id.key_number_0, R.id.key_number_1, R.id.key_number_2, R.id.key_number_3,
            R.id.key_number_4, R.id.key_number_5, R.id.key_number_6, R.id.key_number_7, R.id.key_number_8,
            R.id.key_number_9};
}
