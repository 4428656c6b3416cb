/*
 * Runs a Wi-Fi settings screen that switches Wi-Fi on and off, scans and lists nearby and saved
 * networks, adds a network by hand, connects, disconnects and forgets networks, and also turns
 * agent alarm callbacks into alarm dialogs. A scan goes from a worker thread that calls startScan,
 * through the system scan broadcast, into a WifiScanResultsFilter task that builds AccessPoint
 * rows, and then to a SCAN_FINISH message that hands the list to the adapter. WifiEventHandler
 * runs on the main thread and is the hub: it shows dialogs, drives the 10 s and 30 s scan loops
 * and tracks one pending connection attempt through latestSSID and authAlertShown. The progress
 * bar's tag records whether the spinner belongs to a scan (true) or to a connection attempt
 * (false), so that each message hides only its own spinner. The scan receiver lives from onCreate
 * to onDestroy, while the state receiver and the 10 s loop live from onStart to onStop.
 */
package com.elsalia.ncspdc.activity.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.AlarmAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.DeviceStatusRecord;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.AccessPoint;
import com.elsalia.ncspdc.utilities.ScreenKeeper;
import com.elsalia.ncspdc.utilities.WifiUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Also registers as the alarm and HVAC schedule receiver with alarmAgent, from onStart until
 * onDestroy, and ignores those callbacks whenever another activity is current.
 */
public class DcWifiManager extends DecorActivity implements
        DeviceStatusRecord.AlarmMessageReceiver,
        DeviceStatusRecord.HvacScheduleStatusReceiver {
    private final String TAG = DcWifiManager.class.getSimpleName();

    private final int DEFAULT_ITEM_COUNT = 6;
    /**
     * In seconds: the longest time a scan thread waits on lockScanCondition before it gives up and
     * ends.
     */
    private final int WIFI_TIMEOUT = 20;
    /**
     * In milliseconds: the delay between the scans that message 2 triggers while the screen is
     * visible.
     */
    private final int ON_ACTIVE_PERIOD_SCAN_TIME = 10000;
    /**
     * In milliseconds: passed in arg1 of ON_PAUSE_SCAN by onStop, so scans continue every 30 s
     * after the screen is hidden.
     */
    private final int ON_PAUSE_PERIOD_SCAN_TIME = 30000;
    /**
     * In milliseconds: how long a connection attempt may run before the delayed WIFI_DISABLED
     * message clears it and hides the spinner.
     */
    private final int CONNECT_INTERVAL = 20000;
    private WifiManager wifiManager;
    private WiFiScanReceiver wifiScanReceiver;
    private WifiEventHandler wifiEventHandler;
    private WifiStateChangedReceiver wifiStateChangedReceiver;
    private TextView totalAccessPoint;
    private SwitchCompat wifiSwitch;
    private Button buttonScan;
    private Button buttonAdd;
    private Button buttonClear;
    private ProgressBar progress;

    private RecyclerView recyclerView;
    private ScanResultAdapter scanResultAdapter;
    /**
     * Guards lockScanCondition. A scan thread waits on the condition, and onPostExecute or a
     * switch-off signals it while holding this lock.
     */
    private ReentrantLock lockScan;
    private Condition lockScanCondition;
    /**
     * Taken with tryLock in connectToWiFi, which never blocks, so overlapping connection threads
     * still go ahead.
     */
    private ReentrantLock lockConnect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_manager);

        //page title
        TextView title = (TextView) findViewById(R.id.title_area);
        // When the floor plan gives an empty name, the title falls back to the settings string,
        // giving for example "Settings > Wi-Fi".
        String mainTitleName = (FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS"));
        title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " + getString(R.string.wifi));

        // Runtime permission requests exist only from API 23. On older versions the manifest
        // grants the permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestWiFiPermissions();
        }

        // Created before any receiver is registered, because onPostExecute locks lockScan as soon
        // as the first scan result arrives.
        lockScan = new ReentrantLock();
        lockScanCondition = lockScan.newCondition();
        lockConnect = new ReentrantLock();

        this.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiStateChangedReceiver = new WifiStateChangedReceiver();
        wifiScanReceiver = new WiFiScanReceiver();
        totalAccessPoint = (TextView) findViewById(R.id.total_access_point);
        wifiSwitch = (SwitchCompat) findViewById(R.id.wifi_switch);
        buttonScan = (Button) findViewById(R.id.buttonScan);
        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        recyclerView = (RecyclerView) findViewById(R.id.wifi_list);
        progress = (ProgressBar) findViewById(R.id.scan_progress);
        int circleColor = ContextCompat.getColor(this, R.color.colorOrange1);
        // MULTIPLY tints the default indeterminate spinner with the orange colour.
        progress.getIndeterminateDrawable().setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(DcWifiManager.this);
        recyclerView.setLayoutManager(mLayoutManager);

        scanResultAdapter = new ScanResultAdapter();
        recyclerView.setAdapter(scanResultAdapter);
        // The handler has to exist before the scan receiver is registered on the next line: a
        // result delivered at once would reach onPostExecute, which posts to wifiEventHandler.
        wifiEventHandler = new WifiEventHandler();

        // Registered here and not in onStart, so scan results keep arriving after onStop while the
        // 30 s ON_PAUSE_SCAN loop runs. onDestroy unregisters it.
        registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop posts ON_PAUSE_SCAN to keep scanning in the background. Removing it here hands
        // control back to the 10 s loop that the state receiver starts.
        wifiEventHandler.removeMessages(WifiEventHandler.ON_PAUSE_SCAN);

        alarmAgent.registerAlarmMessageReceiver(this);
        alarmAgent.registerHvacScheduleOnReceiver(this);

        // The first time, no listener is attached yet, so this call only copies the Wi-Fi state.
        // On later starts the listener from the previous onStart is still attached, and it runs if
        // this call changes the checked state.
        this.wifiSwitch.setChecked(wifiManager.isWifiEnabled());
        totalAccessPoint.setText(String.format(getResources().getString(R.string.ap_message), 0));

        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // Wi-Fi state at once. When Wi-Fi is on and the switch is checked, that immediately
        // triggers a scan and restarts the 10 s loop.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiStateChangedReceiver, intentFilter);

        // A new listener is attached on every onStart, replacing the previous one. It reacts to
        // user taps and also to the setChecked calls this class makes.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiManager.setWifiEnabled(true);
                } else {
                    // Wakes any scan thread that is waiting on the condition, so it ends now and
                    // does not wait the full 20 s after Wi-Fi goes off.
                    if (lockScanCondition != null) {
                        lockScan.lock();
                        lockScanCondition.signalAll();
                        lockScan.unlock();
                    }

                    wifiManager.disconnect();
                    wifiManager.setWifiEnabled(false);
                    // WIFI_DISABLED hides a connection spinner and clears latestSSID and
                    // authAlertShown, so a pending connection attempt is dropped.
                    Message msg = wifiEventHandler.obtainMessage();
                    msg.what = wifiEventHandler.WIFI_DISABLED;
                    wifiEventHandler.sendMessage(msg);
                }
            }
        });

        // Opens the add-network dialog only when Wi-Fi is on and the list has at least one row.
        // The dialog is held in this listener; while it is non-null, a click does nothing. The key
        // handler, a cancel of the dialog, Cancel and a successful add set it back to null.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            private Dialog dialog;
            // One screenKeeper is shared by this listener's dialog and is passed the touches and
            // text changes of its fields.
            private ScreenKeeper screenKeeper = new ScreenKeeper();
            @Override
            public void onClick(View v) {
                if (!wifiManager.isWifiEnabled()) return;

                // An empty list means no scan has finished yet. The button then does nothing, even
                // with Wi-Fi on.
                if (scanResultAdapter.getAccessPointList() == null
                        || scanResultAdapter.getAccessPointList().size() == 0) {
                    return;
                }

                if (dialog == null) {
                    dialog = onCreateDialog(null);
                    // The dialog can close only through Cancel, a successful add, the hardware key
                    // handled below or a cancel event, and each of these sets the held reference
                    // back to null.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialog = null;
                        }
                    });
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                            if (keyCode == 189) { //this hardware key closes the dialog
                                dialog.dismiss();
                                dialog = null;
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    // The dialog is shown before its content and window attributes are set, so the
                    // sizing below applies to a window that already exists.
                    dialog.show();

                    final View view = getLayoutInflater().inflate(R.layout.wifi_add, null);
                    dialog.setContentView(view);
                    view.setOnTouchListener(screenKeeper);

                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Moves the dialog to the vertical offset given by passcode_position_y and
                    // sets its width from wifi_dialog_width. The setLayout call below keeps that
                    // width and lets the height wrap the content.
                    params.y = (int) getResources().getDimension(R.dimen.passcode_position_y);
                    params.width = (int)getResources().getDimension(R.dimen.wifi_dialog_width);
                    window.setAttributes(params);

                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setGravity(Gravity.CENTER);
                    window.setLayout(params.width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    window.getDecorView().requestLayout();

                    // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's edit fields take focus from
                    // the soft keyboard, so typing the SSID and password works.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                    EditText ssid = (EditText) view.findViewById(R.id.ssid);
                    ssid.setOnTouchListener(screenKeeper);
                    ssid.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            screenKeeper.setScreenOFFTimer(DcWifiManager.this);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    ssid.setInputType(InputType.TYPE_CLASS_TEXT);
                    InputFilter[] FilterArray = new InputFilter[1];
                    // SSID input is cut at 20 characters; extra typing is dropped.
                    FilterArray[0] = new InputFilter.LengthFilter(20);
                    ssid.setFilters(FilterArray);
                    ssid.setCursorVisible(true);
                    ssid.setFocusableInTouchMode(true);
                    ssid.setFocusable(true);
                    // DONE is the start value because the spinner opens on "None", which hides the
                    // password field. The spinner listener switches this to NEXT.
                    ssid.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

                    final Spinner spinner = (Spinner) view.findViewById(R.id.security_list);
                    view.findViewById(R.id.security_list).setOnTouchListener(screenKeeper);
                    view.findViewById(R.id.passwd).setOnTouchListener(screenKeeper);
                    ((EditText)view.findViewById(R.id.passwd)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            screenKeeper.setScreenOFFTimer(DcWifiManager.this);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    view.findViewById(R.id.checkbox).setOnTouchListener(screenKeeper);

                    final View editArea = view.findViewById(R.id.edit_area);
                    final View checkArea = view.findViewById(R.id.checkbox_area);

                    ArrayAdapter adapter = new ArrayAdapter<String>(
                            DcWifiManager.this,
                            R.layout.spinner_item,
                            new String[]{"None", "WEP", "WPA/WPA2 PSK"});
                    adapter.setDropDownViewResource(R.layout.spinner_item);

                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is "None". Any other choice shows the password and
                            // show-password rows and turns the SSID key into NEXT, so the keyboard
                            // moves on to the password. restartInput makes the keyboard use the
                            // new action at once.
                            if (parent.getSelectedItemPosition() != 0) {
                                editArea.setVisibility(View.VISIBLE);
                                checkArea.setVisibility(View.VISIBLE);
                                ssid.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.restartInput(ssid);
                            } else {
                                editArea.setVisibility(View.GONE);
                                checkArea.setVisibility(View.GONE);
                                ssid.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.restartInput(ssid);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
                    // Checked shows the password in clear text through
                    // HideReturnsTransformationMethod; unchecked masks it again.
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked) {
                                ((EditText)view.findViewById(R.id.passwd)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                            } else  {
                                ((EditText)view.findViewById(R.id.passwd)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            }
                        }
                    });

                    Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
                    buttonRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The configuration is built in full before any check below. A failed
                            // check only shows a toast and leaves the dialog open for editing.
                            WifiConfiguration cfg = new WifiConfiguration();
                            cfg.allowedAuthAlgorithms.clear();
                            cfg.allowedGroupCiphers.clear();
                            cfg.allowedKeyManagement.clear();
                            cfg.allowedPairwiseCiphers.clear();
                            cfg.allowedProtocols.clear();
                            cfg.SSID = AccessPoint.convertToQuotedString(((EditText) view.findViewById(R.id.ssid)).getText().toString());

                            // The spinner position decides the type: 0 is open, 1 is WEP and 2 is
                            // WPA/WPA2 PSK, matching the adapter's array order.
                            int securityType = spinner.getSelectedItemPosition();
                            switch (securityType) {
                                case 0: //open
                                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                    break;
                                case 1: //wep
                                    // For WEP, key slot 0 holds the password after
                                    // AccessPoint.convertToQuotedString, and wepTxKeyIndex 0
                                    // selects that slot.
                                    cfg.hiddenSSID = true;
                                    cfg.priority = 40;
                                    cfg.wepTxKeyIndex = 0;
                                    cfg.wepKeys[0] = AccessPoint.convertToQuotedString(((EditText) view.findViewById(R.id.passwd)).getText().toString());
                                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                                    cfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                    cfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                    cfg.status = WifiConfiguration.Status.ENABLED;
                                    break;
                                case 2: //wpa_wpa2_psk
                                    // The PSK is stored after AccessPoint.convertToQuotedString,
                                    // and the length check below undoes that with
                                    // reverseQuotedString before counting.
                                    cfg.preSharedKey = AccessPoint.convertToQuotedString(((EditText) view.findViewById(R.id.passwd)).getText().toString());
                                    cfg.hiddenSSID = true;
                                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                    cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                    cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                                    cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                    cfg.status = WifiConfiguration.Status.ENABLED;
                                    break;
                            }

                            // The checks run in order: SSID, then password. An SSID of only spaces
                            // counts as empty, since the text is trimmed first.
                            if (AccessPoint.reverseQuotedString(cfg.SSID).trim().length() == 0) {
                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_ssid_empty), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // WPA needs at least 8 characters after trimming, so "abc1234" (7) is
                            // rejected, while "abcd1234" (8) passes. WEP only has to be non-empty.
                            if (securityType == 2 && AccessPoint.reverseQuotedString(cfg.preSharedKey).trim().length() < 8) {
                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_password_length_check), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (securityType == 1 && AccessPoint.reverseQuotedString(cfg.wepKeys[0]).trim().length() == 0) {
                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_password_empty), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Compares the converted SSID string exactly with each saved network's
                            // SSID, so a network that is already saved is refused before
                            // addNetwork runs.
                            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                            for (WifiConfiguration config : configs) {
                                if (config.SSID.equals(cfg.SSID)) {
                                    Toast.makeText(DcWifiManager.this, getString(R.string.wifi_ssid_exist), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // A negative id means the framework refused the configuration. It is
                            // reported with the same "already exists" message as the duplicate
                            // check above.
                            int netId = wifiManager.addNetwork(cfg);
                            if (netId < 0) {
                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_ssid_exist), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            dialog.dismiss();
                            dialog = null;
                            // Starts a new scan, which runs only while Wi-Fi is ENABLED, so the
                            // added network appears in the list once the results come back.
                            buttonScan.performClick();
                        }
                    });

                    Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
                    buttonLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
                }
            }
        });

        // The scan runs only in the ENABLED state, not while Wi-Fi is enabling or disabling.
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
                    // Tag true marks the spinner as a scan spinner: SCAN_FINISH hides it, and the
                    // connection messages leave it alone.
                    progress.setTag(R.id.scan_progress, true);
                    progress.setVisibility(View.VISIBLE);
                    wifiScanTask();
                }
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the add dialog, a new dialog is built on every click, with no guard
                // against opening a second one.
                if (wifiManager.isWifiEnabled() ) {
                    Dialog dialog = onCreateDialog(null);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == 189) { //this hardware key closes the dialog
                                dialog.dismiss();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ScreenKeeper screenKeeper = new ScreenKeeper();
                    dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                    final View view = getLayoutInflater().inflate(R.layout.wifi_disconnection, null);
                    dialog.setContentView(view);
                    ((TextView) view.findViewById(R.id.ssid)).setText(R.string.passcode_delete);

                    // The confirm button is shown only while the supplicant is COMPLETED.
                    // Otherwise confirm and its separator are hidden, leaving the left button to
                    // close the dialog.
                    WifiInfo conn = wifiManager.getConnectionInfo();
                    if (conn != null && conn.getSupplicantState() == SupplicantState.COMPLETED) {
                        ((Button) view.findViewById(R.id.buttonRight)).setText(R.string.confirm);
                        ((Button) view.findViewById(R.id.buttonRight)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // disconnectWiFi also removes the connected network from the saved
                                // list, so confirming here forgets that network.
                                disconnectWiFi(wifiManager);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        view.findViewById(R.id.buttonRight).setVisibility(View.GONE);
                        view.findViewById(R.id.separator).setVisibility(View.GONE);
                    }
                    ((Button) view.findViewById(R.id.buttonLeft)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Each call starts a new thread. Calls that overlap are not merged, so each waits on the same
     * condition and all are woken by one signalAll.
     */
    private void wifiScanTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiManager.startScan();
                    lockScan.lock();
                    // The thread waits until onPostExecute or a switch-off signals the condition,
                    // or until 20 s pass, and then ends either way. await releases lockScan while
                    // waiting.
                    lockScanCondition.await(WIFI_TIMEOUT, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lockScan.unlock();
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            unregisterReceiver(wifiStateChangedReceiver);
            // Dropping all messages stops the 10 s loop, any pending connection timeout and any
            // queued SCAN_FINISH before the background loop takes over.
            wifiEventHandler.removeCallbacksAndMessages(null);
            // The first ON_PAUSE_SCAN runs at once. After that it posts itself again every 30 s
            // until onStart or onDestroy removes it.
            Message msg = wifiEventHandler.obtainMessage();
            msg.what = WifiEventHandler.ON_PAUSE_SCAN;
            msg.arg1 = ON_PAUSE_PERIOD_SCAN_TIME;
            wifiEventHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the self-posting scan loops, so the handler stops calling back into this
        // activity after it is destroyed.
        wifiEventHandler.removeCallbacksAndMessages(null);
        alarmAgent.unregisterAlarmMessageReceiver(this);
        alarmAgent.unregisterHvacScheduleOnReceiver(this);
        // The scan receiver was registered in onCreate, so it is unregistered here and not in
        // onStop.
        unregisterReceiver(wifiScanReceiver);
    }

    /**
     * All messages run on the main thread, because the handler is created in onCreate with the
     * default looper. Codes: 1 scan finished, 2 visible-screen scan loop, 3 row clicked, 4
     * authentication error, 5 connection finished or cancelled, 6 Wi-Fi off or connection timeout,
     * 99 background scan loop.
     */
    private class WifiEventHandler extends Handler {
        public static final int ON_PAUSE_SCAN = 99;
        /**
         * The SSID of the connection attempt last started from the connect dialog, stored as
         * typed. While it is non-null, a row click opens a dialog only if authAlertShown is true.
         */
        private String latestSSID = null;
        /**
         * Set to true when the user dismisses the authentication-error dialog for latestSSID. That
         * allows row clicks again and stops further error dialogs for the same attempt.
         */
        private boolean authAlertShown = false;
        /**
         * SCAN_FINISH and WIFI_DISABLED are instance fields, so callers reach them through the
         * handler instance. SCAN_FINISH + 3 is 4 and SCAN_FINISH + 4 is 5, used as message codes
         * below.
         */
        public final int SCAN_FINISH = 1;
        public final int WIFI_DISABLED = 6;

        /**
         * Ends tracking of the current connection attempt. It is called on switch-off, on
         * connection timeout, on a failed add or enable, and when message 5 matches latestSSID.
         */
        private void clearRecord() {
            latestSSID = null;
            authAlertShown = false;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SCAN_FINISH:
                    // The spinner is hidden only when a scan put it up (tag true), so a scan that
                    // finishes during a connection attempt leaves the connection spinner visible.
                    Object tag = progress.getTag(R.id.scan_progress);
                    if (tag != null
                            && (boolean)tag == true) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    //show scan results
                    List<AccessPoint> accessPoints = (List<AccessPoint>) msg.obj;
                    scanResultAdapter.setAccessPointList(accessPoints);
                    // A new list drops the stored supplicant intent, so each row's status is
                    // worked out from the current connection info until the next supplicant
                    // broadcast.
                    scanResultAdapter.setIntent(null);
                    scanResultAdapter.notifyDataSetChanged();
                    String messageFormat = getResources().getString(R.string.ap_message);
                    // One result uses ap_message and two or more use ap_message_2. An empty list
                    // from a switch-off uses ap_message with a count of 0.
                    if (accessPoints.size() > 1) {
                        messageFormat = getResources().getString(R.string.ap_message_2);
                    }
                    totalAccessPoint.setText(String.format(messageFormat, accessPoints.size()));

                    break;
                case ON_PAUSE_SCAN:
                    long period = msg.arg1;
                    // Scans only while not connected. The message still posts itself again, so
                    // scanning picks up as soon as the connection is lost.
                    WifiInfo conn = wifiManager.getConnectionInfo();
                    if (conn == null || conn.getSupplicantState() != SupplicantState.COMPLETED) {
                        wifiScanTask();
                    }
                    // The period is carried forward in arg1, so every repeat keeps the 30000 ms
                    // that onStop set.
                    Message newMsg = obtainMessage();
                    newMsg.what = ON_PAUSE_SCAN;
                    newMsg.arg1 = (int)period;
                    sendMessageDelayed(newMsg, period);
                    break;
                case WIFI_DISABLED:
                    // Only a connection spinner (tag false) is hidden. A scan spinner is left to
                    // SCAN_FINISH.
                    Object tag1 = progress.getTag(R.id.scan_progress);
                    if (tag1 != null
                            && (boolean)tag1 == false) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    clearRecord();
                    break;
                // Started by the state receiver when Wi-Fi becomes ENABLED. It posts itself again
                // every 10 s until a removeCallbacksAndMessages call in onStop, onDestroy or the
                // state receiver clears it.
                case 2: //periodic scan while the screen is active
                    wifiScanTask();
                    Message newSacnMsg = obtainMessage();
                    newSacnMsg.what = 2;
                    sendMessageDelayed(newSacnMsg, ON_ACTIVE_PERIOD_SCAN_TIME);
                    break;
                // The AccessPoint values are copied into finals up front because the dialog's
                // listeners use them after this message has been handled.
                case 3: { //access_point clicked
                    AccessPoint tmp = (AccessPoint)msg.obj;
                    final String dialogBSSID = tmp.bssid;
                    final String dialogSSID = tmp.ssid;
                    final int securityType = tmp.security;
                    final int rssi = tmp.mRssi;
                    final WifiConfiguration configuration = tmp.getConfig();
                    final ScreenKeeper screenKeeper = new ScreenKeeper();

                    // A dialog opens when the row is out of range (mRssi is Integer.MAX_VALUE),
                    // when no attempt is pending, or when the pending attempt's authentication
                    // error was already dismissed. Otherwise, while a connection runs, the click
                    // is ignored.
                    if (rssi == Integer.MAX_VALUE
                            || latestSSID == null
                            || (latestSSID != null && authAlertShown)) {

                        // Held in a final local, so each listener closes this particular dialog
                        // even if another one is opened later.
                        final Dialog dialog = onCreateDialog(null);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == 189) { //this hardware key closes the dialog
                                    dialog.dismiss();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                        dialog.show();
                        dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.y = (int) getResources().getDimension(R.dimen.passcode_position_y);
                        params.width = (int)getResources().getDimension(R.dimen.wifi_dialog_width);
                        window.setAttributes(params);

                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setGravity(Gravity.CENTER);
                        window.setLayout(params.width, LinearLayout.LayoutParams.WRAP_CONTENT);
                        window.getDecorView().requestLayout();

                        //click currently connected point
                        WifiInfo currentConnectionInfo = wifiManager.getConnectionInfo();
                        // Matches by BSSID, not SSID, so for two access points with the same name
                        // only the one actually in use gets the disconnect dialog.
                        if (currentConnectionInfo != null
                                && currentConnectionInfo.getSupplicantState() == SupplicantState.COMPLETED //is connected?
                                && currentConnectionInfo.getBSSID().equals(dialogBSSID)) { //the same ap?

                            View view = getLayoutInflater().inflate(R.layout.wifi_disconnection, null);
                            dialog.setContentView(view);
                            ((TextView) view.findViewById(R.id.ssid)).setText(dialogSSID);
                            ((Button) view.findViewById(R.id.buttonRight)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closes the dialog before disconnectWiFi starts its thread,
                                    // so the screen does not wait on the disconnect.
                                    dialog.dismiss();
                                    disconnectWiFi(wifiManager);
                                }
                            });
                            ((Button) view.findViewById(R.id.buttonLeft)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        } else { //not target connected ap
                            // The connection dialog is also used for out-of-range saved networks.
                            // In that case only Cancel and, for a saved configuration, the remove
                            // button are shown.
                            final View view = getLayoutInflater().inflate(R.layout.wifi_connection, null);
                            dialog.setContentView(view);

                            dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);
                            view.findViewById(R.id.passwd).setOnTouchListener(screenKeeper);
                            ((EditText)view.findViewById(R.id.passwd)).addTextChangedListener(new TextWatcher() {
                                ScreenKeeper screenKeeper = new ScreenKeeper();

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    screenKeeper.setScreenOFFTimer(DcWifiManager.this);
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                            view.findViewById(R.id.checkbox).setOnTouchListener(screenKeeper);
                            ((TextView) view.findViewById(R.id.ssid)).setText(dialogSSID);


                            // The password rows are shown only for a secured network that is in
                            // range. Open networks and out-of-range rows hide them.
                            if (securityType != 0
                                    && rssi != Integer.MAX_VALUE) {
                                // Clearing FLAG_ALT_FOCUSABLE_IM lets the password field bring up
                                // the soft keyboard in this dialog.
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                                ((CheckBox)view.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (!isChecked) {
                                            ((EditText)view.findViewById(R.id.passwd)).setTransformationMethod(PasswordTransformationMethod.getInstance());
                                        } else  {
                                            ((EditText)view.findViewById(R.id.passwd)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                        }
                                    }
                                });
                            } else {
                                view.findViewById(R.id.password_area).setVisibility(View.GONE);
                                view.findViewById(R.id.checkbox_area).setVisibility(View.GONE);
                            }

                            final Button connect = (Button) view.findViewById(R.id.buttonRight);
                            // Out-of-range rows (mRssi is Integer.MAX_VALUE) get no connect
                            // button, so they can only be cancelled or removed.
                            if (rssi == Integer.MAX_VALUE) {
                                connect.setVisibility(View.GONE);
                            } else {
                                connect.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (latestSSID == dialogSSID) {
                                            disconnectWiFi(wifiManager);
                                        }
                                        // Security 0 leaves mode null, which makes connectToWiFi
                                        // build an open configuration. 1 maps to WEP and every
                                        // other non-zero value to WPA2.
                                        WifiUtility.SecurityMode mode = null;
                                        String passwd = ((EditText) view.findViewById(R.id.passwd)).getText().toString();
                                        if (securityType != 0) {
                                            if (securityType == 1) {
                                                mode = WifiUtility.SecurityMode.WEP;
                                            } else {
                                                mode = WifiUtility.SecurityMode.WPA2;
                                            }

                                            // An empty or spaces-only password is rejected for
                                            // both WEP and WPA2. Only WPA2 also needs 8 or more
                                            // characters after trimming.
                                            if (passwd.trim().length() == 0) {
                                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_password_empty), Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            if (mode == WifiUtility.SecurityMode.WPA2 && passwd.trim().length() < 8) {
                                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_password_length_check), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }

                                        // Starting an attempt records its SSID and resets
                                        // authAlertShown, which blocks further row clicks until
                                        // message 4, 5 or 6 ends the attempt.
                                        WifiEventHandler.this.latestSSID = dialogSSID;
                                        WifiEventHandler.this.authAlertShown = false;
                                        if (rssi != Integer.MAX_VALUE) {
                                            progress.setTag(R.id.scan_progress, false);
                                            progress.setVisibility(View.VISIBLE);

                                            //connection attempt timeout
                                            removeMessages(WIFI_DISABLED);
                                            // The earlier timeout is removed first, so only the
                                            // newest attempt's 20 s timer can end tracking.
                                            // Messages 4 and 5 remove it when they end the attempt
                                            // sooner.
                                            Message msg = obtainMessage();
                                            msg.what = WIFI_DISABLED;
                                            msg.obj = AccessPoint.convertToQuotedString(dialogSSID);
                                            sendMessageDelayed(msg, CONNECT_INTERVAL);
                                        }

                                        // connectToWiFi runs on its own thread and reports failure
                                        // back through WIFI_DISABLED. Success shows up later
                                        // through the supplicant broadcast.
                                        connectToWiFi(dialogSSID, dialogBSSID, passwd, mode);
                                        dialog.dismiss();
                                    }
                                });
                            }
                            final Dialog dialog2 = dialog;
                            Button button = (Button) view.findViewById(R.id.buttonLeft);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                    // Cancel sends message 5 with the row's SSID. It ends the
                                    // tracked attempt only if that SSID equals latestSSID, and
                                    // otherwise it just hides a connection spinner.
                                    Message msg = obtainMessage();
                                    msg.what = WifiEventHandler.this.SCAN_FINISH + 4;
                                    msg.obj = AccessPoint.convertToQuotedString(dialogSSID);
                                    sendMessage(msg);
                                }
                            });

                            // The remove button needs a saved configuration, since it deletes that
                            // configuration by networkId.
                            Button remove = (Button) view.findViewById(R.id.buttonMiddle);
                            if (configuration == null) {
                                remove.setVisibility(View.GONE);
                            } else {
                                final WifiConfiguration configuration1 = configuration;
                                final Dialog dialog3 = dialog;
                                remove.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Removes the saved network, starts a rescan so the row
                                        // updates, and then sends message 5 to end any attempt
                                        // tracked for this SSID.
                                        wifiManager.removeNetwork(configuration1.networkId);
                                        buttonScan.performClick();
                                        dialog3.dismiss();

                                        Message msg = obtainMessage();
                                        msg.what = WifiEventHandler.this.SCAN_FINISH + 4;
                                        msg.obj = AccessPoint.convertToQuotedString(dialogSSID);
                                        sendMessage(msg);
                                    }
                                });
                            }
                        }

                    }

                    break;
                }
                // Sent when the supplicant reaches COMPLETED, or by Cancel or remove in the
                // connection dialog. The SSID goes through reverseQuotedString before it is
                // compared with latestSSID.
                case SCAN_FINISH + 4: { //connection attempt finished or cancelled
                    tag = progress.getTag(R.id.scan_progress);
                    if (tag != null
                            && (boolean)tag == false) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    // The message object has to be a String, because the SSID is cast and unquoted
                    // before the comparison.
                    String ssid = AccessPoint.reverseQuotedString((String)msg.obj);
                    if (ssid.equals(latestSSID)) {
                        removeMessages(WIFI_DISABLED);
                        clearRecord();
                    }
                    break;
                }
                // Sent by the state receiver when the supplicant reports ERROR_AUTHENTICATING. The
                // spinner is hidden for any SSID, but the alert opens only for the tracked
                // attempt.
                case SCAN_FINISH + 3: { //|authentication problem|
                    String ssid = AccessPoint.reverseQuotedString((String)msg.obj);
                    tag = progress.getTag(R.id.scan_progress);
                    if (tag != null
                            && (boolean)tag == false) {
                        progress.setVisibility(View.INVISIBLE);
                    }

                    if (latestSSID != null
                            && ssid.equals(latestSSID)) {
                        // At most one dismissed alert per attempt: after Dismiss sets
                        // authAlertShown, later errors for the same SSID only hide the spinner.
                        if (!authAlertShown) {
                            // The timeout is removed so that WIFI_DISABLED cannot clear latestSSID
                            // while the alert is open. The attempt stays tracked until Dismiss,
                            // message 5 or a switch-off.
                            removeMessages(WIFI_DISABLED);

                            final Dialog dialog = onCreateDialog(null);

                            // Not cancelable, so back and outside touches cannot close it. Only
                            // the Dismiss button does.
                            dialog.setCancelable(false);
                            dialog.show();
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // Returning true consumes every touch on the decor view. Only
                            // ACTION_DOWN calls setScreenOFFTimer on screenKeeper, and only when
                            // it is non-null.
                            dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                        if (screenKeeper != null) {
                                            screenKeeper.setScreenOFFTimer(DcWifiManager.this);
                                        }
                                    }
                                    return true;
                                }
                            });

                            final View view = getLayoutInflater().inflate(R.layout.wifi_authentication_problem, null);
                            ((TextView) view.findViewById(R.id.ssid)).setText(ssid);
                            dialog.setContentView(view);
                            final Button dismissButton = (Button) view.findViewById(R.id.dismiss);
                            dismissButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // latestSSID is checked again because another attempt may have
                                    // started while the alert was open. In that case the new
                                    // attempt's flag is left alone.
                                    if (ssid.equals(latestSSID)) {
                                        authAlertShown = true;
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so Wi-Fi, supplicant and connectivity
     * changes are handled only while the screen is visible. Connectivity broadcasts match none of
     * the branches below.
     */
    private class WifiStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg;
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                // With the switch on and Wi-Fi not going off, only the transition to ENABLED is
                // handled: it scans now and starts the 10 s loop (message 2).
                if (wifiSwitch.isChecked()
                        && extra != WifiManager.WIFI_STATE_DISABLING
                        && extra != WifiManager.WIFI_STATE_DISABLED) {
                    if (extra == WifiManager.WIFI_STATE_ENABLED) {
                        buttonScan.performClick();
                        //start periodic scanning
                        msg = wifiEventHandler.obtainMessage();
                        msg.what = 2;
                        wifiEventHandler.sendMessageDelayed(msg, ON_ACTIVE_PERIOD_SCAN_TIME);
                    }
                } else { //if wifi is disabled.
                    // While the switch is off, or once Wi-Fi goes off, every state change resets
                    // the screen: handler messages are dropped (scan loop, connect timeout), and
                    // an empty SCAN_FINISH clears the list and sets the count to 0.
                    if (extra == WifiManager.WIFI_STATE_DISABLING
                            || extra == WifiManager.WIFI_STATE_DISABLED) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    // The empty list below is sent after this call, so it is not removed along
                    // with the other messages and still clears the adapter.
                    wifiEventHandler.removeCallbacksAndMessages(null);
                    wifiSwitch.setChecked(false);
                    msg = wifiEventHandler.obtainMessage();
                    msg.what = wifiEventHandler.SCAN_FINISH;
                    List<AccessPoint> accessPoints = new ArrayList<>();
                    msg.obj = accessPoints;
                    wifiEventHandler.sendMessage(msg);
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Any supplicant error first disconnects. Only ERROR_AUTHENTICATING is passed on,
                // as message 4, carrying the SSID from the current connection info.
                if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                    wifiManager.disconnect();
                    int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);

                    if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                        msg = wifiEventHandler.obtainMessage();
                        msg.what = wifiEventHandler.SCAN_FINISH + 3;
                        msg.obj = wifiInfo.getSSID();
                        wifiEventHandler.sendMessage(msg);
                    }
                } else if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) { //connected
                    // Reaching COMPLETED ends the tracked attempt through message 5 when the
                    // connected SSID matches latestSSID.
                    msg = wifiEventHandler.obtainMessage();
                    msg.what = wifiEventHandler.SCAN_FINISH + 4;
                    msg.obj = wifiInfo.getSSID();
                    wifiEventHandler.sendMessage(msg);
                }

                //state changed will also change the state of the list
                scanResultAdapter.setIntent(intent);
                // Every supplicant change redraws all rows. The stored intent lets the connected
                // row show the authentication error or the live supplicant state.
                scanResultAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * params[0] must be the scan results and params[1] the saved configurations, both as raw
     * Lists. The result keeps the strongest access point of each SSID, followed by saved networks
     * that were not seen in the scan.
     */
    private class WifiScanResultsFilter extends AsyncTask<List, Void, List<AccessPoint>> {
        /**
         * Records each SSID that has been handled, without quotes, so a later scan entry or saved
         * network with the same name is skipped.
         */
        private Hashtable<String, Boolean> filteringTable = new Hashtable<>();

        @Override
        protected List<AccessPoint> doInBackground(List... params) {
            List<ScanResult> scanResults = params[0];
            List<WifiConfiguration>  configurations = params[1];
            // A null list of saved networks is treated as empty, so only scanned access points are
            // listed.
            if (configurations == null) {
                configurations = new ArrayList<>();
            }
            List<AccessPoint> accessPointList = new ArrayList<>();

            // With null scan results, the saved networks are skipped as well, because their loop
            // is inside this check, and the task returns an empty list.
            if (scanResults != null) {
                // compareSignalLevel with the arguments swapped sorts strongest first, so the
                // first entry kept for each SSID is the strongest one.
                Collections.sort(scanResults, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult o1, ScanResult o2) {
                        return WifiManager.compareSignalLevel(o2.level, o1.level);
                    }
                });

                int index = 0;
                filteringTable.clear();

                // Only a COMPLETED connection gives connectedSSID a value. Quotes from getSSID are
                // stripped so it compares with raw scan SSIDs.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String connectedSSID = "";
                if (wifiInfo != null && SupplicantState.COMPLETED == wifiInfo.getSupplicantState()) {
                    connectedSSID = wifiInfo.getSSID().trim().replaceAll("\"", "");
                }
                // The index goes up only when an entry stays. After a remove, the next entry has
                // shifted into the same index, so continue skips the increment.
                while (index < scanResults.size()) {
                    try {
                        if (connectedSSID.equals(scanResults.get(index).SSID.trim())
                                && !wifiInfo.getBSSID().trim().equals(scanResults.get(index).BSSID.trim())) {
                            // Drops other BSSIDs that share the connected SSID, so the connected
                            // access point fills that SSID's row. Example: entries A at -50 and A
                            // at -70 with the device on the -70 BSSID: -50 is removed, and -70
                            // becomes the first A and is kept.
                            scanResults.remove(index);
                            continue;
                        } else if (scanResults.get(index).capabilities.contains("[IBSS]")  || TextUtils.isEmpty(scanResults.get(index).SSID)) {
                            // Ad-hoc ([IBSS]) entries and entries with an empty SSID are removed
                            // before any SSID is recorded.
                            scanResults.remove(index);
                            continue;
                        } else if (!filteringTable.containsKey(scanResults.get(index).SSID)) {
                            // The SSID is recorded even when the security check below leaves the
                            // entry out, so a saved network with that name is not added later
                            // either.
                            filteringTable.put(scanResults.get(index).SSID, true);
                            AccessPoint accessPoint = new AccessPoint(scanResults.get(index));
                            if (accessPoint.security != 3) {
                                accessPointList.add(accessPoint);
                            }
                        } else {
                            // A later, weaker entry for an SSID already recorded is removed.
                            // Example: A -50, B -60, A -70 gives the rows A (-50) and B.
                            scanResults.remove(index);
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An exception on one entry is printed and that entry is passed over without
                    // being listed, and the loop moves on.
                    index++;
                }

                //for the convenience, history accessPoints can be shown in the list
                if (configurations.size() > 0) {
                    // Saved networks are ordered by quoted SSID. The comparator never returns 0,
                    // which matters only when SSIDs are equal, and those are filtered out below
                    // anyway.
                    Collections.sort(configurations, new Comparator<WifiConfiguration>() {
                        @Override
                        public int compare(WifiConfiguration o1, WifiConfiguration o2) {
                            if (o1.SSID.compareTo(o2.SSID) > 0) {
                                return 1;
                            }
                            return -1;
                        }
                    });

                    // Each saved network whose unquoted SSID was not seen in the scan is added
                    // after all scanned rows.
                    int x = 0;
                    for (; x < configurations.size(); x++) {
                        WifiConfiguration configuration = configurations.get(x);
                        // Saved SSIDs are quoted, so quotes are stripped before the lookup against
                        // scanned SSIDs, and the stripped SSID is what is recorded.
                        if (!filteringTable.containsKey(configurations.get(x).SSID.replaceAll("\"", ""))) {
                            filteringTable.put(configurations.get(x).SSID.replaceAll("\"", ""), true);
                            AccessPoint accessPoint = new AccessPoint(configurations.get(x));
                            if (accessPoint.security != 3) {
                                accessPointList.add(accessPoint);
                            }
                        }
                    }
                }
            }

            // Entries whose security field is 3 are never in the returned list, whether they come
            // from the scan or from the saved networks.
            return accessPointList;
        }


        @Override
        protected void onPostExecute(List<AccessPoint> accessPointList) {
            super.onPostExecute(accessPointList);
            // Runs on the main thread once filtering ends, and wakes the scan thread waiting on
            // lockScanCondition.
            lockScan.lock();
            lockScanCondition.signalAll();
            lockScan.unlock();

            // If the switch was turned off during filtering, the result is dropped, so the list
            // that the switch-off cleared is not filled again.
            if (wifiSwitch.isChecked()) {
                Message msg = wifiEventHandler.obtainMessage();
                msg.what = wifiEventHandler.SCAN_FINISH;
                msg.obj = accessPointList;
                // SCAN_FINISH is posted 500 ms late, which leaves the list and spinner unchanged
                // for another half second.
                wifiEventHandler.sendMessageDelayed(msg, 500);
            }

        }
    }

    /**
     * Turns every scan broadcast into a filter task, whether the scan came from this screen, from
     * a loop or from the system.
     */
    private class WiFiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Reads the results and saved networks on the main thread. Only the sorting and
                // filtering run in the background task.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                // No task starts while the switch is off, so scan threads still waiting are woken
                // only by the switch-off signal or by their 20 s timeout.
                if (wifiSwitch.isChecked()) {
                    WifiScanResultsFilter wifiScanResultsFilter = new WifiScanResultsFilter();
                    wifiScanResultsFilter.execute(scanResults, configurations);
                }
            }
        }
    }

    private class ScanResultAdapter extends
            RecyclerView.Adapter<ScanResultAdapter.ViewHolder> {
        /**
         * Replaced as a whole on each SCAN_FINISH, never changed in place. Null before the first
         * scan, which makes the item count 0.
         */
        private List<AccessPoint> accessPointList;
        /**
         * One builder shared by all bindings, cleared before each use. That works because binding
         * runs on the main thread.
         */
        private StringBuilder information = new StringBuilder();
        /**
         * The last supplicant broadcast, set by the state receiver and reset to null by
         * SCAN_FINISH. It decides how setMessage works out the row status.
         */
        private Intent intent = null;
        /**
         * The position of the row last drawn as COMPLETED. -1 until a connected row is bound.
         */
        private int connectionPoint = -1;

        @Override
        public ScanResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scan_result_item, parent, false);
            ScanResultAdapter.ViewHolder viewHolder = new ScanResultAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ScanResultAdapter.ViewHolder holder, int position) {
            // The row's AccessPoint has to be stored before setMessage, which reads it for the
            // SSID, BSSID, security and signal.
            if (accessPointList != null
                    && position < accessPointList.size()) {
                AccessPoint scanResultItem = accessPointList.get(position);
                holder.initScanResult(scanResultItem);

                information.delete(0, information.length());

                // wifi_status is a format pattern filled by setMessage with the SSID, security
                // text, signal and status, in that order.
                information.append(getString(R.string.wifi_status));
                holder.setMessage(information.toString(), intent, position);
                holder.initItemClickEvent();
            } else {
                holder.clearMessage();
                holder.removeItemClickEvent();
            }
        }

        /**
         * Called on the main thread from the state receiver and from SCAN_FINISH, each followed by
         * notifyDataSetChanged.
         */
        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        @Override
        public int getItemCount() {
            int arraySize = 0;
            if (accessPointList != null) {
                arraySize = accessPointList.size();
            }
            return arraySize;
        }

        /**
         * Holds the row's AccessPoint, so the click listener posts whichever access point was
         * bound last.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder {
            private TextView apMessage;
            private AccessPoint accessPoint;

            protected ViewHolder(View itemView) {
                super(itemView);
                this.apMessage = (TextView) itemView.findViewById(R.id.ap_message);

            }

            /**
             * Only the row whose BSSID equals the current connection's BSSID gets a status other
             * than disconnected. Every other row keeps the disconnected text in white.
             */
            protected void setMessage(String messagPattern, Intent recordedIntent, int position) {
                apMessage.setTextColor(Color.WHITE);
                String status = getString(R.string.wifi_status_disconnected);
                WifiInfo conn = wifiManager.getConnectionInfo();
                // With a supplicant intent stored, the error extra wins: ERROR_AUTHENTICATING
                // shows the authentication error, any other error code leaves the row as
                // disconnected, and no error shows the live supplicant state.
                if (recordedIntent != null) {
                    if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(recordedIntent.getAction())
                            && conn != null //the same ap?
                            && accessPoint.bssid != null
                            && accessPoint.bssid.equals(conn.getBSSID())) {
                        if (recordedIntent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                            int errorCode = recordedIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                            if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                                status = getString(R.string.wifi_status_authentication_error);
                            }
                        } else {
                            // COMPLETED and ASSOCIATED both read as connected, but only COMPLETED
                            // turns the text yellow and records connectionPoint.
                            status = getConnectionStatus(conn.getSupplicantState());

                            if (conn.getSupplicantState() == SupplicantState.COMPLETED) {
                                connectionPoint = position;
                                apMessage.setTextColor(Color.YELLOW);
                            }
                        }
                    }
                } else if (conn != null
                        && accessPoint.bssid != null
                        && accessPoint.bssid.equals(conn.getBSSID())) {
                    // Without a stored intent, the row status comes straight from the current
                    // connection's supplicant state.
                    status = getConnectionStatus(conn.getSupplicantState());

                    if (conn.getSupplicantState() == SupplicantState.COMPLETED) {
                        connectionPoint = position;
                        apMessage.setTextColor(Color.YELLOW);
                    }
                }

                // Integer.MAX_VALUE in mRssi marks a row with no signal reading, and those rows
                // show the out-of-range text.
                String signal = getString(R.string.wifi_out_range);

                if (Integer.MAX_VALUE != accessPoint.mRssi) {
                    // calculateSignalLevel with 10 levels returns 0 to 9, so the strongest signal
                    // shows as "9/10" and the weakest as "0/10".
                    signal = WifiManager.calculateSignalLevel(accessPoint.mRssi, 10) + "/10";
                }

                apMessage.setText(String.format(messagPattern, accessPoint.ssid, accessPoint.getSecurityString(getApplicationContext(), false), signal, status));
            }

            protected void initScanResult(AccessPoint scanResult) {
                this.accessPoint = scanResult;
            }

            /**
             * The click runs nothing here. It posts message 3, so the handler decides on the main
             * thread whether a dialog may open.
             */
            protected void initItemClickEvent() {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AccessPoint tmp = accessPoint;

                        Message msg = wifiEventHandler.obtainMessage();
                        msg.what = 3;
                        msg.obj = tmp;
                        wifiEventHandler.sendMessage(msg);
                    }
                });
            }

            protected void clearMessage() {
                apMessage.setText("");
            }

            /**
             * Used for positions past the end of the list, so a stale row neither shows old text
             * nor posts a click.
             */
            protected void removeItemClickEvent() {
                apMessage.setText("");
                itemView.setOnClickListener(null);
            }

        }

        public void setAccessPointList(List<AccessPoint> accessPointList) {
            this.accessPointList = accessPointList;
        }

        public List<AccessPoint> getAccessPointList() {
            return accessPointList;
        }
    }

    /**
     * Starts a connection on a worker thread. Failures come back as WIFI_DISABLED plus a toast on
     * the main thread, while success is seen only through the supplicant broadcasts.
     */
    public void connectToWiFi(final String ssid, final String bssid, final String password, final WifiUtility.SecurityMode mode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!wifiManager.isWifiEnabled()) return;

                // Only the first saved network with the same quoted SSID is removed before the new
                // one is added, so stale credentials for that name are replaced.
                if (wifiManager.getConfiguredNetworks().size() > 0) {
                    List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                    for (WifiConfiguration network : networks) {
                        if (AccessPoint.convertToQuotedString(ssid).equals(network.SSID)) {
                            wifiManager.removeNetwork(network.networkId);
                            break;
                        }
                    }
                }

                WifiConfiguration cfg = new WifiConfiguration();
                cfg.allowedAuthAlgorithms.clear();
                cfg.allowedGroupCiphers.clear();
                cfg.allowedKeyManagement.clear();
                cfg.allowedPairwiseCiphers.clear();
                cfg.allowedProtocols.clear();

                cfg.SSID = AccessPoint.convertToQuotedString(ssid);
                // Sets the BSSID when one is given, so the configuration targets the clicked
                // access point and not just any access point with that SSID.
                if (bssid != null) {
                    cfg.BSSID = bssid;
                }

                if (mode != null) {
                    String passwd = password;
                    if (mode == WifiUtility.SecurityMode.WEP) {
                        cfg.hiddenSSID = true;
                        cfg.priority = 40;
                        cfg.wepTxKeyIndex = 0;
                        // The WEP key is stored as typed, without convertToQuotedString, unlike
                        // the add dialog, which quotes it.
                        cfg.wepKeys[0] = passwd;
                        cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    } else if (mode == WifiUtility.SecurityMode.WPA2) {
                        // The PSK is stored after AccessPoint.convertToQuotedString, the same as
                        // in the add dialog.
                        passwd = AccessPoint.convertToQuotedString(password);
                        cfg.preSharedKey = passwd;
                        cfg.hiddenSSID = true;
                        cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                        cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        cfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    }
                } else {
                    // mode null means an open network: no key management and no pairwise cipher.
                    cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    cfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                final int mNetworkID = wifiManager.addNetwork(cfg);
                // -1 means the framework refused the configuration. WIFI_DISABLED then hides the
                // connection spinner and clears latestSSID right away, before the 20 s timeout.
                if (mNetworkID == -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = wifiEventHandler.obtainMessage();
                            msg.what = wifiEventHandler.WIFI_DISABLED;
                            wifiEventHandler.sendMessage(msg);
                            Toast.makeText(DcWifiManager.this, getString(R.string.wifi_connect_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                boolean locked = false;
                try {
                    // tryLock returns at once. enableNetwork runs whether or not the lock was
                    // taken, and the finally block unlocks only when it was.
                    locked = lockConnect.tryLock();
                    // Passing true for disableOthers asks the framework to enable this network and
                    // disable the other saved networks.
                    boolean result = wifiManager.enableNetwork(mNetworkID, true);
                    if (!result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = wifiEventHandler.obtainMessage();
                                msg.what = wifiEventHandler.WIFI_DISABLED;
                                wifiEventHandler.sendMessage(msg);
                                Toast.makeText(DcWifiManager.this, getString(R.string.wifi_connect_failed), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // reconnect follows only a successful enableNetwork. A false result takes
                        // the same failure path as a refused addNetwork.
                        wifiManager.reconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (locked) {
                        lockConnect.unlock();
                    }
                }
            }
        }).start();
    }

    /**
     * Disconnects and forgets the network currently in use, on a worker thread. Does nothing when
     * Wi-Fi is off or the supplicant is not COMPLETED.
     */
    public void disconnectWiFi(final WifiManager wifiManager) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        // The id is read before disconnect, because the connection info may no
                        // longer name the network afterwards.
                        int networkId = wifiManager.getConnectionInfo().getNetworkId();
                        boolean result = wifiManager.disconnect();
                        if (!result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DcWifiManager.this, getString(R.string.wifi_disconnect_failed), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // Only after a successful disconnect is the network removed and the
                            // configuration saved, so a failed disconnect keeps the network saved.
                            wifiManager.removeNetwork(networkId);
                            wifiManager.saveConfiguration();
                        }
                    }
                }

                // Runs on every path, even when nothing was disconnected. It wakes one thread, if
                // any, that is waiting on this activity's monitor.
                synchronized (DcWifiManager.this) {
                    DcWifiManager.this.notify();
                }
            }
        }).start();
    }

    /**
     * Maps a supplicant state to its display string. Any state not listed keeps the unknown text.
     */
    private String getConnectionStatus(SupplicantState supplicantState) {
        String status = getString(R.string.wifi_supplicant_state_unknown);

        switch (supplicantState) {
            case DORMANT:
                status = getString(R.string.wifi_supplicant_state_dormant);
                break;
            case INACTIVE:
                status = getString(R.string.wifi_supplicant_state_inactive);
                break;
            case INTERFACE_DISABLED:
                status = getString(R.string.wifi_supplicant_state_interface_disabled);
                break;
            case INVALID:
                status = getString(R.string.wifi_supplicant_state_invalid);
                break;
            case UNINITIALIZED:
                status = getString(R.string.wifi_supplicant_state_uninitialized);
                break;
            case AUTHENTICATING:
                status = getString(R.string.wifi_supplicant_state_authenticating);
                break;
            case ASSOCIATED:
            // ASSOCIATED already reads as connected, although setMessage turns a row yellow only
            // at COMPLETED.
            case COMPLETED:
                status = getString(R.string.wifi_supplicant_state_connected);
                break;
            case DISCONNECTED:
                status = getString(R.string.wifi_supplicant_state_disconnected);
                break;
            case ASSOCIATING:
            case GROUP_HANDSHAKE:
            case FOUR_WAY_HANDSHAKE:
                status = getString(R.string.wifi_supplicant_state_connecting);
                break;
            case SCANNING:
                status = getString(R.string.wifi_supplicant_state_scanning);
                break;
            default:
                break;
        }

        return status;
    }

    /**
     * Missing permissions are gathered and requested together in one call, since only one
     * request can be pending at a time.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestWiFiPermissions() {
        List<String> missing = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!missing.isEmpty()) {
            // Request code 0. The request runs asynchronously, so onCreate carries on registering
            // receivers before the user answers.
            requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    /**
     * Alarm callbacks from alarmAgent. Each branch moves its UI work to the main thread with
     * runOnUiThread.
     */
    @Override
    public void onReceive(final int equId, final int ioaNumber, final byte[] data) {
        // Only the current activity reacts, so a stopped screen that is still registered until
        // onDestroy shows no alarm dialogs.
        if (DcWifiManager.this != currentActivity)
            return;
        switch (equId) {
            case 6:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerMessageCharger(ioaNumber);
                    }
                });
                break;
            case 10:
                // Reads data[1] directly, so for this equId the payload needs at least 2 bytes.
                if (data[1] == (byte) 0x01) {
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
                // Only ioaNumber 1 is handled here. The first 4 data bytes go to
                // alarmMessageCharger with slots 1 to 4, so the payload needs at least 4 bytes.
                if (ioaNumber == 1) {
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
                if (data[0] == (byte) 0x05) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generatorWarningCharger();
                            bcmAgent.sendOEAlarmNotification(14, data);
                        }
                    });
                }
                break;
            case 31:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bits of notificationStatus[1] decide which dialogs stay. Bit 0 clear
                        // (value 1) removes the water heater fault dialog, and bit 3 clear (value
                        // 8) removes the generator warning dialog.
                        byte[] notificationStatus = bcmAgent.getNotificationData();

                        opcMessageCharger();
                        // remove takes the dialog out of the shared map before dismissing it, so
                        // each dialog is dismissed once even if this status repeats.
                        if ((notificationStatus[1] & 1) == 0) {
                            String key = getString(R.string.water_heater_fault_dialog);
                            Dialog removeDialog;
                            if ((removeDialog = AlarmAgent.getDialogHashMap().remove(key)) != null) {
                                removeDialog.dismiss();
                            }
                        }

                        if ((notificationStatus[1] & 8) == 0) {
                            String key = getString(R.string.generator_warning_dialog);
                            Dialog removeDialog;
                            if ((removeDialog = AlarmAgent.getDialogHashMap().remove(key)) != null) {
                                removeDialog.dismiss();
                            }
                        }

                        clockBatteryMessageCharger();

                        // When the travel lock is engaged, redirects to the home screen, but the
                        // remaining message chargers below still run.
                        if (bcmAgent.isTravelLockAndEngaged()) {
                            WorkflowAgent.redirectToActivity(DcWifiManager.this, "ID_DC_HOME");
                        }
                        autoGenMessageCharger();

                        checkGenMessageCharger();
                        generatorFaultFirstCodeMessageCharger();
                        generatorFaultSecondCodeMessageCharger();
                    }
                });
                break;
        }
    }

    @Override
    public void noticeScheduleOn() {
        // Same guard as onReceive: only the current activity shows the schedule message.
        if (DcWifiManager.this != currentActivity)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hvacScheduleOnMessageCharger();
            }
        });
    }
}
