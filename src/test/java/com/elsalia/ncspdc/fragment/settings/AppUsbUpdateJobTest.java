/*
 * Drives the app update from the software settings with no updater app present. The test points
 * the installer at files that a UsbStick writes under a fixed mount path. With only a text file
 * there, confirming shows the not-found toast and starts nothing. With several packages, the view
 * intent names the highest version each time the dialog is confirmed. UsbStick records every file
 * and folder it creates, and the @After method deletes them.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** With no updater app, Update installs the newest app package from the USB stick. */
@RunWith(RobolectricTestRunner.class)
public class AppUsbUpdateJobTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list of created
     * paths.
     */
    private final UsbStick stick = new UsbStick();

    @After
    public void unplug() {
        // Runs after the test even when it fails, so later tests do not find leftover packages at
        // the mount.
        stick.unplug();
    }

    @Test
    public void updateInstallsTheNewestPackageFromTheStick() throws Exception {
        FragmentActivity page = (FragmentActivity) BrightnessJobTest.openRow(R.id.settings_software, SoftwareActivity.class);
        page.findViewById(R.id.app).performClick();
        HomeScreen.idle();
        // The app page is found by fragment tag after idling has committed it.
        View screen = page.getSupportFragmentManager().findFragmentByTag("SoftwareApp").getView();
        assertEquals(page.getString(R.string.app_version_format, "1.12.126"),
                ((TextView) screen.findViewById(R.id.version)).getText().toString());

        // No package on the stick: a toast says so.
        stick.put("notes.txt", new byte[1]);
        screen.findViewById(R.id.button_1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same dialog is confirmed again further on, so it stays usable after a failed search.
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(page.getString(R.string.app_file_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // 1.12.0 must win over 1.9.3: compared part by part, 12 beats 9, although "9" sorts after
        // "12" as text. The upper-case name shows that matching ignores case.
        stick.put("ncspdcap_v1.9.3.apk", new byte[1]);
        File newest = stick.put("NCSPDCAP_V1.12.0.apk", new byte[1]);
        dialog.findViewById(R.id.button2).performClick();
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(newest), install.getData());
        // The package-archive MIME type routes the intent to the installer.
        assertEquals("application/vnd.android.package-archive", install.getType());

        // 2.0.0 is newer than 1.12.0, though its digits run together (200) are fewer than 1120.
        File second = stick.put("ncspdcap_v2.0.0.apk", new byte[1]);
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(Uri.fromFile(second), shadowOf(page).getNextStartedActivity().getData());
    }

    /** The USB stick's mount point, fixed in the app; what a test puts there (and the folders it made) goes after. */
    static class UsbStick {
        static final File MOUNT = new File("/mnt/media_rw/udisk");
        private final List<File> made = new ArrayList<>();

        /**
         * Walks up from MOUNT to the first existing ancestor, recording each missing folder
         * deepest first. mkdirs then creates them. For example, if only /mnt exists, made becomes
         * [udisk, media_rw] before the file is added.
         */
        File put(String name, byte[] content) throws IOException {
            for (File dir = MOUNT; !dir.exists(); dir = dir.getParentFile()) {
                made.add(dir);
            }
            MOUNT.mkdirs();
            File file = new File(MOUNT, name);
            java.nio.file.Files.write(file.toPath(), content);
            // The file goes to the front, so files are deleted before folders, and folders deepest
            // first while they are empty.
            made.add(0, file);
            return file;
        }

        void unplug() {
            for (File file : made) {
                // The result of delete is ignored, so a path that cannot be removed does not fail
                // the test.
                file.delete();
            }
        }
    }
}
