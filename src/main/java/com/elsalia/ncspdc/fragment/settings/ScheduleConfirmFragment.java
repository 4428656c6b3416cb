/*
 * Shows a two-button confirmation dialog whose wording depends on rollbackCode and forwards each
 * button press to the DialogButtonListener given to getInstance. setRollbackCode must be called
 * before the view is built, since onCreateView reads the code once. Neither button dismisses the
 * dialog here; closing after a press is left to the listener. onStart gives the window the same
 * size, offset and transparent background as the passcode dialog.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.ncspdc.R;

public class ScheduleConfirmFragment extends DialogFragment {

    public static final String TAG = "ScheduleConfirm";

    /**
     * This dialog does not read the boolean that onSave returns.
     */
    public interface DialogButtonListener {
        boolean onSave();

        void onDismiss();
    }


    /**
     * Set only through getInstance. A dialog the fragment manager recreates has none and closes
     * in onCreate, before any button can use it.
     */
    private DialogButtonListener dialogButtonListener;

    /**
     * Defaults to 0, which selects the save-changes wording.
     */
    private int rollbackCode;

    public static ScheduleConfirmFragment getInstance(DialogButtonListener dialogButtonListener) {

        ScheduleConfirmFragment fragment = new ScheduleConfirmFragment();
        fragment.dialogButtonListener = dialogButtonListener;

        return fragment;
    }

    /**
     * Takes effect only if called before onCreateView runs; a later call does not change text
     * already shown.
     */
    public void setRollbackCode(int rollbackCode) {
        this.rollbackCode = rollbackCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the fragment manager, the dialog has no listener: its host screen is built
        // anew, so the dialog closes instead of answering no one.
        if (dialogButtonListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.verification_message, container, false);

        GradientDrawable backgroud = new GradientDrawable();
        backgroud.setColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
        float cornerRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        backgroud.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setBackground(backgroud);
        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        title.setText(getString(R.string.verification));

        final TextView description = (TextView) view.findViewById(R.id.description);
        final Button save = (Button) view.findViewById(R.id.button2);

        // Negative codes ask for confirmation: -1 sets the schedule-time description, while other
        // negatives such as -2 keep the layout's own description. Zero and above, including the
        // default, show the save-changes text with a save button.
        if (rollbackCode < 0) {
            if (rollbackCode == -1) {
                description.setText(getString(R.string.schedule_confirm_time));
            }
            save.setText(getString(R.string.confirm));
        } else {
            description.setText(getString(R.string.entity_save_changes));
            save.setText(getString(R.string.wifi_save));
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check; onCreate has already closed any
                // dialog that has none.
                dialogButtonListener.onSave();
            }
        });

        Button cancel = (Button) view.findViewById(R.id.button1);
        cancel.setText(getString(R.string.wifi_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogButtonListener.onDismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Resources resources = getResources();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();


            // Uses the passcode dialog's position and height dimensions, so both dialogs appear in
            // the same place and size.
            layoutParams.y = (int) resources.getDimension(R.dimen.passcode_position_y);
            layoutParams.width = (int) resources.getDimension(R.dimen.dialog_width);
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.passcode_dialog_height);
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setGravity(Gravity.CENTER);
            window.setLayout(layoutParams.width, layoutParams.height);
            window.getDecorView().requestLayout();
        }
    }
}
