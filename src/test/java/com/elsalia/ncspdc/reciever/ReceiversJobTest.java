/*
 * Runs the app's broadcast receivers against a live home screen in one ordered sequence. First the
 * bus reports a dimmer level and a shutdown is broadcast; then Wi-Fi drops while the screen is
 * off; then the screen goes off and on after the idle timeout. Each step relies on state left by
 * the one before: the dimmer frame is queued before shutdown, the screen is made non-interactive
 * before the connectivity broadcasts, and the user passcode is already passed before the timeout.
 * Real sleeps let the receivers' own thread run, while Robolectric's looper clock is advanced to
 * cover the minutes that elapse.
 */
package com.elsalia.ncspdc.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Shutdown keeps the dimmer levels; screen off and on; the network coming back. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobTest {

    @Test
    public void receiversSaveDimmersRelockAndReconnect() throws Exception {
        // The controller is kept so the activity can be paused and resumed around the screen
        // broadcasts.
        ActivityController<? extends Activity> launcher = HomeScreen.open();
        HomePageActivity home = (HomePageActivity) launcher.get();
        BcmStandIn bcm = Tablet.bcm();
        WifiManager wifi = (WifiManager) home.getSystemService(Context.WIFI_SERVICE);

        // The ceiling dimmer (io 18) is at 60 %; at shutdown its level is kept.
        bcm.queue(6 << 26 | 0x1FEDA << 8 | 0x84, 18, 0xFF, 120, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        // Gives the queued frame a second of real time to be read before the shutdown broadcast.
        Thread.sleep(1000);
        home.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        HomeScreen.idle();
        assertEquals(60, home.getSharedPreferences("lightDimmer", 0).getInt("dimmer_18", 0));

        // Wi-Fi drops while the screen is off: the DC joins its network again, once.
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        home.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
        home.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
        HomeScreen.idle();
        // Network id 0 must be the one enabled again after the drop.
        assertEquals(0, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The DC turns the screen off after a minute untouched; when it comes on, the passcode is asked again.
        PasscodeKeeper passcode = new PasscodeKeeper();
        assertTrue(passcode.isUserModePassed());
        // Moves the main looper's clock past the one-minute untouched timeout without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        launcher.pause();
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Polls for up to 10 s of real time, letting the receivers' thread and the main looper
        // run, until the passcode state is cleared.
        for (long end = System.currentTimeMillis() + 10000; passcode.isUserModePassed() && System.currentTimeMillis() < end; ) {
            waitFor(50);
        }
        assertFalse(passcode.isUserModePassed());
        launcher.resume();
        HomeScreen.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("PasscodeFragment").isVisible());
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state matches the given state, then wraps it in a
     * connectivity broadcast.
     */
    private static Intent connectivity(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** Lets the receivers' own thread take the broadcast. */
    private static void waitFor(long ms) throws InterruptedException {
        // The real sleep lets the other thread post its work, and idling the main looper then runs
        // whatever was posted to it.
        Thread.sleep(ms);
        HomeScreen.idle();
    }
}
