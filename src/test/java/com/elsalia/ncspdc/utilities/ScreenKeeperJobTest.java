package com.elsalia.ncspdc.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.reciever.ScreenOnOffReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** A minute without a touch turns the screen off; when it comes back on, the passcode is asked again. */
@RunWith(RobolectricTestRunner.class)
public class ScreenKeeperJobTest {

    private static final ComponentName POWER_KEY = new ComponentName("com.android.clickpowerkey", "com.android.clickpowerkey.Main");

    @Test
    public void idleMinuteTurnsScreenOffAndScreenOnAsksPasscode() throws Exception {
        ActivityController<? extends Activity> homeController = HomeScreen.open();
        HomePageActivity home = (HomePageActivity) homeController.get();
        // The tablet's power-key app, which the screen keeper starts to turn the screen off.
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        packages.addActivityIfNotPresent(POWER_KEY);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(POWER_KEY, launcher);
        drainStarted();

        // A touch restarts the minute; a whole minute without one starts the power key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(drainStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(POWER_KEY, drainStarted().getComponent());

        // Screen off, then on: with the default lock time the user must pass the passcode again.
        screen(home, Intent.ACTION_SCREEN_OFF);
        homeController.pause().stop();
        screen(home, Intent.ACTION_SCREEN_ON);
        assertEquals(HomePageActivity.class.getName(), drainStarted().getComponent().getClassName());
        homeController.restart().resume();
        HomeScreen.idle();
        FragmentManager fragments = home.getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("PasscodeFragment").isVisible());
        assertFalse(fragments.findFragmentByTag("TBDButtonFragment").isVisible());
    }

    /**
     * Delivers a screen broadcast to the home page's receiver as Android does, with the activity that
     * registered it as its context (Robolectric would hand it a plain ContextImpl).
     */
    private static void screen(HomePageActivity home, String action) {
        Intent intent = new Intent(action);
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            if (receiver instanceof ScreenOnOffReceiver) {
                receiver.onReceive(home, intent);
            }
        }
    }

    /** The latest activity start since the last call, or null. */
    private static Intent drainStarted() {
        HomeScreen.idle();
        Intent latest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older starts are dropped
        }
        return latest;
    }
}
