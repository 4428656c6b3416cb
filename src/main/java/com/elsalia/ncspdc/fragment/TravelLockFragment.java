/*
 * Shows a warning dialog with a red title and a disengage button that sends the travel lock
 * command through TravelLockAgent. The button is hidden while the activity's BcmAgent reports
 * travel lock and shown otherwise; this is set in onActivityCreated and checked again on every
 * onResume. The host activity must be a DecorActivity, since its BcmAgent is read.
 */
package com.elsalia.ncspdc.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.TravelLockAgent;

public class TravelLockFragment extends Fragment
{
    public static final String TAG = "TravelLockFragment";
    private TravelLockAgent travelLockAgent;
    private DecorActivity decorActivity;
    private Button disengage;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_window, container, false);
        GradientDrawable backgroud = new GradientDrawable();
        backgroud.setColor(Color.RED);
        float cornerRadius = getResources().getDimension(R.dimen.dialog_corner_radius);
        // Radii come in x/y pairs clockwise from top-left: the two top corners are rounded and the
        // two bottom corners are square.
        backgroud.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setBackground(backgroud);
        title.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        title.setText(getString(R.string.warning));

        TextView description = (TextView)view.findViewById(R.id.description);
        description.setText(getString(R.string.engage));

        disengage = (Button)view.findViewById(R.id.button1);
        disengage.setText(R.string.disengage);
        disengage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The agent is created in onActivityCreated, which runs before the user can click.
                travelLockAgent.sendCommand();
            }
        });

        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        travelLockAgent = new TravelLockAgent();

        // Kept so onResume can read the BcmAgent again; the cast fails for any other host
        // activity.
        decorActivity = (DecorActivity)getActivity();
        BcmAgent bcmAgent = decorActivity.getBcmAgent();
        if (bcmAgent.isTravelLock())
            disengage.setVisibility(View.INVISIBLE);
        else
            disengage.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();

        // disengage was assigned in onCreateView, which runs before onResume.
        BcmAgent bcmAgent = decorActivity.getBcmAgent();
        if (bcmAgent.isTravelLock())
            disengage.setVisibility(View.INVISIBLE);
        else
            disengage.setVisibility(View.VISIBLE);
        disengage.invalidate();
    }
}
