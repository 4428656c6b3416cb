/*
 * Runs the home screen: it creates the device agents, seeds their status from the floor plan, and
 * builds tank, voltage, pump, heater and light-shortcut widgets whose view ids are the entities'
 * IO addresses. onCreate must run first, because it fills the view fields and agents that every
 * later callback reads. On its first onStart after the license is accepted, it syncs the clock,
 * applies the Wi-Fi, cloud and OTA settings, registers receivers and listeners, and fires the
 * initial status queries on a worker thread. Status, alarm and schedule callbacks then update
 * widgets and dialogs on the UI thread. onResume and the notification callback pick which fragment
 * is shown, hiding all others.
 */
package com.elsalia.ncspdc.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsalia.dc.CloudDevice;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.AwningAgent;
import com.elsalia.ncspdc.agent.BluetoothAgent;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.HeaterAgent;
import com.elsalia.ncspdc.agent.HitchAgent;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.agent.InverterAgent;
import com.elsalia.ncspdc.agent.JackAgent;
import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.agent.PumpAgent;
import com.elsalia.ncspdc.agent.RealTimeClockAgent;
import com.elsalia.ncspdc.agent.SlideAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.VoltageAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.fragment.HeaterFragment;
import com.elsalia.ncspdc.fragment.TBDButtonFragment;
import com.elsalia.ncspdc.fragment.TravelLockFragment;
import com.elsalia.ncspdc.fragment.settings.ChangePasscodeFragment;
import com.elsalia.ncspdc.fragment.settings.PasscodeFragment;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.InverterInformation;
import com.elsalia.ncspdc.model.Light;
import com.elsalia.ncspdc.model.WaterHeaterStatus;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.reciever.ScreenOnOffReceiver;
import com.elsalia.ncspdc.reciever.SystemTimeChangeBroadcastReceiver;
import com.elsalia.ncspdc.reminder.OTAUpdateReminder;
import com.elsalia.ncspdc.utilities.DateTimeUtility;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.WakLockKeeper;
import com.elsalia.ncspdc.utilities.WidgetFactory;
import com.elsalia.ncspdc.utilities.WifiUtility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class HomePageActivity extends DecorActivity implements DeviceStatusRecord.DeviceStatusOnChangeListener,
        DeviceStatusRecord.AlarmMessageReceiver, DeviceStatusRecord.AckListener,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = "HomePageActivity";

    /**
     * Added to a voltage sensor's IO address to form the id of its label TextView, while the value
     * TextView uses the raw address; both can then sit in bottomArea1 without clashing. For
     * example, sensor 1 gets label id 301 and value id 1.
     */
    private final int ID_OFFSET = 300;

    /**
     * Static and volatile, so every instance shares it. onCreate loads it from preferences and
     * onActivityResult sets it true; onStart and onResume do nothing else until it is true.
     */
    private static volatile boolean agreeLicence;
    /**
     * Its looper delivers the screen on/off and time-change broadcasts off the main thread. It is
     * non-null only after onStart's one-time setup, which is how onDestroy knows those two
     * receivers were registered.
     */
    private HandlerThread handlerThread;
    protected BroadcastReceiver mReceiver;
    protected BroadcastReceiver timeChangeReciver;

    private FuelAgent fuelAgent;
    private LightAgent lightAgent;
    private VoltageAgent voltageAgent;
    private PumpAgent pumpAgent;
    private HeaterAgent heaterAgent;
    private RealTimeClockAgent realTimeClockAgent;
    private TriggerAgent triggerAgent;
    private GeneratorAgent generatorAgent;
    private HvacAgent hvacAgent;
    private PasscodeKeeper passcodeKeeper;
    /**
     * True from onCreate until onStart finishes its one-time setup, so later onStart calls skip
     * that setup. onDestroy unregisters broadcastReceiver only when this is false, which is only
     * after the setup registered it.
     */
    private boolean onCreate;

    /**
     * Format string from R.string.house_dc, filled with the voltage double by String.format in
     * statusOnChange and initVoltageStatus.
     */
    private String strDC;

    /**
     * Water heater button labels built in initStringResource; decorWaterHeater picks one according
     * to the heater's on state and category.
     */
    private String strWaterHeaterE;
    private String strWaterHeaterG;
    private String strWaterHeaterB;
    private String strWaterHeater;

    /**
     * Containers and the warning toggle, found in initActivityViews; createViews and every status
     * refresh look child widgets up in them by IO address.
     */
    private LinearLayout topTankArea;
    private GridLayout bottomArea1;
    private LinearLayout bottomArea2;
    private LinearLayout bottomArea3;
    private ToggleButton warningLight;

    /**
     * Acquired in onCreate and released in onDestroy, so the lock lasts as long as this activity.
     */
    private WakLockKeeper wakLockKeeper;

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on the license
     * code.
     */
    private final int REQUEST_CODE_WRITE_SETTINGS = 100;
    private final int REQUEST_CODE_LICENSE_AGREEMENT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that the one-time setup in onStart is marked as pending.
        onCreate = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page);
        final Context applicationContext = getApplicationContext();
        wakLockKeeper = new WakLockKeeper();
        // The wake lock is taken before any agent or view work.
        wakLockKeeper.acquireWakeLock(this);
        WorkflowAgent workflowAgent = new WorkflowAgent();
        // A failure while loading the TBD config is only logged; the finally block still creates
        // the fragment and every agent, which all later code dereferences.
        try {
            workflowAgent.loadTBDConfig(this);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        } finally {
            TBDButtonFragment fragment = new TBDButtonFragment();
            // The TBD button fragment is shown as the first content; onResume may later hide it in
            // favour of a passcode or travel-lock screen.
            replaceFragment(fragment, "TBDButtonFragment");
            voltageAgent = new VoltageAgent();
            lightAgent = new LightAgent();
            pumpAgent = new PumpAgent();
            fuelAgent = new FuelAgent();
            heaterAgent = new HeaterAgent();
            realTimeClockAgent = new RealTimeClockAgent();
            triggerAgent = new TriggerAgent();
            generatorAgent = new GeneratorAgent();
            hvacAgent = new HvacAgent();
            // Must follow the agent construction above, since it seeds those agents' maps from the
            // floor plan.
            generateEntityStatus();
        }
        initStringResource();
        // initActivityViews must precede createViews, because createViews adds children to the
        // containers it looks up.
        initActivityViews();
        createViews();
        // The stored agreement decides whether onStart launches the license screen or runs the
        // setup.
        agreeLicence = dcPreferenceAgent.loadLicenseAgreement(applicationContext);
        generatorAgent.loadSchdeuleStatus(applicationContext);
        hvacAgent.loadSchdeuleStatus(applicationContext);
        lightAgent.loadDimmerDefaultStatus(applicationContext);
        bcmAgent.setEnterDetection(false);

        // Created lazily here; onResume and the notification handler read it to choose the
        // passcode screens.
        if (passcodeKeeper == null) {
            passcodeKeeper = new PasscodeKeeper();
        }

        // Only when the primary preference is set does this activity drive the switch plate. It
        // sends the stored passcode when a passcode exists and its time is above 0, and otherwise
        // disables the switch plate passcode.
        if (dcPreferenceAgent.loadPrimary(this)) {
            if (passcodeKeeper.getPasscodeTime(this) > 0 && passcodeKeeper.hasPasscode(this)) {
                String passcode = passcodeKeeper.getPasscode(this);
                bcmAgent.sendSwitchPlatePasscode(passcode);
            } else {
                bcmAgent.disableSwitchPlatePasscode();
            }
        }

        // A stored config of 0 is replaced with 1 and automatic date, time and time zone are
        // enabled. Later launches therefore leave the user's time settings alone unless the value
        // returns to 0.
        int config = realTimeClockAgent.getAutoTimeConfig(this);
        if (config == 0) {
            realTimeClockAgent.setAutoTimeConfig(this, 1);
            DateTimeUtility.setTimeSettingAuto(this, true);
            DateTimeUtility.setTimeZoneSettingAuto(this, true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Until the license is accepted, only the license activity is launched (its result arrives
        // in onActivityResult); the setup waits for a later onStart that finds agreeLicence true.
        if (!agreeLicence) {
            WorkflowAgent.launchLicenseActivity(HomePageActivity.this, REQUEST_CODE_LICENSE_AGREEMENT);
        } else {
            if (onCreate) {
                //get realTime from BCM and synch to Android system
                final Calendar cachedDateTime = new RealTimeClockAgent().cachedDateTime;
                SystemClock.setCurrentTimeMillis(cachedDateTime.getTimeInMillis());
                bcmAgent.requestRTCDateTime(getApplicationContext());

                // The DC settings category from the floor plan may turn on an access point and
                // override the cloud and OTA endpoints. Nothing changes when the category is
                // absent.
                HashMap<String, Category> equipmenentCategories = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_DC");
                Category category = equipmenentCategories.get("ID_DC_CATEGORY_SETTINGS");
                if (category != null) {
                    // When wifiApEnable equals "yes" in any letter case, Wi-Fi station mode is
                    // switched off and an access point named after the local Bluetooth device name
                    // is started.
                    if (category.getWifiApEnable() != null && "yes".compareToIgnoreCase(category.getWifiApEnable()) == 0) {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(false);
                        WifiUtility wifiUtility = new WifiUtility(getApplicationContext());
                        wifiUtility.enableWifiAp(new BluetoothAgent().getLocalDeviceName());
                    }

                    String cloudUrl = category.getCloudUrl();
                    // A blank or whitespace-only URL leaves the current CloudDevice value
                    // unchanged; OTA_INDEX below follows the same rule.
                    if (cloudUrl != null && cloudUrl.trim().length() > 0) {
                        CloudDevice.HOSTURL = cloudUrl;
                    }

                    String otaUrl = category.getOtaUrl();
                    if (otaUrl != null && otaUrl.trim().length() > 0) {
                        CloudDevice.OTA_INDEX = otaUrl;
                    }
                }

                otaAgent.defaultOTARecord();
                // One-touch OTA is kept only if OTA records exist. For example, a stored true with
                // an empty OTA map becomes false and is written back through both setters.
                boolean oneTouchOta = otaAgent.getOTAOneTouch();
                if (oneTouchOta && otaAgent.getOtaHashMap().size() == 0) {
                    oneTouchOta = false;
                }
                otaAgent.setOneTouch(oneTouchOta);
                otaAgent.setOTAOneTouch(oneTouchOta);
                new OTAUpdateReminder(HomePageActivity.this, 0, 1000).start();
                bcmAgent.initCoreComponent(this);

                // Screen on/off broadcasts use priority 999, and the receiver is registered with
                // the background handler so its onReceive runs on handlerThread rather than the
                // main thread.
                IntentFilter screenStatusIF = new IntentFilter(
                        Intent.ACTION_SCREEN_ON);
                screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
                screenStatusIF.setPriority(999);
                handlerThread = new HandlerThread("ACTION_SCREEN_RECEIVER_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                Handler handler = new Handler(looper);
                mReceiver = new ScreenOnOffReceiver();
                registerReceiver(mReceiver, screenStatusIF, null, handler);


                IntentFilter timeChangeFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
                timeChangeReciver = new SystemTimeChangeBroadcastReceiver();

                // The time and time-zone receiver shares the same background handler and thread.
                registerReceiver(timeChangeReciver, timeChangeFilter, null, handler);

                if (DCApplication.manifestOtaEnable) {
                    bcmAgent.setOTAListener(getBaseContext());
                }
                if (oneTouchOta) {
                    bcmAgent.setOTAAutoDownload(getBaseContext(), oneTouchOta);
                }
                // From here on, status, alarm, HVAC schedule and ack callbacks are delivered to
                // this activity; unregisterListeners in onDestroy undoes it.
                registerListeners();

                // The initial queries run on a separate thread so the main thread is not blocked.
                // Their answers come back later through callbacks such as statusOnChange.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fuelAgent.queryTankConfigurationStatus();
                        bcmAgent.requestVoltageTankStatus();
                        bcmAgent.queryTankHeaterStatus();
                        bcmAgent.requestBCMVersion();
                        bcmAgent.queryNotificationStatus();
                        bcmAgent.queryFunctionStatus();
                        bcmAgent.setAwningConfig();
                        lightAgent.getDimmerStatus();
                        hvacAgent.getThermostatStatus();
                        hvacAgent.getEnvTemperature();
                        hvacAgent.getRoofFanStatus();
                        triggerAgent.queryTriggerConfigurationStatus();
                    }
                }).start();

                IntentFilter networkFilter = new IntentFilter();  //监听网络状态变化广播
                networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // Registered without a handler, so connectivity changes are handled on the main
                // thread.
                registerReceiver(broadcastReceiver, networkFilter);


                // Cleared only after every receiver above is registered, which is what onDestroy
                // relies on.
                onCreate = false;
            }
        }
    }

    /**
     * Watches connectivity broadcasts and reconnects once if Wi-Fi drops while the screen is off.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Set when Wi-Fi reports CONNECTED and cleared after one reconnect attempt, so another
        // attempt needs a new CONNECTED first.
        private boolean enable = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                // The Wi-Fi NetworkInfo comes from the broadcast's EXTRA_NETWORK_INFO extra; its
                // state alone decides the branch.
                NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (wifiNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    enable = true;
                } else if (wifiNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) && !pm.isScreenOn()) {
                    // Reconnect once after the connection drops while the screen is off
                    if (enable) {
                        enable = false;
                        // Enables the configured network with id 0 and disables the others, as the
                        // boolean argument of enableNetwork does.
                        wifiManager.enableNetwork(0, true);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Without an accepted license, no fragment switching or view refresh happens.
        if (!agreeLicence) {
            return;
        }
        // On API 23 and later, writing system settings needs the user's grant. The lifecycle
        // calls onResume again to re-check after the settings screen returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                requestWriteSettings();
            }
        }
        // Checks run in order. A missing passcode forces the change-passcode screen, an engaged
        // travel lock comes next, then a passcode prompt when the passcode time is non-zero and
        // neither user nor engineer mode has passed, and otherwise the TBD buttons.
        if (!passcodeKeeper.hasPasscode(this)) {
            switchFragment("ChangePasscode");
        } else if (bcmAgent.isTravelLockAndEngaged()) {
            switchFragment("TravelLockFragment");
            recreateMessage();//Travel Lock 激活时检查是否存在已显示的对话框，如有则解除已显示的对话框，并重新创建该对话框
        } else if (passcodeKeeper.getPasscodeTime(this) != 0 && !passcodeKeeper.isUserModePassed() && !PasscodeKeeper.isEngineerModePassed()) {
            switchFragment("PasscodeFragment");
            recreateMessage();
        } else {
            switchFragment("TBDButtonFragment");
        }
        // Every resume refreshes tanks, lights, heater and voltage from the agents' cached state,
        // since callbacks may have updated the agents while the screen was hidden.
        initViewStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown reverses onCreate and onStart: wake lock, listeners, generator and per-HVAC
        // schedule threads, then receivers.
        wakLockKeeper.releaseWakeLock();
        unregisterListeners();
        generatorAgent.cancelScheduleThread();
        //取消hvac定时器
        for (int accumulator : hvacAgent.getHvacHashMap().keySet()) {
            hvacAgent.cancelScheduleThread(accumulator);
        }
        // A non-null handlerThread means onStart's setup ran, so both receivers it registered
        // exist; the thread's looper is then stopped.
        if (handlerThread != null) {
            unregisterReceiver(mReceiver);
            unregisterReceiver(timeChangeReciver);
            handlerThread.interrupt();
            handlerThread.quit();
            handlerThread = null;
        }
        bcmAgent.unregiesterBroadCastReceiver();
        // broadcastReceiver is registered only at the end of onStart's setup, which also clears
        // onCreate.
        if (!onCreate) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Returns the HeaterAgent this activity created, so callers share the same heater status.
     */
    public HeaterAgent getHeaterAgent() {
        return heaterAgent;
    }

    @Override
    public void statusOnChange(int deviceType, final int deviceIOAddress) {
        // The type is masked to its low byte before dispatch, so 0x103 is handled as 3. Callbacks
        // may arrive off the UI thread, so each view update is posted through runOnUiThread or
        // View.post.
        switch (deviceType & 0xff) {
            case 3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Light toggles in bottomArea3 use their IO address as id. If the address
                        // has its own entry in the other-light map, the toggle mirrors that light.
                        // Otherwise it shows whether any interior light is on.
                        ToggleButton lightView = (ToggleButton) bottomArea3.findViewById(deviceIOAddress);
                        if (lightView != null) {
                            Light light = lightAgent.getOtherLightHashMap().get(deviceIOAddress);
                            if (light == null) {
                                boolean anyLightOn = false;
                                for (Light l : lightAgent.getInteriorLightHashMap().values()) {
                                    if (l.isOn()) {
                                        anyLightOn = true;
                                        break;
                                    }
                                }
                                lightView.setChecked(anyLightOn);
                            } else {
                                lightView.setChecked(light.isOn());
                            }
                        } else if (deviceIOAddress == 17) {
                            Light light = lightAgent.getOtherLightHashMap().get(17);
                            if (light != null) {
                                warningLight.setChecked(light.isOn());
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentArea);
                                if (fragment != null) {
                                    // While the warning light is on, the light controls are disabled
                                    View fragment_view = fragment.getView().findViewWithTag("ID_BCM_CATEGORY_LIGHT_GROUP");
                                    // Controls are enabled exactly when the warning light is not
                                    // checked. That covers the fragment's light-group view and
                                    // shortcuts 5, 6 and 7 when present.
                                    boolean status = !warningLight.isChecked();
                                    if (fragment_view != null) {
                                        fragment_view.setEnabled(status);
                                    }
                                    View shortcutView = bottomArea3.findViewById(5);
                                    if (shortcutView != null) {
                                        shortcutView.setEnabled(status);
                                    }
                                    shortcutView = bottomArea3.findViewById(6);
                                    if (shortcutView != null) {
                                        shortcutView.setEnabled(status);
                                    }
                                    shortcutView = bottomArea3.findViewById(7);
                                    if (shortcutView != null) {
                                        shortcutView.setEnabled(status);
                                    }
                                }
                            }
                        } else {
                            // Any other address is an interior light or a dimmer. Shortcut 5 is
                            // re-evaluated as interior lights or interior dimmers on; for example,
                            // all interior lights off but one interior dimmer on leaves it
                            // checked.
                            lightView = (ToggleButton) bottomArea3.findViewById(5);
                            if (lightView != null && (lightAgent.getInteriorLightHashMap().get(deviceIOAddress) != null
                                    || lightAgent.getDimmerHashMap().get(deviceIOAddress) != null)) {
                                boolean anyLightOn = false;
                                for (Light l : lightAgent.getInteriorLightHashMap().values()) {
                                    if (l.isOn()) {
                                        anyLightOn = true;
                                        break;
                                    }
                                }
                                if (!anyLightOn) {
                                    for (Light l : lightAgent.getDimmerHashMap().values()) {
                                        if (l.isInteriorDimmer() && l.isOn()) {
                                            anyLightOn = true;
                                            break;
                                        }
                                    }
                                }
                                lightView.setChecked(anyLightOn);
                            }
                        }
                    }
                });
                break;
            case 5: {
                // Tank progress bars are found by IO address. The tank's current volume is
                // truncated to int for setProgress; an unknown tank leaves the bar unchanged.
                final ProgressBar progressBar = (ProgressBar) topTankArea.findViewById(deviceIOAddress);
                if (progressBar != null) {
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fuelAgent.getTankHashMap().get(deviceIOAddress) != null) {
                                progressBar.setProgress((int) (fuelAgent.getTankHashMap().get(deviceIOAddress)).getCurrentVolumne());
                            }
                        }
                    });
                }
                break;
            }
            case 6: {
                // The value view (id equal to the IO address) shows the formatted voltage, and the
                // label view (address plus ID_OFFSET) shares its enabled state. A negative voltage
                // shows the default symbol string instead of a number, and low power disables
                // both.
                final TextView voltageTextView2 = (TextView) bottomArea1.findViewById(deviceIOAddress);
                if (voltageTextView2 != null) {
                    voltageTextView2.post(new Runnable() {
                        @Override
                        public void run() {
                            if (voltageAgent.getVoltageHashMap().get(deviceIOAddress) != null) {
                                double voltage = (voltageAgent.getVoltageHashMap().get(deviceIOAddress)).getCurrentVoltage();
                                String info = "";
                                if (voltage >= 0) {
                                    // Locale.ENGLISH keeps the decimal point a dot whatever the
                                    // device locale.
                                    info = String.format(Locale.ENGLISH, strDC, voltage);
                                } else {
                                    info = String.format(Locale.ENGLISH, getString(R.string.default_voltage_symbo));
                                }
                                voltageTextView2.setText(info);
                                voltageTextView2.setEnabled(!(voltageAgent.getVoltageHashMap().get(deviceIOAddress)).isLowPower());
                                int id = deviceIOAddress + ID_OFFSET;
                                TextView voltageTextView = (TextView) bottomArea1.findViewById(id);
                                voltageTextView.setEnabled(!(voltageAgent.getVoltageHashMap().get(deviceIOAddress)).isLowPower());
                                voltageTextView2.invalidate();
                                voltageTextView.invalidate();
                            }
                        }
                    });
                }
                break;
            }
            case 9:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pump toggle is looked up as id 0 and mirrors the pump's on flag.
                        ToggleButton toggleButton = (ToggleButton) bottomArea2.findViewById(0);
                        if (toggleButton != null) {
                            toggleButton.setChecked(pumpAgent.getWaterPumpStatus().isTurnOn());
                        }
                    }
                });
                break;
            case 10:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The heater toggle (id 1) is relabelled, and the heater fragment is
                        // refreshed only when it is visible.
                        ToggleButton toggleButton = (ToggleButton) bottomArea2.findViewById(1);
                        if (toggleButton != null) {
                            decorWaterHeater(toggleButton, heaterAgent.getWaterHeaterStatus());
                        }
                        HeaterFragment fragment = (HeaterFragment) getSupportFragmentManager().findFragmentByTag("HeaterFragment");
                        if (fragment != null && fragment.isVisible()) {
                            fragment.heaterStatusChange();
                        }
                    }
                });
                break;
            case 25:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same interior-or-interior-dimmer aggregate as the final branch of type
                        // 3, applied to shortcut 5.
                        ToggleButton lightView = (ToggleButton) bottomArea3.findViewById(5);
                        if (lightView != null && (lightAgent.getInteriorLightHashMap().get(deviceIOAddress) != null
                                || lightAgent.getDimmerHashMap().get(deviceIOAddress) != null)) {
                            boolean anyLightOn = false;
                            for (Light l : lightAgent.getInteriorLightHashMap().values()) {
                                if (l.isOn()) {
                                    anyLightOn = true;
                                    break;
                                }
                            }
                            if (!anyLightOn) {
                                for (Light l : lightAgent.getDimmerHashMap().values()) {
                                    if (l.isInteriorDimmer() && l.isOn()) {
                                        anyLightOn = true;
                                        break;
                                    }
                                }
                            }
                            lightView.setChecked(anyLightOn);
                        }
                    }
                });
                break;
            case 29:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This type triggers a full refresh of every home widget.
                        initViewStatus();
                    }
                });
                break;
            case 32:
                // These two types only forward to an agent and touch no views.
                fuelAgent.getBcmTankInitStatus();
                break;
            case 128:
                triggerAgent.sendTriggerConfigurationCommand();
                break;
            default:
                break;
        }
    }


    /**
     * Acks are accepted from the ack listener but do nothing on this screen.
     */
    @Override
    public void onReceive(byte ackCode) {

    }

    @Override
    public void onReceive(int category, final int entity, final byte[] data) {
        // Alarms raise dialogs only while this activity is the current one. Category 31 is always
        // taken, so its fragment switching happens even in the background, but its dialogs still
        // check for the foreground.
        if (this == DecorActivity.currentActivity || category == 31) {
            switch (category) {
                case 10:
                    // A water heater fault needs data[1] equal to 1; the dialog is shown and the
                    // same payload is forwarded as an OE alarm notification.
                    if (data[1] == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waterHeaterFaultCharger();
                                bcmAgent.sendOEAlarmNotification(10, data);
                            }
                        });
                    }
                    break;
                case 12:
                    // For entity 1 the first four payload bytes are alarm inputs 1 to 4, each
                    // passed to alarmMessageCharger, so data must hold at least four bytes.
                    if (entity == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alarmMessageCharger(data[0], 1);
                                alarmMessageCharger(data[1], 2);
                                alarmMessageCharger(data[2], 3);
                                alarmMessageCharger(data[3], 4);
                                bcmAgent.sendOEAlarmNotification(12, data);
                            }
                        });
                    }
                    break;
                case 14:
                    // A generator warning is raised only when data[0] is 5; recreateMessage relies
                    // on this by passing a one-byte array holding 5.
                    if (data[0] == 5) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                generatorWarningCharger();
                                bcmAgent.sendOEAlarmNotification(14, data);
                            }
                        });
                    }
                    break;
                case 6:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The low-power dialog is keyed by the entity number, which
                            // recreateMessage later parses back out of the dialog key.
                            lowPowerMessageCharger(entity);
                        }
                    });
                    break;
                case 31:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The BCM's notification bytes decide both which screen is shown and
                            // which dialogs stay up.
                            byte[] notificationStatus = bcmAgent.getNotificationData();
                            // The screen is not switched while the heater fragment or the
                            // change-passcode screen is visible. Otherwise the same travel lock,
                            // passcode, TBD order as onResume is applied.
                            if (!isWaterheaterVisible() && !isChangePasscodeVisible()) {
                                if (bcmAgent.isTravelLockAndEngaged()) {
                                    switchFragment("TravelLockFragment");
                                    TravelLockFragment fragment = (TravelLockFragment) getSupportFragmentManager().findFragmentByTag("TravelLockFragment");
                                    if (fragment != null && fragment.isVisible()) {
                                        // A travel-lock fragment that is already visible is
                                        // refreshed directly so it reflects the new notification
                                        // state.
                                        fragment.onResume();
                                    }
                                } else if (passcodeKeeper.getPasscodeTime(HomePageActivity.this) != 0 && !passcodeKeeper.isUserModePassed() && !PasscodeKeeper.isEngineerModePassed()) {
                                    switchFragment("PasscodeFragment");
                                } else {
                                    switchFragment("TBDButtonFragment");
                                }
                            }
                            if (DecorActivity.currentActivity != HomePageActivity.this) {
                                return;
                            }
                            opcMessageCharger();
                            // Bit 0 (value 1) of byte 1 governs the water heater fault dialog and
                            // bit 3 (value 8) the generator warning. A cleared bit dismisses the
                            // dialog and removes it from AlarmAgent's map. For example, 0x09 shows
                            // both and 0x00 dismisses both.
                            if ((notificationStatus[1] & 1) == 0) {
                                String key = getString(R.string.water_heater_fault_dialog);
                                Dialog dialog = AlarmAgent.getDialogHashMap().remove(key);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            } else if ((notificationStatus[1] & 1) == 1) {
                                waterHeaterFaultCharger();
                            }
                            if ((notificationStatus[1] & 8) == 0) {
                                String key = getString(R.string.generator_warning_dialog);
                                Dialog dialog = AlarmAgent.getDialogHashMap().remove(key);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            } else if ((notificationStatus[1] & 8) == 8) {
                                generatorWarningCharger();
                            }
                            clockBatteryMessageCharger();
                            autoGenMessageCharger();
                            checkGenMessageCharger();
                            generatorFaultFirstCodeMessageCharger();
                            generatorFaultSecondCodeMessageCharger();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void noticeScheduleOn() {
        // HVAC schedule messages are shown only while this activity is in the foreground.
        if (this != DecorActivity.currentActivity) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }

    /**
     * Fragment切换方法
     *
     * @param tagName 需要切换的Fragmnet的标签
     */
    public void switchFragment(String tagName) {
        // Every existing fragment is hidden first, then the target is shown if it exists or added
        // if not. Change-passcode and heater go into fragmentArea2, the rest into fragmentArea,
        // and an unknown tag gets a new TBDButtonFragment under that tag.
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        if (fragManager.getFragments() != null && fragManager.getFragments().size() > 0) {
            for (Fragment tmpFragment : fragManager.getFragments()) {
                if (tmpFragment != null) {
                    transaction.hide(tmpFragment);
                }
            }
        }
        Fragment fragment;
        if ((fragment = fragManager.findFragmentByTag(tagName)) == null) {
            if ("ChangePasscode".equals(tagName)) {
                fragment = ChangePasscodeFragment.newInstance(true);
                transaction.add(R.id.fragmentArea2, fragment, tagName);
            } else if ("PasscodeFragment".equals(tagName)) {
                fragment = PasscodeFragment.newInstance((byte) 1);
                transaction.add(R.id.fragmentArea, fragment, tagName);
            } else if ("HeaterFragment".equals(tagName)) {
                fragment = new HeaterFragment();
                transaction.add(R.id.fragmentArea2, fragment, tagName);
            } else if ("TravelLockFragment".equals(tagName)) {
                fragment = new TravelLockFragment();
                transaction.add(R.id.fragmentArea, fragment, tagName);
            } else {
                fragment = new TBDButtonFragment();
                transaction.add(R.id.fragmentArea, fragment, tagName);
            }
        } else {
            transaction.show(fragment);
            // hide and show do not drive lifecycle callbacks, so onResume is called directly to
            // let a reused fragment refresh.
            fragment.onResume();
        }
        // commitAllowingStateLoss lets this run from callbacks after state is saved, without an
        // IllegalStateException, at the cost that the change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The license screen reports acceptance with result code 100; any other code leaves
        // agreeLicence false, so the next onStart launches it again.
        if (requestCode == REQUEST_CODE_LICENSE_AGREEMENT && resultCode == 100) {
            //保存用户认可协议的布尔值为true
            dcPreferenceAgent.saveLicenseAgreement(getApplicationContext());
            agreeLicence = true;
        }
    }

    /**
     * Used by the notification handler to avoid pulling the user off the heater screen; the next
     * method does the same for the change-passcode screen.
     */
    private boolean isWaterheaterVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("HeaterFragment");
        return fragment != null && fragment.isVisible();
    }

    private boolean isChangePasscodeVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChangePasscode");
        return fragment != null && fragment.isVisible();
    }

    private void initStringResource() {
        // All four labels start empty and stay empty when the floor plan has no water heater
        // entity.
        strWaterHeater = "";
        strWaterHeaterE = "";
        strWaterHeaterG = "";
        strWaterHeaterB = "";
        List<Entity> list = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_WATER_HEATER");
        if (list != null && list.size() > 0 && list.get(0) != null) {
            // The first whitespace becomes a newline so the label wraps, e.g. "Water Heater"
            // becomes "Water\nHeater"; suffix strings are appended for the on-state variants.
            String label = list.get(0).getLabel().replaceFirst("\\s", "\n");
            strWaterHeater = label;
            strWaterHeaterE = label + getString(R.string.water_heater_e);
            strWaterHeaterG = label + getString(R.string.water_heater_g);
            strWaterHeaterB = label + getString(R.string.water_heater_b);
        }
        strDC = getString(R.string.house_dc);
    }

    /**
     * Adds a label view (id IO plus ID_OFFSET) and a value view (id IO) to the grid.
     * statusOnChange and initVoltageStatus later find both by these ids to fill in the voltage.
     */
    private void createVoltageView(WidgetFactory widgetFactory, GridLayout bottomArea, Entity entity, boolean isFourWheel) {
        GridLayout.LayoutParams layoutParamsTV = new GridLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int id = entity.getIoAddress() + ID_OFFSET;
        TextView tv1 = widgetFactory.createTextView(layoutParamsTV, R.dimen.activity_content_title_textsize, id);
        int padding = (int) getResources().getDimension(R.dimen.layout_horizontal_padding2);
        tv1.setPadding(padding, 0, padding, 0);
        String name = "";
        // With a single sensor the entity's own label is used. Otherwise addresses 1 and 2 are
        // labelled B1 and B2, and any other address gets an empty label.
        if (isFourWheel) {
            name = entity.getLabel();
        } else {
            if (1 == entity.getIoAddress()) {
                name = "B1";
            }
            if (2 == entity.getIoAddress()) {
                name = "B2";
            }
        }
        tv1.setText(name);
        tv1.setGravity(Gravity.BOTTOM);
        tv1.setTextColor(ContextCompat.getColorStateList(this, R.color.voltage_textcolor));
        tv1.setIncludeFontPadding(false);

        GridLayout.LayoutParams layoutParamsTV2 = new GridLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // The single-sensor layout centres the value; the two-column layout right-aligns it next
        // to its label.
        if (isFourWheel) {
            layoutParamsTV2.setGravity(Gravity.CENTER);
        } else {
            layoutParamsTV2.setGravity(Gravity.RIGHT);
        }
        TextView tv2 = widgetFactory.createTextView(layoutParamsTV2, R.dimen.activity_content_title_textsize, entity.getIoAddress());

        tv2.setGravity(Gravity.BOTTOM);
        tv2.setTextColor(ContextCompat.getColorStateList(this, R.color.voltage_textcolor));
        tv2.setIncludeFontPadding(false);
        bottomArea.addView(tv1);
        bottomArea.addView(tv2);
    }

    /**
     * Builds a fixed-width, full-height toggle with id equal to the entity's IO address, which the
     * status handlers rely on. The on and off texts are identical, so only the checked visuals
     * show state.
     */
    private View createToggleView(WidgetFactory widgetFactory, Entity entity) {
        int width = (int) getResources().getDimension(R.dimen.homepage_bottom_area_element_width);
        LinearLayout.LayoutParams layoutParamsToggle = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        int padding = (int) getResources().getDimension(R.dimen.homepage_toggle_horizontal_margin);
        layoutParamsToggle.setMargins(padding, 0, padding, 0);
        String name = entity.getLabel().replaceFirst("\\s", "\n");
        ToggleButton toggleButton = widgetFactory.createToggleButton(layoutParamsToggle, R.dimen.activity_content_title_textsize, entity.getIoAddress());
        toggleButton.setText(name);
        toggleButton.setTextOff(name);
        toggleButton.setTextOn(name);
        return toggleButton;
    }

    /**
     * When on, heater category 7, 8 or 9 selects the G, E or B label; when off, or on with any
     * other category, the plain label is used. For example, on with category 8 gives
     * strWaterHeaterE.
     */
    private void decorWaterHeater(ToggleButton toggleButton, WaterHeaterStatus waterHeaterData) {
        boolean turnOn = waterHeaterData.isTurnOn();
        int type = waterHeaterData.getCategory();
        String text = strWaterHeater;
        if (turnOn) {
            if (7 == type) {
                text = strWaterHeaterG;
            } else if (8 == type) {
                text = strWaterHeaterE;
            } else if (9 == type) {
                text = strWaterHeaterB;
            }
        }
        toggleButton.setText(text);
        toggleButton.setTextOn(text);
        toggleButton.setTextOff(text);
        toggleButton.setChecked(turnOn);
        toggleButton.invalidate();
    }


    private void createViews() {
        WidgetFactory widgetFactory = new WidgetFactory(this);
        // Each tank except address 21 gets a widget in the top area; tapping anywhere in that area
        // opens the tank heater screen.
        List<Entity> entities = FloorPlanManager.getMergedTank();
        for (Entity entity : entities) {
            // The tank at IO address 21 is not shown here
            if (entity.getIoAddress() == 21) {
                continue;
            }
            View view = widgetFactory.createTankArea(entity);
            topTankArea.addView(view);
            topTankArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    WorkflowAgent.launchActivityById("ID_BCM_CATEGORY_TANK_HEATER", -1, HomePageActivity.this, false);
                }
            });
        }

        // More than one sensor gives two columns (label, value) and one row per sensor. One sensor
        // or none gives one column of two rows with isFourWheel true, e.g. two sensors form a 2x2
        // grid labelled B1 and B2.
        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_VOLTAGE_SENSOR");

        boolean isFourWheel = false;
        if (entities.size() > 1) {
            bottomArea1.setColumnCount(2);
            bottomArea1.setRowCount(entities.size());
        } else {
            bottomArea1.setColumnCount(1);
            bottomArea1.setRowCount(2);
            isFourWheel = true;
        }
        for (Entity entity : entities) {
            createVoltageView(widgetFactory, bottomArea1, entity, isFourWheel);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_WATER_PUMP");
        for (Entity entity : entities) {
            View toggleButton = createToggleView(widgetFactory, entity);
            bottomArea2.addView(toggleButton);
            // Toggles are made non-clickable so a tap does not flip the checked state itself; the
            // touch listener decides the state and sends the command.
            toggleButton.setClickable(false);
            toggleButton.setOnTouchListener(new WaterPumpTouchListener());
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_WATER_HEATER");
        for (Entity entity : entities) {
            ToggleButton toggleButton = (ToggleButton) createToggleView(widgetFactory, entity);
            bottomArea2.addView(toggleButton);
            toggleButton.setClickable(false);
            toggleButton.setOnTouchListener(new WaterHeaterTouchListener());
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_SHORTCUT");
        // One listener instance serves every shortcut, telling them apart by view id.
        LightShortcutTouchListener lightShortcutTouchListener = new LightShortcutTouchListener();
        for (Entity entity : entities) {
            // IO address 17 is driven by the warning light toggle instead
            if (entity.getIoAddress() == 17) {
                continue;
            }
            ToggleButton toggleButton = (ToggleButton) createToggleView(widgetFactory, entity);
            bottomArea3.addView(toggleButton);
            toggleButton.setClickable(false);
            toggleButton.setOnTouchListener(lightShortcutTouchListener);
        }
    }

    private void generateEntityStatus() {
        // Each floor-plan category seeds its agent only when it has entities; the slide, awning,
        // hitch and jack agents are local and used only for this seeding.
        List<Entity> entities = FloorPlanManager.getMergedTank();
        if (entities.size() > 0) {
            fuelAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_VOLTAGE_SENSOR");
        if (entities.size() > 0) {
            voltageAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_GROUP");
        if (entities.size() > 0) {
            lightAgent.generateInteriorEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_DIMMER_LIGHT", "ID_DIMMER_CATEGORY_DIMMER_LIGHT");
        if (entities.size() > 0) {
            lightAgent.generateDimmerEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_SHORTCUT");
        if (entities.size() > 0) {
            lightAgent.generateShortcutEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_HVAC", "ID_HVAC_CATEGORY_HVAC");
        if (entities.size() > 0) {
            hvacAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TRIGGER");
        if (entities.size() > 0) {
            triggerAgent.generateEntityStatus(entities, getApplicationContext());
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_SLIDE");
        if (entities.size() > 0) {
            SlideAgent slideAgent = new SlideAgent();
            slideAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_AWNING");
        if (entities.size() > 0) {
            AwningAgent awningAgent = new AwningAgent();
            awningAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_HITCH");
        if (entities.size() > 0) {
            HitchAgent hitchAgent = new HitchAgent();
            hitchAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_JACK");
        if (entities.size() > 0) {
            JackAgent jackAgent = new JackAgent();
            jackAgent.generateEntityStatus(entities);
        }

        entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_GENERATOR");
        if (entities.size() > 0) {
            generatorAgent.generateEntityStatus(entities, getApplicationContext());
        }

        // Each inverter category contributes the IO address of its first entity, so every such
        // category must hold at least one entity, since next() on an empty iterator throws
        // NoSuchElementException.
        InverterAgent inverterAgent = new InverterAgent();
        HashMap<String, Category> map = FloorPlanManager.getEquipmenentCategories("ID_EQUIPMENT_INVERTER");
        for (Category category : map.values()) {
            Entity entity = category.getEntities().values().iterator().next();
            InverterInformation inverterInformation = new InverterInformation();
            inverterInformation.setIoAddress(entity.getIoAddress());
            if (category.getId().equals("ID_INVERTER_CATEGORY_ATS_AC")) {
                inverterAgent.setAtsAC(inverterInformation);
            } else if (category.getId().equals("ID_INVERTER_CATEGORY_INVERTER_AC")) {
                inverterAgent.setInverterAC(inverterInformation);
            } else if (category.getId().equals("ID_INVERTER_CATEGORY_CHARGER_AC")) {
                inverterAgent.setChargerAC(inverterInformation);
            } else if (category.getId().equals("ID_INVERTER_CATEGORY_CHARGER_BATTERY")) {
                inverterAgent.setChargerBattery(inverterInformation);
            }
        }

        // Tank heater status is generated only when the floor plan grants tank heater permission.
        if (FloorPlanManager.isTankHeaterPermission()) {
            entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_TANK_HEATER");
            if (entities.size() > 0) {
                heaterAgent.generateEntityStatus(entities);
            }
        }
    }

    private void registerListeners() {
        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);
        statusChangeAgent.registerStatusChangeListener(this);
        ackAgent.registerAckListener(this);
    }

    /**
     * On ACTION_DOWN it sends pump command 2 when the toggle is checked and 1 when not, then flips
     * the toggle ahead of the device's reply. Returning false passes the event on, but the
     * non-clickable button does not toggle itself.
     */
    private class WaterPumpTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton tb = (ToggleButton) v;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                boolean onState = tb.isChecked();
                int command = 0;
                if (onState) {
                    command = 2;
                } else {
                    command = 1;
                }
                pumpAgent.sendCommand(0, command);
                tb.setChecked(!onState);
            }
            return false;
        }
    }

    private class WaterHeaterTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A faulted heater shows the error dialog, and the heater screen opens either way.
                if (heaterAgent.getWaterHeaterStatus().isWaterHeaterFault()) {
                    String key = getString(R.string.water_heater_dialog);
                    StringBuilder alarmMessage = new StringBuilder(getString(R.string.water_heater_error));
                    showMessage(key, alarmMessage.toString(), 1);
                }
                switchFragment("HeaterFragment");
            }
            return false;
        }
    }


    private class LightShortcutTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int id = v.getId();
                // Shortcut 5 is a master switch. If any interior light or interior dimmer is on,
                // all of them are commanded off; otherwise all are commanded on. For example, one
                // interior dimmer on leads to sending false.
                if (id == 5) {
                    boolean anyLightOn = false;
                    ConcurrentHashMap<Integer, Light> light = lightAgent.getInteriorLightHashMap();
                    for (Light l : light.values()) {
                        if (l.isOn()) {
                            anyLightOn = true;
                            break;
                        }
                    }

                    if (!anyLightOn) {
                        for (Light l : lightAgent.getDimmerHashMap().values()) {
                            if (l.isInteriorDimmer() && l.isOn()) {
                                anyLightOn = true;
                                break;
                            }
                        }
                    }

                    lightAgent.sendCommand(5, !anyLightOn);
                    ((ToggleButton) v).setChecked(!anyLightOn);
                    // The local light models are updated at once so aggregates computed before the
                    // BCM replies match the command just sent.
                    ConcurrentHashMap<Integer, Light> lightHashMap = lightAgent.getInteriorLightHashMap();
                    for (int key : lightHashMap.keySet()) {
                        lightHashMap.get(key).setOn(!anyLightOn);
                    }
                    for (Light l : lightAgent.getDimmerHashMap().values()) {
                        if (l.isInteriorDimmer()) {
                            l.setOn(!anyLightOn);
                        }
                    }
                    return false;
                }
                ConcurrentHashMap<Integer, Light> light = lightAgent.getOtherLightHashMap();
                // Shortcuts 6 and 7 each invert one light from the other-light map, and do nothing
                // if that light is unknown.
                if (id == 6) {
                    if (light.get(6) != null) {
                        boolean onState = light.get(6).isOn();
                        lightAgent.sendCommand(6, !onState);
                        ((ToggleButton) v).setChecked(!onState);
                        light.get(6).setOn(!onState);
                    }
                } else if (id == 7) {
                    if (light.get(7) != null) {
                        boolean onState = light.get(7).isOn();
                        lightAgent.sendCommand(7, !onState);
                        ((ToggleButton) v).setChecked(!onState);
                        light.get(7).setOn(!onState);
                    }
                }
            }
            return false;
        }
    }

    private void unregisterListeners() {
        // Mirrors registerListeners so that no callbacks reach the destroyed activity.
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        statusChangeAgent.unregisterStatusChangeListener(this);
        ackAgent.unregisterAckListener(this);
    }


    private void initViewStatus() {
        // Rebuilds every home widget from cached agent state; onResume calls it, and so do type 29
        // status changes.
        initTankStatus();
        initLightStatus();
        initWaterHeaterStatus();
        initVoltageStatus();
    }


    private void initTankStatus() {
        // Same update as status type 5, applied to every merged tank.
        List<Entity> entities = FloorPlanManager.getMergedTank();
        if (entities.size() > 0) {
            for (Entity entity : entities) {
                ProgressBar progressBar = (ProgressBar) topTankArea.findViewById(entity.getIoAddress());
                if (progressBar != null && fuelAgent.getTankHashMap().get(entity.getIoAddress()) != null) {
                    progressBar.setProgress((int) (fuelAgent.getTankHashMap().get(entity.getIoAddress())).getCurrentVolumne());
                }
            }
        }
    }

    private void initLightStatus() {
        // Shortcut views are found by the IO address of the entities stored under keys 5, 6 and 7;
        // any that are missing stay null and are skipped when enabling below.
        HashMap<Integer, Entity> map = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_LIGHT_SHORTCUT");
        View view = null;
        View view1 = null;
        View view2 = null;
        if (map.size() > 0) {
            boolean interiorOn = false;
            ConcurrentHashMap<Integer, Light> light = lightAgent.getInteriorLightHashMap();
            for (Light l : light.values()) {
                if (l.isOn()) {
                    interiorOn = true;
                    break;
                }
            }
            // Interior dimmers count only when no plain interior light is on, the same aggregate
            // used in statusOnChange.
            if (!interiorOn) {
                light = lightAgent.getDimmerHashMap();
                for (Light l : light.values()) {
                    if (l.isInteriorDimmer() && l.isOn()) {
                        interiorOn = true;
                        break;
                    }
                }
            }
            if (map.get(5) != null) {
                view = bottomArea3.findViewById(map.get(5).getIoAddress());
                if (view != null)
                    ((ToggleButton) view).setChecked(interiorOn);
            }

            if (map.get(6) != null) {
                view1 = bottomArea3.findViewById(map.get(6).getIoAddress());
                if (view1 != null && lightAgent.getOtherLightHashMap().get(6) != null) {
                    boolean exteriorLight = lightAgent.getOtherLightHashMap().get(6).isOn();
                    ((ToggleButton) view1).setChecked(exteriorLight);
                }
            }

            if (map.get(7) != null) {
                view2 = bottomArea3.findViewById(map.get(7).getIoAddress());
                if (view2 != null && lightAgent.getOtherLightHashMap().get(7) != null) {
                    boolean securityLight = lightAgent.getOtherLightHashMap().get(7).isOn();
                    ((ToggleButton) view2).setChecked(securityLight);
                }
            }

        }
        // The warning light button becomes visible only when light 17 is known. Controls are
        // disabled while it is on, but only if fragmentArea currently holds the TBD button
        // fragment.
        if (lightAgent.getOtherLightHashMap().get(17) != null) {
            warningLight.setVisibility(View.VISIBLE);
            warningLight.setChecked(lightAgent.getOtherLightHashMap().get(17).isOn());

            if (getSupportFragmentManager().findFragmentById(R.id.fragmentArea) instanceof TBDButtonFragment) {
                boolean satatus = !warningLight.isChecked();
                View fragment_view = getSupportFragmentManager().findFragmentById(R.id.fragmentArea).getView().findViewWithTag("ID_BCM_CATEGORY_LIGHT_GROUP");
                if (fragment_view != null) {
                    fragment_view.setEnabled(satatus);
                }
                if (view != null) {
                    view.setEnabled(satatus);
                }
                if (view1 != null) {
                    view1.setEnabled(satatus);
                }
                if (view2 != null) {
                    view2.setEnabled(satatus);
                }
            }
        }
    }

    private void initWaterHeaterStatus() {
        HashMap<Integer, Entity> heaterEntities = FloorPlanManager.getCategoryEntity("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_WATER_HEATER");
        if (heaterEntities.size() > 0) {
            // Expects the heater entity under key 1 whenever the map is non-empty.
            Entity entity = heaterEntities.get(1);
            ToggleButton toggleButton = (ToggleButton) bottomArea2.findViewById(entity.getIoAddress());
            if (toggleButton != null) {
                WaterHeaterStatus waterHeaterData = heaterAgent.getWaterHeaterStatus();
                decorWaterHeater(toggleButton, waterHeaterData);
            }
        }
    }

    /**
     * Same formatting and low-power handling as status type 6, applied to every sensor with both
     * views present.
     */
    private void initVoltageStatus() {

        List<Entity> entities = FloorPlanManager.getSortedCategoryEntityList("ID_EQUIPMENT_BCM", "ID_BCM_CATEGORY_VOLTAGE_SENSOR");
        for (Entity entity : entities) {
            int id = entity.getIoAddress() + ID_OFFSET;
            TextView voltageTextView = (TextView) bottomArea1.findViewById(id);
            TextView voltageTextView2 = (TextView) bottomArea1.findViewById(entity.getIoAddress());
            if (voltageTextView != null && voltageTextView2 != null && voltageAgent.getVoltageHashMap().get(entity.getIoAddress()) != null) {
                double voltage = (voltageAgent.getVoltageHashMap().get(entity.getIoAddress())).getCurrentVoltage();
                boolean isLowPower = (voltageAgent.getVoltageHashMap().get(entity.getIoAddress())).isLowPower();
                String info = "";
                if (voltage >= 0) {
                    info = String.format(Locale.ENGLISH, strDC, voltage);
                } else {
                    info = String.format(Locale.ENGLISH, getString(R.string.default_voltage_symbo));
                }
                voltageTextView2.setText(info);
                voltageTextView.setEnabled(!isLowPower);
                voltageTextView2.setEnabled(!isLowPower);
                voltageTextView.invalidate();
                voltageTextView2.invalidate();
            }
        }
    }

    private void requestWriteSettings() {
        // Opens the system page where the user can allow this package to write settings; onResume
        // checks again afterwards.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
    }

    private void initActivityViews() {
        topTankArea = (LinearLayout) findViewById(R.id.top_tank_area);
        bottomArea1 = (GridLayout) findViewById(R.id.bottom_area1);
        bottomArea2 = (LinearLayout) findViewById(R.id.bottom_area2);
        bottomArea3 = (LinearLayout) findViewById(R.id.bottom_area3);
        warningLight = (ToggleButton) findViewById(R.id.warning_light);
        // Not clickable, so a tap alone never changes it; only the held-touch task below sends a
        // command.
        warningLight.setClickable(false);
        View.OnTouchListener warningListListener = new View.OnTouchListener() {

            // A new timer is created for each press and cleared on release or cancel.
            Timer timer;

            class CommandTask extends TimerTask {
                private ToggleButton toggleButton;

                public CommandTask(ToggleButton toggleButton) {
                    this.toggleButton = toggleButton;
                }

                /**
                 * Runs on the Timer thread and sends the opposite of the button's current state.
                 * The real state then arrives through statusOnChange for address 17.
                 */
                public void run() {
                    if (toggleButton.isChecked()) {
                        lightAgent.sendCommand(17, false);
                    } else {
                        lightAgent.sendCommand(17, true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleButton.setChecked(toggleButton.isChecked());
                        }
                    });
                }
            }

            // The warning light toggles only after being held for 3 seconds
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN schedules the command after 3000 ms; an ACTION_UP or ACTION_CANCEL
                // before then cancels it, so a short tap sends nothing.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    CommandTask commandTask = new CommandTask((ToggleButton) v);
                    timer = new Timer();
                    timer.schedule(commandTask, 3000);
                }
                if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && (timer != null)) {
                    timer.cancel();
                    timer = null;
                }
                // Returning true consumes the whole gesture so the UP and CANCEL events reach this
                // listener.
                return true;
            }
        };
        warningLight.setOnTouchListener(warningListListener);
    }

    /**
     * Every known dialog is dismissed and raised again, so it shows above the fragment just
     * switched in. A dialog is rebuilt only if one was showing.
     */
    private void recreateMessage() {
        AlarmAgent.setTopKey("");
        LinkedHashMap<String, Dialog> dialogLinkedHashMap = AlarmAgent.getDialogHashMap();
        String key = getString(R.string.hvac_schedule_on_dialog);
        Dialog dialog;
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            key = getString(R.string.hvac_schedule_on_dialog);
            String text = getString(R.string.hvac_schedule_activated);
            showMessage(key, text, 3, new DialogDismissListener());
        }
        key = getString(R.string.generator_warning_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            // The generator warning is raised again through onReceive with a payload whose first
            // byte is 5. This passes only while this activity is current.
            onReceive(14, 0, new byte[]{5});
        }
        key = getString(R.string.opc_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            opcMessageCharger();
        }
        key = getString(R.string.alarm_dialog);
        // Alarm dialog keys are the alarm prefix plus digits. For example, prefix plus "3" matches
        // and is re-raised as alarmMessageCharger((byte) 1, 3).
        key = key + "(\\d){1,}";
        // Keys are copied before the loop because removing from the LinkedHashMap while iterating
        // its own key set would throw ConcurrentModificationException.
        Set<String> keySet = new HashSet<>(dialogLinkedHashMap.keySet());
        for (String dialogKey : keySet) {
            if (dialogKey.matches(key)) {
                dialog = dialogLinkedHashMap.remove(dialogKey);
                if (dialog != null) {
                    dialog.dismiss();
                    alarmMessageCharger((byte) 1, Integer.parseInt(dialogKey.replace(getString(R.string.alarm_dialog), "")));
                }
            }
        }
        key = getString(R.string.water_heater_fault_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            waterHeaterFaultCharger(true);
        }
        key = getString(R.string.low_power_dialog);
        // Low-power keys follow the same prefix-plus-digits pattern, and the parsed number is the
        // entity passed back to lowPowerMessageCharger.
        key = key + "(\\d){1,}";
        keySet = new HashSet<>(dialogLinkedHashMap.keySet());
        for (String dialogKey : keySet) {
            if (dialogKey.matches(key)) {
                dialog = dialogLinkedHashMap.remove(dialogKey);
                if (dialog != null) {
                    dialog.dismiss();
                    lowPowerMessageCharger(Integer.parseInt(dialogKey.replace(getString(R.string.low_power_dialog), "")), true);
                }
            }
        }
        key = getString(R.string.clock_battery_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            clockBatteryMessageCharger();
        }
        key = getString(R.string.auto_gen_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            autoGenMessageCharger();
        }
        key = getString(R.string.check_gen_dialog);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            checkGenMessageCharger();
        }
        key = getString(R.string.generator_fault_first_code);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            generatorFaultFirstCodeMessageCharger();
        }
        key = getString(R.string.generator_fault_second_code);
        dialog = dialogLinkedHashMap.remove(key);
        if (dialog != null) {
            dialog.dismiss();
            generatorFaultSecondCodeMessageCharger();
        }
    }
}
