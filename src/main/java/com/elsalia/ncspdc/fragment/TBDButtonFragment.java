/*
 * Shows the home page's category buttons in a grid built from the shared WorkflowAgent.components
 * list once the host activity exists. Each entry becomes a polygon button with its icon and a
 * one-line caption. A single listener opens the matching screen through WorkflowAgent, passing the
 * category id, the button index and whether the travel lock is engaged. The host must be a
 * DecorActivity, because it supplies the BcmAgent read on each click. On destroy the shared list
 * is released unless the activity is finishing.
 */
package com.elsalia.ncspdc.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.TBDComponent;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.TBDButton;

import java.util.ArrayList;

public class TBDButtonFragment extends Fragment
{
    public static final String TAG = "TBDButtonFragment";
    private DecorActivity decorActivity;
    /**
     * Columns in a single row. buildTBDButtons tests the literals 5 and 10 directly, so changing
     * this value alone does not move the row breaks.
     */
    private final int TBD_BUTTON_AMOUNT = 5;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tbd_button_area, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        decorActivity = (DecorActivity) getActivity();
        // Without a component list the grid stays empty. getView is safe to use here because the
        // view from onCreateView exists by this point in the lifecycle.
        if (WorkflowAgent.components != null)
        {
            GridLayout gridLayout = (GridLayout) getView().findViewById(R.id.GridLayout1);
            gridLayout.setOrientation(GridLayout.HORIZONTAL);
            buildTBDButtons(WorkflowAgent.components, gridLayout);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the shared list so that a recreated home page rebuilds it. A home page finished
        // for a new one (CLEAR_TOP) goes after the new one has taken the list, so it keeps it.
        if (!getActivity().isFinishing()) {
            WorkflowAgent.onDestroy();
        }
    }

    /**
     * The grid shape follows the count. Up to 5 gives one row of 5 columns, 6 to 10 gives two rows
     * of 5, and more than 10 keeps two rows and widens to ceil(n / 2) columns, so 13 gives 7.
     * Horizontal orientation fills each row left to right before the next, in list order.
     */
    private void buildTBDButtons(ArrayList<TBDComponent> components, GridLayout gridLayout)
    {
        int elemCount = components.size();
        int rowCount = 1;
        int columnCount = TBD_BUTTON_AMOUNT;
        if (elemCount > 5)
        {
            rowCount = 2;
        }
        if (elemCount > 10)
        {
            columnCount = (int)Math.ceil((float)elemCount/rowCount);
        }
        gridLayout.setColumnCount(columnCount);
        gridLayout.setRowCount(rowCount);
        TBDListner tbdListener = new TBDListner();

        WidgetFactory factory = new WidgetFactory(decorActivity);
        for (int i = 0; i < elemCount; ++i)
        {
            TBDComponent component = components.get(i);
            gridLayout.addView(createTBDButton(factory, component.getName(), component.getId(), component.getIndex(), tbdListener));
        }

    }

    private View createTBDButton(WidgetFactory factory, String buttonName, String categoryId, int buttonIndex, TBDListner listener)
    {
        final Resources resources = getResources();

        int verticalPadding = (int) resources.getDimension(R.dimen.tbd_button_container_vertical_padding);
        int horizontalPadding = (int) resources.getDimension(R.dimen.tbd_button_container_horizontal_padding);
        int polygonHeight = (int) resources.getDimension(R.dimen.polygon_button_height);
        int polygonWidth = (int) resources.getDimension(R.dimen.polygon_button_width);

        // Cell width is the polygon width plus padding on both sides. The button's own left and
        // right margins below supply that padding, so the caption spans the same width as the
        // button's cell.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(horizontalPadding * 2 + polygonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = factory.createLinearLayout(linearParams, LinearLayout.VERTICAL);
        linearLayout.setPadding(0, verticalPadding, 0, 0);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView textView = factory.createTextView(textParams,R.dimen.activity_content_title_textsize,android.R.id.text1);
        textView.setText(buttonName);
        textView.setSingleLine(true);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setPadding(10, 0, 10, 0);
        textView.setSingleLine();
        // A long name stays on one line and is cut with an ellipsis at the end.
        textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

        TBDButton tbdButton = new TBDButton(decorActivity);
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(polygonWidth, polygonHeight);
        int polygonTopMargin = (int) resources.getDimension(R.dimen.polygon_button_top_margin);
        buttonParams.setMargins(horizontalPadding, polygonTopMargin, horizontalPadding, 0);
        tbdButton.setLayoutParams(buttonParams);
        // The category id and index are what the click listener passes on. The id is also stored
        // as the view's tag.
        tbdButton.setCategoryId(categoryId);
        tbdButton.setButtonIndex(buttonIndex);
        tbdButton.setOnClickListener(listener);
        tbdButton.setTag(categoryId);

        int resourceId = selectIcon(categoryId);
        if (resourceId > 0)
        {
            tbdButton.setBackground(ContextCompat.getDrawable(getContext(), resourceId));
        }

        linearLayout.addView(tbdButton);
        linearLayout.addView(textView);

        return linearLayout;
    }

    /**
     * Maps a category id to its drawable. Unknown ids fall back to the empty polygon image, and
     * because equals is called on the literal, a null id also falls back instead of throwing.
     */
    private int selectIcon(String id)
    {
        int resourceId = R.drawable.empty_polymorphic;

        if ("ID_BCM_CATEGORY_GENERATOR".equals(id))
        {
            resourceId = R.drawable.generator;
        }
        else if ("ID_BCM_CATEGORY_LIGHT_GROUP".equals(id))
        {
            resourceId = R.drawable.lights;
        }
        else if ("ID_BCM_CATEGORY_AWNING".equals(id))
        {
            resourceId = R.drawable.awnings;
        }
        else if ("ID_BCM_CATEGORY_SLIDE".equals(id))
        {
            resourceId = R.drawable.slides;
        }
        else if ("ID_BCM_CATEGORY_JACK".equals(id))
        {
            resourceId = R.drawable.jacks;
        }
        else if ("ID_BCM_CATEGORY_HITCH".equals(id))
        {
            resourceId = R.drawable.hitch;
        }
        else if ("ID_DC_CATEGORY_SETTINGS".equals(id))
        {
            resourceId = R.drawable.settings;
        }
        else if("ID_BCM_CATEGORY_TRIGGER".equals(id))
        {
            resourceId = R.drawable.triggers;
        }
        else if("ID_HVAC_CATEGORY_HVAC".equals(id))
        {
            resourceId = R.drawable.hvac;
        }
        else if("ID_INVERTER_CATEGORY".equals(id))
        {
            resourceId = R.drawable.inverter;
        }
        else if("ID_DC_TPMS".equals(id))
        {
            resourceId = R.drawable.tire;
        }
        else if("ID_DC_WEIGHT".equals(id))
        {
            resourceId = R.drawable.weight_icon;
        }

        return resourceId;
    }


    private class TBDListner implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // This cast holds because createTBDButton sets this listener only on TBDButtons.
            TBDButton tbdButton = (TBDButton)v;
            // The travel lock state is read at click time, not when the grid was built.
            BcmAgent bcmAgent = decorActivity.getBcmAgent();
            WorkflowAgent.launchActivityById(tbdButton.getCategoryId(), tbdButton.getButtonIndex(), decorActivity, bcmAgent.isTravelLockAndEngaged());
        }
    }
}
