/*
 * Turns floor-plan equipment into the ordered list of home-page buttons and maps string ids to the
 * activity classes they open. loadTBDConfig fills the shared static components list once. It sorts
 * category buttons by their configured order and renumbers them to match list positions, then
 * appends optional TPMS and WEIGHT buttons and, if needed, a settings button.
 * launchActivityByIndex resolves a button position to a component id and passes it to
 * launchActivityById, which looks up activityMap and starts the class with the index as an extra.
 * redirectToActivity navigates by id without an index, onDestroy clears the list so the next load
 * rebuilds it, and restartApp shuts down the client control and kills the process.
 */
package com.elsalia.ncspdc.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elsalia.dc.DCCenter;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.AwningActivity;
import com.elsalia.ncspdc.activity.GeneratorActivity;
import com.elsalia.ncspdc.activity.GeneratorScheduleActivity;
import com.elsalia.ncspdc.activity.HitchActivity;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.activity.HvacZoneActivity;
import com.elsalia.ncspdc.activity.InfoActivity;
import com.elsalia.ncspdc.activity.InverterActivity;
import com.elsalia.ncspdc.activity.JackActivity;
import com.elsalia.ncspdc.activity.LicenseActivity;
import com.elsalia.ncspdc.activity.LightActivity;
import com.elsalia.ncspdc.activity.SettingActivity;
import com.elsalia.ncspdc.activity.SlideActivity;
import com.elsalia.ncspdc.activity.TPMSActivity;
import com.elsalia.ncspdc.activity.TankActivity;
import com.elsalia.ncspdc.activity.TriggerActivity;
import com.elsalia.ncspdc.activity.WeightActivity;
import com.elsalia.ncspdc.activity.settings.AdministrationActivity;
import com.elsalia.ncspdc.activity.settings.BluetoothActivity;
import com.elsalia.ncspdc.activity.settings.BrightnessActivity;
import com.elsalia.ncspdc.activity.settings.CalibrationActivity;
import com.elsalia.ncspdc.activity.settings.CloudAccountActivity;
import com.elsalia.ncspdc.activity.settings.DateTimeActivity;
import com.elsalia.ncspdc.activity.settings.DcWifiManager;
import com.elsalia.ncspdc.activity.settings.EntityEditActivity;
import com.elsalia.ncspdc.activity.settings.HvacSettingActivity;
import com.elsalia.ncspdc.activity.settings.LocaleActivity;
import com.elsalia.ncspdc.activity.settings.PasscodeActivity;
import com.elsalia.ncspdc.activity.settings.SoftwareActivity;
import com.elsalia.ncspdc.activity.settings.SystemResetActivity;
import com.elsalia.ncspdc.activity.settings.TPMSSetupActivity;
import com.elsalia.ncspdc.activity.settings.WeightSetupActivity;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.model.TBDComponent;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * workflow module is used to show the component buttons
 * each button will redirect to a sub setting workflow
 * If we add a new component, then we can follow these steps:
 * 1. Add the component name and component id in declaration
 * 2. Add the id and the activity class to activityMap
 * 3. Implement a new activity class
 * Assume the componentId is ID_COMPONENT_NEW_ACTIVITY and related activity class name is NewActivity;
 * we can add the code lines in static block
 * activityMap.put(ID_COMPONENT_NEW_ACTIVITY, NewActivity.class)
 * */
public class WorkflowAgent {
    /**
     * Shared button list written by loadTBDConfig and read by launchActivityByIndex. It stays null
     * until the first load and is set back to null by onDestroy, so launching by index needs a
     * completed load first.
     */
    public static ArrayList<TBDComponent> components;

    // define all component ids
    public static final String DC = "ID_EQUIPMENT_DC";
    public static final String BCM = "ID_EQUIPMENT_BCM";
    /**
     * Matched with equals in loadTBDConfig, so only equipment with exactly this id gets the
     * single-category inverter treatment.
     */
    public static final String INVERTER = "ID_EQUIPMENT_INVERTER";
    public static final String HVAC = "ID_EQUIPMENT_HVAC";
    /**
     * Matched with contains in loadTBDConfig, so any equipment whose id includes this text is left
     * off the home page entirely.
     */
    public static final String DIMMER = "ID_EQUIPMENT_DIMMER_LIGHT";
    public static final String SWITCH_PLATE = "ID_EQUIPMENT_SWITCH_PLATE";
    public static final String EXTRA_TANK = "ID_EQUIPMENT_TANK";

    // define group ids

    // Light group
    public static final String LIGHT_GROUP = "ID_BCM_CATEGORY_LIGHT_GROUP";
    /**
     * Category id dropped from the home buttons even when its order is nonzero.
     */
    public static final String LIGHT_DIMMER_GROUP = "ID_DIMMER_CATEGORY_DIMMER_LIGHT";
    public static final String LIGHT_SHORTCUT_GROUP = "ID_BCM_CATEGORY_LIGHT_SHORTCUT";
    public static final String SWITCH_PLATE_GROUP = "ID_CATEGORY_SWITCH_PLATE";


    // Generator group
    public static final String GENERATOR_GROUP = "ID_BCM_CATEGORY_GENERATOR";

    // RV components group
    public static final String JACK_GROUP = "ID_BCM_CATEGORY_JACK";
    public static final String SLIDE_GROUP = "ID_BCM_CATEGORY_SLIDE";
    public static final String AWNING_GROUP = "ID_BCM_CATEGORY_AWNING";
    public static final String HITCH_GROUP = "ID_BCM_CATEGORY_HITCH";
    /**
     * Registered in activityMap to open TankActivity.
     */
    public static final String TANK_HEATER = "ID_BCM_CATEGORY_TANK_HEATER";

    // Inverter group
    public static final String INVERTER_GROUP = "ID_INVERTER_CATEGORY";
    /**
     * These inverter sub-category ids have no activityMap entry, so launching by any of them
     * resolves to no class.
     */
    public static final String INVERTER_CHARGER_AC_GROUP = "ID_INVERTER_CATEGORY_CHARGER_AC";
    public static final String INVERTER_ATS_AC_GROUP = "ID_INVERTER_CATEGORY_ATS_AC";
    public static final String INVERTER_AC_GROUP = "ID_INVERTER_CATEGORY_INVERTER_AC";
    public static final String INVERTER_CHARGER_BATTERY_GROUP = "ID_INVERTER_CATEGORY_CHARGER_BATTERY";

    // HVAC component group
    public static final String HVAC_GROUP = "ID_HVAC_CATEGORY_HVAC";

    // Setting group
    public static final String SETTING_GROUP = "ID_DC_CATEGORY_SETTINGS";


    /**
     * These groups have no activityMap entry; a button built from one of them makes
     * launchActivityById return false instead of starting anything.
     */
    public static final String ALARM_GROUP = "ID_BCM_CATEGORY_ALARM";
    public static final String WATER_HEATER_GROUP = "ID_BCM_CATEGORY_WATER_HEATER";
    public static final String WATER_PUMP_GROUP = "ID_BCM_CATEGORY_WATER_PUMP";
    public static final String VENT_GROUP = "ID_BCM_CATEGORY_HVAC_VENT";
    public static final String VOLTAGE_SENSOR_GROUP = "ID_BCM_CATEGORY_VOLTAGE_SENSOR";
    // define activity ids for some activities which don't belong to group setting page
    public static final String HOME_ACTIVITY = "ID_DC_HOME";
    public static final String ADMINISTARTION_ACTIVITY = "ID_DC_SETTINGS_ADMINISTRATION";
    public static final String WIFI_ACTIVITY = "ID_DC_WIFI";
    public static final String BLUETOOTH_ACTIVITY = "ID_DC_BLUETOOTH";
    public static final String SOFTWARE_UPDATE_ACTIVITY = "ID_DC_SOFTWARE_UPDATE";
    public static final String SYSTEM_BRIGHTNESS_ACTIVITY = "ID_DC_SETTINGS_SYSTEM_BRIGHTNESS";
    public static final String SYSTEM_CALIBRATION_ACTIVITY = "ID_DC_SETTINGS_SYSTEM_CALIBRATION";
    public static final String SYSTEM_PASSCODE_ACTIVITY = "ID_DC_SETTINGS_SYSTEM_PASSCODE";
    public static final String SYSTEM_RESET_ACTIVITY = "ID_DC_SETTINGS_SYSTEM_RESET_ACTIVITY";
    public static final String INFO_GROUP="ID_DC_INFO";
    public static final String EDIT_ACTIVITY="ID_DC_EDIT";
    public static final String LOCALE_ACTIVITY = "ID_DC_LOCALE";
    public static final String HVAC_SETTING_ACTIVITY = "ID_HVAC_SETTING";
    public static final String TPMS_ACTIVITY = "ID_DC_TPMS";
    public static final String TPMS_SETUP_ACTIVITY = "ID_DC_SETTINGS_TPMS";
    public static final String WEIGHT_ACTIVITY = "ID_DC_WEIGHT";
    /**
     * Registered to open WeightSetupActivity, the setup screen paired with WEIGHT_ACTIVITY.
     */
    public static final String PP_SETUP_ACTIVITY = "ID_DC_SETTINGS_PP";
    /**
     * Neither tank sensor id is registered in activityMap, so lookups for them return null.
     */
    public static final String EXTRA_TANK_GROUP = "ID_TANK_CATEGORY_TANK_SENSOR";
    public static final String TANK_SENSOR_GROUP = "ID_BCM_CATEGORY_TANK_SENSOR";
    public static final String TRIGGER_GROUP = "ID_BCM_CATEGORY_TRIGGER";
    public static final String RTC_MAIN_ACTIVITY = "ID_DC_RTC_MAIN_ACTIVITY";
    public static final String CLOUD_ACCOUNT = "ID_DC_CLOUD_ACCOUNT";
    public static final String GENERATOR_SCHEDULE_ACTIVITY = "ID_DC_GENERATOR_SCHEDULE";


    /**
     * Intent extra key under which launchActivityById stores the button index for the started
     * activity to read.
     */
    public static final String ACTIVITY_INDEX = "ACTIVITY_INDEX";

    // this map is used to save ids and activities
    // so we can find its activity class and launch it by pre-defined id
    private static HashMap<String, Class> activityMap = new HashMap<String, Class>();
    /**
     * Runs once when the class loads. Each put binds one id to one class, and a repeated id would
     * replace the earlier class. Ids never put here resolve to null in selectClassByActivityId,
     * which the launch methods treat as failure.
     */
    static
    {
        activityMap.put(GENERATOR_GROUP, GeneratorActivity.class);
        activityMap.put(HOME_ACTIVITY, HomePageActivity.class);
        activityMap.put(LIGHT_GROUP, LightActivity.class);
        activityMap.put(AWNING_GROUP, AwningActivity.class);
        activityMap.put(SLIDE_GROUP, SlideActivity.class);
        activityMap.put(JACK_GROUP, JackActivity.class);
        activityMap.put(HITCH_GROUP, HitchActivity.class);
        activityMap.put(SETTING_GROUP, SettingActivity.class);
        activityMap.put(WIFI_ACTIVITY, DcWifiManager.class);
        activityMap.put(BLUETOOTH_ACTIVITY, BluetoothActivity.class);
        activityMap.put(SOFTWARE_UPDATE_ACTIVITY, SoftwareActivity.class);
        activityMap.put(TRIGGER_GROUP, TriggerActivity.class);
        activityMap.put(RTC_MAIN_ACTIVITY, DateTimeActivity.class);
        activityMap.put(CLOUD_ACCOUNT, CloudAccountActivity.class);
        activityMap.put(GENERATOR_SCHEDULE_ACTIVITY, GeneratorScheduleActivity.class);
        activityMap.put(HVAC_GROUP, HvacZoneActivity.class);
        activityMap.put(ADMINISTARTION_ACTIVITY, AdministrationActivity.class);
        activityMap.put(SYSTEM_RESET_ACTIVITY, SystemResetActivity.class);
        activityMap.put(SYSTEM_BRIGHTNESS_ACTIVITY, BrightnessActivity.class);
        activityMap.put(SYSTEM_CALIBRATION_ACTIVITY, CalibrationActivity.class);
        activityMap.put(SYSTEM_PASSCODE_ACTIVITY, PasscodeActivity.class);
        activityMap.put(INFO_GROUP, InfoActivity.class);
        activityMap.put(EDIT_ACTIVITY, EntityEditActivity.class);
        activityMap.put(INVERTER_GROUP, InverterActivity.class);
        activityMap.put(LOCALE_ACTIVITY, LocaleActivity.class);
        activityMap.put(HVAC_SETTING_ACTIVITY, HvacSettingActivity.class);
        activityMap.put(TANK_HEATER, TankActivity.class);
        activityMap.put(TPMS_ACTIVITY, TPMSActivity.class);
        activityMap.put(TPMS_SETUP_ACTIVITY, TPMSSetupActivity.class);
        activityMap.put(WEIGHT_ACTIVITY, WeightActivity.class);
        activityMap.put(PP_SETUP_ACTIVITY, WeightSetupActivity.class);
    }

    /**
     * Builds the button list from FloorPlanManager equipment. On any failure it appends a settings
     * button and rethrows the error wrapped in an Exception, so callers must catch it while still
     * getting a usable list.
     */
    public void loadTBDConfig(Activity activity) throws Exception{
        // Resolved before the try so both the normal path and the catch block can label the
        // fallback settings button.
        String settings = activity.getString(R.string.settings);
        try{
            // The build runs only while the list is null or empty. A list left by an earlier call
            // is kept as is, so repeated calls don't duplicate buttons.
            if(components == null || components.size()==0){
                components = new ArrayList<TBDComponent>();

                // The manager must be initialised from the activity before getEquipments returns
                // the parsed equipment.
                FloorPlanManager.initManager(activity);
                ConcurrentHashMap<String, Equipment> equipments = FloorPlanManager.getEquipments();
                boolean isSettingExist = false;
                // ConcurrentHashMap iteration order is not defined. The stable Collections.sort
                // later fixes the order by the order field, and ties keep whatever order this loop
                // produced.
                for(Equipment e : equipments.values()){
                    // skip DIMMER in home page
                    if(e.getId().contains(DIMMER)){
                        continue;
                    }

                    HashMap<String, Category> categories = e.getCategories();
                    if(categories != null && categories.size() > 0 ){

                        // for inverter module, only the first category is shown, under ID_INVERTER_CATEGORY
                        if(e.getId().equals(INVERTER))
                        {
                            // Only the first category the iterator yields is used, and its order
                            // is kept even when it is 0. The button gets INVERTER_GROUP instead of
                            // the category's own id, so it routes to InverterActivity.
                            Category inverterCategory = categories.values().iterator().next();
                            TBDComponent tmpComponet = new TBDComponent(inverterCategory.getName(), INVERTER_GROUP ,inverterCategory.getOrder());
                            components.add(tmpComponet);
                            continue;
                        }

                        for(Category category : categories.values()){
                            // skip categories without order and the dimmer light group
                            if(category.getOrder() == 0)
                            {
                                continue;
                            }
                            if(LIGHT_DIMMER_GROUP.equals(category.getId()))
                                continue;
                            TBDComponent tmpComponet = new TBDComponent(category.getName(), category.getId() ,category.getOrder());
                            components.add(tmpComponet);
                            // Records that the floor plan already supplies a settings button, so
                            // the fallback one at the end is not added.
                            if(SETTING_GROUP.equals(category.getId())){
                                isSettingExist = true;
                            }
                        }
                    }
                }

                // An empty result, for example when every category has order 0, is thrown into the
                // catch below and ends with a list holding only the settings button.
                if(components.size() > 0){
                    // sort components by their order
                    Collections.sort(components, new Comparator<TBDComponent>(){
                        @Override
                        public int compare(TBDComponent c1,
                                           TBDComponent c2) {
                            // Ascending by stored order, for example orders 5, 2, 9 sort to 2, 5,
                            // 9. Comparing rather than subtracting avoids int overflow for extreme
                            // order values.
                            return c1.getIndex() > c2.getIndex() ? 1: (c1.getIndex() == c2.getIndex() ? 0:-1) ;
                        }

                    });

                    // reassign indexes sequentially after sorting
                    for(int i=0; i<components.size(); i++){
                        // Continuing the example, orders 2, 5, 9 become indexes 0, 1, 2, so each
                        // entry's index equals its list position.
                        components.get(i).setIndex(i);
                    }

                    if(DCApplication.tpmsEnable){
                        // Both the constructor argument and setIndex use the current size. With
                        // three category buttons, TPMS gets index 3 and sits at position 3.
                        TBDComponent tmpComponet = new TBDComponent("TPMS", TPMS_ACTIVITY, components.size());
                        tmpComponet.setIndex(components.size());
                        components.add(tmpComponet);
                    }

                    // The enable flags are read only while the list is built, so a later change
                    // shows up only after onDestroy clears the list and it is loaded again.
                    if(DCApplication.weightEnable){
                        // WEIGHT, too, gets its list position as index.
                        TBDComponent tmpComponet = new TBDComponent("WEIGHT", WEIGHT_ACTIVITY, components.size());
                        tmpComponet.setIndex(components.size());
                        components.add(tmpComponet);
                    }

                    // append the setting button at the end if no setting group was found
                    if(!isSettingExist)
                    {
                        // Added after renumbering, so its index stays 999 rather than its
                        // position. Order 999 places it after every category button that was
                        // sorted.
                        TBDComponent tmpComponet = new TBDComponent(settings, SETTING_GROUP, 999);
                        components.add(tmpComponet);
                    }

                }
                else
                {
                    // Thrown into this method's own catch, which adds the settings button and
                    // rethrows.
                    throw new Exception("[DC App]WorkflowAgent.componets is empty !");
                }
            }
            return ;
        }
        catch(Exception e)
        {
            // The appended settings button still lets the user reach settings after a failed load.
            // Because the list is now non-empty, a later loadTBDConfig call keeps this one-button
            // list instead of rebuilding it.
            TBDComponent tmpComponet = new TBDComponent(settings, SETTING_GROUP, 999);
            components.add(tmpComponet);
            e.printStackTrace();
            throw new Exception(e);
        }
    }


    // to avoid null pointer exception
    public static boolean launchActivityByIndex(int buttonIndex, Activity activity, boolean isTravelLockAndEngaged) throws Exception{
        // An index outside 0..size-1 leaves component null and returns false. A null list makes
        // size() throw, and the catch rethrows that as a checked Exception.
        TBDComponent component = null;
        try{
            if(buttonIndex >= 0 && buttonIndex < components.size()){
                component = components.get(buttonIndex);
            }
        }catch(Exception e){
            throw new Exception("LaunchActivityByIndex Fail!", e);
        }
        if(component != null){
            // The component's stored index is forwarded, not buttonIndex. After renumbering the
            // two are equal for every entry but the appended settings button (999).
            return launchActivityById(component.getId(),component.getIndex(), activity, isTravelLockAndEngaged);
        }
        return false;
    }

    /**
     * When the travel lock is engaged, a short toast is shown and false is returned before any
     * lookup. An id with no registered class also returns false. Otherwise the class is started
     * with buttonIndex under ACTIVITY_INDEX and true is returned.
     */
    public static boolean launchActivityById(String id, int buttonIndex, Activity activity, boolean isTravelLockAndEngaged){
        if(isTravelLockAndEngaged){
            Toast.makeText(activity.getBaseContext(),  activity.getString(R.string.workflow_travel_lock),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        Class destinationClass = selectClassByActivityId(id);
        if(destinationClass != null){
            Intent intent = new Intent();
            intent.setClass(activity, destinationClass);
            intent.putExtra(ACTIVITY_INDEX, buttonIndex);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Starts from a blank Intent, so the target gets no ACTIVITY_INDEX extra and no travel-lock
     * check is made.
     */
    public static boolean redirectToActivity(Context context, String id){
        try {
            Intent intent = new Intent();
            return redirectToActivityWithIntent(context, id , intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps any extras the caller put on the intent. SINGLE_TOP with REORDER_TO_FRONT brings an
     * existing instance of the target forward instead of stacking a new one. Any exception from
     * the lookup or the start is printed and returns false.
     */
    public static boolean redirectToActivityWithIntent(final Context context ,String id, Intent intent){
        try {
            Class destinationClass = selectClassByActivityId(id);
            intent.setClass(context, destinationClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }



    /*
     * returns the activity class registered for the id, or null if none
     */
    private static Class selectClassByActivityId(String id) {
        // Plain map lookup, so an unregistered or null id gives null.
        return activityMap.get(id);
    }

    /**
     * Clearing the list makes the next loadTBDConfig rebuild it. launchActivityByIndex throws
     * until that happens.
     */
    public static void onDestroy(){
        components = null;
    }

    /**
     * Started for a result, so the request code comes back to the caller's onActivityResult.
     * REORDER_TO_FRONT reuses an open license screen.
     */
    public static void launchLicenseActivity(Activity activity, int request_code) {
        Intent newAct = new Intent();
        newAct.setClass(activity, LicenseActivity.class);
        newAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(newAct,request_code);
    }

    /**
     * Unregisters the client control's broadcast receiver and stops its Bluetooth object if
     * present, then finishes the task's activities and kills the current process. An
     * IllegalArgumentException from the teardown calls is ignored so shutdown still goes ahead.
     */
    public static void restartApp(Activity activity){
        DCCenter dcCenter = DCCenter.getInstance();
        if(dcCenter.getClientControl()!=null){
            try{
                dcCenter.getClientControl().unregiesterBroadCastReceiver();
                if(dcCenter.getClientControl().getmBT() != null){
                    dcCenter.getClientControl().getmBT().stop();
                }
            }catch(IllegalArgumentException e){

            }

        }
        // Closes this activity and the ones below it with the same affinity before the process is
        // killed.
        activity.finishAffinity();
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
}
