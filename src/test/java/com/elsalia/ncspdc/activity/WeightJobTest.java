/*
 * Drives the weight screen end to end. It opens home, taps the weight tile, and builds
 * WeightActivity from the intent that tap recorded. It then feeds one scale sentence through
 * ScaleStandIn and polls until channel 1 shows the parsed weight. Channel 2 is checked only after
 * that, since both weights arrive in the same sentence.
 */
package com.elsalia.ncspdc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elsalia.host.ScaleStandIn;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scale's readings over the serial line show on the weight screen. */
@RunWith(RobolectricTestRunner.class)
public class WeightJobTest {

    @Test
    public void scaleReadingShowsOnWeightScreen() throws Exception {
        HomePageActivity home = (HomePageActivity) HomeScreen.open().get();
        HomeScreen.tile(home, "ID_DC_WEIGHT").performClick();
        // Robolectric only records the start, so the recorded intent is taken and used to build
        // the activity; any extras the tile set reach it this way.
        WeightActivity weight = Robolectric.buildActivity(WeightActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView channel1 = weight.findViewById(R.id.textview1);
        TextView channel2 = weight.findViewById(R.id.textview2);
        // Before any reading, channel 1 shows the "-" placeholder.
        assertEquals(weight.getString(R.string.weight_channel_1, "-"), channel1.getText().toString());

        // The default sensor type is GPS: "$GPSWM,<channels>,<weights...>,<unit>...*<checksum>".
        ScaleStandIn.send("$GPSWM,2,01200,00850,LB,0*5A\r\n");
        // The field "01200" is expected without its leading zero, as 1200, followed by the lb unit
        // string for "LB".
        String expected = weight.getString(R.string.weight_channel_1, "1200" + weight.getString(R.string.weight_unit_lb));
        long end = System.currentTimeMillis() + 10000;
        // contentEquals compares directly with the CharSequence; each 50 ms pass idles the main
        // thread so posted updates run, for up to 10 s.
        while (!expected.contentEquals(channel1.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            HomeScreen.idle();
        }
        assertEquals(expected, channel1.getText().toString());
        // Likewise the second field "00850" is expected as 850.
        assertEquals(weight.getString(R.string.weight_channel_2, "850" + weight.getString(R.string.weight_unit_lb)),
                channel2.getText().toString());
    }
}
