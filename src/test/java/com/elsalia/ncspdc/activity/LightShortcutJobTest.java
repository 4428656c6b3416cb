package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home page's interior, exterior and security shortcuts and the warning light held 3 s. */
@RunWith(RobolectricTestRunner.class)
public class LightShortcutJobTest {

    /** DC load status from the BCM: io, level (0 = off). */
    private static final int LOAD_STATUS = 6 << 26 | 0x1FFBD << 8 | 0x80;

    @Test
    public void shortcutsSwitchLightsAndWarningLightLocksThem() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        ViewGroup shortcuts = home.findViewById(R.id.bottom_area3);
        ToggleButton interior = shortcuts.findViewById(5);
        ToggleButton exterior = shortcuts.findViewById(6);
        ToggleButton security = shortcuts.findViewById(7);
        ToggleButton warning = home.findViewById(R.id.warning_light);

        // Touches send DC load commands 0x1FFBC [io, _, 250, _, 1 on].
        touch(interior, MotionEvent.ACTION_DOWN);
        touch(exterior, MotionEvent.ACTION_DOWN);
        assertTrue(interior.isChecked());
        assertTrue(exterior.isChecked());
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 5, 0, 250, 0, 1));
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 6, 0, 250, 0, 1));

        // The BCM reports the security light on, then the living room light off: the interior
        // shortcut follows the interior lights.
        bcm.queue(LOAD_STATUS, 7, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        bcm.queue(LOAD_STATUS, 5, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        await(() -> security.isChecked() && !interior.isChecked());

        // The warning light: a tap does nothing; held 3 s it is switched on, once. Its status then
        // locks the shortcuts.
        touch(warning, MotionEvent.ACTION_DOWN);
        touch(warning, MotionEvent.ACTION_UP);
        touch(warning, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(0x1FFBC, 6000, 17, 0, 250, 0, 1));
        touch(warning, MotionEvent.ACTION_UP);
        Thread.sleep(300);
        int warnings = 0;
        for (BcmStandIn.Frame f : bcm.sent()) {
            warnings += f.dgn() == 0x1FFBC && f.data[0] == 17 ? 1 : 0;
        }
        assertEquals(1, warnings);
        bcm.queue(LOAD_STATUS, 17, 0, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        await(warning::isChecked);
        assertFalse(interior.isEnabled());
        assertFalse(exterior.isEnabled());
        assertFalse(security.isEnabled());
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !c.holds() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertTrue(c.holds());
    }
}
