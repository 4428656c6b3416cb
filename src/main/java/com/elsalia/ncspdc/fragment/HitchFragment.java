/*
 * Builds a hitch control screen: for each entity in the BCM hitch category it adds a pull and a
 * push CircleButton to a grid and gives both a SustainableTouchListener backed by one shared
 * HitchAgent. Button ids come from Hitch.generateButtonId with the entity's IO address and a
 * direction index, and hitchStatusChange later finds the buttons again by those same ids. The
 * agent is created in onAttach, so it exists before onCreateView wires the listeners and registers
 * this fragment as its low-power reminder. Low-power notices are passed on to the hosting
 * HitchActivity.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.HitchActivity;
import com.elsalia.ncspdc.agent.HitchAgent;
import com.elsalia.ncspdc.listener.SustainableTouchListener;
import com.elsalia.ncspdc.model.Hitch;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.List;

/**
 * Hitch function block UI control
 *
 */
public class HitchFragment extends Fragment implements LowPowerReminder
{
	public static final String TAG = "HitchFragment";
	private boolean debug = true;
	/**
	 * One agent per attach, shared by every button's listener and queried by hitchStatusChange for
	 * motor state and per-button hitch records.
	 */
	HitchAgent hitchAgent;
	/**
	 * Called when the fragment is first attached to its context.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Created here so it already exists when onCreateView attaches listeners; each new attach
		// replaces the previous agent.
		hitchAgent = new HitchAgent();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.hitch, container, false);

		TextView title = (TextView)view.findViewById(R.id.title_area);
		String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_HITCH");
		title.setText(titleName);
		GridLayout gridLayout = (GridLayout)view.findViewById(R.id.grid_layout);

		// hitchStatusChange fetches this same list again, so the ids built here must match the ids
		// it looks up.
		List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_HITCH");

		for(Entity entity: entityList)
		{
			View buttonArea = createButtonArea(entity);
			gridLayout.addView(buttonArea);
			int groupId = entity.getIoAddress();
			// The same fragment is registered again on every pass of the loop.
			hitchAgent.setLowPowerReminder(this);
			// A single listener instance serves both buttons of this entity.
			SustainableTouchListener touchListener = new SustainableTouchListener(hitchAgent );
			// Index 0 is the push button and index 1 the pull button, the same ids
			// createButtonArea assigns; findViewById depends on those ids having been set.
			int viewId = Hitch.generateButtonId(groupId, 0);
			buttonArea.findViewById(viewId).setOnTouchListener(touchListener);
			viewId = Hitch.generateButtonId(groupId, 1);
			buttonArea.findViewById(viewId).setOnTouchListener(touchListener);
		}
		return view;
	}

	/**
	 * create a button area
	 * @param entity Entity
	 * @return View
	 */
	private View createButtonArea(Entity entity)
	{
		// The row fills its parent, is centered, and holds the pull button and then the push
		// button, both sized from dimension resources.
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerParams.gravity = Gravity.CENTER;
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(containerParams);
		int circleButtonWidth = (int) getResources().getDimension(R.dimen.circle_button_width);
		int circleButtonHeight = (int)getResources().getDimension(R.dimen.circle_button_height);
		int verticalMargin = (int)getResources().getDimension(R.dimen.circle_button_vertical_margin);
		CircleButton circleButtonPull = new CircleButton(getActivity());
		LinearLayout.LayoutParams buttonPullParams = new LinearLayout.LayoutParams(circleButtonWidth, circleButtonHeight);
		buttonPullParams.gravity = Gravity.CENTER;
		buttonPullParams.setMargins(0, 0, verticalMargin, verticalMargin);
		circleButtonPull.setLayoutParams(buttonPullParams);
		circleButtonPull.setClickable(true);
		circleButtonPull.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
		// The pull button uses the "down" switch type, the push button the "up" type.
		circleButtonPull.setSwitchType(getResources().getInteger(R.integer.down));


		// Generate view id for hitch out(close) and in(pull)
		int groupId = entity.getIoAddress();
		// If generateButtonId throws, the catch only prints the stack trace and the button keeps
		// its default id.
		int viewId;
		try
		{
			viewId = Hitch.generateButtonId(groupId, 1);
			circleButtonPull.setId(viewId);
			// The tag repeats the direction index: 1 for pull (in), 0 for push (out).
			circleButtonPull.setTag(1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		CircleButton circleButtonPush = new CircleButton(getActivity());
		LinearLayout.LayoutParams buttonPushParams = new LinearLayout.LayoutParams(circleButtonWidth, circleButtonHeight);
		buttonPushParams.gravity = Gravity.CENTER;
		// Margins mirror the pull button's, so the two buttons sit twice verticalMargin apart
		// horizontally.
		buttonPushParams.setMargins(verticalMargin, 0, 0, verticalMargin);
		circleButtonPush.setLayoutParams(buttonPushParams);
		circleButtonPush.setClickable(true);
		circleButtonPush.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
		circleButtonPush.setSwitchType(getResources().getInteger(R.integer.up));

		try
		{
			viewId = Hitch.generateButtonId(groupId, 0);
			circleButtonPush.setId(viewId);
			circleButtonPush.setTag(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Pull is added first, so it sits left of push.
		linearLayout.addView(circleButtonPull);
		linearLayout.addView(circleButtonPush);
		return linearLayout;
	}

	/**
	 * Updates button state after a status change; HitchAgent's static current view id decides the
	 * case, with -1 meaning enable state is reset for every entity.
	 */
	public void hitchStatusChange(int deviceIOAddress)
	{
		int currentViewId = HitchAgent.getCurrentViewId();

		if( currentViewId == -1)
		{
			// initiate button status
			List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_HITCH");

			for(int i = 0; i < entityList.size(); i++)
			{
				Entity entity = entityList.get(i);
				int tempOutId = Hitch.generateButtonId(entity.getIoAddress(), 0);
				int tempInId = Hitch.generateButtonId(entity.getIoAddress(), 1);

				// getView is null before onCreateView or after the view is destroyed; then nothing
				// is changed.
				if(getView() != null)
				{
					CircleButton circleButton = (CircleButton)getView().findViewById(tempOutId);
					if(circleButton != null)
					{
						// Both buttons of every entity are disabled while the motor is active and
						// enabled otherwise.
						if(hitchAgent.isMotorActivity())
						{
							circleButton.setEnabled(false);
						}
						else
						{
							circleButton.setEnabled(true);
						}
						circleButton.invalidate();
					}
					circleButton = (CircleButton)getView().findViewById(tempInId);
					if(circleButton != null)
					{
						if(hitchAgent.isMotorActivity())
						{
							circleButton.setEnabled(false);
						}
						else
						{
							circleButton.setEnabled(true);
						}
						circleButton.invalidate();
					}
				}
			}
		}
		else
		{
			// The hitch map is then read for both ids, and the first button whose record is on is
			// dimmed; both ids are expected to be present in the map.
			int buttonOutId = Hitch.generateButtonId(deviceIOAddress, 0);
			int buttonInId = Hitch.generateButtonId(deviceIOAddress, 1);

			// Dim the button of the device that is currently on
			if( hitchAgent.getHitchHashMap().get(buttonOutId).isOn())
			{
				CircleButton circleButton = getView() == null ? null : (CircleButton)getView().findViewById(buttonOutId);
				if(circleButton != null)
				{
					// Alpha 0x55 is 85 of 255, about one third opacity.
					int newColor = ColorUtility.modifyAlpha(circleButton.getStrokeColor(), 0x55);
					circleButton.setStrokeColor(newColor);
					circleButton.invalidate();
				}
			}
			else if(hitchAgent.getHitchHashMap().get(buttonInId).isOn())
			{
				CircleButton circleButton = getView() == null ? null : (CircleButton)getView().findViewById(buttonInId);
				if(circleButton != null)
				{
					int newColor = ColorUtility.modifyAlpha(circleButton.getStrokeColor(), 0x55);
					circleButton.setStrokeColor(newColor);
					circleButton.invalidate();
				}
			}
			else if(HitchAgent.getEventStatus() == 1)
			{
				// device in ctive status, so reset view id.
				HitchAgent.setCurrentViewId(-1);
				// Because the current id was just reset to -1, the next call takes the
				// enable/disable branch; here both strokes return to full alpha 0xFF.
				CircleButton circleViewOut = getView() == null ? null : (CircleButton)getView().findViewById(buttonOutId);
				CircleButton circleViewIn = getView() == null ? null : (CircleButton)getView().findViewById(buttonInId);
				if(circleViewOut != null)
				{
					int newColor = ColorUtility.modifyAlpha(circleViewOut.getStrokeColor(), 0xFF);
					circleViewOut.setStrokeColor(newColor);
					circleViewOut.invalidate();
				}
				if(circleViewIn != null)
				{
					int newColor = ColorUtility.modifyAlpha(circleViewIn.getStrokeColor(), 0xFF);
					circleViewIn.setStrokeColor(newColor);
					circleViewIn.invalidate();
				}
			}
		}
	}

	/**
	 * Callback from Low-power reminder for hitch view
	 */
	@Override
	public void lowPowerNotice()
	{
		((HitchActivity)getActivity()).showMessage();
	}
}
