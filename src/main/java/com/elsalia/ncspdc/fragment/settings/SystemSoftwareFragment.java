/*
 * Shows the software settings menu, whose rows open sub-screens through the host activity's
 * replaceFragment. The OTA row is wired only when DCApplication.manifestOtaEnable is set;
 * otherwise all four of its views are removed from layout. The title holds a hidden unlock: ten
 * taps set a flag that lets a long press open Android's system settings.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.agent.OTAAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

public class SystemSoftwareFragment extends Fragment {
    public static final String TAG = "SystemSoftware";
    /**
     * Counts taps on the title since this fragment instance was created.
     */
    private int count;
    /**
     * Becomes true on the tenth title tap and stays true for the life of the instance.
     */
    private boolean enableSysSettigns;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values reset only in onCreate, so a view recreated for the same instance keeps its
        // tap count and unlock.
        count = 0;
        enableSysSettigns = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.software_main, container, false);

        TextView textView;
        textView = (TextView) view.findViewById(R.id.title_area);
        String mainTitle = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        if (mainTitle.isEmpty()) {
            mainTitle = getString(R.string.settings);
        }
        String title = mainTitle + " > " + getString(R.string.software);
        textView.setText(title);
        textView.setClickable(true);
        // Ten taps on the title unlock a long-press shortcut to the system settings
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count += 1;

                // The equality check fires the toast only on the tenth tap; taps 11, 12 and so on
                // keep counting but show nothing.
                if (count == 10) {
                    enableSysSettigns = true;
                    Toast.makeText(getActivity(), "[*]Enable System settings", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Returning true consumes every long press, even while locked, so a long press is never
        // also counted as a tap.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (enableSysSettigns) {
                    // ACTION_SETTINGS opens the device's own settings screen on top of the app.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
                return true;
            }
        });

        View button;
        // The dc, app and bcm rows cast the host to SoftwareActivity, while floorplan and ota need
        // only DecorActivity.
        button = view.findViewById(R.id.dc);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SoftwareActivity) getActivity()).replaceFragment(new SoftwareDCFragment(), "SoftwareDC", true);
            }
        });
        button = view.findViewById(R.id.app);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SoftwareActivity) getActivity()).replaceFragment(new SoftwareAppFragment(), "SoftwareApp", true);
            }
        });
        button = view.findViewById(R.id.bcm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SoftwareActivity) getActivity()).replaceFragment(new SoftwareBCMFragment(), "SoftwareBCM", true);
            }
        });
        button = view.findViewById(R.id.floorplan);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DecorActivity) getActivity()).replaceFragment(new LoadFloorPlanFragment(), "LoadFloorPlan", true);
            }
        });
        if (DCApplication.manifestOtaEnable) {
            button = view.findViewById(R.id.ota);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((DecorActivity) getActivity()).replaceFragment(new OTAUpdateFragment(), "OTAUpdate", true);
                }
            });

            setOTATitle(view);
        } else {
            // The row, its button, its title and its spacer are all set to GONE so that no empty
            // gap is left.
            view.findViewById(R.id.ota).setVisibility(View.GONE);
            view.findViewById(R.id.ota_button).setVisibility(View.GONE);
            view.findViewById(R.id.title_ota).setVisibility(View.GONE);
            view.findViewById(R.id.space_ota).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Marks the OTA title with the asterisk variant whenever OTAAgent's static map holds at least
     * one entry.
     */
    public void setOTATitle(View view) {
        TextView otaTextView = view.findViewById(R.id.title_ota);
        // getInstance is called before the static map is read; its return value is not kept.
        OTAAgent.getInstance(getContext());
        if (OTAAgent.getOtaHashMap().size() > 0) {
            otaTextView.setText(getString(R.string.asterisk_ota));
        } else {
            otaTextView.setText(getString(R.string.ota));
        }
    }
}
