/*
 * Provides the shared base for the app's full-screen screens. It creates the agents that
 * subclasses use, keeps the display awake, and shows keyed alert dialogs whose live instances are
 * tracked in the alarm agent's dialog map, so a later call with the same key replaces or dismisses
 * the earlier dialog. OTA events arrive through the OTAStatusOnChangeListener callbacks, which
 * start downloads, show a list of available updates, or store a notice string in the shared
 * OTAAgent; onStart then posts messages to a background HandlerThread that polls those strings
 * once a second and shows them on the UI thread. Hardware key codes go through a delayed handler
 * to navigation or fragment switching. The *Charger methods turn BCM notification bytes into
 * dialogs whose dismiss buttons send acknowledgement commands.
 */
package com.elsalia.ncspdc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.dc.CloudDevice;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.agent.AcknowledgementAgent;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.agent.OTAAgent;
import com.elsalia.ncspdc.agent.StatusChangeAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.VoltageAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.fragment.HeaterFragment;
import com.elsalia.ncspdc.fragment.settings.ChangePasscodeFragment;
import com.elsalia.ncspdc.fragment.settings.DateTimeEditFragment;
import com.elsalia.ncspdc.listener.OTAStatusOnChangeListener;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.Voltage;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.ota.OTAInfo;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses must let onCreate run before onStart or onResume, because the agents, the OTA thread
 * and its handler are all created there and are used without null checks afterwards.
 */
public class DecorActivity extends AppCompatActivity implements OTAStatusOnChangeListener {
    protected boolean debug = true;
    /**
     * The agents below are created fresh per activity instance in onCreate, except otaAgent, which
     * comes from OTAAgent.getInstance and so is the same object every screen sees.
     */
    protected StatusChangeAgent statusChangeAgent;
    protected AlarmAgent alarmAgent;
    protected AcknowledgementAgent ackAgent;
    protected OTAAgent otaAgent;
    protected DCPreferenceAgent dcPreferenceAgent;
    protected ScreenKeeper screenKeeper;
    /**
     * Static, so it is shared by every subclass instance; onResume sets it to the most recently
     * resumed activity, and updateNotice compares against it so that only that activity reacts to
     * an OTA update.
     */
    protected static Activity currentActivity;
    protected BcmAgent bcmAgent;

    /**
     * Background thread whose looper runs handler. Its messages are therefore processed off the UI
     * thread, which is why the handler posts its dialogs with runOnUiThread.
     */
    private HandlerThread otaNoticeThread;
    /**
     * Handles what == 1 (show the pending OTA update notice) and what == 2 (show the
     * all-downloads-complete notice), re-posting itself each second while the notice string is
     * blank.
     */
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar, and hides the support action bar when one exists, so content from
        // activity_main fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (null != getSupportActionBar()) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main);
        statusChangeAgent = new StatusChangeAgent();
        alarmAgent = new AlarmAgent();
        ackAgent = new AcknowledgementAgent();
        bcmAgent = new BcmAgent();
        dcPreferenceAgent = new DCPreferenceAgent();
        screenKeeper = new ScreenKeeper();
        // Keeps the display on now; onResume, dispatchTouchEvent and every dialog dismissal
        // restart the screen-off timer.
        screenKeeper.keepScreenOn(this);
        // The base context is passed to the singleton, so every screen shares one listener slot
        // and one set of notice strings and flags.
        otaAgent = OTAAgent.getInstance(getBaseContext());

        // Background priority keeps the polling from competing with UI work; the thread lives
        // until onDestroy quits it.
        otaNoticeThread = new HandlerThread("OTA_NOTICE_UPDATE",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        otaNoticeThread.start();
        Looper mServiceLooper = otaNoticeThread.getLooper();
        handler = new Handler(mServiceLooper) {
            @Override
            public void handleMessage(Message msg) {
                // A notice is shown only when no passcode time is set (0) or the user or engineer
                // passcode has been passed. When this gate fails the message is dropped without
                // re-posting, so polling stops until onStart posts it again.
                PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
                if (0 == passcodeKeeper.getPasscodeTime(DecorActivity.this)
                        || passcodeKeeper.isUserModePassed()
                        || PasscodeKeeper.isEngineerModePassed()) {
                    switch (msg.what) {
                        case 1: {
                            // Locks the notice string object that is current when the message is
                            // handled; the blocks below read it again inside the lock.
                            synchronized (otaAgent.getNoticeUpdateMsg()) {
                                if (null != otaAgent.getNoticeUpdateMsg()) {
                                    // A blank notice means nothing is ready yet, so the else
                                    // branch re-posts what 1 after 1000 ms. This keeps a
                                    // one-second poll running until OTAAgent stores a non-blank
                                    // message.
                                    if (otaAgent.getNoticeUpdateMsg().trim().length() > 0) {
                                        Log.i("OTA", "Popup update notice");
                                        String key = getString(R.string.ota_update_notice);
                                        // The message is copied into a local and then cleared
                                        // before the dialog is posted, so the same notice is shown
                                        // only once and the poll ends here.
                                        String message = otaAgent.getNoticeUpdateMsg();
                                        otaAgent.setNoticeUpdateMsg("");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Message type 3 gives the yellow Notification
                                                // title; showMessage recognises this key and adds an
                                                // Update button.
                                                showMessage(key, message, 3);
                                            }
                                        });
                                    } else {
                                        handler.sendEmptyMessageDelayed(1, 1000);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            synchronized (otaAgent.getNoticeFileList()) {
                                if (null != otaAgent.getNoticeFileList()) {
                                    // Same polling as case 1, but for the list of completed
                                    // downloads that oneTouchDownloadStatusChange stores.
                                    if (otaAgent.getNoticeFileList().trim().length() > 0) {
                                        String key = getString(R.string.ota_all_complete_notice);
                                        String message = otaAgent.getNoticeFileList();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessage(key, message, 3);
                                            }
                                        });
                                        // Clearing the list and the completion flag stops
                                        // showOTADownloadFinish from restarting this poll on the
                                        // next onStart.
                                        otaAgent.setNoticeFileList("");
                                        otaAgent.setOneTouchDownloadComplete(false);
                                    } else {
                                        handler.sendEmptyMessageDelayed(2, 1000);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On every screen except home, software and tank, an engaged travel lock sends the user
        // back to the home screen as soon as the activity starts.
        if (!(this instanceof HomePageActivity) && !(this instanceof SoftwareActivity) &&
                !(this instanceof TankActivity)) {
            if (bcmAgent.isTravelLockAndEngaged()) {
                WorkflowAgent.redirectToActivity(this, "ID_DC_HOME");
            }
        }

        /* remove OTA Notice Runnable */
        handler.removeCallbacksAndMessages(null);
        /* Start OTA Agent Ready Notice Runnable */
        showOTAUpdateNotice();
        /* Start OTA Agent Ready Download Finish Runnable */
        showOTADownloadFinish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on every resume makes the most recently resumed activity the one that
        // receives downloadStatusOnChange and updateNotice.
        otaAgent.setOtaStatusOnChangeListener(this);
        // Restarts the screen-off countdown whenever a screen comes to the front.
        screenKeeper.setScreenOFFTimer(this);
        // Set after the listener is registered, so updateNotice's currentActivity check passes for
        // the same instance that receives the callback.
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit() stops the looper and discards any pending polling messages. The field is then
        // nulled, so handler must not be used after this.
        otaNoticeThread.interrupt();
        otaNoticeThread.quit();
        otaNoticeThread = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere in the activity restarts the screen-off timer before normal touch
        // dispatch, so a user who keeps touching the screen keeps it awake.
        screenKeeper.setScreenOFFTimer(this);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces without adding to the back stack, so Back does not return to the previous fragment.
     */
    public void replaceFragment(Fragment frag, String tag) {
        replaceFragment(frag, tag, false);
    }

    /**
     * Swaps the fragment shown in R.id.fragmentArea, tagging it so it can be found later. With
     * addToBackstack the transaction is pushed unnamed, so Back restores the earlier fragment.
     * commit() applies the change asynchronously.
     */
    public void replaceFragment(Fragment frag, String tag, boolean addToBackstack) {
        FragmentManager fragManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.fragmentArea, frag, tag);
        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * messageType picks the title. 1 gives a red Warning, 2 Generator Fault, 3 Notification and 4
     * Verification. Any value of 0 or below skips both the window positioning and the title
     * styling.
     */
    public Dialog showMessage(String key, String message, int messageType) {
        return showMessage(key, message, messageType, null);
    }

    /**
     * Shows a dialog registered under the given key, dismissing an earlier dialog with the same key.
     * Returns null when the top dialog for this key is already shown by this activity.
     */
    public Dialog showMessage(final String key, String message, int messageType,
                              DialogDismissListener dismissListener) {
        // With an empty map nothing needs dismissing. The update-notice key always replaces its
        // earlier dialog. Any key other than the current top key replaces its own earlier dialog.
        // For the top key, a live dialog owned by this activity means it is already on screen, so
        // the method returns null. If another activity owns it, it is replaced. If nothing is
        // stored under the top key, nothing is dismissed and the new dialog simply overwrites the
        // entry.
        if (alarmAgent.getDialogHashMap().size() > 0) {
            if (getString(R.string.ota_update_notice).equals(key)) {
                Dialog previousDialog = alarmAgent.getDialogHashMap().remove(key);
                if (previousDialog != null) {
                    previousDialog.dismiss();
                }
            } else if (key.compareTo(alarmAgent.getTopKey()) != 0) {
                Dialog previousDialog = alarmAgent.getDialogHashMap().remove(key);
                if (previousDialog != null) {
                    previousDialog.dismiss();
                }
            } else if (alarmAgent.getDialogHashMap().get(alarmAgent.getTopKey()) != null) {
                if (alarmAgent.getDialogHashMap().get(alarmAgent.getTopKey()).getOwnerActivity() ==
                        this) {
                    return null;
                }
                Dialog previousDialog = alarmAgent.getDialogHashMap().remove(key);
                if (previousDialog != null) {
                    previousDialog.dismiss();
                }
            }
        }

        final Dialog dialog;
        // The new dialog becomes the top key and is stored under its key. Its dismiss listener
        // later removes it from the map by value.
        dialog = onCreateDialog(dismissListener);
        alarmAgent.setTopKey(key);
        alarmAgent.getDialogHashMap().put(key, dialog);
        // The download-notice dialog adds a second Download button that starts a one-touch
        // download of every OTA entry not yet in status 0x03.
        if (getString(R.string.ota_download_notice).equals(key)) {
            // decorDialog shows the dialog and then sets its content view, so findViewById for the
            // buttons and description only works after this call.
            decorDialog(dialog, R.layout.verification_message, messageType);
            // The key is stored as the decor view's tag so the window can be matched to its map
            // key.
            dialog.getWindow().getDecorView().setTag(key);
            Button button = dialog.findViewById(R.id.button2);
            button.setVisibility(View.VISIBLE);
            button.setText(getResources().getString(R.string.download));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The OTA record is reorganised before its entries are iterated, so the loop
                    // sees the updated map.
                    otaAgent.reorganizeRecord();
                    for (String key : otaAgent.getOtaHashMap().keySet()) {
                        OTAInfo otaInfo = otaAgent.getOtaHashMap().get(key);

                        // Entries already in status 0x03 are left untouched. Every other entry has
                        // its old downloaded file removed, is marked 0x02, and is downloaded
                        // again.
                        if (0x03 != otaInfo.getStatus()) {
                            final File parent = FileUtility.getOTAPublicDirectory();
                            // Only these three type names have a file to delete. Any other key
                            // still gets its status changed and a download started.
                            if ("DC OS".equals(key)) {
                                new File(parent, "ncspdcos_update.zip").delete();
                            } else if ("DC APP".equals(key)) {
                                new File(parent, "ncspdcap_update.apk").delete();
                            } else if ("BCM FW".equals(key)) {
                                new File(parent, "ncspbcm_update.bin").delete();
                            }

                            otaAgent.getOtaHashMap().get(key).setStatus((byte) 0x02);
                            // Each download runs on its own thread with its own BcmAgent, so the
                            // click handler returns at once and the downloads proceed in parallel.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    BcmAgent bcmAgent = new BcmAgent();
                                    CloudDevice clodDevice = bcmAgent.getCloudDevice();
                                    clodDevice.downloadOTAFile(key);
                                }
                            }).start();
                        }


                    }
                    // With the one-touch flags set, later download callbacks go to
                    // oneTouchDownloadStatusChange, and onStart begins polling for the update
                    // notice.
                    otaAgent.setOneTouch(true);
                    otaAgent.setOTAOneTouch(true);
                    dialog.dismiss();
                }
            });

        } else if (getString(R.string.ota_all_complete_notice).equals(key) ||
                getString(R.string.ota_update_notice).equals(key)) {
            // The complete and update notices share one layout with an Update button that opens
            // the software update screen.
            decorDialog(dialog, R.layout.verification_message, messageType);
            dialog.getWindow().getDecorView().setTag(key);
            Button button = dialog.findViewById(R.id.button2);
            button.setVisibility(View.VISIBLE);
            button.setText(getResources().getString(R.string.update));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first lets the dismiss listener remove the dialog from the map
                    // before navigation starts.
                    dialog.dismiss();
                    Intent intent = new Intent();
                    // Both extras are true. They are the only data passed to the software update
                    // screen, so that screen is opened with both flags set.
                    intent.putExtra(getString(R.string.ota_all_download_complete), true);
                    intent.putExtra(getString(R.string.ota_one_touch_update), true);
                    WorkflowAgent.
                            redirectToActivityWithIntent(DecorActivity.this,
                                    "ID_DC_SOFTWARE_UPDATE", intent);
                }
            });
        } else {
            // Every other key uses the plain dialog_window layout, which has no second button.
            decorDialog(dialog, R.layout.dialog_window, messageType);
            dialog.getWindow().getDecorView().setTag(key);
        }

        // screenKeeper also acts as the dialog's touch listener, so touches inside a dialog
        // restart the screen-off timer just as dispatchTouchEvent does for the activity.
        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);
        TextView description = dialog.findViewById(R.id.description);
        description.setText(message);
        // By default button1 only dismisses. The *Charger methods replace this click listener on
        // the returned dialog to also send an acknowledgement.
        Button button = dialog.findViewById(R.id.button1);
        button.setVisibility(View.VISIBLE);
        button.setText(getResources().getString(R.string.dismiss_button));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Dialog Create
     */
    public Dialog onCreateDialog(DialogDismissListener dismissListener) {
        // The AlertDialog is built with no title or content; decorDialog supplies the layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.create();
        // Without a caller-supplied listener a plain DialogDismissListener is attached. Either way
        // the dialog is removed from the alarm map when it closes, as long as a subclass listener
        // calls super.onDismiss.
        if (null != dismissListener) {
            dialog.setOnDismissListener(dismissListener);
        } else {
            dialog.setOnDismissListener(new DialogDismissListener());
        }
        return dialog;
    }

    /**
     * Dialog Decoration
     */
    public void decorDialog(Dialog dialog, int layout, int messageType) {
        // Touching outside does not cancel the dialog, and the key listener consumes Back by
        // returning true for KEYCODE_BACK. The dialog's buttons are then the only way to close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // The owner activity recorded here is what showMessage checks to decide whether the
        // top-key dialog is already shown by this screen.
        dialog.setOwnerActivity(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before setContentView, and the inflated layout then becomes its
        // content. The transparent background lets the layout's own shape show through.
        dialog.show();
        View dialogContentView = getLayoutInflater().inflate(layout, null);
        dialog.setContentView(dialogContentView);
        // Only a positive message type repositions and resizes the window and styles the title.
        // Otherwise the window keeps its default size and the title view keeps its layout text.
        if (messageType > 0) {
            Resources resources = getResources();
            resizeDialogWindow(dialog, resources);
            decorDialogTitle(dialog, messageType, resources);
        }
    }

    private void resizeDialogWindow(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        // With top-left gravity, x and y act as pixel offsets from the screen's top-left corner.
        // Each value comes from a dimension resource cast to int, which drops any fraction.
        windowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowLayoutParams.x = (int) resources.getDimension(R.dimen.dialog_position_x);
        windowLayoutParams.y = (int) resources.getDimension(R.dimen.dialog_position_y);
        windowLayoutParams.width = (int) resources.getDimension(R.dimen.dialog_width);
        windowLayoutParams.height = (int) resources.getDimension(R.dimen.dialog_height);
        window.setAttributes(windowLayoutParams);
    }

    private void decorDialogTitle(Dialog dialog, int messageType, Resources resources) {
        TextView title = dialog.findViewById(R.id.title);
        String titleMsg = "";

        GradientDrawable backgroud = new GradientDrawable();
        // Dark primary is the default text colour; only type 1 overrides it, with white.
        title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // Type 1 is white on red. Types 2 to 4 use the default text on yellow. Any other positive
        // type gets an empty title and a background with no colour set.
        if (messageType == 1) {
            titleMsg = getString(R.string.warning);
            title.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            backgroud.setColor(ContextCompat.getColor(this, R.color.colorRed));
        } else if (messageType == 2) {
            titleMsg = getString(R.string.generator_fault);
            backgroud.setColor(ContextCompat.getColor(this, R.color.colorYellow));
        } else if (messageType == 3) {
            titleMsg = getString(R.string.notification);
            backgroud.setColor(ContextCompat.getColor(this, R.color.colorYellow));
        } else if (messageType == 4) {
            titleMsg = getString(R.string.verification);
            backgroud.setColor(ContextCompat.getColor(this, R.color.colorYellow));
        }

        title.setText(titleMsg);
        float radius = resources.getDimension(R.dimen.dialog_corner_radius);
        // GradientDrawable reads radii as x/y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. Only the two top corners are rounded, so the title band meets the
        // body with a square edge.
        backgroud.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        title.setBackground(backgroud);
    }

    public BcmAgent getBcmAgent() {
        return bcmAgent;
    }

    public DCPreferenceAgent getDcPreferenceAgent() {
        return dcPreferenceAgent;
    }

    /**
     * Null until some instance has been resumed. Afterwards it refers to the most recently resumed
     * screen.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only the activity that currentActivity points at reacts. In one-touch mode it restarts every
     * entry not yet in status 0x03, marking each 0x01. Otherwise it lists each entry as its key, "
     * (", its version and ")\n" after the new-available text, and shows that list with a Download
     * button under the download-notice key.
     */
    @Override
    public void updateNotice() {
        if (currentActivity == this) {
            Log.i("OTA", "updateNotice");
            if (otaAgent.isOneTouch()) {
                otaAgent.reorganizeRecord();
                for (String key : otaAgent.getOtaHashMap().keySet()) {
                    OTAInfo otaInfo = otaAgent.getOtaHashMap().get(key);

                    // This mirrors the Download button's loop, except that entries are marked 0x01
                    // here instead of 0x02.
                    if (0x03 != otaInfo.getStatus()) {
                        final File parent = FileUtility.getOTAPublicDirectory();
                        if ("DC OS".equals(key)) {
                            new File(parent, "ncspdcos_update.zip").delete();
                        } else if ("DC APP".equals(key)) {
                            new File(parent, "ncspdcap_update.apk").delete();
                        } else if ("BCM FW".equals(key)) {
                            new File(parent, "ncspbcm_update.bin").delete();
                        }

                        otaAgent.getOtaHashMap().get(key).setStatus((byte) 0x01);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                BcmAgent bcmAgent = new BcmAgent();
                                CloudDevice clodDevice = bcmAgent.getCloudDevice();
                                clodDevice.downloadOTAFile(key);
                            }
                        }).start();
                    }


                }
            } else if (otaAgent.getOtaHashMap().size() > 0) {
                StringBuilder messageBuffer = new StringBuilder(
                        getString(R.string.ota_new_available));
                for (String key : otaAgent.getOtaHashMap().keySet()) {
                    OTAInfo otaInfo = otaAgent.getOtaHashMap().get(key);
                    messageBuffer.append(key);
                    messageBuffer.append(" (");
                    messageBuffer.append(otaInfo.getVersion());
                    messageBuffer.append(")\n");
                }

                String key = getString(R.string.ota_download_notice);
                String message = messageBuffer.toString();
                if (message.length() > 0) {
                    // showMessage touches views, so it is posted to the UI thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(key, message, 3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The status and type are final so the posted Runnable can read them. The branch is chosen on
     * the UI thread when the Runnable runs, not when the callback arrives.
     */
    @Override
    public void downloadStatusOnChange(final byte status, final String type) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (otaAgent.isOneTouch()) {
                    oneTouchDownloadStatusChange();
                } else {
                    generalDownloadStatusChange(status, type);
                }
            }
        });
    }

    /**
     * Each type gets its own dialog key, so the three downloads report in separate dialogs. Status
     * 0x03 shows the completion text and 0x10 the failure text; any other status shows nothing.
     */
    private void generalDownloadStatusChange(byte status, String type) {
        String key = null;
        if (type.equals("BCM FW")) {
            key = getString(R.string.bcm_ota_dialog);
        } else if (type.equals("DC APP")) {
            key = getString(R.string.dc_app_ota_dialog);
        } else if (type.equals("DC OS")) {
            key = getString(R.string.dc_os_ota_dialog);
        }
        String message;
        if (0x03 == status) {
            message = type + getString(R.string.ota_download_complete);
            showMessage(key, message, 3);
        } else if (0x10 == status) {
            message = type + getString(R.string.ota_download_fail);
            showMessage(key, message, 3);
            // After a failure the entry is set back to 0x01, the same status updateNotice gives an
            // entry it starts downloading.
            otaAgent.getOtaHashMap().get(type).setStatus((byte) (0x01));
        }
    }

    /**
     * Builds the install notice from every entry in status 0x03 and stores it only when all
     * tracked types are done. Storing it lets the handler's what 2 poll display it.
     */
    private void oneTouchDownloadStatusChange() {
        ConcurrentHashMap<String, OTAInfo> otaMap = otaAgent.getOtaHashMap();
        String message = getString(R.string.ota_available_install);
        boolean bcmNotice = false;
        boolean appNotice = false;
        boolean osNotice = false;
        for (String key : otaMap.keySet()) {
            // Each completed type adds one line, made of its version label, ": " and its version,
            // under the ota_available_install text.
            if (otaMap.get(key).getStatus() == 0x03) {
                if ("BCM FW".equals(key)) {
                    message += "\n" + getString(R.string.bcm_version) + ": " +
                            otaMap.get("BCM FW").getVersion();
                    bcmNotice = true;
                } else if ("DC APP".equals(key)) {
                    message += "\n" + getString(R.string.app_version) + ": "  +
                            otaMap.get("DC APP").getVersion();
                    appNotice = true;
                } else if ("DC OS".equals(key)) {
                    message += "\n" + getString(R.string.dc_version) + ": "
                            + otaMap.get("DC OS").getVersion();
                    osNotice = true;
                }
            }

        }

        // The app and the OS are coupled. If both are present, neither counts as done until both
        // are complete.
        if (appNotice && otaMap.get("DC OS") != null) {
            appNotice = appNotice && osNotice;
        }

        if (osNotice && otaMap.get("DC APP") != null) {
            osNotice = appNotice && osNotice;
        }

        // A type absent from the map counts as satisfied. A type that is present but not yet 0x03
        // stays false. For example, with BCM FW at 0x03 and DC APP at 0x02 and no DC OS, the
        // result is true, false, true, so nothing is stored. When DC APP reaches 0x03, all three
        // are true.
        if (!bcmNotice && !otaMap.containsKey("BCM FW")) {
            bcmNotice = true;
        }

        if (!appNotice && !otaMap.containsKey("DC APP")) {
            appNotice = true;
        }

        if (!osNotice && !otaMap.containsKey("DC OS")) {
            osNotice = true;
        }

        Log.i("OTA", "ota_all_complete_notice: " + message + ", bcmNotice && appNotice && osNotice : " + (bcmNotice && appNotice && osNotice));

        // An empty map never produces a notice, even though all three flags would be true after
        // the absence checks.
        if (otaMap.size() > 0 && (bcmNotice && appNotice && osNotice)) {
            Log.i("OTA", "send");
            // The notice and flag are shared through OTAAgent. The what 2 poll, or
            // showOTADownloadFinish on the next onStart, displays them.
            otaAgent.setNoticeFileList(message);
            otaAgent.setOneTouchDownloadComplete(true);

        }
    }

    /**
     * Maps a generator fault byte to its message text. Masking with 0xff turns the signed byte
     * into 0 to 255, so for example (byte) 0x83 is matched as 0x83 rather than as a negative
     * number.
     */
    protected String getGeneratorFaultMessage(byte errorCode, String dialogKey) {
        String strMsg;

        switch (errorCode & 0xff) {
            case 0x02:
                strMsg = getString(R.string.generator_fault_message_low_oil_pressure);
                break;
            case 0x03:
                strMsg = getString(R.string.generator_fault_message_service);
                break;
            // Code 0x04 has two texts: the first-code dialog key gets the cranking-exceeded text,
            // and any other key gets the overcrank text.
            case 0x04:
                if (getString(R.string.generator_fault_first_code).equals(dialogKey)) {
                    strMsg = getString(R.string.generator_fault_message_cranking_exceed);
                } else {
                    strMsg = getString(R.string.generator_fault_message_overcrank);
                }
                break;
            case 0x0c:
                strMsg = getString(R.string.generator_fault_message_over_voltage);
                break;
            case 0x0d:
                strMsg = getString(R.string.generator_fault_message_under_voltage);
                break;
            case 0x0e:
                strMsg = getString(R.string.generator_fault_message_over_frequency);
                break;
            case 0x0f:
                strMsg = getString(R.string.generator_fault_message_under_frequency);
                break;
            case 0x13:
                strMsg = getString(R.string.generator_fault_message_governor_actuator);
                break;
            case 0x16:
                strMsg = getString(R.string.generator_fault_message_governor_actuator_overload);
                break;
            case 0x17:
                strMsg = getString(R.string.generator_fault_message_low_oil_pressure_cutoff);
                break;
            case 0x1b:
                strMsg = getString(R.string.generator_fault_message_voltage_sense);
                break;
            case 0x1d:
                strMsg = getString(R.string.generator_fault_message_high_battery);
                break;
            case 0x1f:
                strMsg = getString(R.string.generator_fault_message_overspeed);
                break;
            case 0x20:
                strMsg = getString(R.string.generator_fault_message_low_cranking);
                break;
            case 0x23:
                strMsg = getString(R.string.generator_fault_message_control_card_failure);
                break;
            case 0x24:
                strMsg = getString(R.string.generator_fault_message_engine_stopped);
                break;
            case 0x25:
                strMsg = getString(R.string.generator_fault_message_invalide_genset);
                break;
            case 0x26:
                strMsg = getString(R.string.generator_fault_message_overcurrent);
                break;
            case 0x29:
                strMsg = getString(R.string.generator_fault_message_rotor);
                break;
            // 0x2a, 0x2b and 0x33 all map to the same processor message.
            case 0x2a:
            case 0x2b:
                strMsg = getString(R.string.generator_fault_message_processor);
                break;
            case 0x2d:
                strMsg = getString(R.string.generator_fault_message_speed_sense);
                break;
            case 0x2f:
                strMsg = getString(R.string.generator_fault_message_ignition);
                break;
            case 0x30:
                strMsg = getString(R.string.generator_fault_message_field_sense);
                break;
            case 0x33:
                strMsg = getString(R.string.generator_fault_message_processor);
                break;
            case 0x34:
                strMsg = getString(R.string.generator_fault_message_injector);
                break;
            case 0x36:
                strMsg = getString(R.string.generator_fault_message_mat_sender);
                break;
            case 0x38:
                strMsg = getString(R.string.generator_fault_message_map_sender);
                break;
            case 0x39:
                strMsg = getString(R.string.generator_fault_message_overprime);
                break;
            case 0x3a:
                strMsg = getString(R.string.generator_fault_message_temperature_shutdown);
                break;
            case 0x51:
                strMsg = getString(R.string.generator_fault_message_temperature_sensor_open);
                break;
            case 0x52:
                strMsg = getString(R.string.generator_fault_message_temperature_sensor_shorted);
                break;
            // Any code not listed, including 0, gets the unknown-fault text.
            default:
                strMsg = getString(R.string.generator_fault_message_unkown);
                break;
        }


        return strMsg;
    }

    /**
     * Each IO address gets its own dialog key, made of the alarm prefix plus the address; address
     * 3, for example, uses the prefix followed by "3". A dialog is shown only when ackAlarm is
     * 0x01 and the alarm agent finds a populated alarm for that address among the BCM alarm
     * entities. The return value reports whether a dialog was shown.
     */
    protected boolean alarmMessageCharger(byte ackAlarm, int ioAddress) {
        String key = getString(R.string.alarm_dialog) + ioAddress;
        StringBuilder sb = new StringBuilder();

        boolean showDilaog = false;

        HashMap<Integer, Entity> entityHashMap
                = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM",
                "ID_BCM_CATEGORY_ALARM");
        if (0x01 == ackAlarm && alarmAgent.isPopulatedAlarm(ioAddress, entityHashMap)) {
            sb.append(alarmAgent.getAlarmMessage(ioAddress, entityHashMap));
            showMessage(key, sb.toString(), 1);
            showDilaog = true;
        }

        return showDilaog;
    }

    protected boolean waterHeaterFaultCharger() {
        return waterHeaterFaultCharger(false);
    }

    /**
     * Shows the water heater warning. Whenever a dialog comes back, its dismiss button also sends
     * the acknowledgement command at index 1. The method returns true even when showMessage
     * returns null because the dialog is already shown.
     */
    protected boolean waterHeaterFaultCharger(boolean showMessage) {
        String key = getString(R.string.water_heater_fault_dialog);
        StringBuilder sb = new StringBuilder(getString(R.string.water_heater_error));
        Dialog dialog = showMessage(key, sb.toString(), 1);
        if(null != dialog) {
            dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmAgent.getDialogHashMap().remove(dialog);
                    // dismiss() fires the dialog's DialogDismissListener, which removes the dialog
                    // from the map by value and restarts the screen timer.
                    dialog.dismiss();
                    bcmAgent.sendNotificationsAckCommand(1, (byte) 0xfe);
                }
            });
        }

        return true;
    }

    /**
     * Same pattern as the water heater warning, with its own key, text and acknowledgement byte.
     */
    protected boolean generatorWarningCharger() {
        String key = getString(R.string.generator_warning_dialog);
        StringBuilder sb = new StringBuilder(getString(R.string.generator_start_stop_fail));
        Dialog dialog = showMessage(key, sb.toString(), 1);
        if(null != dialog) {
            dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alarmAgent.getDialogHashMap().remove(dialog);
                    dialog.dismiss();
                    bcmAgent.sendNotificationsAckCommand(1, (byte) 0xf7);
                }
            });
        }

        return true;
    }

    /**
     * While the BCM reports over-current, a warning is shown. Closing it re-queries device state
     * on a background thread, and its button acknowledges the over-current bit. When the condition
     * has cleared, any over-current dialog still open is removed and dismissed, so the dialog
     * follows the live state.
     */
    protected boolean opcMessageCharger() {
        boolean showDilaog = false;
        if (bcmAgent.isOverCurrent()) {
            Dialog dialog = showMessage(getString(R.string.opc_dialog),
                    getString(R.string.high_current), 1,
                    new DialogDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The super call keeps the map cleanup and screen-timer reset before
                            // the re-query thread starts.
                            super.onDismiss(dialog);
                            // Re-query the device state once the over-current warning is closed
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FuelAgent fuelAgent = new FuelAgent();
                                    fuelAgent.queryTankConfigurationStatus();
                                    bcmAgent.requestVoltageTankStatus();
                                    bcmAgent.requestRTCDateTime(getApplicationContext());
                                    bcmAgent.requestBCMVersion();
                                    bcmAgent.queryNotificationStatus();
                                    bcmAgent.queryFunctionStatus();
                                    HvacAgent hvacAgent = new HvacAgent();
                                    hvacAgent.getThermostatStatus();
                                    hvacAgent.getEnvTemperature();
                                    hvacAgent.getRoofFanStatus();
                                    TriggerAgent triggerAgent = new TriggerAgent();
                                    triggerAgent.queryTriggerConfigurationStatus();
                                }

                            }).start();
                        }
                    });
            if (null != dialog) {
                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The notification byte is read at click time, and only bit 0x20 is
                        // cleared; for example, 0x21 is acknowledged as 0x01, so any other bits
                        // set in that byte are sent back unchanged.
                        byte notification = bcmAgent.getNotificationData()[1];
                        bcmAgent.sendNotificationsAckCommand(1, (byte) (notification & (~0x20)));
                    }
                });
            }
            showDilaog = true;
        } else {
            Dialog previousDialog;
            if (null != (previousDialog = alarmAgent.getDialogHashMap().
                    remove(getString(R.string.opc_dialog)))) {
                previousDialog.dismiss();
            }
        }

        return showDilaog;
    }

    /**
     * Shows the clock battery warning while bit 6 of notification byte 1 is set, and dismisses the
     * dialog once that bit clears.
     */
    protected boolean clockBatteryMessageCharger() {
        byte[] notification = bcmAgent.getNotificationData();
        boolean showDilaog = false;
        // The shift binds tighter than &, so this reads (byte >> 6) & 1. A negative byte such as
        // 0xC0 sign-extends to -1 after the shift, and & 1 still yields 1, so bit 6 is read
        // correctly.
        if ((notification[1] >> 6 & 0x01) == 0x01) {
            Dialog dialog = showMessage(getString(R.string.clock_battery_dialog),
                    getString(R.string.battery_low_voltage), 1,
                    new DialogDismissListener());
            if (null != dialog) {
                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        bcmAgent.sendNotificationsAckCommand(1, (byte) 0xbf);
                    }
                });
            }
            showDilaog = true;
        } else {
            Dialog previousDialog;
            if (null != (previousDialog = alarmAgent.getDialogHashMap().remove(
                            getString(R.string.clock_battery_dialog)))) {
                previousDialog.dismiss();
            }
        }

        return showDilaog;
    }

    /**
     * Bit 1 of notification byte 3 shows a Notification-type (yellow) dialog. The button clears
     * bit 0x02 in the current byte; for example, 0x06 is acknowledged as 0x04. When the bit is
     * off, any existing dialog for this key is dismissed.
     */
    protected boolean autoGenMessageCharger() {
        byte[] notification = bcmAgent.getNotificationData();
        boolean showDilaog = false;
        if ((notification[3] >> 1 & 0x01) == 0x01) {
            Dialog dialog = showMessage(getString(R.string.auto_gen_dialog),
                    getString(R.string.auto_generator_activated),
                    3,
                    new DialogDismissListener());
            if (null != dialog) {
                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        byte notification = bcmAgent.getNotificationData()[3];
                        bcmAgent.sendNotificationsAckCommand(3, (byte) (notification & (~0x02)));
                    }
                });
            }
            showDilaog = true;
        } else {
            Dialog previousDialog;
            if (null != (previousDialog = alarmAgent.getDialogHashMap().remove(
                    getString(R.string.auto_gen_dialog)))) {
                previousDialog.dismiss();
            }
        }

        return showDilaog;
    }

    /**
     * Same structure with bit 2 of byte 3. Its Warning dialog is acknowledged by clearing 0x04
     * from the current byte, so 0x06 is sent as 0x02.
     */
    protected boolean checkGenMessageCharger() {
        byte[] notification = bcmAgent.getNotificationData();
        boolean showDilaog = false;
        if ((notification[3] >> 2 & 0x01) == 0x01) {
            Dialog dialog = showMessage(getString(R.string.check_gen_dialog),
                    getString(R.string.generator_start_stop_fail), 1,
                    new DialogDismissListener());
            if (null != dialog) {
                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        byte notification = bcmAgent.getNotificationData()[3];
                        bcmAgent.sendNotificationsAckCommand(3, (byte) (notification & (~0x04)));
                    }
                });
            }
            showDilaog = true;
        } else {
            Dialog previousDialog;
            if (null != (previousDialog = alarmAgent.getDialogHashMap().remove(
                    getString(R.string.check_gen_dialog)))) {
                previousDialog.dismiss();
            }
        }

        return showDilaog;
    }

    /**
     * The first and second generator fault codes come from notification bytes 5 and 6, and the
     * same index is used when acknowledging.
     */
    protected boolean generatorFaultFirstCodeMessageCharger() {
        byte faultCode = bcmAgent.getNotificationData()[5];
        return generatorFaultCodeMessageCharger(
                faultCode,
                getString(R.string.generator_fault_first_code),
                5);
    }

    protected boolean generatorFaultSecondCodeMessageCharger() {
        byte faultCode = bcmAgent.getNotificationData()[6];
        return generatorFaultCodeMessageCharger(
                faultCode,
                getString(R.string.generator_fault_second_code),
                6);
    }

    /**
     * A code above zero shows a Warning with the text from getGeneratorFaultMessage. Because the
     * byte is signed, codes 0x80 to 0xff are negative and take the else branch, which dismisses
     * the dialog just as a code of 0 does.
     */
    private boolean generatorFaultCodeMessageCharger(byte faultCode, String dialogKey, int ackIndex) {
        boolean showDilaog = false;
        if (faultCode > 0) {
            String strMsg = getGeneratorFaultMessage(faultCode, dialogKey);
            final Dialog dialog = showMessage(dialogKey, strMsg, 1,
                    new DialogDismissListener());
            if (null != dialog) {
                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The acknowledgement writes 0x00 at the fault code's byte index.
                        bcmAgent.sendNotificationsAckCommand(ackIndex, (byte) 0x00);
                    }
                });
            }
            showDilaog = true;
        } else {
            Dialog previousDialog;
            if (null != (previousDialog = alarmAgent.getDialogHashMap().remove(dialogKey))) {
                previousDialog.dismiss();
            }
        }

        return showDilaog;
    }

    protected boolean lowPowerMessageCharger(int ioAddress) {
        return lowPowerMessageCharger(ioAddress, false);
    }

    /**
     * Looks up the voltage record for the address; with no record, nothing happens and false is
     * returned. A dialog appears when voltage is low and either the record's notice flag is set or
     * showMessage forces it. A forced call skips sending the low-voltage notification.
     */
    protected boolean lowPowerMessageCharger(final int ioAddress, boolean showMessage) {
        Voltage voltage = DeviceStatusRecord.getVoltageHashMap().get(ioAddress);
        boolean showDilaog = false;

        if (null != voltage) {
            final String dialogKey = getString(R.string.low_power_dialog);
            if (voltage.isLowPower() && (voltage.isLowPowerNotice() || showMessage)) {
                String lowPower = getString(R.string.low_power);
                String message = "";
                String lowVoltage = "";
                VoltageAgent voltageAgent = new VoltageAgent();

                // Only addresses 1 and 2 have their own text and notification call. Any other
                // address leaves lowVoltage empty and sends nothing.
                if (1 == ioAddress) {
                    lowVoltage = getString(R.string.low_voltage_b1);
                    if (!showMessage) {
                        voltageAgent.sendLowVoltageNotification();
                    }
                } else if (2 == ioAddress) {
                    lowVoltage = getString(R.string.low_voltage_b2);
                    if (!showMessage) {
                        voltageAgent.sendLowVoltageNotification2();
                    }
                }

                // The word order depends on the language. English puts the battery text first and
                // lowercases the low-power text, French does the reverse, and any other language
                // leaves the message empty.
                String crrentLang = getResources().getConfiguration().locale.getLanguage();
                if (crrentLang.equals(Locale.ENGLISH.getLanguage())) {
                    message = lowVoltage + " " + lowPower.toLowerCase();
                } else if (crrentLang.equals(Locale.FRENCH.getLanguage())) {
                    message = lowPower + " " + lowVoltage.toLowerCase();
                }
                // The address is appended to the key so each battery has its own dialog; address
                // 2, for example, uses the low-power key followed by "2".
                final Dialog dialog = showMessage(dialogKey + ioAddress, message,
                        1);
                if (null != dialog) {
                    // The notice flag is cleared only when a dialog was actually created. Repeated
                    // calls while voltage stays low therefore show nothing more until the flag is
                    // re-armed or the message is forced.
                    DeviceStatusRecord.getVoltageHashMap().get(ioAddress).setLowPowerNotice(false);
                    dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            alarmAgent.getDialogHashMap().remove(dialogKey + ioAddress);
                        }
                    });
                }
                showDilaog = true;
            }

            // Once voltage recovers, the flag is re-armed so the next low reading notifies again,
            // and any open dialog for this battery is closed.
            if (!voltage.isLowPower()) {
                voltage.setLowPowerNotice(true);

                Dialog previousDialog;
                if (null != (previousDialog = alarmAgent.getDialogHashMap().remove(dialogKey + ioAddress))) {
                    previousDialog.dismiss();
                }
            }
        }

        return showDilaog;
    }

    /**
     * The motor low-power text doubles as the dialog key, so repeated calls replace or keep the
     * same dialog.
     */
    protected void lowPowerNoticeCharger() {
        String title = getString(R.string.motor_low_power);
        showMessage(title, getString(R.string.low_power), 1,
                new DialogDismissListener());
    }

    protected void hvacScheduleOnMessageCharger() {
        String title = getString(R.string.hvac_schedule_on_dialog);
        showMessage(title, getString(R.string.hvac_schedule_activated), 3,
                new DialogDismissListener());
        // The HVAC schedule command is sent right after the dialog is requested, even when
        // showMessage returns null because the same dialog is already on screen.
        bcmAgent.sendHvacScheduleOn();
    }

    /**
     * onStart clears handler messages before calling this, so at most one what 1 poll loop runs at
     * a time.
     */
    public void showOTAUpdateNotice() {
        if (otaAgent.isOneTouch()) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Posts the what 2 poll only while a completed one-touch download is waiting to be announced.
     */
    public void showOTADownloadFinish() {
        if (otaAgent.isOneTouchDownloadComplete()) {
            handler.sendEmptyMessage(2);
        }
    }

    // Hardware buttons send key codes 188-191; 188, 189 and 191 are handled after a short delay
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key codes handled here return true to consume the event; every other key goes to the
        // default handling.
        switch (keyCode) {
            case 188: {
                Message msg = keyDownHandler.obtainMessage(188);
                keyDownHandler.sendMessageDelayed(msg, 150);
                return true;
            }
            case 189: {
                Message msg = keyDownHandler.obtainMessage(189);
                keyDownHandler.sendMessageDelayed(msg, 150);
                return true;
            }
            case 190: {
                // Pending 188 and 189 messages are cancelled, so a 190 press within 150 ms of
                // either one acts as 190 alone. Messages for 191 are not cancelled.
                keyDownHandler.removeMessages(188);
                keyDownHandler.removeMessages(189);
                LightAgent lightAgent = new LightAgent();
                // While entry 17 in the other-lights map is on, the key does nothing.
                Light warningLightStatus = lightAgent.getOtherLightHashMap().
                        get(17);
                if (null != warningLightStatus && warningLightStatus.isOn()) {
                    return true;
                }

                boolean lightOn = false;
                ConcurrentHashMap<Integer, Light> lightHashMap =
                        lightAgent.getInteriorLightHashMap();
                // The interior lights are checked first, and the dimmers only if none of them is
                // on. Finding any light on makes the toggle turn everything off.
                for (Light lightStatus : lightHashMap.values()) {
                    if (lightStatus.isOn()) {
                        lightOn = true;
                        break;
                    }
                }

                if (!lightOn) {
                    for (Light l : lightAgent.getDimmerHashMap().values()) {
                        if (l.isOn()) {
                            lightOn = true;
                            break;
                        }
                    }
                }
                // Toggle all lights: off if any is on, otherwise on
                lightAgent.sendCommand(5, !lightOn);
                return true;
            }
            case 191: {
                Message msg = keyDownHandler.obtainMessage(191);
                keyDownHandler.sendMessageDelayed(msg, 150);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * these delayed key messages run on the UI thread and may touch fragments and views.
     */
    private Handler keyDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The fragment is looked up in fragmentArea2. While a HeaterFragment is visible there,
            // every delayed key switches the home page's fragment instead of navigating, and the
            // cast requires the activity to be a HomePageActivity.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea2);
            if (null != fragment && fragment.isVisible() &&
                    fragment instanceof HeaterFragment) {
                HomePageActivity homePageActivity = (HomePageActivity) DecorActivity.this;
                if (bcmAgent.isTravelLockAndEngaged()) {
                    homePageActivity.switchFragment("TravelLockFragment");
                } else {
                    PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
                    // The same passcode gate as the OTA handler: without a passed passcode, the
                    // passcode fragment is shown instead of the button fragment.
                    if (!(0 == passcodeKeeper.getPasscodeTime(DecorActivity.this) ||
                            passcodeKeeper.isUserModePassed() ||
                            PasscodeKeeper.isEngineerModePassed())) {
                        homePageActivity.switchFragment("PasscodeFragment");
                    } else {
                        homePageActivity.switchFragment("TBDButtonFragment");
                    }
                }
            } else {
                switch (msg.what) {
                    // Key 188 goes home unless this is already the home page. Key 189 finishes the
                    // activity unless it is the home page.
                    case 188: {
                        if (!(DecorActivity.this instanceof HomePageActivity)) {
                            WorkflowAgent.redirectToActivity(DecorActivity.this, "ID_DC_HOME");
                        }
                        break;
                    }
                    case 189: {
                        if (!(DecorActivity.this instanceof HomePageActivity)) {
                            finish();
                        }
                        break;
                    }
                    case 191: {
                        PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
                        // The opposite of the OTA gate: with a passcode time set and neither mode
                        // passed, key 191 does nothing.
                        if (0 != passcodeKeeper.getPasscodeTime(DecorActivity.this) &&
                                !passcodeKeeper.isUserModePassed() &&
                                !PasscodeKeeper.isEngineerModePassed()) {
                            return;
                        }
                        // Inside the settings activity key 191 is ignored. Other non-home screens
                        // finish and then open settings. On home, a visible passcode-change or
                        // date-time-edit fragment in fragmentArea2 blocks the redirect.
                        if (!(DecorActivity.this instanceof SettingActivity)) {
                            if (!(DecorActivity.this instanceof HomePageActivity)) {
                                finish();
                            } else if (null != fragment && fragment.isVisible() &&
                                    (fragment instanceof ChangePasscodeFragment || fragment instanceof DateTimeEditFragment)){
                                return;
                            }
                            WorkflowAgent.redirectToActivity(DecorActivity.this, "ID_DC_CATEGORY_SETTINGS");
                        }
                        break;
                    }
                }
            }

        }
    };

    /**
     * The default dismiss handler for every dialog built by onCreateDialog. The constructor is
     * protected, so instances are created within this package or by subclasses, which override
     * onDismiss and should call super to keep the cleanup.
     */
    public class DialogDismissListener implements DialogInterface.OnDismissListener {
        protected DialogDismissListener() {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Removing through values() drops the map entry whose value is this dialog, whatever
            // its key, so the next showMessage for that key starts fresh. The screen-off timer
            // restarts because closing a dialog counts as user activity.
            alarmAgent.getDialogHashMap().values().remove(dialog);
            screenKeeper.setScreenOFFTimer(DecorActivity.this);
        }
    }

}
