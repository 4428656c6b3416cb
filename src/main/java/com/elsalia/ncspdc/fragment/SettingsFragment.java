/*
 * Builds the paged settings menu: a list of settings entry ids, with each page's rows drawn on
 * request and each tap sent to the matching screen. onCreate fixes the full id order, adding
 * optional entries by application flags. onActivityCreated takes the agents from the host
 * activity. onStart filters the ids by the stored primary flag and rebuilds the
 * ListPanelManufacture, which calls back attachElements with each page's container and number.
 * Each row is a label, a SquareButton and a full-width overlay view that carries the entry id and
 * receives clicks, which ClickListener dispatches by id.
 */
package com.elsalia.ncspdc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.fragment.settings.PasscodeFragment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ListPanelManufacture;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.view.SquareButton;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as its own ListPanelManufacture.ListAdapter, so the panel created in onStart draws pages
 * through attachElements below.
 */
public class SettingsFragment extends Fragment implements ListPanelManufacture.ListAdapter {

    public static final String TAG = "SettingsFragment";
    /**
     * Set in onActivityCreated from the host activity; first read in onStart, so it is in place
     * before any page is drawn.
     */
    private DCPreferenceAgent dcPreferenceAgent;
    private BcmAgent bcmAgent;

    /**
     * Rows per page, from an integer resource; it drives both paging arithmetic and the filler
     * height for a short last page.
     */
    private int itemNumber;
    /**
     * Kept across onStart calls only so its page number can be carried into the replacement panel.
     */
    private ListPanelManufacture listPanelManufacture;
    /**
     * Rebuilt in each onStart from idArray, so entries removed on one start come back on a later
     * start.
     */
    private List<Integer> idList;
    private Integer[] idArray;
    private DecorActivity decorActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        itemNumber = resources.getInteger(R.integer.settings_page_item_number);

        // Array order is display order; the panel pages through it in this sequence.
        idArray = new Integer[]{R.id.settings_bluetooth, R.id.settings_wifi, R.id.settings_datetime,
                R.id.settings_edit, R.id.settings_passcode, R.id.settings_brightness,
                R.id.settings_calibration, R.id.settings_reset_floor_plan, R.id.settings_information,
                R.id.settings_software, R.id.settings_clobal_connection, R.id.settings_administration,
                R.id.settings_locale};
        // Optional entries are appended after the fixed ones, TPMS before the weight entry when
        // both flags are set, giving 13, 14 or 15 entries.
        if(DCApplication.tpmsEnable){
            idArray = Arrays.copyOf(idArray, idArray.length + 1);
            idArray[idArray.length - 1] = R.id.settings_tpms;
        }
        if(DCApplication.weightEnable){
            idArray = Arrays.copyOf(idArray, idArray.length + 1);
            idArray[idArray.length - 1] = R.id.settings_pp;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings, container, false);
        TextView title = (TextView) view.findViewById(R.id.title_area);
        String titleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty configured title falls back to the string resource.
        title.setText(titleName.isEmpty() ? getString(R.string.settings) : titleName);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a DecorActivity or this cast throws ClassCastException.
        decorActivity = (DecorActivity) getActivity();

        bcmAgent = decorActivity.getBcmAgent();
        dcPreferenceAgent = decorActivity.getDcPreferenceAgent();
    }

    @Override
    public void onStart() {
        super.onStart();


        // A fresh mutable copy, since Arrays.asList alone is fixed-size and would reject the
        // removals below.
        idList = new LinkedList<>(Arrays.asList(idArray));

        boolean primaryRecord = dcPreferenceAgent.loadPrimary(decorActivity);
        if (! primaryRecord) {
            // The Object cast selects List.remove(Object); an int argument would call remove(int
            // index) and drop the entry at that position or throw.
            idList.remove((Object)R.id.settings_wifi);
            idList.remove((Object)R.id.settings_clobal_connection);
            ((WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        }

        ViewGroup viewGroup = (ViewGroup) getView().findViewById(R.id.relativelayout);
        // When the panel already exists (returning to the fragment), its current page is reused so
        // the user stays on the same page.
        int initPageNo = 0;
        if(listPanelManufacture != null){
            initPageNo = listPanelManufacture.getPageNo();
        }

        // The panel gets the filtered count, so the page count reflects the removed Wi-Fi and
        // cloud entries.
        listPanelManufacture = new ListPanelManufacture(getContext(), viewGroup, idList.size(), itemNumber);
        listPanelManufacture.setPageNo(initPageNo);
        listPanelManufacture.setAdapter(this);
        // attachElements is called back through setAdapter, so idList and itemNumber must be set
        // before this line.
        listPanelManufacture.showList();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, after onStart has created the panel, so listPanelManufacture is
        // not null here.
        listPanelManufacture.redrawThumb();
    }

    @Override
    public void attachElements(ViewGroup linearLayout, int pageNo) {
        // The same container is refilled for every page, so the previous page's rows are cleared
        // first.
        linearLayout.removeAllViews();

        final Context context = getContext();
        WidgetFactory widgetFactory = new WidgetFactory(context);
        Resources resources = getResources();
        final int SQUARE_BUTTON_MARGIN_VERTICAL = (int) (resources.getDimension(R.dimen.square_button_margin_vertical));
        final int SQUARE_BUTTON_WIDTH = (int) (resources.getDimension(R.dimen.square_button_width));
        final int SQUARE_BUTTON_HEIGHT = (int) (resources.getDimension(R.dimen.square_button_height));
        final int ATTRI_NO = resources.getInteger(R.integer.right);
        final int SPACE_LINE_HEIGHT = (int) (resources.getDimension(R.dimen.space_line));

        Activity activity = getActivity();
        // One listener per page; it dispatches on the clicked view's id rather than per row.
        ClickListener clickListener = new ClickListener();
        final int TOTAL_ELEMENTS = idList.size();
        int i;

        for (i = 0; i < itemNumber; i ++) {
            // Entry index is pageNo * itemNumber + i; for example with 5 rows per page, page 2
            // covers indices 10 to 14 and stops early once the index reaches the list size.
            if (pageNo * itemNumber + i >= TOTAL_ELEMENTS) {
                break;
            }


            int viewId = idList.get(pageNo * itemNumber + i);
            //设置主区
            View itemArea = createItemArea(widgetFactory, viewId, activity, SQUARE_BUTTON_WIDTH, SQUARE_BUTTON_HEIGHT, ATTRI_NO);
            // The view carrying viewId is the overlay from createItemArea, so a tap anywhere
            // across the row width triggers the listener.
            itemArea.findViewById(viewId).setOnClickListener(clickListener);

            linearLayout.addView(itemArea);

            //设置下划区
            if (i % itemNumber != itemNumber - 1
                    && itemNumber * pageNo + i != TOTAL_ELEMENTS - 1) {
                // 判断是否是分页的最后一项或是该组设置选项的最后的选项
                //如果不是，在之间增加间隔线。
                View line = new View(context);

                //设定分割线长度和高度
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SPACE_LINE_HEIGHT);
                // These margins match the per-row unit used for the filler height below, keeping
                // partial pages the same height as full ones.
                layoutParams.setMargins(0, SQUARE_BUTTON_MARGIN_VERTICAL, 0, SQUARE_BUTTON_MARGIN_VERTICAL);
                line.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
                line.setLayoutParams(layoutParams);

                linearLayout.addView(line);
            }
        }

        // i reaches itemNumber only when the page was full; a smaller i means the loop broke on
        // the last, partial page.
        if (i != itemNumber) {
            //设置空白view
            View blankLinearLaylout = new View(activity);
            // One row unit is the divider height plus two vertical margins plus the button height,
            // multiplied by itemNumber - i. For example, with 5 per page and the loop stopping
            // at i = 3, the filler is two units tall.
            int totalHeight =  (SPACE_LINE_HEIGHT + 2 * SQUARE_BUTTON_MARGIN_VERTICAL + (int) resources.getDimension(R.dimen.square_button_height)) * (itemNumber - i);

            // Full width with the computed height, so the filler occupies the space of the missing
            // rows.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
            blankLinearLaylout.setLayoutParams(layoutParams);
            linearLayout.addView(blankLinearLaylout);
        }

    }

    @Override
    @Deprecated
    public void resetElementStatus(int pageNo) {
        // Intentionally empty; rows are rebuilt in attachElements instead.
        ;
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        //点击不同选项会发生不同事件
        public void onClick(View v) {
            switch (v.getId()) {
                // Bluetooth and Wi-Fi first check the hardware feature, showing a toast instead of
                // launching when it is absent.
                case R.id.settings_bluetooth:
                    PackageManager packageManager = getActivity().getPackageManager();
                    // Check for available Bluetooth Hardware Feature
                    boolean supportBluetooth = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

                    if(supportBluetooth){
                        // Every launch passes the current travel-lock state from bcmAgent, read at
                        // click time rather than cached.
                        WorkflowAgent.launchActivityById("ID_DC_BLUETOOTH", -1, getActivity(), bcmAgent.isTravelLockAndEngaged());
                    }
                    else {
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.no_bluetooth), Toast.LENGTH_SHORT);

                        // Assumes the toast's default view is a ViewGroup whose first child is the
                        // message TextView, to enlarge its text.
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setTextSize(getResources().getDimension(R.dimen.bluetooth_toast_textsize));

                        toast.show();
                    }
                    break;
                case R.id.settings_wifi:
                    PackageManager pm = getActivity().getPackageManager();
                    // Check for available Wifi Hardware Feature
                    boolean supportWifi = pm.hasSystemFeature(PackageManager.FEATURE_WIFI);

                    if(supportWifi){
                        WorkflowAgent.launchActivityById("ID_DC_WIFI", -1, getActivity(), bcmAgent.isTravelLockAndEngaged());
                    }
                    else{
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.wifi_not_available), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                case R.id.settings_pp:
                    WorkflowAgent.launchActivityById("ID_DC_SETTINGS_PP", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_calibration:
                    WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_CALIBRATION", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_datetime:
                    WorkflowAgent.launchActivityById("ID_DC_RTC_MAIN_ACTIVITY", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_brightness:
                    WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_BRIGHTNESS", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_reset_floor_plan:
                    WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_RESET_ACTIVITY", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_passcode:
                    // Once engineer mode has been passed the passcode screen opens directly;
                    // otherwise a PasscodeFragment dialog in mode 1 is shown first.
                    PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
                    if (passcodeKeeper.isEngineerModePassed()) {
                        WorkflowAgent.launchActivityById("ID_DC_SETTINGS_SYSTEM_PASSCODE", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    } else {
                        PasscodeFragment dialogFragment = PasscodeFragment.newInstance((byte) 1);
                        dialogFragment.show(getChildFragmentManager(), "PasscodeFragment");
                    }

                    break;
                case R.id.settings_administration:
                    // Administration always asks for a passcode (mode 2), shown through the
                    // fragment manager rather than the child manager used above.
                    PasscodeFragment dialogFragment = PasscodeFragment.newInstance((byte) 2);
                    dialogFragment.show(getFragmentManager(), "PasscodeFragment");
                    break;
                case R.id.settings_edit:
                    WorkflowAgent.launchActivityById("ID_DC_EDIT", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());

                    break;
                case R.id.settings_software:
                    WorkflowAgent.launchActivityById("ID_DC_SOFTWARE_UPDATE", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_clobal_connection:
                    WorkflowAgent.launchActivityById("ID_DC_CLOUD_ACCOUNT", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_information:
                    WorkflowAgent.launchActivityById("ID_DC_INFO", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_locale:
                    WorkflowAgent.launchActivityById("ID_DC_LOCALE", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                case R.id.settings_tpms:
                    WorkflowAgent.launchActivityById("ID_DC_SETTINGS_TPMS", -1, decorActivity, bcmAgent.isTravelLockAndEngaged());
                    break;
                // Ids not listed, including rows with no matching case, do nothing when tapped.
                default:
                    break;
            }
        }
    }

    /**
     * Maps an entry id to its label; an id without a case keeps the -1 sentinel and yields an
     * empty string.
     */
    private String getItemName(int id){
        String itemName = "";
        int stringResourceId = -1;
        switch (id) {
            case R.id.settings_bluetooth:
                stringResourceId = R.string.bluetooth;
                break;
            case R.id.settings_wifi:
                stringResourceId = R.string.wifi;
                break;
            case R.id.settings_pp:
                stringResourceId = R.string.pp_weight;
                break;
            case R.id.settings_calibration:
                stringResourceId = R.string.calibration;
                break;
            case R.id.settings_datetime:
                stringResourceId = R.string.dnt;
                break;
            case R.id.settings_brightness:
                stringResourceId = R.string.brightness;
                break;
            case R.id.settings_reset_floor_plan:
                stringResourceId = R.string.system_reset;
                break;
            case R.id.settings_passcode:
                stringResourceId = R.string.passcode;
                break;
            case R.id.settings_administration:
                stringResourceId = R.string.administration;
                break;
            case R.id.settings_edit:
                stringResourceId = R.string.edit;
                break;
            case R.id.settings_software:
                stringResourceId = R.string.software;
                break;
            case R.id.settings_clobal_connection:
                stringResourceId = R.string.cloud_account;
                break;
            case R.id.settings_information:
                stringResourceId = R.string.information;
                break;
            case R.id.settings_locale:
                stringResourceId = R.string.locale;
                break;

            case R.id.settings_tpms:
                stringResourceId = R.string.tpms;
                break;

        }
        // Resource ids are positive, so this check only excludes the -1 sentinel.
        if (stringResourceId > 0) {
            itemName = getString(stringResourceId);
        }

        return itemName;
    }

    /**
     * Builds one row: label on the left, SquareButton on the right, and a transparent view across
     * the full width and button height that takes the entry id and so receives the click.
     */
    public View createItemArea(WidgetFactory widgetFactory, int id, Activity activity, int SQUARE_BUTTON_WIDTH, int SQUARE_BUTTON_HEIGHT, int ATTRI_NO) {
        //设置主区
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(params);

        //设置文字内容
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SQUARE_BUTTON_HEIGHT);
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // android.R.id.text1 is the same id on every row; rows are found by the overlay's entry
        // id, not by this one.
        TextView textView = widgetFactory.createTextView(textViewParams, R.dimen.activity_content_title_textsize, android.R.id.text1);
        textView.setText(getItemName(id));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        //设置开关
        SquareButton squareButton = new SquareButton(activity);

        RelativeLayout.LayoutParams squareButtonParams = new RelativeLayout.LayoutParams(SQUARE_BUTTON_WIDTH, SQUARE_BUTTON_HEIGHT);
        squareButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        squareButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        squareButton.setLayoutParams(squareButtonParams);
        // Switch type comes from the caller's integer resource value and is the same for every
        // row.
        squareButton.setSwitchType(ATTRI_NO);

        //设置view
        View squareButtonParent;
        squareButtonParent = new View(activity);
        RelativeLayout.LayoutParams squareButtonParentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SQUARE_BUTTON_HEIGHT);
        squareButtonParentParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        squareButtonParentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        squareButtonParent.setLayoutParams(squareButtonParentParams);
        // This id is what attachElements looks up to attach the click listener and what onClick
        // switches on.
        squareButtonParent.setId(id);

        relativeLayout.addView(textView);
        relativeLayout.addView(squareButton);
        // Added last so it is topmost; touch dispatch in a ViewGroup tries later children first,
        // so the overlay gets taps over the label and button.
        relativeLayout.addView(squareButtonParent);

        return relativeLayout;
    }
}
