package com.elsalia.ncspdc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SlideActivity;
import com.elsalia.ncspdc.model.Slide;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Slides screen from the home page; holding Out moves the slide until it is let go. */
@RunWith(RobolectricTestRunner.class)
public class SlidesJobTest {

    private static final int SLIDE_COMMAND = 0x1FFE7;
    private static final int SLIDE_STATUS = 6 << 26 | 0x1FFE8 << 8 | 0x80;

    @Test
    public void holdingOutRepeatsTheSlideCommandAndReleaseStopsIt() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity slides = open(HomeScreen.open(), "ID_BCM_CATEGORY_SLIDE");
        assertTrue(slides instanceof SlideActivity);

        // Living Room Slide is io 1; its Out button holds the motor: frame [io, _, 1] every 300 ms.
        View out = slides.findViewById(Slide.generateButtonId(1, 0));
        touch(slides, out, MotionEvent.ACTION_DOWN);
        assertNotNull(bcm.awaitSent(SLIDE_COMMAND, 5000, 1, 0, 1));
        long end = System.currentTimeMillis() + 5000;
        while (count(bcm, 1) < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(count(bcm, 1) >= 3);

        touch(slides, out, MotionEvent.ACTION_UP);
        assertNotNull(bcm.awaitSent(SLIDE_COMMAND, 5000, 1, 0, 0));
        // Once stopped, the held command is no longer repeated.
        int moves = count(bcm, 1);
        Thread.sleep(700);
        assertEquals(moves, count(bcm, 1));

        // The BCM reports it stopped, then the Bedroom Slide (io 2) moving out from elsewhere:
        // the slide buttons are disabled until that one stops too.
        bcm.queue(SLIDE_STATUS, 1, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        bcm.queue(SLIDE_STATUS, 2, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertFalse(enabledAfterWait(out, false));
        bcm.queue(SLIDE_STATUS, 2, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        assertTrue(enabledAfterWait(out, true));
    }

    private static boolean enabledAfterWait(View v, boolean enabled) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (v.isEnabled() != enabled && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        return v.isEnabled();
    }

    private static int count(BcmStandIn bcm, int direction) {
        int n = 0;
        for (BcmStandIn.Frame f : bcm.sent()) {
            if (f.dgn() == SLIDE_COMMAND && f.data[0] == 1 && f.data[2] == direction) {
                n++;
            }
        }
        return n;
    }

    /** Clicks the home button of the category and builds the screen it starts (the other screen tests here use it too). */
    static Activity open(ActivityController<? extends Activity> home, String category) throws ClassNotFoundException {
        ViewGroup grid = home.get().findViewById(R.id.GridLayout1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TBDButton button = (TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (category.equals(button.getCategoryId())) {
                button.performClick();
            }
        }
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        home.stop();
        HomeScreen.idle();
        return screen;
    }

    /** Touches the view's centre through the screen's window, as a finger does. */
    static void touch(Activity screen, View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        HomeScreen.idle();
    }
}
