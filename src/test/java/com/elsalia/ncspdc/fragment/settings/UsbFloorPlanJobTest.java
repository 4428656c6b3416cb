/*
 * Checks loading a floor plan from a USB stick on the software page. The stick holds three files:
 * a file without the plan's fields, a valid plan made from the live one by renaming its program,
 * and a text file. The list must show only the two JSON files, in name order. Loading the broken
 * file must leave the live plan untouched. Loading the good one must write it as both the live and
 * the recovery plan, leave no backup files, and after dismissal send the configuration and
 * restart.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A floor plan from the USB stick becomes the live and recovery plan; the BCM and switch plate get it; restart. */
@RunWith(RobolectricTestRunner.class)
public class UsbFloorPlanJobTest {

    private final AppUsbUpdateJobTest.UsbStick stick = new AppUsbUpdateJobTest.UsbStick();

    @After
    public void unplug() {
        stick.unplug();
    }

    @Test
    public void loadsAPlanFromTheStickAndPushesItToTheBus() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        File live = new File(page.getFilesDir(), "floorplan/NCSP3FP.json");
        File recovery = new File(page.getFilesDir(), "floorplan/recovery/NCSP3FP.json");
        byte[] before = Files.readAllBytes(live.toPath());
        // Built from the live plan so every field stays valid; only the program name differs,
        // which is the name the loader screen shows.
        byte[] plan = new String(before, "UTF-8").replace("Factory Floor Plan", "Stick Plan").getBytes("UTF-8");
        stick.put("a_broken.json", "{\"programname\": \"x\"}".getBytes("UTF-8"));
        stick.put("b_plan.json", plan);
        stick.put("notes.txt", plan);

        page.findViewById(R.id.floorplan).performClick();
        HomeScreen.idle();
        View screen = page.getSupportFragmentManager().findFragmentByTag("LoadFloorPlan").getView();
        assertEquals(page.getString(R.string.floorplan_name, "Factory Floor Plan", "1.0.0"),
                ((TextView) screen.findViewById(R.id.file_name)).getText().toString());
        ListView files = screen.findViewById(R.id.scrollView);
        // The file list fills in asynchronously, so the test polls for up to 10 s and idles the
        // main looper between checks so that posted adapter updates are applied.
        long end = System.currentTimeMillis() + 10000;
        while (files.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertEquals(2, files.getAdapter().getCount());

        // A file without the floor plan's fields is refused and the live plan stays.
        Dialog dialog = load(files, 0, "a_broken.json");
        FloorPlanResetJobTest.awaitText(dialog, page.getString(R.string.floor_plan_format_mismatch));
        assertArrayEquals(before, Files.readAllBytes(live.toPath()));
        dialog.findViewById(R.id.button1).performClick();

        // Marks how many bus frames were sent before the good load, so the configuration check
        // looks only at frames that follow it.
        int from = bcm.sent().size();
        dialog = load(files, 1, "b_plan.json");
        FloorPlanResetJobTest.awaitText(dialog, page.getString(R.string.floor_plan_finish));
        assertArrayEquals(plan, Files.readAllBytes(live.toPath()));
        assertArrayEquals(plan, Files.readAllBytes(recovery.toPath()));
        // No backup of the plans before stays.
        assertFalse(new File(live.getParentFile(), "NCSP3FP_BACKUP.json").exists());
        assertFalse(new File(recovery.getParentFile(), "NCSP3FP_BACKUP.json").exists());
        // Dismiss sends the switch plates; then the app restarts.
        dialog.findViewById(R.id.button1).performClick();
        FloorPlanResetJobTest.awaitConfigurationAndRestart(bcm, from, true);
    }

    /**
     * Builds a fresh row view for the position, checks that it names the expected file, presses
     * its load button and returns the dialog that press opened, which ShadowDialog reports as the
     * latest one.
     */
    private static Dialog load(ListView files, int row, String name) {
        View item = files.getAdapter().getView(row, null, files);
        assertEquals(name, ((TextView) item.findViewById(R.id.title)).getText().toString());
        item.findViewById(R.id.button).performClick();
        return ShadowDialog.getLatestDialog();
    }
}
