/*
 * Runs a two-stage numeric-keypad dialog for setting a four-digit passcode. enterPasscode being
 * null marks the first entry; once it holds four digits the next entry is the confirmation. On a
 * match the code is saved through PasscodeKeeper and, for a primary unit with a positive passcode
 * time, also sent through the host's BcmAgent. Then a HomePageActivity host gets user mode marked
 * passed and onResume called; any other host pops the back stack. Any error clears the typed
 * digits, and errors in the confirmation stage also drop the first entry; onResume resets
 * everything.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.view.SquareButton;

import org.jetbrains.annotations.Nullable;

public class ChangePasscodeFragment extends Fragment {

    private EditText display;
    private TextView label;
    private StringBuilder stringBuilder;

    private String enterPasscode = null;
    private String confirmPasscode = null;
    private String labelName = null;

    public static final String TAG = "ChangePasscode";

    /**
     * Argument key choosing between the create and enter prompts.
     */
    private static String CREATED = "CREATED";

    public static ChangePasscodeFragment newInstance(boolean created) {
        ChangePasscodeFragment fragment = new ChangePasscodeFragment();

        Bundle args = new Bundle();
        args.putBoolean(CREATED, created);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A missing argument reads as false and selects the enter prompt.
        boolean isCreated = getArguments().getBoolean(CREATED);

        if (isCreated) {
            labelName = getString(R.string.passcode_title_create);
        } else {
            labelName = getString(R.string.passcode_title_enter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_passcode, container, false);

        // Setting even a null listener makes the root clickable, so taps on its empty areas are
        // consumed instead of reaching views beneath.
        view.findViewById(R.id.activity_main).setOnClickListener(null);

        display = view.findViewById(R.id.display);

        label = view.findViewById(R.id.label);

        stringBuilder = new StringBuilder();

        // Shared by all ten digit keys and the delete key; the key id selects the action.
        View.OnClickListener keyboardClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first key press of the first entry, the prompt replaces any error text.
                if (stringBuilder.length() == 0 && enterPasscode == null) {
                    label.setText(labelName);
                }

                // Digits are appended only while fewer than four are held, so "1234" ignores a
                // fifth digit; delete removes the last digit and does nothing when empty.
                if (stringBuilder.length() < 4 && v.getId() != R.id.key_delete) {
                    switch (v.getId()) {
                        case R.id.key_number_0:
                            stringBuilder.append('0');
                            break;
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
                        default:
                            break;

                    }
                } else {
                    if (stringBuilder.length() > 0 && v.getId() == R.id.key_delete) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                }

                // The display is rebuilt from the builder on every press, so the builder holds the
                // real input.
                display.setText(stringBuilder.toString());
                display.invalidate();
            }
        };

        SquareButton keyNumber1 = view.findViewById(R.id.key_number_1);
        SquareButton keyNumber2 = view.findViewById(R.id.key_number_2);
        SquareButton keyNumber3 = view.findViewById(R.id.key_number_3);
        SquareButton keyNumber4 = view.findViewById(R.id.key_number_4);
        SquareButton keyNumber5 = view.findViewById(R.id.key_number_5);
        SquareButton keyNumber6 = view.findViewById(R.id.key_number_6);
        SquareButton keyNumber7 = view.findViewById(R.id.key_number_7);
        SquareButton keyNumber8 = view.findViewById(R.id.key_number_8);
        SquareButton keyNumber9 = view.findViewById(R.id.key_number_9);
        SquareButton keyNumber0 = view.findViewById(R.id.key_number_0);


        ((GridLayout.LayoutParams) keyNumber0.getLayoutParams()).columnSpec = GridLayout.spec(0);
        ((GridLayout.LayoutParams) keyNumber0.getLayoutParams()).rowSpec = GridLayout.spec(3);

        // Row 3 is the last keypad row: 0 goes to column 0 and delete spans columns 1 and 2.
        SquareButton keyDelete = view.findViewById(R.id.key_delete);

        ((GridLayout.LayoutParams) keyDelete.getLayoutParams()).columnSpec = GridLayout.spec(1, 2);
        ((GridLayout.LayoutParams) keyDelete.getLayoutParams()).rowSpec = GridLayout.spec(3);

        keyNumber1.setOnClickListener(keyboardClickListener);
        keyNumber2.setOnClickListener(keyboardClickListener);
        keyNumber3.setOnClickListener(keyboardClickListener);
        keyNumber4.setOnClickListener(keyboardClickListener);
        keyNumber5.setOnClickListener(keyboardClickListener);
        keyNumber6.setOnClickListener(keyboardClickListener);
        keyNumber7.setOnClickListener(keyboardClickListener);
        keyNumber8.setOnClickListener(keyboardClickListener);
        keyNumber9.setOnClickListener(keyboardClickListener);
        keyNumber0.setOnClickListener(keyboardClickListener);
        keyDelete.setOnClickListener(keyboardClickListener);

        Button enter = view.findViewById(R.id.button_1);
        enter.setOnClickListener(new View.OnClickListener() {
            // One keeper is shared by every Enter press of this view.
            final PasscodeKeeper passcodeKeeper = new PasscodeKeeper();

            @Override
            public void onClick(View v) {
                // An empty Enter in the confirmation stage also discards the first entry, so the
                // user starts over.
                if (stringBuilder.length() == 0) {
                    if (enterPasscode == null) {
                        label.setText(getString(R.string.passcode_empty));
                    } else {
                        label.setText(getString(R.string.passcode_comfirm_empty));
                        enterPasscode = null;
                        confirmPasscode = null;
                    }
                } else if (stringBuilder.length() < 4) {
                    if (enterPasscode == null) {
                        label.setText(getString(R.string.passcode_length_check));

                        display.setText("");
                        stringBuilder.delete(0, stringBuilder.length());
                    } else {
                        label.setText(getString(R.string.passcode_confirmed_length_check));

                        display.setText("");
                        stringBuilder.delete(0, stringBuilder.length());

                        enterPasscode = null;
                        confirmPasscode = null;
                    }
                } else {
                    // The first full four digits become the pending code and the prompt switches
                    // to confirmation.
                    if (enterPasscode == null) {
                        enterPasscode = stringBuilder.toString();

                        stringBuilder.delete(0, stringBuilder.length());

                        label.setText(getString(R.string.passcode_title_confirmed));

                        display.setText("");
                    } else {
                        confirmPasscode = stringBuilder.toString();

                        if (enterPasscode != null && confirmPasscode != null) {
                            if (enterPasscode.equals(confirmPasscode)) {
                                // The code is saved locally before any send, so a failed send
                                // still leaves it stored.
                                passcodeKeeper.savePasscode(getActivity(), enterPasscode);

                                DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();

                                // Sent only when loadPrimary is true and the passcode time is
                                // above zero; with a time of 0 it is saved locally only. The host
                                // must be a DecorActivity.
                                if (dcPreferenceAgent.loadPrimary(getContext())) {
                                    int passcodeTime = passcodeKeeper.getPasscodeTime(getActivity());

                                    if (passcodeTime > 0) {
                                        BcmAgent bcmAgent = ((DecorActivity) getActivity()).getBcmAgent();
                                        bcmAgent.sendSwitchPlatePasscode(enterPasscode);
                                    }
                                }

                                stringBuilder.delete(0, stringBuilder.length());

                                // A HomePageActivity host is refreshed directly with user mode
                                // marked passed; other hosts simply return to the previous
                                // fragment.
                                if (getActivity() instanceof HomePageActivity) {
                                    passcodeKeeper.setUserModePassed(true);

                                    ((HomePageActivity) getActivity()).onResume();
                                } else {
                                    getFragmentManager().popBackStack();
                                }
                            } else {
                                // A mismatch, such as 1234 then 1243, restarts from the first
                                // entry.
                                label.setText(getString(R.string.passcode_changed_mismatch));
                                display.setText("");
                                stringBuilder.delete(0, stringBuilder.length());
                                enterPasscode = null;
                                confirmPasscode = null;
                            }
                        } else {
                            label.setText(getString(R.string.change_passcode_error));
                            display.setText("");
                            stringBuilder.delete(0, stringBuilder.length());
                            enterPasscode = null;
                            confirmPasscode = null;
                        }
                    }
                }
            }
        });

        Button cancel = view.findViewById(R.id.button_2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves by the same path as a successful save but stores nothing.
                if (getActivity() instanceof HomePageActivity) {
                    ((HomePageActivity) getActivity()).onResume();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to this fragment always restarts at the first entry with the initial prompt.
        display.setText("");
        label.setText(labelName);
        stringBuilder.delete(0, stringBuilder.length());
        enterPasscode = null;
        confirmPasscode = null;
    }
}
