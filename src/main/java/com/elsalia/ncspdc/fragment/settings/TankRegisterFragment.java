/*
 * Shows the tank-sensor entities of one floor-plan category as rows, one per entity. Each row has
 * up and down buttons that step the entity's ADC value through FuelAgent.registers, and a level
 * button that shows the current value. ADC values are edited in place on the listed entities, and
 * clones taken when the view is built let cancelChange put them back. A back key opens a confirm
 * dialog. Saving sends a tank configuration command and sets quit, so the next statusOnChange
 * rewrites the floor-plan JSON file, closes the dialog and navigates according to the stored key
 * code.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.floorplan.Metadata;
import com.elsalia.ncspdc.utilities.JsonConfigUtility;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.LockableScrollView;
import com.elsalia.ncspdc.view.SquareButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the confirm dialog's listener, so that dialog calls onDismiss to discard edits and
 * onSave to apply them.
 */
public class TankRegisterFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {
	public static final String TAG = "TankRegister";

	private FuelAgent fuelAgent;

	/**
	 * Loaded in onAttach and read only by decorStateButton, which pairs each background with its
	 * switch type.
	 */
	private Drawable stateOnBackground, stateOffBackground;
	private int stateOn, stateOff;

	/**
	 * entityList holds the live entities, and rows reach them through a 1-based order (order-1).
	 * recoveryList holds clones taken before any edit.
	 */
	private List<Entity> entityList, recoveryList;
	private LockableScrollView lockableScrollView;
	/**
	 * Set by saveChange, so statusOnChange writes the file only after a save was requested.
	 */
	private boolean quit;
	/**
	 * Created on the first back key and never cleared, so later back presses never open a second
	 * dialog.
	 */
	private EditEntityConfirmFragment editEntityConfirmFragment;
	/**
	 * The key that opened the dialog, which onReturn later maps to a navigation action.
	 */
	private int returnKeyCode;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		stateOnBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect);
		stateOffBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect_2);
		stateOn = context.getResources().getInteger(R.integer.switch_on);
		stateOff = context.getResources().getInteger(R.integer.switch_off);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fuelAgent = new FuelAgent();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.editable_fragment, container, false);

		LinearLayout linearLayout = view.findViewById(R.id.linear_layout);
		lockableScrollView = view.findViewById(R.id.scrollView);
		// Scrolling is locked; when there are more than six rows, the controller buttons below
		// move the view a page at a time through scrollTo.
		lockableScrollView.setScrollingEnabled(false);

		TextView title = view.findViewById(R.id.title_area);
		String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
		// Falls back to the settings string when the floor plan returns an empty title name.
		title.setText(
				(mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " +
						getString(R.string.administration) + " > " +
						getString(R.string.tanks)
		);

		entityList = new ArrayList<>();
		entityList.addAll(FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TANK_SENSOR"));

		// Clones are taken before any edit. A failed clone is only logged, which leaves that
		// entity out of what cancelChange restores.
		recoveryList = new ArrayList<>(entityList.size());
		for(Entity entity: entityList) {
			try {
				recoveryList.add((Entity)entity.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		int size =  entityList.size();
		Resources resources = getResources();

		WidgetFactory factory = new WidgetFactory(getContext());
		int buttonWidth = (int) resources.getDimension(R.dimen.square_button_width);
		int buttonHeight = (int) resources.getDimension(R.dimen.square_button_height);

		Activity activity = getActivity();
		PositionListener positionListener = new PositionListener();

		// Counts the rows that will actually be drawn, so that the last visible row can skip its
		// underline.
		int shown = 0;
		for(Entity e: entityList) {
			if(e.getIoAddress() != 21 && e.getIoAddress() != 20)
				shown += 1;
		}

		int count = 0;
		for(int i=0; i<size; i++) {
			Entity entity = entityList.get(i);
			// addresses 21 and 20 get no row
			if(entity.getIoAddress() == 21) {
				continue;
			} else if(entity.getIoAddress() == 20) {
				continue;
			}
			count += 1;
			// Passes i+1 as the order, a 1-based index into the full entityList that includes the
			// skipped addresses. For example, the entity at index 3 gets order 4, and order-1
			// leads back to it later.
			View buttonArea = createButtonArea(factory, entity, activity, buttonWidth, buttonHeight, i+1);

			// Rebuilds the same IDs that createButtonArea assigned from the IO address, with
			// suffix 0 for the up button and 1 for the down button.
			int id = Light.generateButtonId(entity.getIoAddress(), 0);
			int id2 = Light.generateButtonId(entity.getIoAddress(), 1);

			// up
			SquareButton button = buttonArea.findViewById(id);
			// Not clickable; value changes happen only through PositionListener when the finger
			// lifts.
			button.setClickable(false);
			button.setOnTouchListener(positionListener);

			// down
			SquareButton button2 = buttonArea.findViewById(id2);
			button2.setClickable(false);
			button2.setOnTouchListener(positionListener);

			// underline
			if(((count - 1) % 6 != 5) && (count != shown))
				buttonArea.setBackgroundResource(R.drawable.underline);

			if(buttonArea != null)
				linearLayout.addView(buttonArea);
		}

		// Paging controls appear only past six rows. The list gets a right margin to make room for
		// the controller.
		if(count > 6) {
			int marginHorizontal = (int) resources.getDimension(R.dimen.slide_list_margin_horizontal_3);
			((FrameLayout.LayoutParams) linearLayout.getLayoutParams()).setMargins(
					0,
					0,
					marginHorizontal,
					0
			);

			LinearLayout controller = view.findViewById(R.id.controller);
			controller.setVisibility(View.VISIBLE);

			SquareButton squareButton = view.findViewById(R.id.scrollup);
			squareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each press moves one page, as computed by getPageOffset.
					int source = lockableScrollView.getScrollY();
					int destination = source - getPageOffset();
					lockableScrollView.scrollTo(0, destination);
				}
			});

			SquareButton squareButton2 = view.findViewById(R.id.scrolldown);
			squareButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int source = lockableScrollView.getScrollY();
					int destination = source + getPageOffset();
					lockableScrollView.scrollTo(0, destination);
				}
			});
		} else {
			lockableScrollView.setVerticalScrollBarEnabled(false);
		}

		// fill dummy
		float f1 = count / 6.0F;
		int page = (int) Math.ceil(f1);

		int limit = page * 6;
		if(count < limit) {
			View blank = new View(activity);
			int paddingHeight = (limit - count) * (int) getResources().getDimension(R.dimen.square_button_container_height);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingHeight);
			blank.setLayoutParams(layoutParams);
			linearLayout.addView(blank);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Labels are set here rather than in onCreateView, so each resume re-reads the names from
		// entityList.
		refreshEntityName();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Gives a button the on or off drawable together with its matching switch type, then redraws
	 * it.
	 */
	public void decorStateButton(boolean stateOn, SquareButton defaultButton) {
		if(stateOn) {
			defaultButton.setBackground(stateOnBackground);
			defaultButton.setSwitchType(this.stateOn);
		} else {
			defaultButton.setBackground(stateOffBackground);
			defaultButton.setSwitchType(stateOff);
		}
		defaultButton.invalidate();
	}

	/**
	 * Builds one fixed-height row: the label on the left, the level button against the right edge,
	 * the up button just left of it, and the down button placed from the right edge by two button
	 * widths plus three gaps. IDs come from the IO address, while tags come from the order; the
	 * tags are what the listener and refreshEntityName read.
	 */
	public View createButtonArea(WidgetFactory factory, Entity entity, Activity activity, int buttonWidth, int buttonHeight, int order) {
		Resources resources = activity.getResources();
		RelativeLayout relativeLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.square_button_container_height)
		);
		relativeLayout.setLayoutParams(linearParams);

		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		TextView textView = factory.createTextView(textParams, R.dimen.activity_content_title_textsize, android.R.id.text1);

		int gap = (int) getResources().getDimension(R.dimen.light_page_controller_gap);
		int marginHorizontal = gap;

		SquareButton levelButton = new SquareButton(activity);
		levelButton.setClickable(false);
		RelativeLayout.LayoutParams levelButtonParams = new RelativeLayout.LayoutParams(
				buttonWidth,
				buttonHeight
		);
		levelButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		levelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		levelButton.setLayoutParams(levelButtonParams);
		// The level button only displays the current ADC value as its icon name and is never
		// clickable.
		levelButton.setIconName(entity.getAdc());
		levelButton.setId(Light.generateButtonId(entity.getIoAddress(), 2));
		levelButton.setTag(Light.generateButtonId(order, 2));
		levelButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

		SquareButton buttonA = new SquareButton(activity);
		RelativeLayout.LayoutParams buttonAParams = new RelativeLayout.LayoutParams(
				buttonWidth,
				buttonHeight
		);
		buttonAParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		buttonAParams.addRule(RelativeLayout.LEFT_OF, levelButton.getId());
		buttonAParams.setMargins(0, 0, marginHorizontal, 0);
		buttonA.setLayoutParams(buttonAParams);
		buttonA.setSwitchType(resources.getInteger(R.integer.up));
		buttonA.setId(Light.generateButtonId(entity.getIoAddress(), 0));
		buttonA.setTag(Light.generateButtonId(order, 0));
		buttonA.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

		SquareButton buttonB = new SquareButton(activity);
		RelativeLayout.LayoutParams signalParams = new RelativeLayout.LayoutParams(
				buttonWidth,
				buttonHeight
		);
		signalParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		signalParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		signalParams.setMargins(0, 0, marginHorizontal*3+buttonWidth*2, 0);
		buttonB.setLayoutParams(signalParams);
		buttonB.setSwitchType(resources.getInteger(R.integer.down));
		buttonB.setId(Light.generateButtonId(entity.getIoAddress(), 1));
		buttonB.setTag(Light.generateButtonId(order, 1));
		buttonB.setBackground(ContextCompat.getDrawable(activity, R.drawable.square_button));

		// The level button must be added first, because refreshEntityName reads the tag of child
		// 0.
		relativeLayout.addView(levelButton);
		relativeLayout.addView(buttonA);
		relativeLayout.addView(buttonB);
		relativeLayout.addView(textView);

		return relativeLayout;
	}

	/**
	 * One page is six row heights, matching the six rows per page used for padding and underlines.
	 */
	private int getPageOffset() {
		int paddingBottom = (int) getResources().getDimension(R.dimen.square_button_container_height);
		int offset = 6 * paddingBottom;
		return offset;
	}

	private void refreshEntityName() {
		// Only ViewGroup children are rows, so the blank padding view is skipped.
		ViewGroup parent = (ViewGroup) getView().findViewById(R.id.linear_layout);
		for(int size=0; size<parent.getChildCount(); size++) {
			View child = parent.getChildAt(size);
			if(child instanceof ViewGroup) {
				ViewGroup container = (ViewGroup) child;

				TextView tv = container.findViewById(android.R.id.text1);
				if(tv != null) {
					// The level button, first in the row, is tagged with the row's entity order.
					int order = Light.transferToGroupId((int) container.getChildAt(0).getTag());
					// order-1 indexes entityList in the same way as the i+1 passed in
					// onCreateView.
					String label = entityList.get(order-1).getLabel();
					tv.setText(label);
				}
			}
		}
	}

	/**
	 * When the finger lifts, finds the row's entity from the button's tag and locates its ADC in
	 * FuelAgent.registers with binarySearch. It steps one slot up or down, stopping at either end
	 * without wrapping, then refreshes the level button found by tag. It returns true, so every
	 * touch event is consumed.
	 */
	private class PositionListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                int order = Light.transferToGroupId((int)view.getTag());
                Entity entity = entityList.get(order-1);
                int index = fuelAgent.binarySearch(entity.getAdc());
				if(((SquareButton)view).getSwitchType() == getResources().getInteger(R.integer.up)) {
					// Up stops at the last register and down stops at index 0; at either end the
					// value is left unchanged.
					if(index+1 < FuelAgent.registers.length) {
						index = (index+1) % FuelAgent.registers.length;
						entity.setAdc(FuelAgent.registers[index]);
					}
				} else if(((SquareButton)view).getSwitchType() == getResources().getInteger(R.integer.down)) {
					if(index-1 >= 0) {
						index = (index-1) % FuelAgent.registers.length;
						entity.setAdc(FuelAgent.registers[index]);
					}
				}
                // Rebuilds the tag that createButtonArea gave the level button of this order,
                // which findViewWithTag matches.
                int labelOrder = Light.generateButtonId(order, 2);
                SquareButton squareButton = getView().findViewWithTag(labelOrder);
                squareButton.setIconName(entity.getAdc());
                squareButton.invalidate();
			}
			return true;
		}
	}

    /**
     * Every back press records its key code, but only the first one opens the dialog.
     */
    public void onBackKeyEvent(int keyCode) {
        returnKeyCode = keyCode;
        if(editEntityConfirmFragment == null) {
            editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
            editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
        }
    }

    /**
     * Copies each cloned ADC back onto the category entity with the same IO address. The rows are
     * not redrawn here.
     */
    public void cancelChange() {
        if(recoveryList != null) {
            HashMap<Integer, Entity> categoryMap = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TANK_SENSOR");
            for(int i=0; i<recoveryList.size(); i++) {
                Entity entity = categoryMap.get(recoveryList.get(i).getIoAddress());
                entity.setAdc(recoveryList.get(i).getAdc());
            }
        }
    }

    /**
     * Requires the host to be AdministrationActivity. The command carries the values as currently
     * edited, and the file write waits for statusOnChange.
     */
    public boolean saveChange() {
        ((AdministrationActivity)getActivity()).setStatusChangeListener();
        quit = true;
        fuelAgent.sendTankConfigurationCommand(FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TANK_SENSOR"));
        return true;
    }

    /**
     * Writes the floor plan only once quit is set. It renames the current file to a backup, writes
     * temp.json, renames temp over the original and deletes the backup. On an exception it closes
     * the stream, restores the backup name and deletes temp.
     */
    public void statusOnChange() {
        if(quit) {
            OutputStream out = null;
            boolean done = false;
            File file = null, temp = null;
            try {
                JsonConfigUtility jsonConfigUtility = new JsonConfigUtility();
                file = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json");
                file.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json"));
                temp = new File(getActivity().getFilesDir(), "floorplan/temp.json");
                out = new FileOutputStream(temp);
                Metadata metadata = FloorPlanManager.getMetadata();
                List<Equipment> equipments = new ArrayList<>(FloorPlanManager.getEquipments().values());
                jsonConfigUtility.writeJsonStream(out, metadata, equipments);
                out.close();

                temp.renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
                file = new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json");
                file.delete();
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if(out != null)
                        out.close();
                    if(file != null)
                        new File(getActivity().getFilesDir(), "floorplan/NCSP3FP_BACKUP.json").renameTo(new File(getActivity().getFilesDir(), "floorplan/NCSP3FP.json"));
                    if(temp != null)
                        temp.delete(); // failure
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // The dialog closes and navigation happens only after a successful write; on failure
            // the dialog stays open.
            if(done && editEntityConfirmFragment != null) {
                editEntityConfirmFragment.getDialog().dismiss();
                onReturn();
            }
        }
    }

    @Override
    public void onDismiss() {
        cancelChange();
        if(editEntityConfirmFragment != null) {
            editEntityConfirmFragment.getDialog().dismiss();
            onReturn();
        }
    }

    @Override
    public boolean onSave() {
        // saveChange only starts the save; the dialog is dismissed later in statusOnChange.
        saveChange();
        return false;
    }

    private void onReturn() {
        // A key code of zero or less does nothing. 188 redirects home and 191 finishes the
        // activity, while 189 and any other code pop the back stack.
        if (returnKeyCode > 0) {
            if(returnKeyCode == 189) {
                getFragmentManager().popBackStack();
            } else if(returnKeyCode == 188) {
            	WorkflowAgent.redirectToActivity(getActivity(), "ID_DC_HOME");
            } else if(returnKeyCode == 191) {
                getActivity().finish();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }
}
