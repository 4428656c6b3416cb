/*
 * Shows the installed app version and an update button. The button opens a confirmation dialog.
 * Confirming launches a separate updater package when one is installed. Otherwise it scans a fixed
 * USB-storage directory for app package files named by a version pattern, picks the highest
 * version and hands that file to the system installer through an ACTION_VIEW intent.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class SoftwareAppFragment extends Fragment {
    public static final String TAG = "SoftwareApp";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.software_update, container, false);
        TextView titleArea = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        titleArea.setText(((mainTitleName.isEmpty()) ? getString(R.string.settings) : mainTitleName)
                + " > " + getString(R.string.software) + " > " + getString(R.string.app_version));

        Button button1 = (Button) view.findViewById(R.id.button_1);
        button1.setText(getString(R.string.update));
        button1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is built and given its layout by the host DecorActivity, so
                        // the host must be one.
                        final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                        ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
                        ScreenKeeper screenKeeper = new ScreenKeeper();
                        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                        TextView description = (TextView) dialog.findViewById(R.id.description);
                        description.setText(getString(R.string.app_update) + "\n"
                                + getString(R.string.do_not_power_off));
                        Button button2 = (Button) dialog.findViewById(R.id.button2);
                        button2.setText(getString(R.string.confirm));
                        button2.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // getLaunchIntentForPackage returns null when the package
                                        // is not installed or has no launch activity; that null
                                        // case falls through to the USB search.
                                        Intent updateIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.elsalia.appupdate");
                                        if (updateIntent != null) {
                                            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(updateIntent);
                                        } else {
                                            ArrayList<String> lstFile = new ArrayList<>();
                                            SoftwareActivity softwareActivity = ((SoftwareActivity) getActivity());
                                            String filepath = "/mnt/media_rw/udisk";
                                            File fDir = new File(filepath);
                                            // A missing or unmounted directory fails isDirectory,
                                            // and listFiles may return null. Both leave the list
                                            // empty.
                                            if (fDir.isDirectory()) {
                                                File[] file = fDir.listFiles();
                                                if(file != null && file.length>0){
                                                    String pattern = "";
                                                    for (int i = 0; i < file.length; i++) {
                                                        String strFilename = file[i].getName();
                                                        // Matched against the lower-cased name: a prefix,
                                                        // then three groups of one or two digits each
                                                        // followed by any single character, then "apk". For
                                                        // example, "NCSPDCAP_V1.2.10.apk" matches because it
                                                        // is lower-cased first.
                                                        pattern = "^ncspdcap_v(\\d{1,2}.){3}apk";
                                                        if (strFilename.toLowerCase().matches(pattern)) {
                                                            lstFile.add(strFilename);
                                                        }
                                                    }
                                                }
                                            }
                                            // With no candidate file, a toast is shown and the
                                            // dialog stays open.
                                            if (lstFile.isEmpty()) {
                                                Toast.makeText(getActivity(), getString(R.string.app_file_not_found) , Toast.LENGTH_LONG).show();
                                                return;
                                            } else {
                                                /** sort by version **/
                                                Collections.sort(lstFile, new Comparator<String>() {
                                                    public int compare(String lhs, String rhs) {
                                                        String pattern = "(ncspdcap_v|apk)";
                                                        lhs = lhs.toLowerCase();
                                                        rhs = rhs.toLowerCase();
                                                        lhs = lhs.replaceAll(pattern, "");
                                                        rhs = rhs.replaceAll(pattern, "");
                                                        String[] parts1 = lhs.split("\\.");
                                                        String[] parts2 = rhs.split("\\.");
                                                        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
                                                            int version1 = Integer.parseInt(parts1[i]);
                                                            int version2 = Integer.parseInt(parts2[i]);
                                                            if (version1 != version2) {
                                                                return ((version1 > version2) ? 1 : -1);
                                                            }
                                                        }
                                                        return ((parts1.length > parts2.length) ? 1 : ((parts1.length < parts2.length) ? -1 : 0));
                                                    }
                                                });
                                                // The list is sorted in ascending order, so the last
                                                // entry is the highest version.
                                                String mBcmFileName = lstFile.get(lstFile.size() - 1);
                                                String strFilename = filepath + "/" + mBcmFileName;
                                                File updatefile = new File(strFilename);

                                                Intent updateIntSoft = new Intent(Intent.ACTION_VIEW);
                                                // A file URI with the package-archive MIME type asks
                                                // the system to open the installer for the chosen
                                                // file.
                                                updateIntSoft.setDataAndType(Uri.fromFile(updatefile), "application/vnd.android.package-archive");
                                                updateIntSoft.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(updateIntSoft);
                                                // Sends this app's task to the background once the
                                                // installer has been started.
                                                getActivity().moveTaskToBack(true);
                                            }
                                        }
                                    }
                                });
                        Button button1 = (Button) dialog.findViewById(R.id.button1);
                        button1.setText(getString(R.string.wifi_cancel));
                        button1.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel only closes the dialog; nothing else is changed.
                                        dialog.dismiss();
                                    }
                                });
                    }
                });

        TextView textView = (TextView) view.findViewById(R.id.version);
        String version = "";
        try {
            // The versionName of this app's own package fills the format string. If the lookup
            // fails, the text keeps its layout default.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            textView.setText(String.format(getString(R.string.app_version_format), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }
}
