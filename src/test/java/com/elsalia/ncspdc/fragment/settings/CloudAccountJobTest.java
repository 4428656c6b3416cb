package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elsalia.dc.DCCenter;
import com.elsalia.host.Tablet;
import com.elsalia.host.cloud.CloudStandIn;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.CloudAccountActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cloud account screen logs in to the cloud, shows the status, and clears the account. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountJobTest {

    /**
     * A valid e-mail address, used as input and as the value expected back in the preferences.
     */
    private static final String MAIL = "owner@mail.example";

    @Test
    public void loginShowsConnectedAndClearEmptiesTheAccount() throws Exception {
        // Started first so the REST port is listening before the app reads the floor plan and
        // tries to log in.
        CloudStandIn.start(new File("target/cloud"));
        writeFloorPlanWithHostUrl("https://localhost:" + CloudStandIn.REST_PORT + "/");
        Activity home = HomeScreen.open().get();
        CloudAccountActivity screen = HomeScreen.settingsRow(home, R.id.settings_clobal_connection, CloudAccountActivity.class);
        EditText account = screen.findViewById(R.id.cloud_account);
        EditText password = screen.findViewById(R.id.passwd);
        TextView status = screen.findViewById(R.id.connect_status);

        // Input checks: the account must be an e-mail address, the password not blank.
        account.setText("owner");
        password.setText("secret");
        // "owner" is not an e-mail address, so the format toast appears.
        screen.findViewById(R.id.login).performClick();
        assertEquals(screen.getString(R.string.cloud_account_format_error), ShadowToast.getTextOfLatestToast());
        account.setText(MAIL);
        // A single space counts as blank, so the password check rejects whitespace and not only an
        // empty string.
        password.setText(" ");
        screen.findViewById(R.id.login).performClick();
        assertEquals(screen.getString(R.string.cloud_password_empty), ShadowToast.getTextOfLatestToast());

        password.setText("secret");
        screen.findViewById(R.id.login).performClick();
        // The status text is the label and the state joined by one space, and it is already set
        // when the click returns, before any reply.
        assertEquals(screen.getString(R.string.cloud_connect_status) + " " + screen.getString(R.string.cloud_connecting),
                status.getText().toString());
        // Polls for up to 20 s of wall time. Each pass sleeps so the login thread can work, then
        // idles the main looper 5 simulated seconds so posted and delayed status updates run.
        long end = System.currentTimeMillis() + 20000;
        String connected = screen.getString(R.string.cloud_connect_status) + " Connected";
        while (!status.getText().toString().equals(connected) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Checked again after the loop, so a timeout fails here and shows the last status.
        assertEquals(connected, status.getText().toString());
        SharedPreferences saved = screen.getSharedPreferences("CloudDevice", Context.MODE_PRIVATE);
        // The account and the password are stored as typed, under these keys of the CloudDevice
        // preferences.
        assertEquals(MAIL, saved.getString("CloudAccount", null));
        assertEquals("secret", saved.getString("CloudPassword", null));

        screen.findViewById(R.id.clear).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // button2 is the dialog's confirm button.
        confirm.findViewById(R.id.button2).performClick();
        assertFalse(confirm.isShowing());
        // Clearing writes empty strings instead of removing the keys, so the null default is not
        // what comes back.
        assertEquals("", saved.getString("CloudAccount", null));
        assertEquals("", saved.getString("CloudPassword", null));
        assertEquals("", account.getText().toString());
        assertEquals("", password.getText().toString());
        // Stops the cloud client the app started in this test.
        DCCenter.getInstance().getClientControl().getmCloud().stop();
    }

    /** The factory floor plan with the DC settings' hostUrl, where the app reads it at start. */
    private static void writeFloorPlanWithHostUrl(String hostUrl) throws Exception {
        Application app = Tablet.start();
        JsonObject floorPlan = JsonParser.parseReader(new InputStreamReader(app.getAssets().open("NCSP3FP.json"), "UTF-8"))
                .getAsJsonObject();
        // Each equipment entry with id ID_EQUIPMENT_DC gets hostUrl on its first category object;
        // if none matches, the plan is written back unchanged.
        for (JsonElement equipment : floorPlan.getAsJsonArray("equipment")) {
            if (equipment.getAsJsonObject().get("id").getAsString().equals("ID_EQUIPMENT_DC")) {
                equipment.getAsJsonObject().getAsJsonArray("category").get(0).getAsJsonObject().addProperty("hostUrl", hostUrl);
            }
        }
        // The copy goes under the app's files directory, not into the assets.
        File file = new File(app.getFilesDir(), "floorplan/NCSP3FP.json");
        // Creates the floorplan folder on a fresh files directory; the result is ignored because
        // an existing folder is fine too.
        file.getParentFile().mkdirs();
        // try-with-resources closes and flushes the writer before the app opens the file.
        try (Writer out = new FileWriter(file)) {
            out.write(floorPlan.toString());
        }
    }
}
