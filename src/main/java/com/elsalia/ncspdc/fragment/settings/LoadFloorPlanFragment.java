/*
 * Shows a settings screen that lists the `.json` files in a fixed USB mount directory, each row
 * with a button that starts a `LoadFloorPlanTask` for that file inside a progress dialog.
 * `onCreateView` builds the breadcrumb title and attaches an adapter that starts empty. `onResume`
 * scans the directory on a worker thread, sorts the names and hands the list to the adapter on the
 * UI thread. The dialog's dismiss button reads an integer tag on itself. At 0 it clears the
 * `lightDimmer` preferences, parses the floor plan from the app's private `floorplan` folder and
 * sends its switch plates through the activity's `BcmAgent`. Any other tag just dismisses the
 * dialog.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.task.LoadFloorPlanTask;
import com.elsalia.ncspdc.utilities.ScreenKeeper;
import com.elsalia.ncspdc.view.LockableListlView;
import com.elsalia.ncspdc.view.SquareButton;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Expects to be hosted by a `DecorActivity`, and for the send step by a `SoftwareActivity`,
 * because both casts are made on `getActivity()`.
 */
public class LoadFloorPlanFragment extends Fragment {
    public static final String TAG = "LoadFloorPlan";
    private LockableListlView lockableListlView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_floor_plan, container, false);

        TextView title = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // The first breadcrumb part falls back to the settings string when the floor plan supplies
        // an empty title name.
        title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " + getString(R.string.software) + " > " + getString(R.string.load_floorplan));

        lockableListlView = (LockableListlView) view.findViewById(R.id.scrollView);
        // The adapter's list is null at first, so `getCount` returns 0 and nothing is shown until
        // the scan in `onResume` posts its result.
        LockableListAdapter lockableListAdapter = new LockableListAdapter();
        lockableListlView.setAdapter(lockableListAdapter);

        return view;

    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView filename = (TextView) getView().findViewById(R.id.file_name);
        // This runs here rather than in `onCreateView` because `getView()` returns the inflated
        // layout only after `onCreateView` has returned. The format string receives the program
        // name and the version from the floor plan metadata.
        filename.setText(String.format(getString(R.string.floorplan_name), FloorPlanManager.getMetadata().getProgramname(), FloorPlanManager.getMetadata().getVersion()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // list the .json files on the USB disk, sorted by name
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> lstFile = null;
                // If this path is not a directory, `lstFile` stays null, nothing is posted, and
                // the list keeps whatever it showed before.
                File fDir = new File("/mnt/media_rw/udisk");
                if (fDir.isDirectory()) {
                    File[] file = fDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // The suffix match is case-sensitive, so a file named `PLAN.JSON` is
                            // not listed.
                            if (pathname.getName().endsWith(".json"))
                                return true;
                            else
                                return false;
                        }
                    });

                    // `listFiles` returns null on an I/O error. That case and an empty result both
                    // leave `lstFile` null, so a disk emptied since the last scan does not clear
                    // the rows already shown.
                    if (file != null && file.length > 0) {
                        // `Arrays.asList` gives a fixed-size list backed by the array, and
                        // in-place sorting is allowed on it.
                        lstFile = Arrays.asList(file);
                    }
                }

                if (lstFile != null) {
                    Collections.sort(lstFile, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // `String.compareTo` orders by UTF-16 code unit, so uppercase sorts
                            // first. For example, `B.json` comes before `a.json`.
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });

                    final List<File> sortedList = lstFile;
                    // The list is swapped and the change announced on the UI thread, where
                    // adapter views are touched.
                    Activity activity = getActivity();
                    // The worker thread can outlive the fragment, and once the fragment is
                    // detached `getActivity()` returns null, so the scan result is dropped.
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LockableListAdapter) lockableListlView.getAdapter()).setFileList(sortedList);
                            ((LockableListAdapter) lockableListlView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Binds one row per scanned file. `getItem` and `getItemId` return placeholders because rows
     * are built directly from `fileList`.
     */
    private class LockableListAdapter extends BaseAdapter {
        private List<File> fileList;

        @Override
        public int getCount() {
            if (fileList != null)
                return fileList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches a row's title and button in the row's tag, so recycled rows skip `findViewById`.
         */
        private class ViewHoler {
            public TextView title;
            public SquareButton button;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when the list offers no recycled view. Otherwise the
            // recycled view's existing holder is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.floor_plan_item, parent, false);
                final ViewHoler viewHoler = new ViewHoler();
                viewHoler.title = (TextView) convertView.findViewById(R.id.title);
                viewHoler.button = (SquareButton) convertView.findViewById(R.id.button);

                convertView.setTag(viewHoler);
            }

            View returnView;
            // Since `getCount` equals the list size, the invisible branch is taken only if a
            // position falls outside the current list.
            if (position < fileList.size()) {
                final ViewHoler viewHoler = (ViewHoler) convertView.getTag();
                convertView.setVisibility(View.VISIBLE);

                // Every row except the last gets the underline divider. With 3 files, rows 0 and 1
                // are underlined and row 2 is not. The explicit null clears an underline left on a
                // recycled row.
                if (position < fileList.size() - 1)
                    convertView.setBackgroundResource(R.drawable.underline);
                else
                    convertView.setBackground(null);

                viewHoler.title.setText(fileList.get(position).getName());
                // The listener is set again on every bind, so a recycled row acts on the file it
                // currently shows.
                viewHoler.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = createUploadFloorPlanDialog();
                        LoadFloorPlanTask loadFloorPlanTask = new LoadFloorPlanTask(getContext(), dialog);
                        // Only the displayed file name is handed over, not the full path. The name
                        // is read from the title text when the button is clicked.
                        loadFloorPlanTask.setUploadFile(viewHoler.title.getText().toString());
                        loadFloorPlanTask.execute();
                    }
                });

                returnView = convertView;
            } else {
                convertView.setVisibility(View.INVISIBLE);
                returnView = convertView;
            }

            return returnView;
        }

        public void setFileList(List<File> fileList) {
            this.fileList = fileList;
        }
    }

    private Dialog createUploadFloorPlanDialog() {
        // The activity builds the dialog and applies the `upload_message` layout to it, and the
        // dismiss button's handler below depends on the views of that layout.
        final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
        ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.upload_message, 3);

        ScreenKeeper screenKeeper = new ScreenKeeper();
        // A `ScreenKeeper` instance handles touches on the dialog's decor view.
        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

        // set up description
        TextView description = (TextView) dialog.findViewById(R.id.description);
        description.setText(getString(R.string.loading));

        // set up button
        Button dismiss = (Button) dialog.findViewById(R.id.button1);
        dismiss.setText(getString(R.string.dismiss_button));
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tag of 0 means the floor plan should be pushed. Any other value, including the
                // -2 set on failure below, makes the button only dismiss.
                if ((int) v.getTag() == 0) {
                    ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.scan_progress);
                    int circleColor = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
                    progress.getIndeterminateDrawable().setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);
                    progress.setVisibility(View.VISIBLE);

                    // The whole `lightDimmer` preference file is cleared before pushing. `commit`
                    // writes synchronously on the UI thread.
                    getActivity().getSharedPreferences("lightDimmer", Activity.MODE_PRIVATE).edit().clear().commit();

                    try {
                        String interiorPath = getActivity().getFilesDir().getAbsolutePath();
                        // The plan is parsed from a fixed file name in internal storage, not from
                        // the USB file chosen in the list.
                        String strDestFilename = interiorPath + "/floorplan/NCSP3FP.json";
                        FloorPlanManager floorPlanManager = new FloorPlanManager();
                        FloorPlan floorPlan = floorPlanManager.parseFloorPlan(strDestFilename);
                        BcmAgent bcmAgent = ((DecorActivity) getActivity()).getBcmAgent();
                        // The static prepare call stages the program name code and the switch
                        // plates before `sendSwitchPlateFloorPlan` is called on the activity's
                        // agent.
                        BcmAgent.prepareSendSwitchPlates(floorPlan.getProgramNameCode(), floorPlan.getSwitchPlates());
                        // If the host is not a `SoftwareActivity`, this cast throws and the catch
                        // block below handles it like any other failure.
                        bcmAgent.setLocaleChangeListener((SoftwareActivity) getActivity());
                        bcmAgent.sendSwitchPlateFloorPlan(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After any failure the tag becomes -2, so the next press dismisses the
                        // dialog instead of retrying.
                        v.setTag(-2);
                    }
                } else
                    dialog.dismiss();
            }
        });

        return dialog;
    }
}
