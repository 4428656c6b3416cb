/*
 * Shows a four-digit passcode keypad in a dialog and checks the entry with PasscodeKeeper for one
 * of three modes, which the titles label as user (1), admin (2) and engineer (3). The mode byte
 * goes from newInstance into the arguments, and onResume copies it into PasscodeKeeper's static
 * mode, creates the keeper and resets the entry, so the keys work only after onResume has run. Key
 * presses fill the shared stringBuilder and light one indicator per digit; at four digits the
 * entry is checked and then cleared. Key 5 has its own touch listener, where a long hold switches
 * to engineer mode.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.Timer;
import java.util.TimerTask;

public class PasscodeFragment extends DialogFragment {
    public static final String TAG = "PasscodeFragment";
    /**
     * Argument key under which newInstance stores the mode byte that onResume reads back on every
     * resume.
     */
    public static final String PASSCODE_MODE = "passcode_mode";
    /**
     * Created anew in each onResume; the click and touch handlers both call it, so they rely on
     * onResume having run first.
     */
    private PasscodeKeeper passcodeKeeper;
    /**
     * Digits entered so far, 0 to 4 long; both handlers clear it as soon as it reaches four, and
     * its length picks which indicator child to light or unlight.
     */
    private StringBuilder stringBuilder;

    /**
     * Host activity, set in onActivityCreated; used for the agent lookups, the key-5 drawables and
     * the UI-thread hop of the long-press timer.
     */
    private DecorActivity decorActivity;
    private TextView title;

    /**
     * The mode is kept in the arguments rather than a field, so onResume can reapply it each time;
     * a fragment built without this factory has null arguments there.
     */
    public static PasscodeFragment newInstance(byte index) {
        PasscodeFragment fragment = new PasscodeFragment();
        Bundle args = new Bundle();
        args.putByte(PASSCODE_MODE, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.passcode_auth, container, false);
        // Yellow title background rounded only at the top: the eight radii are x/y pairs for
        // top-left, top-right, bottom-right and bottom-left, so the four trailing zeros keep the
        // bottom corners square.
        GradientDrawable backgroud = new GradientDrawable();
        backgroud.setColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
        float cornerRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        backgroud.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        title = (TextView) view.findViewById(R.id.title);
        title.setBackground(backgroud);
        // Row whose children are the digit indicators; child i stands for digit i+1 and is lit by
        // making it selected and enabled.
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        final TextView message = (TextView) view.findViewById(R.id.message);
        stringBuilder = new StringBuilder();
        View.OnClickListener keyboardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first key of a new entry clears any mismatch message and disables all
                // indicators left over from the last attempt.
                if (stringBuilder.length() == 0) {
                    message.setText("");

                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        linearLayout.getChildAt(i).setEnabled(false);
                    }
                }

                // Digits are taken only below four; since the buffer is reset on reaching four,
                // the else branch in practice handles just the delete key.
                if (stringBuilder.length() < 4 && v.getId() != R.id.key_delete) {
                    switch (v.getId()) {
                        case R.id.key_number_1:
                            stringBuilder.append('1');
                            break;
                        case R.id.key_number_2:
                            stringBuilder.append('2');
                            break;
                        case R.id.key_number_3:
                            stringBuilder.append('3');
                            break;
                        case R.id.key_number_4:
                            stringBuilder.append('4');
                            break;
                        case R.id.key_number_5:
                            stringBuilder.append('5');
                            break;
                        case R.id.key_number_6:
                            stringBuilder.append('6');
                            break;
                        case R.id.key_number_7:
                            stringBuilder.append('7');
                            break;
                        case R.id.key_number_8:
                            stringBuilder.append('8');
                            break;
                        case R.id.key_number_9:
                            stringBuilder.append('9');
                            break;
                        case R.id.key_number_0:
                            stringBuilder.append('0');
                            break;
                    }

                    // Lights the indicator of the digit just added: after pressing 1 then 2 the
                    // buffer is "12" and child 1 is lit. getChildAt returns null for an index past
                    // the row's end, which the check skips.
                    View childView = linearLayout.getChildAt(stringBuilder.length() - 1);
                    if (childView != null) {
                        childView.setSelected(true);
                        childView.setEnabled(true);
                        linearLayout.invalidate();
                    }
                } else {
                    // Delete on an empty buffer does nothing. The child is fetched before the
                    // character is removed, so it is the indicator of the digit being erased: with
                    // "123" that is child 2.
                    if (stringBuilder.length() > 0 && v.getId() == R.id.key_delete) {
                        View childView = linearLayout.getChildAt(stringBuilder.length() - 1);
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                        if (childView != null) {
                            childView.setSelected(false);
                            childView.setEnabled(false);
                            linearLayout.invalidate();
                        }
                    }
                }

                // Four digits trigger the check; the buffer is cleared afterwards whatever the
                // result, so the next key starts again at indicator 0.
                if (stringBuilder.length() == 4) {
                    if (passcodeKeeper.checkPasscode(stringBuilder.toString(), getActivity())) {
                        // Mode 3 records the pass in PasscodeKeeper's static engineer flag, any
                        // other mode in the keeper instance's user flag.
                        if (PasscodeKeeper.getPasscodeMode() == 3) {
                            PasscodeKeeper.setEngineerModePassed(true);
                        } else {
                            passcodeKeeper.setUserModePassed(true);
                        }

                        // On the home page the activity's onResume is called directly to refresh
                        // it and the dialog is not dismissed here; from settings, admin mode 2
                        // opens the administration screen and other modes the system passcode
                        // screen, each passing the travel-lock state from decorActivity's
                        // BcmAgent, and then the dialog is dismissed.
                        if (getActivity() instanceof HomePageActivity) {
                            ((HomePageActivity) getActivity()).onResume();

                        } else if (getActivity() instanceof SettingActivity) {
                            if (PasscodeKeeper.getPasscodeMode() == 2) {
                                BcmAgent bcmAgent = decorActivity.getBcmAgent();
                                WorkflowAgent.launchActivityById("ID_DC_SETTINGS_ADMINISTRATION", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                                PasscodeFragment.this.getDialog().dismiss();
                            } else {
                                BcmAgent bcmAgent = decorActivity.getBcmAgent();
                                WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_PASSCODE", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                                PasscodeFragment.this.getDialog().dismiss();

                            }
                        }
                    } else {
                        // On a mismatch the message is shown, and a failed engineer attempt drops
                        // the mode back to user (1) and retitles the dialog. Indicators are
                        // disabled, but their selected state is left as is.
                        message.setText(getString(R.string.passcode_mismatch));
                        if (PasscodeKeeper.getPasscodeMode() == 3) {
                            PasscodeKeeper.setPasscodeMode((byte) 1);
                            title.setText(getString(R.string.passcode_user_mode));
                        }
                        for (int i = 0; i < linearLayout.getChildCount(); i++) {
                            linearLayout.getChildAt(i).setEnabled(false);
                        }
                    }
                    stringBuilder.delete(0, stringBuilder.length());
                }
            }
        };
        SquareButton keyNumber1 = (SquareButton) view.findViewById(R.id.key_number_1);
        SquareButton keyNumber2 = (SquareButton) view.findViewById(R.id.key_number_2);
        SquareButton keyNumber3 = (SquareButton) view.findViewById(R.id.key_number_3);
        SquareButton keyNumber4 = (SquareButton) view.findViewById(R.id.key_number_4);
        SquareButton keyNumber5 = (SquareButton) view.findViewById(R.id.key_number_5);
        SquareButton keyNumber6 = (SquareButton) view.findViewById(R.id.key_number_6);
        SquareButton keyNumber7 = (SquareButton) view.findViewById(R.id.key_number_7);
        SquareButton keyNumber8 = (SquareButton) view.findViewById(R.id.key_number_8);
        SquareButton keyNumber9 = (SquareButton) view.findViewById(R.id.key_number_9);
        SquareButton keyNumber0 = (SquareButton) view.findViewById(R.id.key_number_0);
        SquareButton keyDelete = (SquareButton) view.findViewById(R.id.key_delete);

        // Key 5 gets no click listener: its touch listener below returns true for every event, so
        // it consumes the touches and appends the digit itself.
        keyNumber1.setOnClickListener(keyboardClickListener);
        keyNumber2.setOnClickListener(keyboardClickListener);
        keyNumber3.setOnClickListener(keyboardClickListener);
        keyNumber4.setOnClickListener(keyboardClickListener);
        keyNumber6.setOnClickListener(keyboardClickListener);
        keyNumber7.setOnClickListener(keyboardClickListener);
        keyNumber8.setOnClickListener(keyboardClickListener);
        keyNumber9.setOnClickListener(keyboardClickListener);
        keyNumber0.setOnClickListener(keyboardClickListener);
        keyDelete.setOnClickListener(keyboardClickListener);

        // Holding key 5 long enough switches to engineer mode
        keyNumber5.setOnTouchListener(new View.OnTouchListener() {
            // Uptime in milliseconds of the last press, compared with the release time to see
            // whether the hold lasted the full 10 seconds.
            private long actionDownTime;
            private long actionUpTime;
            // One-shot timer created on each press and cancelled on an early release.
            private Timer timer = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        actionDownTime = event.getEventTime();
                        // Pressing 5 as the first digit resets every indicator, both enabled and
                        // selected, and the message, much as the first click does in the keypad
                        // listener.
                        if (stringBuilder != null && stringBuilder.length() == 0) {
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                linearLayout.getChildAt(i).setEnabled(false);
                                linearLayout.getChildAt(i).setSelected(false);
                            }
                            stringBuilder.delete(0, stringBuilder.length());
                            message.setText("");
                        }
                        // The pressed look is set by hand and restored on release, because the
                        // touch listener consumes the events itself.
                        v.setBackground(ContextCompat.getDrawable(decorActivity, R.drawable.rounded_rect));
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (PasscodeKeeper.getPasscodeMode() != 2) {
                                    if (stringBuilder != null && stringBuilder.length() > 0) {
                                        stringBuilder.delete(0, stringBuilder.length());
                                    }
                                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                        linearLayout.getChildAt(i).setSelected(false);
                                    }
                                    message.setText("");
                                    PasscodeKeeper.setPasscodeMode((byte) 3);
                                    title.setText(R.string.passcode_engineer_mode);
                                }
                            }
                        };

                        // After 10000 ms of holding, unless the mode is admin (2), the entry is
                        // cleared and the mode set to engineer (3); the view changes are posted to
                        // the UI thread because a Timer runs its tasks on its own thread.
                        timer = new Timer("EngineerModeCounter");
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (PasscodeKeeper.getPasscodeMode() != 2) {
                                    if (stringBuilder != null && stringBuilder.length() > 0) {
                                        stringBuilder.delete(0, stringBuilder.length());
                                    }
                                    decorActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                                linearLayout.getChildAt(i).setSelected(false);
                                            }
                                            message.setText("");
                                            title.setText(R.string.passcode_engineer_mode);
                                        }
                                    });
                                    PasscodeKeeper.setPasscodeMode((byte) 3);
                                }
                            }
                        }, 10000L);
                        break;
                    case MotionEvent.ACTION_UP:
                        actionUpTime = event.getEventTime();
                        // Example: a press at 1000 ms and a release at 4000 ms give 3000, below
                        // 10000, so the pending switch is cancelled. After a 12-second hold the
                        // timer has already fired, and the '5' added on release becomes the first
                        // digit of the engineer entry.
                        if (actionUpTime - actionDownTime < 10000L) {
                            timer.cancel();
                            timer = null;
                        }
                        stringBuilder.append('5');
                        linearLayout.getChildAt(stringBuilder.length() - 1).setEnabled(true);
                        linearLayout.getChildAt(stringBuilder.length() - 1).setSelected(true);
                        v.setBackground(ContextCompat.getDrawable(decorActivity, R.drawable.rounded_rect_area));
                        // Same four-digit check and outcomes as in the keypad listener, with the
                        // buffer cleared afterwards.
                        if (stringBuilder.length() == 4) {
                            if (passcodeKeeper.checkPasscode(stringBuilder.toString(), getActivity())) {
                                if (PasscodeKeeper.getPasscodeMode() == 3) {
                                    PasscodeKeeper.setEngineerModePassed(true);
                                } else {
                                    passcodeKeeper.setUserModePassed(true);
                                }

                                if (getActivity() instanceof HomePageActivity) {
                                    ((HomePageActivity) getActivity()).onResume();

                                } else if (getActivity() instanceof SettingActivity) {
                                    if (PasscodeKeeper.getPasscodeMode() == 2) {
                                        BcmAgent bcmAgent = decorActivity.getBcmAgent();
                                        WorkflowAgent.launchActivityById("ID_DC_SETTINGS_ADMINISTRATION", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                                        PasscodeFragment.this.getDialog().dismiss();
                                    } else {
                                        BcmAgent bcmAgent = decorActivity.getBcmAgent();
                                        WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_PASSCODE", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                                        PasscodeFragment.this.getDialog().dismiss();

                                    }
                                }

                            } else {
                                message.setText(getString(R.string.passcode_mismatch));
                                if (PasscodeKeeper.getPasscodeMode() == 3) {
                                    PasscodeKeeper.setPasscodeMode((byte) 1);
                                    title.setText(getString(R.string.passcode_user_mode));
                                }
                                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                    linearLayout.getChildAt(i).setEnabled(false);
                                }
                            }
                            stringBuilder.delete(0, stringBuilder.length());
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DecorActivity; any other activity makes this cast throw.
        decorActivity = (DecorActivity) getActivity();

    }

    @Override
    public void onResume() {
        super.onResume();
        passcodeKeeper = new PasscodeKeeper();
        // The mode lives in PasscodeKeeper's static state, so each resume overwrites it with the
        // argument value, including a switch to engineer mode made by a long press before the
        // pause.
        PasscodeKeeper.setPasscodeMode(getArguments().getByte(PASSCODE_MODE));
        // Null before the view exists; otherwise any half-entered digits are dropped.
        if (stringBuilder != null) {
            stringBuilder.delete(0, stringBuilder.length());
        }

        if (getView() != null) {
            // Modes other than 1, 2 and 3 leave the title as inflated.
            if (PasscodeKeeper.getPasscodeMode() == 3) {
                title.setText(getString(R.string.passcode_engineer_mode));

            } else if (PasscodeKeeper.getPasscodeMode() == 2) {
                title.setText(getString(R.string.passcode_admin_mode));

            } else if (PasscodeKeeper.getPasscodeMode() == 1) {
                title.setText(getString(R.string.passcode_user_mode));
            }

            TextView message = (TextView) getView().findViewById(R.id.message);
            if (message != null) {
                message.setText("");
            }
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearlayout);

            // Only the enabled state is reset here; selected state from earlier digits is left as
            // is.
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                linearLayout.getChildAt(i).setEnabled(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            Resources resources = getResources();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();


            // The window is placed and sized from dimension resources, and its transparent
            // background lets the rounded title corners show.
            layoutParams.y = (int) resources.getDimension(R.dimen.passcode_position_y);
            layoutParams.width = (int) resources.getDimension(R.dimen.dialog_width);
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.passcode_dialog_height);

            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // With centered gravity, the y value acts as an offset from the screen center.
            getDialog().getWindow().setGravity(Gravity.CENTER);
            window.setLayout(layoutParams.width, layoutParams.height);
            window.getDecorView().requestLayout();

            // Returning true consumes every key, back included, so no key cancels the dialog
            // except code 189, which dismisses it.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == 189) {
                        dialog.dismiss();
                        onDestroy();
                    }
                    return true;
                }
            });

        }
    }

}
