/*
 * Shows a Bluetooth settings menu with two rows, devices and status, under the settings
 * breadcrumb. Tapping a row asks the host DecorActivity to swap in the matching fragment through
 * replaceFragment, passing true for the back-stack flag.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import org.jetbrains.annotations.Nullable;

public class SettingBluetoothFragment extends Fragment {
    public static final String TAG = "SettingBluetoothFragment";
    /**
     * Assigned in onActivityCreated, so row clicks depend on that callback having run; before it
     * the field is null.
     */
    private DecorActivity decorActivity;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_bluetooth, container, false);
        TextView titleArea = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        titleArea.setText(((mainTitleName.isEmpty()) ? getString(R.string.settings) : mainTitleName) +
                " > " + getString(R.string.bluetooth));

        // One listener serves both rows and branches on view id; a view with any other id does
        // nothing.
        View.OnClickListener btnClickListener = new OptionClickListener();
        View devices = view.findViewById(R.id.devices);
        devices.setOnClickListener(btnClickListener);
        View status = view.findViewById(R.id.status);
        status.setOnClickListener(btnClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a DecorActivity.
        decorActivity = (DecorActivity) getActivity();
    }

    private class OptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Fragment fragment;
            if (v.getId() == R.id.devices) {
                fragment = new BluetoothDevicesFragment();
                // Each target screen gets its own tag, "BluetoothDevices" or
                // "BluetoothStatusFragment".
                decorActivity.replaceFragment(fragment, "BluetoothDevices", true);
            } else if (v.getId() == R.id.status) {
                fragment = new BluetoothStatusFragment();
                decorActivity.replaceFragment(fragment, "BluetoothStatusFragment", true);
            }
        }
    }
}
