/*
 * Shows the BCM version and runs a BCM update through the shared BackUpdate instance. The version
 * is requested from BcmAgent at creation, shown in onStart and refreshed by statusOnChange. The
 * Update button opens a confirmation dialog; its confirm starts BackUpdate and stores the dialog
 * in the button's tag. As BackUpdate's registered listener, the fragment receives startUpdate and
 * fileNotExist. startUpdate opens a progress dialog and starts UpdateStateHandler, which polls
 * BackUpdate's state every 2.5 s until it leaves 4, then sets the state to -1, re-enables the
 * button and reports the result.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.background.BackUpdate;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

public class SoftwareBCMFragment extends Fragment implements BackUpdate.UpdateListener {

    public static final String TAG = "SoftwareBCM";
    /**
     * Shared BackUpdate instance; its state value decides the button's clickability in onStart and
     * every branch of UpdateStateHandler.
     */
    private BackUpdate update;
    /**
     * Built once by startUpdate and never cleared after the handler dismisses it, so a later
     * update reuses the same dialog, which the state-4 branch shows again.
     */
    private ProgressDialog mProgressDlg;
    private Button bcmUpdateBtn;
    /**
     * Created in onActivityCreated and set to null in onDestroy, so it exists only between those
     * two callbacks.
     */
    private UpdateStateHandler updateStateHandler;
    /**
     * Activity kept for the handler's runnables, which use it for runOnUiThread, showMessage and
     * the progress dialog's context.
     */
    private Activity activityCache;
    private BcmAgent bcmAgent;
    /**
     * Its BCM-firmware flag is set true on each state-4 poll and false when polling ends or the
     * fragment is destroyed.
     */
    private PasscodeKeeper passcodeKeeper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bcmAgent = new BcmAgent();
        // Asked at creation so the version may already be in DeviceStatusRecord by onStart;
        // otherwise onStart shows the loading text until statusOnChange fills it in.
        bcmAgent.requestBCMVersion();
        update = BackUpdate.getInstance();
        passcodeKeeper = new PasscodeKeeper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.software_update, container, false);

        TextView titleTv = (TextView) view.findViewById(R.id.title_area);
        // An empty floor plan title falls back to the settings string, giving a breadcrumb such as
        // "Settings > Software > BCM version".
        String floorPlanName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        titleTv.setText(new StringBuilder()
                .append(floorPlanName.isEmpty() ? getString(R.string.settings) : floorPlanName)
                .append(" > ")
                .append(getString(R.string.software))
                .append(" > ")
                .append(getString(R.string.bcm_version))
                .toString());

        bcmUpdateBtn = (Button) view.findViewById(R.id.button_1);
        bcmUpdateBtn.setText(getString(R.string.update));
        bcmUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog from the host DecorActivity; a ScreenKeeper is set as the
                // touch listener of its window's decor view.
                final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);

                ScreenKeeper screenKeeper = new ScreenKeeper();
                dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                final TextView description = (TextView) dialog.findViewById(R.id.description);
                description.setText(getString(R.string.bcm_update) + "\n" +
                        getString(R.string.do_not_power_off));

                Button confirm = (Button) dialog.findViewById(R.id.button2);
                confirm.setText(getString(R.string.confirm));
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //start update
                        description.setText(getString(R.string.wait));
                        // Starts the update, then parks the dialog in the button's tag so
                        // startUpdate or the cancel button can dismiss it later.
                        update.init(false);
                        update.start();
                        bcmUpdateBtn.setTag(dialog);
                    }
                });

                Button cancel = (Button) dialog.findViewById(R.id.button1);
                cancel.setText(getString(R.string.wifi_cancel));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses this dialog and also any dialog left in the button's tag by an
                        // earlier confirm, then clears the tag.
                        dialog.dismiss();
                        Dialog oldDlg = null;
                        if ((oldDlg = (Dialog) bcmUpdateBtn.getTag()) != null) {
                            oldDlg.dismiss();
                            bcmUpdateBtn.setTag(null);
                        }
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        activityCache = getActivity();
        // Built here on the UI thread, so its messages run on the main looper; it is created
        // before the listener is registered because startUpdate sends to it.
        updateStateHandler = new UpdateStateHandler();
        update.setUpdateListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Display BCM version
        TextView bcmVersionTv = (TextView) getView().findViewById(R.id.version);
        // A blank or whitespace-only version counts as not yet known, and the loading string is
        // shown in its place.
        if (DeviceStatusRecord.getBcmVersion().trim().length() > 0) {
            bcmVersionTv.setText(String.format(getString(R.string.bcm_version_format), DeviceStatusRecord.getBcmVersion()));
        } else {
            bcmVersionTv.setText(String.format(getString(R.string.bcm_version_format), getString(R.string.loading)));
        }

        // While BackUpdate reports state 1 or 4 the button is made unclickable, so returning to
        // this screen does not offer a second start.
        if ((update.getState() == 1) || (update.getState() == 4)) {
            bcmUpdateBtn.setClickable(false);
        } else {
            bcmUpdateBtn.setClickable(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        update.setUpdateListener(null);
        // Drops pending polls and the 5-second delayed runnable so they cannot run against this
        // destroyed fragment.
        updateStateHandler.removeCallbacksAndMessages(null);
        updateStateHandler = null;
        passcodeKeeper.setUpdateBCMFirmWare(false);
    }

    public void statusOnChange(int deviceType, int deviceIOAddress) {
        // Only device type 0x10 is handled; every other type is ignored.
        if (deviceType == 0x10) {
            TextView bcmVersionTv = (TextView) getView().findViewById(R.id.version);
            if (DeviceStatusRecord.getBcmVersion().trim().length() > 0) {
                bcmVersionTv.setText(String.format(getString(R.string.bcm_version_format), DeviceStatusRecord.getBcmVersion()));

                // The pushed text is the formatted line read back from the TextView, not the raw
                // version string.
                String strBCMVersion = bcmVersionTv.getText().toString();
                bcmAgent.pushBCMVersionToCloud(strBCMVersion);
            } else {
                // With no version yet, it asks again, so each 0x10 status change retries until a
                // version arrives.
                bcmAgent.requestBCMVersion();
            }
        }
    }

    @Override
    public void startUpdate() {
        Dialog oldDlg = null;
        // Closes the confirmation dialog left by confirm before the progress dialog takes over.
        if (bcmUpdateBtn.getTag() != null) {
            if ((oldDlg = (Dialog) bcmUpdateBtn.getTag()) != null) {
                oldDlg.dismiss();
                bcmUpdateBtn.setTag(null);
            }
        }
        // The dialog is built on the UI thread only if none exists; the first poll message is then
        // sent at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDlg == null) {
                    //create dialog
                    mProgressDlg = new ProgressDialog(activityCache);
                    mProgressDlg.setCanceledOnTouchOutside(false);
                    mProgressDlg.setTitle(getString(R.string.bcm_update_title));
                    mProgressDlg.setMessage(getString(R.string.bcm_wait_update));
                    mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDlg.setProgress(0);
                    //show dialog
                    mProgressDlg.show();
                }
            }
        });
        //start send message
        updateStateHandler.sendEmptyMessage(0);
    }

    /**
     * Reports the missing file, closes any progress dialog and sets the state to -1 so onStart
     * enables the button.
     */
    @Override
    public void fileNotExist() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((DecorActivity) getActivity()).showMessage(getString(R.string.bcm_update_dialog), getString(R.string.bcm_file_not_found), 1);

                if (mProgressDlg != null) {
                    mProgressDlg.dismiss();
                }

                bcmUpdateBtn.setClickable(true);
                update.setState(-1);

            }
        });

    }

    /**
     * Each message reads BackUpdate's state once; state 4 schedules the next poll, and every other
     * state stops polling, sets the state to -1, enables the button and clears the passcode flag.
     */
    private class UpdateStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Polling loop: for example, if the state stays 4 for 10 s, polls run at 0, 2.5, 5,
            // 7.5 and 10 s, each copying getnProgress into the bar.
            if (update.getState() == 4) {
                //update progress bar
                final int nProgress = update.getnProgress();
                if (mProgressDlg != null) {
                    if (mProgressDlg.isShowing() == false) {
                        mProgressDlg.show();
                    }
                    mProgressDlg.setProgress(nProgress);
                }

                sendEmptyMessageDelayed(0, 2500L);
                passcodeKeeper.setUpdateBCMFirmWare(true);

            } else if (update.getState() == 6) {
                //delete message
                removeMessages(0);
                // State 6 ends polling and waits 5 s before asking BcmAgent for the version again
                // and closing the progress dialog.
                bcmUpdateBtn.setClickable(true);
                update.setState(-1);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for the new version 5 seconds later, without holding the UI thread,
                        // and the progress dialog stays up until then.
                        bcmAgent.requestBCMVersion();

                        if (mProgressDlg != null) {
                            mProgressDlg.dismiss();
                        }
                    }
                }, 5000);
                passcodeKeeper.setUpdateBCMFirmWare(false);

            } else if (update.getState() == 5) {
                //delete message
                removeMessages(0);
                // State 5 ends polling and shows the update-fail message.
                bcmUpdateBtn.setClickable(true);
                update.setState(-1);

                //show fail dialog
                activityCache.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DecorActivity) activityCache).showMessage(getString(R.string.bcm_update_dialog),
                                getString(R.string.update_fail), 1);

                        if (mProgressDlg != null) {
                            mProgressDlg.dismiss();
                        }
                    }
                });
                passcodeKeeper.setUpdateBCMFirmWare(false);

            } else {
                //delete message
                removeMessages(0);
                // Any other state is handled like state 5, with the same fail message.
                bcmUpdateBtn.setClickable(true);
                update.setState(-1);

                //show fail dialog
                activityCache.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DecorActivity) activityCache).showMessage(getString(R.string.bcm_update_dialog),
                                getString(R.string.update_fail), 1);

                        if (mProgressDlg != null) {
                            mProgressDlg.dismiss();
                        }
                    }
                });
                passcodeKeeper.setUpdateBCMFirmWare(false);
            }
        }

    }
}
