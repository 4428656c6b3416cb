package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.BrightnessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Holding the brightness buttons steps the system screen brightness. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessJobTest {

    @Test
    public void holdingDownDimsStepByStepAndReleaseStops() throws Exception {
        Activity page = openRow(R.id.settings_brightness, BrightnessActivity.class);
        ContentResolver resolver = page.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);

        View down = page.findViewById(R.id.botton_down);
        touch(down, MotionEvent.ACTION_DOWN);
        assertEquals(184, brightness(resolver));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Held, it repeats after 700 ms, every 200 ms.
        long end = System.currentTimeMillis() + 5000;
        while (brightness(resolver) > 152 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        touch(down, MotionEvent.ACTION_UP);
        int released = brightness(resolver);
        assertTrue(released <= 152);
        Thread.sleep(500);
        assertEquals(released, brightness(resolver));

        touch(page.findViewById(R.id.botton_up), MotionEvent.ACTION_DOWN);
        assertEquals(released + 16, brightness(resolver));
        // Held until it repeats, then the touch cancelled (the window took it): the repeats stop.
        end = System.currentTimeMillis() + 5000;
        while (brightness(resolver) <= released + 16 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        touch(page.findViewById(R.id.botton_up), MotionEvent.ACTION_CANCEL);
        Thread.sleep(50); // a step already running when the touch was cancelled ends first
        int cancelled = brightness(resolver);
        assertTrue(cancelled > released + 16);
        Thread.sleep(1000);
        assertEquals(cancelled, brightness(resolver));
    }

    /** Opens the home page, then Settings, then the row (paging down to it), and builds the screen it starts. */
    public static Activity openRow(int row, Class<? extends Activity> screen) throws Exception {
        Activity settings = PasscodeJobTest.open(HomeScreen.open().get(), null);
        for (int page = 0; page < 3 && settings.findViewById(row) == null; page++) {
            settings.findViewById(R.id.scrolldown).performClick();
        }
        settings.findViewById(row).performClick();
        Activity opened = PasscodeJobTest.open(settings, screen);
        // What the earlier screens started (the licence) is done with.
        while (shadowOf(opened).getNextStartedActivity() != null) {
            continue;
        }
        return opened;
    }

    private static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int brightness(ContentResolver resolver) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
    }
}
