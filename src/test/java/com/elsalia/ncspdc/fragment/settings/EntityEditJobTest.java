/*
 * Exercises the entity edit page, where each floor plan category opens its own editor, and checks
 * that edits reach the plan file under the files directory. The helpers open a category by its
 * tag, rename through the text field and save through the hardware back key and its confirm
 * dialog. category and io read the file from disk on every call, so each assertion sees the stored
 * state. A trigger's type change works differently: the page sends a frame to the BCM and writes
 * the file only when the reply arrives. The last step checks that the save question does not
 * survive a rebuild of the activity.
 */
package com.elsalia.ncspdc.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elsalia.host.BcmStandIn;
import com.elsalia.host.Tablet;
import com.elsalia.ncspdc.HomeScreen;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.settings.EntityEditActivity;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.model.Light;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** On the edit page: entities reordered and renamed, an alarm message, a trigger's type, the generator's fuel. */
@RunWith(RobolectricTestRunner.class)
public class EntityEditJobTest {

    /**
     * DGN of the trigger frame; the BCM replies on the next DGN, 0x1FE91.
     */
    private static final int TRIGGER_COMMAND = 0x1FE90;

    /**
     * The page shared with the helpers. It is not reassigned after recreate, so the test reads the
     * rebuilt activity from the controller.
     */
    private EntityEditActivity page;

    @Test
    public void editsReachTheFloorPlanFileAndTheBcm() throws Exception {
        BcmStandIn bcm = Tablet.bcm();
        Activity home = HomeScreen.open().get();
        SettingActivity settings = (SettingActivity) PasscodeJobTest.open(home, null);
        settings.findViewById(R.id.settings_edit).performClick();
        // Built from the intent that the settings screen started, keeping the controller so the
        // page can be recreated at the end.
        ActivityController<EntityEditActivity> controller = Robolectric.buildActivity(EntityEditActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        page = controller.get();
        HomeScreen.idle();

        // Bedroom Slide moves to the top and is renamed (an empty name is refused), then saved.
        open("ID_BCM_CATEGORY_SLIDE");
        ViewGroup rows = page.findViewById(R.id.linear_layout);
        // The down button of the first row; pressing it moves that row below the second, which
        // puts Bedroom Slide on top.
        View down = rows.getChildAt(0).findViewById(Light.generateButtonId(1, 1));
        long now = SystemClock.uptimeMillis();
        // The button is driven by a raw ACTION_UP touch at (1, 1) instead of performClick.
        down.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TextView top = rows.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Bedroom Slide", top.getText().toString());
        top.performClick();
        HomeScreen.idle();
        // An empty name is refused, and entity_field_empty is shown on the label.
        rename("");
        assertEquals(page.getString(R.string.entity_field_empty), ((TextView) page.findViewById(R.id.label)).getText().toString());
        rename("Master Slide");
        // The rows are looked up again after the rename before the new name is read.
        rows = page.findViewById(R.id.linear_layout);
        assertEquals("Master Slide", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        save();
        // After the swap, io 2 (the renamed Bedroom Slide) has order 1 and io 1 has order 2.
        JSONObject slide = io(category("ID_BCM_CATEGORY_SLIDE"), 2);
        assertEquals("Master Slide", slide.getString("label"));
        assertEquals(1, slide.getInt("order"));
        assertEquals(2, io(category("ID_BCM_CATEGORY_SLIDE"), 1).getInt("order"));

        // The smoke alarm's message is edited; the list keeps the alarm's name.
        open("ID_BCM_CATEGORY_ALARM");
        rows = page.findViewById(R.id.linear_layout);
        rows.getChildAt(0).performClick();
        HomeScreen.idle();
        // The page edits the message, whole (names and messages are capped at 20 characters).
        assertEquals("Smoke alarm tripped.", ((EditText) page.findViewById(R.id.display)).getText().toString());
        rename("Smoke in the coach!");
        save();
        JSONObject smoke = io(category("ID_BCM_CATEGORY_ALARM"), 1);
        assertEquals("Smoke in the coach!", smoke.getString("message"));
        // The label is unchanged, because the alarm editor writes only the message.
        assertEquals("Smoke Alarm", smoke.getString("label"));

        // Porch Fan (io 9) becomes momentary; the BCM gets 0x5A and its reply has the file written.
        open("ID_BCM_CATEGORY_TRIGGER");
        rows = page.findViewById(R.id.linear_layout);
        // button1 on a trigger row opens that trigger's type editor, tagged TriggerEdit.
        rows.getChildAt(0).findViewById(android.R.id.button1).performClick();
        HomeScreen.idle();
        page.findViewById(R.id.radio_button_2).performClick();
        HomeScreen.idle();
        int from = bcm.sent().size();
        // KEYCODE_BUTTON_2 is the hardware key that asks whether to save.
        page.onKeyDown(KeyEvent.KEYCODE_BUTTON_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
        HomeScreen.idle();
        confirm().findViewById(R.id.button2).performClick();
        // The frame's second byte carries 0x5A for the new type.
        assertEquals(0x5A, PasscodeJobTest.awaitAfter(bcm, from, TRIGGER_COMMAND)[1]);
        // Before the reply the file still says latch; the new type is written only when the BCM
        // answers.
        assertEquals("latch", io(category("ID_BCM_CATEGORY_TRIGGER"), 9).getString("populated").toLowerCase());
        // The reply echoes io 9 and 0x5A and is padded with 0xFF.
        bcm.queue(6 << 26 | 0x1FE91 << 8 | 0x80, 9, 0x5A, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        // Polls for up to 10 s until the editor closes, idling the main looper between sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (page.getSupportFragmentManager().findFragmentByTag("TriggerEdit") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            HomeScreen.idle();
        }
        assertNull(page.getSupportFragmentManager().findFragmentByTag("TriggerEdit"));
        assertEquals("momentary", io(category("ID_BCM_CATEGORY_TRIGGER"), 9).getString("populated").toLowerCase());

        // The generator runs on propane.
        open("ID_BCM_CATEGORY_GENERATOR");
        page.findViewById(R.id.radio_button_2).performClick();
        // The agent already reports type 0 before the save.
        assertEquals(0, new GeneratorAgent().getGeneratorStatus().getType());
        save();
        assertEquals("propane", io(category("ID_BCM_CATEGORY_GENERATOR"), 1).getString("populated"));

        // Back again, with the type changed, asks to save; a configuration change rebuilds the page, and that question closes.
        open("ID_BCM_CATEGORY_GENERATOR");
        // Choosing the other fuel again changes the type, so the back key asks whether to save.
        page.findViewById(R.id.radio_button_1).performClick();
        page.onKeyDown(KeyEvent.KEYCODE_BUTTON_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
        HomeScreen.idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("EditEntityConfirm"));
        // recreate rebuilds the activity, and the confirm fragment is expected not to be restored.
        controller.recreate();
        HomeScreen.idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("EditEntityConfirm"));
    }

    /** Taps a category on the edit page. */
    private void open(String categoryId) {
        // The category rows live in the SettingEdit fragment, and each row's button1 carries its
        // category id as its tag.
        ViewGroup rows = page.getSupportFragmentManager().findFragmentByTag("SettingEdit").getView().findViewById(R.id.linear_layout);
        // There is no break, so every row with a matching tag is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i).findViewById(android.R.id.button1);
            if (row != null && categoryId.equals(row.getTag())) {
                row.performClick();
            }
        }
        // Idles so the category's editor is shown before the caller reads its views.
        HomeScreen.idle();
    }

    /**
     * Sets the text field and presses button_1; the same field holds names and alarm messages.
     */
    private void rename(String text) {
        ((EditText) page.findViewById(R.id.display)).setText(text);
        page.findViewById(R.id.button_1).performClick();
        HomeScreen.idle();
    }

    /** The hardware back key asks to save; Save writes the floor plan and goes back. */
    private void save() {
        // Afterwards the SettingEdit list must be visible again, so callers are back at the
        // categories.
        page.onKeyDown(KeyEvent.KEYCODE_BUTTON_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
        HomeScreen.idle();
        confirm().findViewById(R.id.button2).performClick();
        HomeScreen.idle();
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("SettingEdit").isVisible());
    }

    /**
     * Returns the content view of the dialog held by the EditEntityConfirm fragment, which must be
     * showing.
     */
    private View confirm() {
        return ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("EditEntityConfirm")).getDialog()
                .findViewById(android.R.id.content);
    }

    /** The category's io entries in the floor plan file. */
    private JSONArray category(String id) throws Exception {
        // Read from disk on every call, so each check sees what the last save wrote.
        File file = new File(page.getFilesDir(), "floorplan/NCSP3FP.json");
        JSONObject plan = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return find(plan, id).getJSONArray("io");
    }

    /**
     * Depth-first search over objects and arrays that returns the first object with a matching id
     * and an io key, or null. Keys are visited in JSONObject's iteration order.
     */
    private static JSONObject find(Object node, String id) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // Both conditions are needed; an object whose id matches but has no io is skipped and
            // its children are searched.
            if (id.equals(object.opt("id")) && object.has("io")) {
                return object;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = find(object.get(keys.next()), id);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = find(((JSONArray) node).get(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by io_address; when nothing matches it throws an AssertionError naming the
     * address.
     */
    private static JSONObject io(JSONArray ios, int address) throws Exception {
        for (int i = 0; i < ios.length(); i++) {
            if (ios.getJSONObject(i).getInt("io_address") == address) {
                return ios.getJSONObject(i);
            }
        }
        throw new AssertionError("no io " + address);
    }
}
