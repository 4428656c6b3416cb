/*
 * Read-only date-and-time settings page whose edit button opens DateTimeEditFragment. Its title
 * uses the same fallback as the other settings screens.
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
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import org.jetbrains.annotations.Nullable;

public class DateTimeMainFragment extends Fragment {
    public static final String TAG = "DateTimeMain";

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.datetime_main, container, false);

        /* Format and display title as main title + current title */
        TextView title = view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty FloorPlanManager title is replaced by the generic settings string.
        title.setText(String.format("%s > %s", (mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName), getString(R.string.dnt)));


        final Button edit = view.findViewById(R.id.button_1);
        // Opens the edit screen through the activity. The edit screen's cancel returns by popping
        // the back stack.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DecorActivity) getActivity()).replaceFragment(new DateTimeEditFragment(), DateTimeEditFragment.TAG, true);
            }
        });

        return view;
    }
}
