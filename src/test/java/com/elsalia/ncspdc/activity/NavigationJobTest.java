package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.view.TBDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Home buttons open their screens, title swipes go to the next/previous one, keys 188-191, the Info screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobTest {

    @Test
    public void buttonsSwipesKeysAndInfoLeadAround() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        ActivityController<? extends Activity> launcher = HomeScreen.open();
        HomePageActivity home = (HomePageActivity) launcher.get();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start asked for (write settings) is not under test here
        }
        ViewGroup grid = home.getSupportFragmentManager().findFragmentByTag("TBDButtonFragment")
                .getView().findViewById(R.id.GridLayout1);

        // The Lights button opens the first screen; a right swipe on its title the next, a left one back.
        button(grid, "ID_BCM_CATEGORY_LIGHT_GROUP").performClick();
        Activity lights = open(home, LightActivity.class, 0);
        swipe(lights, 1000);
        Activity slides = open(lights, SlideActivity.class, 1);
        assertTrue(lights.isFinishing());
        swipe(slides, -1000);
        lights = open(slides, LightActivity.class, 0);
        assertTrue(slides.isFinishing());

        // The last buttons: WEIGHT, after TPMS, swipes back to TPMS and no further right.
        button(grid, "ID_DC_WEIGHT").performClick();
        Activity weight = open(home, WeightActivity.class, 12);
        swipe(weight, 1000);
        assertNull(shadowOf(weight).getNextStartedActivity());
        swipe(weight, -1000);
        Intent tpms = shadowOf(weight).getNextStartedActivity();
        assertEquals(TPMSActivity.class.getName(), tpms.getComponent().getClassName());
        assertEquals(11, tpms.getIntExtra("ACTIVITY_INDEX", 0));
        assertTrue(weight.isFinishing());

        // 190 switches all lights (all off, so on); 188 goes home; 189 goes back.
        key(lights, 190);
        assertNotNull(bcm.awaitSent(0x1FFBC, 5000, 5, 0, 250, 0, 1));
        key(lights, 188);
        assertEquals(HomePageActivity.class.getName(), shadowOf(lights).getNextStartedActivity().getComponent().getClassName());
        assertFalse(lights.isFinishing());
        key(lights, 189);
        assertTrue(lights.isFinishing());

        // 191 opens Settings; there, on the second page, Information.
        button(grid, "ID_BCM_CATEGORY_LIGHT_GROUP").performClick();
        lights = open(home, LightActivity.class, 0);
        key(lights, 191);
        Activity settings = open(lights, SettingActivity.class, 0);
        assertTrue(lights.isFinishing());
        settings.findViewById(R.id.scrolldown).performClick();
        settings.findViewById(R.id.settings_information).performClick();
        Activity info = open(settings, InfoActivity.class, -1);
        assertNotNull(info.findViewById(R.id.info));

        // Info's own keys: 188 home (a new task's top), 191 Settings.
        key(info, 188);
        Intent homeIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        key(info, 191);
        assertEquals(SettingActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());

        // CLEAR_TOP makes a new home page; the old one goes once the new one shows. Swipes still work.
        launcher.get().finish();
        launcher.pause();
        home = (HomePageActivity) build(HomePageActivity.class, homeIntent);
        launcher.stop().destroy();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the new home page's own start
        }
        grid = home.getSupportFragmentManager().findFragmentByTag("TBDButtonFragment")
                .getView().findViewById(R.id.GridLayout1);
        button(grid, "ID_BCM_CATEGORY_SLIDE").performClick();
        swipe(open(home, SlideActivity.class, 1), 1000);
        open(home, AwningActivity.class, 2);
    }

    private static TBDButton button(ViewGroup grid, String categoryId) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TBDButton b = (TBDButton) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            if (categoryId.equals(b.getCategoryId())) {
                return b;
            }
        }
        throw new AssertionError(categoryId);
    }

    /** Builds the screen the activity started, checking its class and swipe index. */
    private static Activity open(Activity from, Class<? extends Activity> cls, int index) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("ACTIVITY_INDEX", 0));
        return build(cls, intent);
    }

    private static Activity build(Class<? extends Activity> cls, Intent intent) {
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        HomeScreen.idle();
        return a;
    }

    private static void swipe(Activity screen, float dx) {
        View title = screen.findViewById(R.id.title_area);
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1200, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1200 + dx, 10, 0));
        HomeScreen.idle();
    }

    /** Presses a hardware key; the screens act on it 150 ms later. */
    private static void key(Activity screen, int code) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
