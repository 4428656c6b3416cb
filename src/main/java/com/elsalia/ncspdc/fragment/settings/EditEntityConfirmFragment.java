/*
 * Confirmation dialog that asks whether to save entity changes and reports the choice through
 * DialogButtonListener. getInstance stores the listener in a field and not in the arguments, so a
 * dialog rebuilt by the fragment manager has none and dismisses itself. onCreateView styles the
 * title and wires the two buttons. onStart fixes the window's size and position and makes its
 * background transparent.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.res.Resources;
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
import com.elsalia.ncspdc.utilities.ScreenKeeper;

public class EditEntityConfirmFragment extends DialogFragment {
    public final static String TAG = "EditEntityConfirm";
    /**
     * Set only by getInstance, and lost when the fragment is recreated.
     */
    private DialogButtonListener dialogButtonListener;

    /**
     * Use this instead of the constructor, or the buttons have no listener to call.
     */
    public static EditEntityConfirmFragment getInstance(DialogButtonListener dialogButtonListener) {
        EditEntityConfirmFragment fragment = new EditEntityConfirmFragment();
        fragment.dialogButtonListener = dialogButtonListener;
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.verification_message, container, false);

        //Yellow background
        GradientDrawable backgroud = new GradientDrawable();
        // The yellow background is drawn on the title only. The window itself is made transparent
        // in onStart.
        backgroud.setColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
        //Corner radius
        float cornerRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        //Set upper left and right corners rounded
        backgroud.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});//四个角的弧度

        TextView title = view.findViewById(R.id.title);
        title.setBackground(backgroud);
        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        title.setText(getString(R.string.verification));

        //Dialog message description
        TextView description = view.findViewById(R.id.description);
        description.setText(getString(R.string.entity_save_changes));

        Button save = view.findViewById(R.id.button2);
        save.setText(getString(R.string.wifi_save));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean from onSave is not used here. Neither button dismisses the dialog
                // itself.
                dialogButtonListener.onSave();
            }
        });

        Button cancel = view.findViewById(R.id.button1);
        cancel.setText(getString(R.string.wifi_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogButtonListener.onDismiss();
            }
        });

        ScreenKeeper screenKeeper = new ScreenKeeper();
        // Touches on the dialog content go to a ScreenKeeper.
        view.setOnTouchListener(screenKeeper);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Only the buttons can close the dialog. Taps outside it are ignored.
            dialog.setCanceledOnTouchOutside(false);
            Resources resources = getResources();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // With CENTER gravity, y is an offset from the vertical center, not from the top.
            layoutParams.y = (int) resources.getDimension(R.dimen.passcode_position_y);
            layoutParams.width = (int) resources.getDimension(R.dimen.dialog_width);
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.passcode_dialog_height);
            window.setAttributes(layoutParams);
            // A fully transparent window background lets the rounded title corners show.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Center the dialog
            getDialog().getWindow().setGravity(Gravity.CENTER);

            // Sets the same width and height again through setLayout, then asks the decor view to
            // lay out with them.
            window.setLayout(layoutParams.width, layoutParams.height);
            window.getDecorView().requestLayout();
        }
    }

    @Override
    public void dismiss() {
        // Only calls the superclass version.
        super.dismiss();
    }

    /**
     * Implemented by the host screen. onSave is called from the save button and onDismiss from the
     * cancel button.
     */
    public interface DialogButtonListener {
        boolean onSave();

        void onDismiss();
    }
}
