/*
 * Lets the user rename one floor-plan Entity, chosen by the category id and I/O address that
 * newInstance stores as arguments and onAttach reads back. onCreateView reuses the passcode layout
 * with its keypad hidden and the system keyboard enabled, limits input to 20 characters and
 * prefills the entity's current text. Alarm entities edit their message, all others their label.
 * Save writes the text into the Entity object held in the floor-plan map and pops the back stack;
 * Cancel pops without writing. The label shows errors and is cleared on touch, on resume and when
 * typing starts in an empty field.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class ChangeEntityNameFragment extends Fragment {

    private static final String CATEGORY_ID = "categoryId";
    private static final String IO_ADDRESS = "ioAddress";

    private String categoryId;
    private int ioAddress;
    private EditText display;
    private TextView label;
    private HashMap<Integer, Entity> entityMap;

    public static final String TAG = "ChangeEntityName";

    /**
     * Arguments are kept in a Bundle so they survive fragment recreation; onAttach depends on both
     * keys being set here.
     */
    public static ChangeEntityNameFragment newInstance(String categoryId, int ioAddress) {
        ChangeEntityNameFragment fragment = new ChangeEntityNameFragment();

        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        args.putInt(IO_ADDRESS, ioAddress);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reading in onAttach makes categoryId available before onCreateView needs it to choose
        // the equipment map.
        categoryId = getArguments().getString(CATEGORY_ID);
        ioAddress = getArguments().getInt(IO_ADDRESS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Maximum name length; the LengthFilter below truncates typed or pasted text beyond 20
        // characters.
        int newLength = 20;
        View view = inflater.inflate(R.layout.change_passcode, container, false);

        display = view.findViewById(R.id.display);
        display.setEnabled(true);
        display.setInputType(InputType.TYPE_CLASS_TEXT);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(newLength);

        display.setFilters(FilterArray);
        display.setCursorVisible(true);
        display.setFocusableInTouchMode(true);
        display.setFocusable(true);

        // Any new touch clears an old error; returning false leaves focus and cursor handling to
        // the EditText.
        display.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int event_action = event.getActionMasked();

                switch (event_action) {
                    case MotionEvent.ACTION_DOWN:
                        label.setText("");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        display.addTextChangedListener(new TextWatcher() {
            // One keeper per watcher is reused for every text change.
            ScreenKeeper screenKeeper = new ScreenKeeper();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // s is the text before the change, so the first character typed into an empty
                // field clears a leftover error.
                if (s.length() == 0) {
                    label.setText("");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit restarts the screen-off timer; the host must be a DecorActivity or
                // this cast throws.
                screenKeeper.setScreenOFFTimer((DecorActivity) getActivity());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        label = view.findViewById(R.id.label);

        // The shared layout's on-screen keypad is not used for names.
        view.findViewById(R.id.keyboard).setVisibility(View.GONE);

        // This comparison is case-sensitive, while the alarm checks below upper-case the id first.
        if (categoryId.equals("ID_DIMMER_CATEGORY_DIMMER_LIGHT")) {
            entityMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_DIMMER_LIGHT", categoryId);
        } else {
            entityMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", categoryId);
        }

        // The map is keyed by I/O address; with no matching entity the field stays empty and Save
        // writes nothing.
        Entity entity = entityMap.get(ioAddress);
        if (entity != null) {
            // Upper-casing makes the match case-insensitive, so "id_bcm_category_alarm" also edits
            // the message.
            if ("ID_BCM_CATEGORY_ALARM".equals(categoryId.toUpperCase()))
                display.setText(entity.getMessage());
            else
                display.setText(entity.getLabel().toString());
        }

        Button okay = view.findViewById(R.id.button_1);
        okay.setText(getString(R.string.change_passcode_save));
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is rejected and the fragment stays open.
                if (display.getText().toString().length() == 0) {
                    label.setText(getString(R.string.entity_field_empty));
                    return;
                }

                // The change is applied to the Entity object returned by the map; no separate save
                // call follows here.
                Entity entity = entityMap.get(ioAddress);
                if (entity != null && "ID_BCM_CATEGORY_ALARM".equals(categoryId.toUpperCase())) {
                    entity.setMessage(display.getText().toString());
                } else if (entity != null) {
                    entity.setLabel(display.getText().toString());
                }

                // The keyboard is hidden before popping, while display still has a window token.
                hideInputMethod();

                getFragmentManager().popBackStack();
            }
        });

        Button cancel = view.findViewById(R.id.button_2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();

                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (null != display) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float densityDpi = displayMetrics.densityDpi;
            // Only screens of 640 dpi or more toggle the soft keyboard and focus the field; at 480
            // dpi this step is skipped.
            if (densityDpi >= 640) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,InputMethodManager.HIDE_IMPLICIT_ONLY);

                display.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any error left from before the fragment was paused.
        label.setText("");
    }

    public void hideInputMethod() {
        if (null != display) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(display.getWindowToken(), 0);
        }
    }
}
