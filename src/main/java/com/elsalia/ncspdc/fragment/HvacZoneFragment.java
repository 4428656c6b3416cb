/*
 * Shows HVAC zones one at a time. On creation, the entities of the HVAC equipment category are
 * loaded as a sorted list. The entity at the current index gets a HvacZonePagerFragement, built
 * from its IO address, in the hvac_panel container, and its label fills the title. The previous
 * and next buttons share one listener that moves the index by one, swaps in a fresh page with a
 * slide animation and refreshes the title. Past either end it shows a toast instead.
 */
package com.elsalia.ncspdc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.List;

public class HvacZoneFragment extends Fragment {

    public static final String TAG = "HvacZoneFragment";
    private List<Entity> entityList;
    /**
     * Index into entityList of the zone on screen. It starts at 0, so the list must hold at least
     * one entity or get(0) in onCreateView throws.
     */
    private int recPosition;
    private TextView hvac_title;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_HVAC", "ID_HVAC_CATEGORY_HVAC");
        recPosition = 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hvac, container, false);
        // Uses the activity's fragment manager, not a child manager, so the page fragment is
        // placed in hvac_panel through the activity.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        HvacZonePagerFragement myFragment1;
        myFragment1 = HvacZonePagerFragement.newInstance(entityList.get(recPosition).getIoAddress());
        ft.replace(R.id.hvac_panel, myFragment1);
        ft.commit();
        hvac_title = (TextView) view.findViewById(R.id.title_area);
        hvac_title.setText(entityList.get(recPosition).getLabel());

        SwipeButtonListener swipeButtonListener = new SwipeButtonListener(fm);
        ImageButton previous = (ImageButton) view.findViewById(R.id.previous);
        previous.setOnClickListener(swipeButtonListener);
        ImageButton next = (ImageButton) view.findViewById(R.id.next);
        next.setOnClickListener(swipeButtonListener);
        return view;
    }

    private class SwipeButtonListener implements View.OnClickListener {

        private FragmentManager fragmentManager;

        public SwipeButtonListener(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onClick(View v) {
            HvacZonePagerFragement myFragment1;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The bounds keep the index within 0 to size - 1; with three zones, next at index 2 is
            // refused and shows the toast.
            if (v.getId() == R.id.previous && (recPosition > 0)) {
                ft.setCustomAnimations(R.anim.slide_left_right_in, R.anim.slide_left_right_out);
                recPosition--;
                myFragment1 = HvacZonePagerFragement.newInstance(entityList.get(recPosition).getIoAddress());
                ft.replace(R.id.hvac_panel, myFragment1);
            } else if (v.getId() == R.id.next && (recPosition < entityList.size() - 1)) {
                ft.setCustomAnimations(R.anim.slide_right_left_in, R.anim.slide_right_left_out);
                recPosition++;
                myFragment1 = HvacZonePagerFragement.newInstance(entityList.get(recPosition).getIoAddress());
                ft.replace(R.id.hvac_panel, myFragment1);
            } else {
                Toast.makeText(getContext(), getString(R.string.no_more_page), Toast.LENGTH_SHORT).show();
            }
            // The transaction is committed even when nothing was added, and at the edges the title
            // is simply rewritten with the unchanged entity's label.
            ft.commit();
            hvac_title.setText(entityList.get(recPosition).getLabel());
            hvac_title.invalidate();
        }
    }
}
