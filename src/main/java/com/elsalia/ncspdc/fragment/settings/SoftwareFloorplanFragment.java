/*
 * Builds the floor plan version screen from the shared software_update layout, showing only the
 * breadcrumb title and a button labelled with the load string that has no click handler.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import org.jetbrains.annotations.Nullable;

@Deprecated
public class SoftwareFloorplanFragment extends Fragment {

    public static final String TAG = "SoftwareFloorplan";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.software_update, container, false);

        TextView titleTv = (TextView) view.findViewById(R.id.title_area);
        String floorPlanName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty floor plan title falls back to the settings string.
        titleTv.setText(new StringBuilder()
                .append(floorPlanName.isEmpty() ? getString(R.string.settings) : floorPlanName)
                .append(" > ")
                .append(getString(R.string.software))
                .append(" > ")
                .append(getString(R.string.floor_plan_version))
                .toString());

        Button floorPlanUpdateBtn = (Button) view.findViewById(R.id.button_1);
        floorPlanUpdateBtn.setText(getString(R.string.load));

        return view;
    }
}
