/*
 * Shows the DC software version, taken from the system build display string, and offers an update
 * that opens the fwupdate app. The Update button shows a confirmation dialog; confirm asks
 * PackageManager for that package's launch intent and, only if it exists, starts it in a new task
 * and closes the dialog.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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

import org.jetbrains.annotations.Nullable;

public class SoftwareDCFragment extends Fragment {

    public static final String TAG = "SoftwareDC";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.software_update, container, false);

        TextView titleTv = (TextView) view.findViewById(R.id.title_area);
        String floorPlanName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        titleTv.setText(new StringBuilder()
                .append(floorPlanName.isEmpty() ? getString(R.string.settings) : floorPlanName)
                .append(" > ")
                .append(getString(R.string.software))
                .append(" > ")
                .append(getString(R.string.dc_version))
                .toString());

        Button softwareUpdateBtn = (Button) view.findViewById(R.id.button_1);
        softwareUpdateBtn.setText(getString(R.string.update));
        softwareUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog from the host DecorActivity; a ScreenKeeper is set as the
                // touch listener of its window's decor view.
                final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);

                ScreenKeeper screenKeeper = new ScreenKeeper();
                dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                TextView description = (TextView) dialog.findViewById(R.id.description);
                description.setText(getString(R.string.dc_update) + "\n" +
                        getString(R.string.do_not_power_off));

                Button confirm = (Button) dialog.findViewById(R.id.button2);
                confirm.setText(getString(R.string.confirm));
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //start update
                        PackageManager pm = getActivity().getPackageManager();
                        // Null when the package is not installed or has no launcher activity; the
                        // confirm button then does nothing and the dialog stays open.
                        Intent LaunchIntent = pm.getLaunchIntentForPackage("com.android.fwupdate");

                        if (LaunchIntent != null) {
                            // NEW_TASK lets the other app's activity start in its own task.
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(LaunchIntent);

                            dialog.dismiss();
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

        // Removes all whitespace, then "Release" or "release" and everything after it; for example
        // "V1.2 release build" becomes "V1.2releasebuild" and then "V1.2".
        String strReleaseVersion = Build.DISPLAY.replaceAll("\\s*", "").replaceAll("[Rr]elease.*", "");
        TextView versionTv = (TextView) view.findViewById(R.id.version);
        versionTv.setText(String.format(getString(R.string.dc_version_format), strReleaseVersion));

        return view;
    }
}
