/*
 * Shows the water heater mode as a radio group that matches HeaterAgent's status, and sends a
 * command when the user changes the checked button. heaterStatusChange reads the status from the
 * host HomePageActivity's agent and checks the matching button while the change listener is
 * detached. It runs in onActivityCreated and again on each resume. Clicks on the same buttons also
 * switch the host to a travel-lock, passcode or other fragment, depending on BcmAgent and
 * PasscodeKeeper state.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.HeaterAgent;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;

import java.util.List;

/**
 * Water heater mode selector. The radio buttons mirror the agent's status and send commands when
 * the user changes the selection.
 */
public class HeaterFragment extends Fragment {
	public static final String TAG = "HeaterFragment";

	private boolean isTurnOn = false;
	private int heaterCategory = -1;
	private PasscodeKeeper passcodeKeeper;
	private RadioGroup radioGroup;
	private HeaterButtonCheckListener checkListener;

	private int stateOnColor, stateOffColor;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		stateOnColor = ContextCompat.getColor(context, R.color.colorBlue1);
		stateOffColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		passcodeKeeper = new PasscodeKeeper();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		heaterStatusChange();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The title comes from the first water-heater entity, so at least one such entity is
		// expected.
		View view = inflater.inflate(R.layout.water_heater_dialog, container, false);
		TextView title = (TextView) view.findViewById(R.id.title_area);

		List<Entity> dataList = FloorPlanManager.getSortedCategoryEntityList(
				"ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_WATER_HEATER"
		);

		title.setText(dataList.get(0).getLabel());

		radioGroup = (RadioGroup) view.findViewById(R.id.heater_group);

		// Stored in a field so heaterStatusChange can attach it again after setting the buttons.
		checkListener = new HeaterButtonCheckListener(((HomePageActivity) getActivity()).getHeaterAgent());

		radioGroup.setOnCheckedChangeListener(checkListener);

		HeaterButtonClickListener clickListener = new HeaterButtonClickListener();

		view.findViewById(R.id.off).setOnClickListener(clickListener);
		view.findViewById(R.id.gas).setOnClickListener(clickListener);
		view.findViewById(R.id.electric).setOnClickListener(clickListener);
		view.findViewById(R.id.both).setOnClickListener(clickListener);
		// Setting a listener, even null, makes the root view clickable, so taps on its background
		// are taken by this view.
		view.findViewById(R.id.activity_main).setOnClickListener(null);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		heaterStatusChange();
	}

	/**
	 * When the heater is on with a category other than 7, 8 or 9, no button is set and the
	 * previous selection stays.
	 */
	public void heaterStatusChange() {

		HeaterAgent heaterAgent = ((HomePageActivity) getActivity()).getHeaterAgent();
		isTurnOn = heaterAgent.getWaterHeaterStatus().isTurnOn();
		heaterCategory = heaterAgent.getWaterHeaterStatus().getCategory();
		// Showing the status sends no command: the listener is off while the buttons are set.
		radioGroup.setOnCheckedChangeListener(null);

		// 7 = gas, 8 = electric, 9 = both
		if(isTurnOn){
			if (heaterCategory == 7)
				((RadioButton) getView().findViewById(R.id.gas)).setChecked(true);
			else if (heaterCategory == 8)
				((RadioButton) getView().findViewById(R.id.electric)).setChecked(true);
			else if (heaterCategory == 9)
				((RadioButton) getView().findViewById(R.id.both)).setChecked(true);
		} else
			((RadioButton) getView().findViewById(R.id.off)).setChecked(true);
		radioGroup.setOnCheckedChangeListener(checkListener);
	}

	/**
	 * Runs as well as the check listener on the same buttons. An engaged travel lock wins first;
	 * otherwise a passcode time of 0 or a passed user or engineer mode opens TBDButtonFragment,
	 * and anything else asks for the passcode.
	 */
	private class HeaterButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			BcmAgent bcmAgent = ((DecorActivity) getActivity()).getBcmAgent();

			if(bcmAgent.isTravelLockAndEngaged()) {
				((HomePageActivity) getActivity()).switchFragment("TravelLockFragment");
				return;
			}

			if (passcodeKeeper.getPasscodeTime(getActivity()) == 0
					|| passcodeKeeper.isUserModePassed() || PasscodeKeeper.isEngineerModePassed()) {
				((HomePageActivity) getActivity()).switchFragment("TBDButtonFragment");
			} else
				((HomePageActivity) getActivity()).switchFragment("PasscodeFragment");
		}
	}

	private class HeaterButtonCheckListener implements RadioGroup.OnCheckedChangeListener {
		HeaterAgent heaterAgent;

		public HeaterButtonCheckListener(HeaterAgent heaterAgent) {
			this.heaterAgent = heaterAgent;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

			boolean isOn = false;
			int operate = -1;
			if (checkedId == R.id.gas) {
				isOn = true;
				operate = 7;
			} else if (checkedId == R.id.electric) {
				isOn = true;
				operate = 8;
			} else if (checkedId == R.id.both) {
				isOn = true;
				operate = 9;
			} else if (checkedId == R.id.off) {
				operate = -1;
			}

			heaterAgent.sendCommand(1, operate);
			heaterAgent.getWaterHeaterStatus().setTurnOn(isOn);
			heaterAgent.getWaterHeaterStatus().setCategory(operate);

			((HomePageActivity) getActivity()).statusOnChange(10, 1);
		}
	}
}
