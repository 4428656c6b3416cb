/*
 * Opens the touchscreen calibration screen, whose SET button asks for confirmation and then
 * launches the tscalibrator app. Confirm starts that app in a new task only when PackageManager
 * returns a launch intent for it; in both cases the dialog is left open, and only cancel dismisses
 * it.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ScreenKeeper;
import com.elsalia.ncspdc.view.CircleButton;

import org.jetbrains.annotations.Nullable;

public class SystemCalibrationFragment extends Fragment {

    public static final String TAG = "SystemBrightness";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.system_calibration, container, false);

        TextView titleTv = (TextView) view.findViewById(R.id.title_area);
        String floorPlanName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty floor plan title falls back to the settings string, giving a title such as
        // "Settings > Calibration".
        titleTv.setText(new StringBuilder()
                .append(floorPlanName.isEmpty() ? getString(R.string.settings) : floorPlanName)
                .append(" > ")
                .append(getString(R.string.calibration))
                .toString());

        //SET Button
        CircleButton circleButton = (CircleButton)view. findViewById(R.id.set);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog from the host DecorActivity; a ScreenKeeper is set as the
                // touch listener of its window's decor view.
                final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);

                ScreenKeeper screenKeeper = new ScreenKeeper();
                dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                TextView description = (TextView) dialog.findViewById(R.id.description);
                description.setText(getString(R.string.calibration_verify));

                Button confirm = (Button) dialog.findViewById(R.id.button2);
                confirm.setText(getString(R.string.confirm));
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager pm = getActivity().getPackageManager();
                        // Null when the calibrator package is not installed or has no launcher
                        // activity, in which case confirm does nothing.
                        Intent LaunchIntent = pm.getLaunchIntentForPackage("org.openaos.tscalibrator");

                        if (LaunchIntent != null) {
                            // NEW_TASK lets the calibrator's activity start in its own task.
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(LaunchIntent);
                        }
                    }
                });

                Button cancel = (Button) dialog.findViewById(R.id.button1);
                cancel.setText(getString(R.string.wifi_cancel));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return view;
    }
}
