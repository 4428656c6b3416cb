package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** While the BCM reports the travel lock engaged, its screen is shown and other screens go home. */
@RunWith(RobolectricTestRunner.class)
public class TravelLockJobTest {

    private static final int NOTIFICATIONS = 6 << 26 | 0x1FE95 << 8 | 0x80;

    @Test
    public void lockSendsScreensHomeShowsLockScreenAndDisengages() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        ActivityController<? extends Activity> homeController = HomeScreen.open();
        HomePageActivity home = (HomePageActivity) homeController.get();

        // The user is on the slides screen when the lock engages (notification byte 2 = 1, locked).
        HomeScreen.tile(home, "ID_BCM_CATEGORY_SLIDE").performClick();
        homeController.pause();
        ActivityController<SlideActivity> slides = Robolectric.buildActivity(SlideActivity.class,
                nextStarted(SlideActivity.class)).setup();
        homeController.stop();
        bcm.queue(NOTIFICATIONS, 0xFF, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00);
        assertNotNull(nextStarted(HomePageActivity.class));

        // Home shows the lock screen in place of the buttons; locked, it offers no disengage.
        slides.pause();
        homeController.restart().resume();
        slides.stop();
        HomeScreen.idle();
        Fragment lock = home.getSupportFragmentManager().findFragmentByTag("TravelLockFragment");
        assertTrue(lock.isVisible());
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("TBDButtonFragment").isVisible());
        View disengage = lock.getView().findViewById(R.id.button1);
        assertEquals(View.INVISIBLE, disengage.getVisibility());

        // A screen opened while engaged goes straight back home.
        Robolectric.buildActivity(LightActivity.class).setup();
        assertNotNull(nextStarted(HomePageActivity.class));

        // Engaged but no longer locked (2): Disengage shows and asks the BCM to release group 2.
        bcm.queue(NOTIFICATIONS, 0xFF, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00);
        long end = System.currentTimeMillis() + 10000;
        while (disengage.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(View.VISIBLE, disengage.getVisibility());
        disengage.performClick();
        assertNotNull(bcm.awaitSent(0x1FE94, 10000, 0x00, 0xFF, 0xFF, 0x00, 0xFF));
    }

    /** Waits for a start of this class and returns it; the starts before it are dropped. */
    private static Intent nextStarted(Class<? extends Activity> cls) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent found = null;
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (found == null && started.getComponent() != null
                        && cls.getName().equals(started.getComponent().getClassName())) {
                    found = started;
                }
            }
        }
        return found;
    }
}
