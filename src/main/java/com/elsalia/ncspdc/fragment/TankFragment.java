/*
 * Builds a paged list of tank-heater power buttons and tank level bars, then keeps them in step
 * with the heater and fuel agents. onCreateView gathers entities from FloorPlanManager into
 * entityList, turns each one into a widget, separates rows with white lines and pads the last page
 * so that paging by getPageOffset lines up. Heater button view ids are the entity address plus
 * tankSize, which keeps them apart from the raw addresses used to find tank progress bars;
 * heaterEntityEncode and heaterEntityDecode convert between the two. onStart and StatusUpdate
 * refresh views from the agents' maps, and heater clicks send a toggle command.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.HeaterAgent;
import com.elsalia.ncspdc.model.HeaterStatus;
import com.elsalia.ncspdc.model.Tank;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.LockableScrollView;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.ArrayList;
import java.util.List;

public class TankFragment extends Fragment
{
    public static final String TAG = "TankFragment";
     /**
      * Created in onActivityCreated; read by the status refreshers and the heater click listener,
      * which run after it.
      */
     private FuelAgent fuelAgent;
    private HeaterAgent heaterAgent;

    /**
     * Count of merged tanks, used as the offset between a heater's raw address and its button view
     * id; set in onCreateView before any encode or decode.
     */
    private int tankSize;
    /**
     * Heaters first (only with permission), then tanks, in display order; onStart walks it with
     * raw addresses.
     */
    private List<Entity> entityList;
    private Drawable stateOnBackground;
    private Drawable stateOffBackground;
    private int stateOn;
    private int stateOff;
    
    /**
     * Rows per page; the separator test and the controller test below use a literal 6 that matches
     * it.
     */
    private int pageItems = 6;
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Cached here so decorStateButton can switch looks without a context.
        stateOnBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect);
        stateOffBackground = ContextCompat.getDrawable(context, R.drawable.rounded_rect_2);
        
        stateOn = context.getResources().getInteger(R.integer.switch_on);
        stateOff = context.getResources().getInteger(R.integer.switch_off);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        fuelAgent = new FuelAgent();
        heaterAgent = new HeaterAgent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list_fragment, container, false);

        TextView title = (TextView)view.findViewById(R.id.title_area);
        String titleName = getString(R.string.tanks);
        title.setText(titleName);

        final LockableScrollView lockableScrollView = (LockableScrollView) view.findViewById(R.id.scrollView);
        // Touch scrolling is off; the list moves only through the scroll buttons, one page at a
        // time.
        lockableScrollView.setScrollingEnabled(false);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linear_layout);

        entityList = new ArrayList<Entity>();

        /* Add Tank Heater Power button */
        if (FloorPlanManager.isTankHeaterPermission())
        {
            List<Entity> heaterList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TANK_HEATER");
            entityList.addAll(heaterList);
        }

        /* Add Tank */
        entityList.addAll(FloorPlanManager.getMergedTank());

        tankSize = FloorPlanManager.getMergedTank().size();

        // Stays false until the first entity is processed, so no separator goes above the first
        // row.
        boolean addLine = false;

        int entitySize = entityList.size();

         /* Create a widget view for each entity and add it to the layout */
        WidgetFactory facotry = new WidgetFactory(getContext());

        int spaceLineHeight = (int)getResources().getDimension(R.dimen.space_line);
        int buttonMarginVertical = (int)getResources().getDimension(R.dimen.square_button_margin_vertical);
        int buttonWidth = (int)getResources().getDimension(R.dimen.square_button_width);
        int buttonHeight = (int)getResources().getDimension(R.dimen.square_button_height);
        int switchType = getResources().getInteger(R.integer.switch_off);
        int progressHeight = (int)getResources().getDimension(R.dimen.tank_progress_height);
        int progressWidth = (int)getResources().getDimension(R.dimen.tank_progress_width);
        // Counts widgets actually added, so skipped entities and failed clones do not shift page
        // boundaries.
        int j = 0;
        for (int i = 0; i < entitySize; i++)
        {
            Entity entity = entityList.get(i);
            
           if (entity.getIoAddress() == 21) //this line is for hide tank 21 (T21)
                continue;

            // Page boundaries get no separator: with j at 1 to 5 a line is added, but at j = 6 the
            // seventh item starts a new page without one.
            if (addLine && (j % 6 != 0))
            {
                View lineView = new View(getContext());
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        spaceLineHeight);
                linearParams.setMargins(0, buttonMarginVertical, 0, buttonMarginVertical);
                lineView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                lineView.setLayoutParams(linearParams);

                linearLayout.addView(lineView);
            }

            View childView = null;
            if (entity.isTankHeater())
            {
                try
                {
                    // Works on a clone so the entity kept in entityList holds its raw address;
                    // onStart and setHeaterStatus encode it themselves, and encoding the stored
                    // entity would add tankSize twice.
                    Entity cloneEntity = (Entity)entity.clone();
                    int address = heaterEntityEncode(cloneEntity.getIoAddress(), tankSize);
                    cloneEntity.setIoAddress(address);

                    childView = facotry.createSingleLatchView(cloneEntity, getActivity(), buttonWidth, buttonHeight, switchType);
                    // The button is found by the encoded address set on the clone.
                    SquareButton button =(SquareButton)childView.findViewById(address);
                    TankFragment.HeaterOnClickListener clickListener = new TankFragment.HeaterOnClickListener();
                    button.setOnClickListener(clickListener);
                } catch (CloneNotSupportedException e) {
                    // On failure childView stays null, so nothing is added and j does not advance.
                    e.printStackTrace();
                }
            }
            else
            {
                childView = facotry.createTankArea(entity, buttonHeight, progressHeight, progressWidth);
            }
            
            if (childView != null)
            {
                linearLayout.addView(childView);
                j++;
            }

            addLine = true;
        }
        
        // Pads a short last page to full height so page scrolling stays aligned; for example, 8
        // items give j = 2, so a blank view of 4 row heights (button height plus two margins plus
        // a separator) is added.
        int itemCount = j;
        j = j % pageItems;
        if (j != 0)
        {
            View view2 = new View(getContext());
            int view2Height = (pageItems - j) * ((int)getResources().getDimension(R.dimen.square_button_height) + 2 * (buttonMarginVertical) + spaceLineHeight);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, view2Height);
                
            view2.setLayoutParams(layoutParams);
            linearLayout.addView(view2);
        }
        
        // More than one page: narrows the list to make room for the scroll controller and shows
        // it.
        if (itemCount > 6) {
            int marginRight = (int)getResources().getDimension(R.dimen.slide_list_margin_horizontal_3);
            // The cast assumes the list sits directly in a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, marginRight, 0);
            
            LinearLayout controller = (LinearLayout)view.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);
            
            SquareButton scrollUp = (SquareButton)view.findViewById(R.id.scrollup);
            final LockableScrollView scrollView = lockableScrollView;
            scrollUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentY = scrollView.getScrollY();
                    // Moves one page up; scrollDown below moves one page down by the same offset.
                    int moveTo = currentY - getPageOffset();
                    scrollView.scrollTo(0, moveTo);
                }
                
            });
            
            SquareButton scrollDown = (SquareButton)view.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentY = scrollView.getScrollY();
                    int moveTo = currentY + getPageOffset();
                    scrollView.scrollTo(0, moveTo);
                }
                
            });
        } else {
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }
        
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs after onCreateView, so entityList and the view exist; raw addresses are passed and
        // setHeaterStatus does the encoding.
        for (Entity entity : entityList)
        {
            if (entity.isTankHeater())
            {
                setHeaterStatus(entity.getIoAddress());
            }
            else
            {
                setTankStatus(entity.getIoAddress());
            }
        }
    }
    
    /**
     * Height of one page: six buttons plus five gaps, each gap a separator line with its two
     * vertical margins, e.g. 6×buttonHeight + 5×(2×margin + line).
     */
    public int getPageOffset() {
        int spaceline = (int)getResources().getDimension(R.dimen.space_line);
        int buttonHeight = (int)getResources().getDimension(R.dimen.square_button_height);
        int buttonMarginVertical = (int)getResources().getDimension(R.dimen.square_button_margin_vertical);
        int offset = (pageItems * buttonHeight) + ((pageItems - 1) * (2 * (buttonMarginVertical) + spaceline));
        return offset;
    }
    
    /**
     * Routes an outside status change by device type: 5 refreshes a tank, 41 a heater, any other
     * type is ignored; heaters take their raw address here.
     */
    public void StatusUpdate(int deviceType, int ioAddress)
    {
        if (deviceType == 5)
        {
            setTankStatus(ioAddress);
        }
        else if (deviceType == 41)
        {
            setHeaterStatus(ioAddress);
        }
    }

    private void setTankStatus(int ioAddress)
    {
        final int id = ioAddress;
        // Tank progress bars carry the tank address as view id; if none is found nothing happens.
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(ioAddress);
        if (progressBar != null)
        {
            // Posting runs the update on the view's UI thread, so callers on other threads can use
            // this.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    if (fuelAgent.getTankHashMap().get(id) != null)
                    {
                        // Volume is truncated to int for the progress bar.
                        int value = (int)fuelAgent.getTankHashMap().get(id).getCurrentVolumne();
                        progressBar.setProgress(value);
                    }
                }
            });
        }
    }

    private void setHeaterStatus(int ioAddress)
    {
        // The button is found by the encoded id, and the runnable decodes it back to key the
        // heater map.
        final int encodeAddress = heaterEntityEncode(ioAddress, tankSize);
        final SquareButton button = (SquareButton) getView().findViewById(encodeAddress);
        if (button != null)
        {
            button.post(new Runnable() {
                @Override
                public void run() {
                    int decodeAddress = heaterEntityDecode(encodeAddress, tankSize);
                    
                    if (heaterAgent.getHeaterHashMap().get(decodeAddress) != null)
                    {
                        boolean status = heaterAgent.getHeaterHashMap().get(decodeAddress).isTurnOn();
                        decorStateButton(status, button);
                    }
                }
            });
        }
    }

    /**
     * Example: address 2 with tankSize 4 gives id 6; heaterEntityDecode(6, 4) returns 2.
     */
    private int heaterEntityEncode(int address, int offset)
    {
        return address + offset;
    }

    private int heaterEntityDecode(int address, int offset)
    {
        return address - offset;
    }

    /**
     * Sets background and switch type to match the heater state and forces a redraw.
     */
    private void decorStateButton(boolean isStateOn, SquareButton button)
    {
        if (isStateOn)
        {
            button.setBackground(stateOnBackground);
            button.setSwitchType(stateOn);
        }
        else
        {
            button.setBackground(stateOffBackground);
            button.setSwitchType(stateOff);
        }
        button.invalidate();
    }

    /**
     * Toggles the heater whose button was clicked, using the button id decoded back to its raw
     * address.
     */
    private class HeaterOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int id = heaterEntityDecode(v.getId(), tankSize);

            HeaterStatus heaterStatus = heaterAgent.getHeaterHashMap().get(id);
            if (heaterStatus != null)
            {
                // Sends the opposite of the current state, then flips the local status and
                // repaints at once without waiting for a reply.
                heaterAgent.sendHeaterCommand(id, !heaterStatus.isTurnOn());
                heaterStatus.setTurnOn(!heaterStatus.isTurnOn());
                decorStateButton(heaterStatus.isTurnOn(), (SquareButton)v);
                v.invalidate();
            }
        }
    }
}
