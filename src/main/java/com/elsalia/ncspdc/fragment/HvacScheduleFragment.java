/*
 * Shows the A/C schedule screen for one zone: newInstance stores the zone id in the arguments, and
 * onCreateView reads it back, titles the screen with the schedule title plus the zone number, and
 * puts an HvacSchedulePagerFragement for that zone into R.id.hvac_panel.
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
import android.widget.TextView;

import com.elsalia.ncspdc.R;

/**
 * The fragment shows the A/C schedule of one zone.
 *
 */
public class HvacScheduleFragment extends Fragment
{
	public static final String TAG = "HvacScheduleFragment";
	private static final String ZONE_ID = "zoneId";
	private int zoneId;
	private int pageNo;

	private TextView hvac_title;
	public static HvacScheduleFragment newInstance(int index)
	{
		HvacScheduleFragment fragment = new HvacScheduleFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ZONE_ID, index);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pageNo = 1;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		Bundle data = getArguments();
		// Falls back to zone 0 when the key is absent; the arguments exist only if the fragment
		// was made with newInstance.
		zoneId = data.getInt(ZONE_ID, 0);
		View view = inflater.inflate(R.layout.hvac_schedule, null);


		HvacSchedulePagerFragement myFragment = HvacSchedulePagerFragement.newInstance(zoneId);
		// This uses the activity's fragment manager, and commit is scheduled rather than
		// immediate, so the replace runs after this view has been returned.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.hvac_panel, myFragment);
		transaction.commit();

		hvac_title = (TextView)view.findViewById(R.id.title_area);
		// For zone 3 the title becomes the schedule title string followed by " 3".
		hvac_title.setText(getString(R.string.hvac_schedule_title) + String.format(" %d", zoneId));


		return view;
	}
}
