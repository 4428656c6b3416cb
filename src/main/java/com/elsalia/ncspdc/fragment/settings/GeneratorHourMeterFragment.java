/*
 * Shows a numeric keypad for entering a generator hour-meter reading as one to five digits, a
 * period and one tenths digit, and sends it to the generator after the user confirms. Key presses
 * build the text in stringBuilder and copy it into display. The save button and onBackKeyEvent
 * both check that text and open one EditEntityConfirmFragment. The dialog calls back onSave, which
 * sends the reading through GeneratorAgent, and onDismiss, which closes the dialog and leaves the
 * screen along a path chosen by the key code that onBackKeyEvent last stored.
 */
package com.elsalia.ncspdc.fragment.settings;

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
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class GeneratorHourMeterFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {
    public static final String TAG = "GeneratorHourMeter";
    /**
     * Shows the screen title, or an empty-input or invalid-format message after a failed save; the
     * next key press on an empty buffer puts the title back.
     */
    private TextView label;
    /**
     * Holds a copy of stringBuilder after every key press; onBackKeyEvent and saveChange read the
     * reading from here, not from the buffer.
     */
    private EditText display;
    /**
     * Typed characters, capped at seven so that the longest valid reading, 12345.6, just fits.
     */
    private StringBuilder stringBuilder;
    /**
     * Set the first time a valid reading opens the confirmation dialog and never cleared in this
     * class, so later valid attempts open no second dialog; statusOnChange and onDismiss act only
     * while it is set.
     */
    private EditEntityConfirmFragment editEntityConfirmFragment;
    /**
     * Key code from the last onBackKeyEvent call, 0 until then; onReturn uses it to pick where to
     * go after the dialog closes.
     */
    private int returnKeyCode;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the passcode-entry layout, then relabels it and reshapes its keypad below.
        View view = inflater.inflate(R.layout.change_passcode, container, false);

        // do not pass the click event to background
        view.findViewById(R.id.activity_main).setOnClickListener(null);

        display = (EditText) view.findViewById(R.id.display);
        label = (TextView) view.findViewById(R.id.label);

        label.setText(getString(R.string.generator_hour_meter));

        stringBuilder = new StringBuilder();

        View.OnClickListener keyboardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty buffer means the user is starting over, so any earlier error message
                // gives way to the title before the key is handled.
                if (stringBuilder.length() == 0) {
                    label.setText(getString(R.string.generator_hour_meter));
                }
                // Digits and the period are added only while the buffer holds fewer than seven
                // characters. At seven, further digits are ignored, but delete still works through
                // the else branch.
                if (stringBuilder.length() < 7 && v.getId() != R.id.key_delete) {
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
                        case R.id.key_period:
                            stringBuilder.append('.');
                            break;
                    }
                } else if (stringBuilder.length() > 0 && v.getId() == R.id.key_delete) {
                    // Removes the last character; delete on an empty buffer does nothing.
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                // The display is rewritten from the buffer on every press, ignored ones included,
                // so the two always match.
                display.setText(stringBuilder.toString());
                display.invalidate();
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
        SquareButton keyPeriod = (SquareButton) view.findViewById(R.id.key_period);
        // The period key is made visible because a valid reading needs its decimal point.
        keyPeriod.setVisibility(View.VISIBLE);
        SquareButton keyDelete = (SquareButton) view.findViewById(R.id.key_delete);
        // The layout params are changed in place before the view is first laid out, so the delete
        // key takes column 2, row 3 at the period key's width.
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) keyDelete.getLayoutParams();
        layoutParams.columnSpec = GridLayout.spec(2);
        layoutParams.rowSpec = GridLayout.spec(3);
        layoutParams.width = keyPeriod.getLayoutParams().width;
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
        keyPeriod.setOnClickListener(keyboardClickListener);
        keyDelete.setOnClickListener(keyboardClickListener);

        Button enter = (Button) view.findViewById(R.id.button_1);
        enter.setText(getString(R.string.generator_hour_meter_save));
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows the empty message. Otherwise the pattern needs one to five
                // digits, a period and exactly one digit, so 1234.5 opens the dialog, while 1234,
                // .5 or 12.34 clear the entry and show the format message.
                String input = stringBuilder.toString();
                if (input.length() == 0) {
                    label.setText(getString(R.string.generator_hour_empty));
                    stringBuilder.delete(0, stringBuilder.length());
                    display.getText().clear();
                    return;
                }
                Pattern pattern = Pattern.compile("^(\\d{1,5})\\.(\\d{1})$");
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    if (editEntityConfirmFragment == null) {
                        editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(GeneratorHourMeterFragment.this);
                        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
                    }
                } else {
                    label.setText(getString(R.string.generator_hour_format_invalid));
                    // A rejected reading is wiped whole rather than trimmed, so the user types it
                    // again from the start.
                    stringBuilder.delete(0, stringBuilder.length());
                    display.getText().clear();
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.button_2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without asking for confirmation and without sending anything.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * The key code is stored before the reading is checked, so even a rejected reading changes
     * where the screen will go once a dialog later closes. The check matches the save button's
     * check but reads display, and an invalid entry keeps the user here with a message.
     */
    public void onBackKeyEvent(int keyCode) {
        returnKeyCode = keyCode;
        if (display != null) {
            Pattern pattern = Pattern.compile("^(\\d{1,5})\\.(\\d{1})$");
            String input = display.getText().toString();
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                if (editEntityConfirmFragment == null) {
                    editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(GeneratorHourMeterFragment.this);
                    editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
                }
            } else {
                if (input.length() == 0) {
                    label.setText(getString(R.string.generator_hour_empty));
                    stringBuilder.delete(0, stringBuilder.length());
                    display.getText().clear();
                } else {
                    label.setText(getString(R.string.generator_hour_format_invalid));
                    stringBuilder.delete(0, stringBuilder.length());
                    display.getText().clear();
                }
            }
        }
    }

    /**
     * Closes the confirmation dialog and leaves the screen the same way onDismiss does; it does
     * nothing if no dialog was ever opened.
     */
    public void statusOnChange() {
        if (editEntityConfirmFragment != null) {
            editEntityConfirmFragment.getDialog().dismiss();
            onReturn();
        }
    }

    /**
     * Registers with the host activity, which must be an AdministrationActivity for the cast to
     * hold. It then splits the shown reading at the period and sends the two parts, so 123.4 goes
     * out as 123 and 4. It always returns true and does not leave the screen itself.
     */
    public boolean saveChange() {
        if (display != null) {
            ((AdministrationActivity) getActivity()).setStatusChangeListener();
            String[] hourMeter = display.getText().toString().split("\\.");
            GeneratorAgent generatorAgent = new GeneratorAgent();
            generatorAgent.sendHourMeterCommand(hourMeter[0], hourMeter[1]);
        }

        return true;
    }

    /**
     * The confirmation dialog calls this when it is dismissed without saving; it closes the dialog
     * and leaves through onReturn.
     */
    @Override
    public void onDismiss() {
        if (editEntityConfirmFragment != null) {
            editEntityConfirmFragment.getDialog().dismiss();
            onReturn();
        }
    }

    @Override
    public boolean onSave() {
        saveChange();
        return false;
    }

    /**
     * Picks the exit by the stored key code. 189 pops this screen, 188 redirects to the ID_DC_HOME
     * activity and 191 finishes the host activity. Any other code pops this screen, including the
     * default 0 when only the save button was used.
     */
    private void onReturn() {
        if (returnKeyCode == 189) {
            getFragmentManager().popBackStack();
        } else if (returnKeyCode == 188) {
            WorkflowAgent.redirectToActivity(getActivity(), "ID_DC_HOME");
        } else if (returnKeyCode == 191) {
            getActivity().finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
