/*
 * Builds a paged list of slide entries, each a label with an in and an out button, and keeps those
 * buttons in step with slide motor state. onCreateView reads the slide entities from
 * FloorPlanManager. It lays out one row per entity, with white separators inside each group of
 * six, and pads the end so the list fills whole pages. The scroll view is locked against dragging.
 * When there are more than six entries, up and down buttons move it by exactly one page, as
 * measured by getPageOffset. Each row's two buttons share a SustainableTouchListener over the
 * fragment's single SlideAgent, and slideStatusChange later enables or disables them from that
 * agent's state.
 */
package com.elsalia.ncspdc.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.SlideActivity;
import com.elsalia.ncspdc.agent.SlideAgent;
import com.elsalia.ncspdc.listener.SustainableTouchListener;
import com.elsalia.ncspdc.model.Awning;
import com.elsalia.ncspdc.model.Slide;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reminder.LowPowerReminder;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.LockableScrollView;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.List;

public class SlidesFragment extends Fragment implements LowPowerReminder
{
    public static final String TAG = "SlidesFragment";
    private SlideAgent slideAgent;
    /**
     * Rows per page. The separator rule, the filler height and getPageOffset all use it, so that
     * one page step lands on the first row of the next page. The more-than-six check in
     * onCreateView uses a literal and has to change together with this value.
     */
    private int pageItems = 6;


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A new agent is made on each attach. The touch listeners, the low-power registration and
        // slideStatusChange all read this one instance, so it must exist before onCreateView runs.
        slideAgent = new SlideAgent();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.list_fragment, container, false);


        TextView title = (TextView) view.findViewById(R.id.title_area);
        String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_SLIDE");
        title.setText(titleName);

        final LockableScrollView lockableScrollView = (LockableScrollView) view.findViewById(R.id.scrollView);
        // Touch scrolling is off, so the list moves only through the scrollTo calls of the page
        // buttons below, which keeps the rows aligned to page boundaries.
        lockableScrollView.setScrollingEnabled(false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);

        final List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_SLIDE");

        // More than one page: the list's right margin is widened to make room for the controller
        // column, and the page buttons are wired up. With six or fewer entries there is nothing to
        // page to, so only the scroll bar is hidden.
        if (entityList.size() > 6)
        {
            // show up & down button
            int marginRight = (int) getResources().getDimension(R.dimen.slide_list_margin_horizontal_3);
            ((FrameLayout.LayoutParams) linearLayout.getLayoutParams()).setMargins(0, 0, marginRight, 0);
            LinearLayout controller = (LinearLayout) view.findViewById(R.id.controller);
            controller.setVisibility(View.VISIBLE);
            SquareButton scrollUp = (SquareButton) view.findViewById(R.id.scrollup);
            scrollUp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int currentY = lockableScrollView.getScrollY();
                    // Steps back by one page height from the current position.
                    int moveTo = currentY - getPageOffset();
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });

            SquareButton scrollDown = (SquareButton) view.findViewById(R.id.scrolldown);
            scrollDown.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int currentY = lockableScrollView.getScrollY();
                    // Steps forward by one page height. The filler added after the loop makes the
                    // last page tall enough for this step to reach it.
                    int moveTo = currentY + getPageOffset();
                    lockableScrollView.scrollTo(0, moveTo);
                }
            });
        }
        else
        {
            lockableScrollView.setVerticalScrollBarEnabled(false);
        }

        int i = 0;
        boolean addLine = false;
        WidgetFactory factory = new WidgetFactory(getContext());
        int spaceLineHeight = (int) getResources().getDimension(R.dimen.space_line);
        int buttonMarginVertical = (int) getResources().getDimension(R.dimen.square_button_margin_vertical);
        for (; i < entityList.size(); i++)
        {
            // A separator goes before every row except the first of each page. With six per page,
            // rows 1 to 5 get one, row 6 starts page two without one, and rows 7 to 11 get one
            // again. A page is therefore six buttons and five separators, the same sum that
            // getPageOffset returns.
            if (addLine && i % pageItems != 0)
            {
                final View lineView = new View(getContext());
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceLineHeight);
                linearParams.setMargins(0, buttonMarginVertical, 0, buttonMarginVertical);
                lineView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                lineView.setLayoutParams(linearParams);
                linearLayout.addView(lineView);
            }


            Entity entity = entityList.get(i);
            View buttonArea = createButtonArea(factory, entity);
            linearLayout.addView(buttonArea);

            int groupId = entity.getIoAddress();
            // Registers this fragment for low-power callbacks. It is set again on each pass, with
            // the same result each time.
            this.slideAgent.setLowPowerReminder(this);
            // Each row gets one listener, shared by its out and in buttons and backed by the
            // single agent. The buttons are found by ids built from the entity's I/O address, with
            // 0 for out and 1 for in.
            SustainableTouchListener touchListener = new SustainableTouchListener(slideAgent);
            int outViewId = Slide.generateButtonId(groupId, 0);
            buttonArea.findViewById(outViewId).setOnTouchListener(touchListener);
            int inViewId = Slide.generateButtonId(groupId, 1);
            buttonArea.findViewById(inViewId).setOnTouchListener(touchListener);

            addLine = true;

        }

        // Pads the last page so a page step can still reach it. For example, 8 entries leave i =
        // 2, so a filler 4 rows tall is added. Each row counts one button height, two vertical
        // margins and one separator. A remainder of 0, which includes an empty list, adds none.
        i %= pageItems;
        if (i != 0)
        {
            View emptyView = new View(this.getContext());
            int emptyViewHeight = (pageItems - i) * ((int)this.getResources().getDimension(R.dimen.square_button_height) + ((buttonMarginVertical * 2) + spaceLineHeight));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, emptyViewHeight);
            emptyView.setLayoutParams(layoutParams);
            linearLayout.addView(emptyView);
        }

        return view;
    }

    /**
     * Builds one row: the entity label centred vertically on the left and, aligned to the right
     * edge, a horizontal pair of square buttons, in then out. Each button gets a view id derived
     * from the entity's I/O address and a tag of 0 for out or 1 for in.
     */
    private View createButtonArea(WidgetFactory factory, Entity entity)
    {
        Resources resources = getResources();

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int)resources.getDimension(R.dimen.layout_horizontal_margine);
        relativeParams.setMargins(margin, 0, margin, 0);
        relativeLayout.setLayoutParams(relativeParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        TextView textView = factory.createTextView(textParams,R.dimen.activity_content_title_textsize,android.R.id.text1);
        textView.setText(entity.getLabel());

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(containerParams);

        final int buttonWidth = (int) resources.getDimension(R.dimen.square_button_width);
        final int buttonHeight = (int) resources.getDimension(R.dimen.square_button_height);

        SquareButton squareButtonOut = new SquareButton(getActivity());
        LinearLayout.LayoutParams buttonOutParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonOutParams.gravity = Gravity.CENTER;
        squareButtonOut.setLayoutParams(buttonOutParams);
        squareButtonOut.setIconName(getString(R.string.out));
        squareButtonOut.setClickable(true);
        squareButtonOut.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.square_button));
        int ioAddress = entity.getIoAddress();
        // If id generation throws, the stack trace is printed and the row is still built, only
        // without this button's id and tag.
        try {
            int outViewId = Slide.generateButtonId(ioAddress, 0);
            squareButtonOut.setId(outViewId);
            squareButtonOut.setTag(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SquareButton squareButtonIn = new SquareButton(getActivity());
        LinearLayout.LayoutParams buttonInParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonInParams.gravity = Gravity.CENTER;
        int buttonMarginHorizontal = (int) resources.getDimension(R.dimen.square_button_margin_horizontal);
        // Only the in button has a right margin. It sits left of the out button because it is
        // added first, so the margin spaces the pair apart.
        buttonInParams.setMargins(0, 0, buttonMarginHorizontal, 0);
        squareButtonIn.setLayoutParams(buttonInParams);
        squareButtonIn.setIconName(getString(R.string.in));
        squareButtonIn.setClickable(true);
        squareButtonIn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.square_button));
        ioAddress = entity.getIoAddress();
        try {
            int inViewId = Awning.generateButtonId(ioAddress, 1);
            squareButtonIn.setId(inViewId);
            squareButtonIn.setTag(1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        linearLayout.addView(squareButtonIn);
        linearLayout.addView(squareButtonOut);
        relativeLayout.addView(textView);
        relativeLayout.addView(linearLayout);


        return relativeLayout;
    }

    /**
     * Refreshes the buttons after a slide change. While no view is current (id -1), the agent's
     * motor activity decides for every slide row: both buttons are disabled while the motor is
     * active and enabled otherwise. A fragment without a view, or a button that is not found, is
     * skipped.
     */
    public void slideStatusChange(int deviceIOAddress)
    {
        if (SlideAgent.getCurrentViewId() == -1)
        {
            List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_SLIDE");
            for (int i = 0; i < entityList.size(); ++i)
            {
                Entity entity = entityList.get(i);
                int tempOutId = Slide.generateButtonId(entity.getIoAddress(), 0);
                int tempInId = Slide.generateButtonId(entity.getIoAddress(), 1);
                if (getView() != null)
                {
                    SquareButton squareButton = (SquareButton) getView().findViewById(tempOutId);
                    if (squareButton != null)
                    {
                        if (slideAgent.isMotorActivity())
                        {
                            squareButton.setEnabled(false);
                        } else
                        {
                            squareButton.setEnabled(true);
                        }
                        squareButton.invalidate();
                    }

                    squareButton = (SquareButton) getView().findViewById(tempInId);
                    if (squareButton != null)
                    {
                        if (slideAgent.isMotorActivity())
                        {
                            squareButton.setEnabled(false);
                        } else
                        {
                            squareButton.setEnabled(true);
                        }
                        squareButton.invalidate();
                    }
                }
            }
            return;
        }
        // With a current view, the agent's slide map is checked by the out id, then by the in id.
        // When neither is on and the event status is 1, the current view id is reset to -1, which
        // sends later calls to the refresh branch above.
        int outId = Slide.generateButtonId(deviceIOAddress, 0);
        int inId = Slide.generateButtonId(deviceIOAddress, 1);
        if (slideAgent.getSlideHashMap().get(outId).isOn())
        {
            SquareButton button = getView() == null ? null : (SquareButton) getView().findViewById(outId);
        } else if (slideAgent.getSlideHashMap().get(inId).isOn())
        {
            SquareButton button = getView() == null ? null : (SquareButton) getView().findViewById(inId);
        } else
        {
            if (SlideAgent.getEventStatus() == 1)
            {
                SlideAgent.setCurrentViewId(-1);
                SquareButton button = getView() == null ? null : (SquareButton) getView().findViewById(outId);
                SquareButton button1 = getView() == null ? null : (SquareButton) getView().findViewById(inId);
            }
        }
    }

    /**
     * Casts the host activity, so this fragment must be attached to a SlideActivity whenever the
     * agent signals low power.
     */
    @Override
    public void lowPowerNotice()
    {
        ((SlideActivity)getActivity()).showMessage();
    }

    /**
     * Height of one page: six button heights plus five gaps, each gap being a separator and its
     * top and bottom margins. For instance, with a 60 px button, 10 px margins and a 2 px line, 6
     * × 60 + 5 × (20 + 2) = 470 px.
     */
    public int getPageOffset()
    {
        int spaceline = (int) getResources().getDimension(R.dimen.space_line);
        int buttonHeight = (int) getResources().getDimension(R.dimen.square_button_height);
        int buttonMarginVertical = (int) getResources().getDimension(R.dimen.square_button_margin_vertical);
        int offset = ((pageItems * buttonHeight) + ((pageItems - 1) * ((buttonMarginVertical * 2) + spaceline)));
        return offset;
    }
}
