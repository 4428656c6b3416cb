/*
 * Keeps the DC's cloud session. The stored account logs in through DeviceServiceImpl; after that,
 * statuses passed to write are published as IoV events, and cloud commands arrive through
 * processSysCommand and go to DCCenter. Login, logout and publishing are queued on one worker
 * thread, so they run in call order, and mService, which is set only while logged in, is read once
 * per task. A daemon timer reads the OTA index every six hours and reports it to the OTAListener.
 * downloadOTAFile then fetches a file on the caller's thread, resuming from the length and version
 * kept in SharedPreferences.
 */
package com.elsalia.dc;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.elsalia.common.CloudNotification;
import com.elsalia.common.Equip;
import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.iot.device.CommandDispatcher;
import com.elsalia.iot.device.CommandListener;
import com.elsalia.iot.service.impl.DeviceServiceImpl;
import com.elsalia.iot.util.CommonUtil;
import com.elsalia.iot.vo.CustomerVo;
import com.elsalia.iot.vo.DeviceVo;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The DC's cloud client: logs in through the iot library, syncs its floor plan, publishes status as
 * IoV events, hands cloud commands to DCCenter and downloads OTA files.
 *
 * OTA_INDEX serves a JSON array, one entry per update:
 * [{"type":"DC OS","version":"2.1.05","url":"https://host/ncspdcos.zip"}, ...]
 * where type is "DC OS", "DC APP" or "BCM FW".
 */
public class CloudDevice implements CommandListener {

    private static final String TAG = "CloudDevice";

    /** REST base URL of the cloud, ending in "/" (floor plan "hostUrl"). */
    public static String HOSTURL;
    /** URL of the OTA index (floor plan "otaUrl"). */
    public static String OTA_INDEX;

    /**
     * Name of the SharedPreferences file, and the keys of the stored account and password.
     */
    private static final String PREFERENCE = "CloudDevice";
    private static final String ACCOUNT = "CloudAccount";
    private static final String PASSWORD = "CloudPassword";
    /** Suffix of the key that keeps the bytes downloaded so far, e.g. "DC OS_OTA_LENGTH". */
    private static final String OTA_LENGTH = "_OTA_LENGTH";
    /** Suffix of the key that keeps the version whose bytes are kept under OTA_LENGTH. */
    private static final String OTA_VERSION = "_OTA_VERSION";
    /**
     * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
     */
    private static final long OTA_CHECK_PERIOD = 6 * 60 * 60 * 1000L;

    private Context mContext;
    /** Login, logout and publishing run here in order. */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Non-null only between a successful login and the next logout. Readers copy it into a local
     * because the worker may clear it at any time.
     */
    private volatile DeviceServiceImpl mService;
    /**
     * State reported while there is no session: "Disconnected", "Connecting", "Login failed" or
     * the cloud's ResponseStatus text.
     */
    private volatile String mLoginState = "Disconnected";
    /**
     * Last BCM version seen by write, sent with the next login.
     */
    private volatile String mBcmVersion = "";

    private volatile OTAListener mOTAListener;
    /**
     * Created once under the lock on this, by setOTAListener.
     */
    private Timer mOTATimer;
    /** Type to {version, url} of the last OTA index read. */
    private final Map<String, String[]> mOTAIndex = new HashMap<String, String[]>();
    private boolean mAutoDownload;

    public CloudDevice(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    public String getAccount() {
        return getPreferences().getString(ACCOUNT, "");
    }

    public String getPassword() {
        return getPreferences().getString(PASSWORD, "");
    }

    public void setAccount(String account) {
        // commit writes synchronously, so the value is stored when this returns and the next login
        // reads it.
        getPreferences().edit().putString(ACCOUNT, account).commit();
    }

    public void setPassword(String password) {
        getPreferences().edit().putString(PASSWORD, password).commit();
    }

    /** Logs in with the stored account on the worker thread. */
    public void start() {
        // Queued behind any pending stop or publish, so a login never overlaps a logout.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                login();
            }
        });
    }

    public void stop() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                logout();
                // logout leaves the state alone, so it is reset here.
                mLoginState = "Disconnected";
            }
        });
    }

    public String getloginState() {
        DeviceServiceImpl service = mService;
        if (service != null) {
            // While logged in, the service's live connection state wins over the recorded text.
            return service.isConnected() ? "Connected" : "Disconnected";
        }
        return mLoginState;
    }

    private void login() {
        // A repeated start first ends the old session, so the listener is never registered twice.
        logout();
        mLoginState = "Connecting";

        CustomerVo customer = new CustomerVo();
        customer.setMail(getAccount());
        customer.setPassword(getPassword());

        DeviceVo device = new DeviceVo();
        device.setCustomer(customer);
        device.setDCID(getMacAddress());
        // Strips all whitespace and everything from "release" or "Release" on; for example, "DC
        // 2.1.05 release-user" becomes "DC2.1.05".
        device.setDCVersion(Build.DISPLAY.replaceAll("\\s*", "").replaceAll("[Rr]elease.*", ""));
        try {
            device.setAppVersion(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // Login goes on without the app version.
            Log.e(TAG, "app version", e);
        }
        // This stays "" until a BCM info status has passed through write.
        device.setBCMVersion(mBcmVersion);

        try {
            DeviceServiceImpl service = new DeviceServiceImpl();
            String response = service.login(HOSTURL, device);
            if (response == null) {
                mLoginState = "Login failed";
                return;
            }
            JsonObject reply = JsonParser.parseString(response).getAsJsonObject();
            // Only ResponseCode "0121" opens the session; any other code records the cloud's
            // ResponseStatus as the state.
            if ("0121".equals(CommonUtil.verifyObjValue(reply, "ResponseCode"))) {
                // The listener is added before mService is published, so commands can arrive as
                // soon as publishing starts.
                CommandDispatcher.addCommandListener(this);
                mService = service;
                // The cloud gives the account's apps this DC's floor plan and its GUID.
                Log.i(TAG, service.syncFloorPlan(CommonUtil.readFile(
                        new File(mContext.getFilesDir(), "floorplan/NCSP3FP.json").getPath())));
            } else {
                mLoginState = CommonUtil.verifyObjValue(reply, "ResponseStatus");
            }
        } catch (Exception e) {
            Log.e(TAG, "login", e);
            mLoginState = "Login failed";
        }
    }

    private void logout() {
        DeviceServiceImpl service = mService;
        if (service == null) {
            return;
        }
        // mService is cleared first, so publish tasks already queued find no service and drop
        // their events.
        mService = null;
        CommandDispatcher.removeCommandListener(this);
        try {
            service.logout();
        } catch (Exception e) {
            Log.e(TAG, "logout", e);
        }
    }

    /** Publishes one status to the cloud; dropped while not logged in. */
    public void write(ReceiveData receive) {
        if (receive.type == Equip.DEVICE_TYPE_INFO && receive.ioAddress == Equip.DEVICE_IO_TYPE_BCM
                && receive.data != null) {
            // The BCM info status carries the version as text bytes.
            mBcmVersion = new String(receive.data);
        }
        // msgId 0 means the event has an empty "msg" array.
        publish(receive, 0);
    }

    /** Chassis battery (ioAddress 1) is low. */
    public void sendLowVoltageNotification() {
        sendVoltageNotification(1, CloudNotification.LOW_CHASSIS_BATTERY_VOLTAGE);
    }

    /** House battery (ioAddress 2) is low. */
    public void sendLowVoltageNotification2() {
        sendVoltageNotification(2, CloudNotification.LOW_HOUSE_BATTERY_VOLTAGE);
    }

    private void sendVoltageNotification(int ioAddress, int code) {
        ReceiveData receive = new ReceiveData();
        receive.type = Equip.DEVICE_TYPE_VOLTAGE;
        // Only type and ioAddress are set; the other fields keep ReceiveData's defaults.
        receive.ioAddress = (short) ioAddress;
        publish(receive, code);
    }

    private void publish(ReceiveData receive, int msgId) {
        // This early check skips building JSON while logged out. The task checks again because a
        // logout may run before it does.
        if (mService == null) {
            return;
        }
        // The JSON is built now, on the caller's thread, from the values the status has at call
        // time.
        final String event = toEvent(receive, msgId);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                DeviceServiceImpl service = mService;
                if (service == null) {
                    return;
                }
                try {
                    service.fireIoVEvents(event);
                } catch (Exception e) {
                    Log.e(TAG, "publish", e);
                }
            }
        });
    }

    /**
     * The IoV event: {"receive":[{"type","eqaddress","ioaddress","result","data","msg":[{"id"}]}]},
     * numbers in decimal and data in hex.
     */
    private static String toEvent(ReceiveData receive, int msgId) {
        JsonObject item = new JsonObject();
        item.addProperty("type", String.valueOf(receive.getType()));
        item.addProperty("eqaddress", String.valueOf(receive.getHostAddress()));
        item.addProperty("ioaddress", String.valueOf(receive.getIOAddress()));
        item.addProperty("result", receive.getResult());
        item.addProperty("data", receive.getData());
        JsonArray msg = new JsonArray();
        // A nonzero msgId, such as a low-voltage code, adds one {"id": code} entry.
        if (msgId != 0) {
            JsonObject id = new JsonObject();
            id.addProperty("id", String.valueOf(msgId));
            msg.add(id);
        }
        item.add("msg", msg);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject event = new JsonObject();
        event.add("receive", items);
        return event.toString();
    }

    /**
     * A cloud command: {"cmd":[{"type","eqaddress","ioaddress","opeator","data"}]} goes to the
     * equipment as the cloud client; a password update confirmation (no "cmd") stores the new
     * password when it succeeded.
     */
    @Override
    public void processSysCommand(String command) {
        try {
            JsonObject json = JsonParser.parseString(command).getAsJsonObject();
            if (!json.has("cmd")) {
                // ResponseCode "0000" means the password change succeeded; the new password is
                // stored so the next login uses it.
                if ("0000".equals(CommonUtil.verifyObjValue(json, "ResponseCode"))) {
                    setPassword(CommonUtil.verifyObjValue(json, "newpassword"));
                }
                return;
            }
            Ncsp3NewCommand cmds = new Gson().fromJson(json, Ncsp3NewCommand.class);
            DCCenter dcCenter = DCCenter.getInstance();
            for (int i = 0; i < cmds.getItemCount(); i++) {
                Ncsp3NewCommand.Cmd cmd = cmds.getItem(i);
                SendData send = new SendData();
                // Fields are decimal strings, and the casts keep the low bits; for example,
                // operator "300" becomes (byte) 44. A non-numeric field throws
                // NumberFormatException, which is caught below, after the earlier items have
                // already been sent.
                send.type = (short) Integer.parseInt(cmd.getType());
                send.hostAddress = (short) Integer.parseInt(cmd.getHostAddress());
                send.ioAddress = (short) Integer.parseInt(cmd.getIOAddress());
                send.operate = (byte) Integer.parseInt(cmd.getOpeator());
                send.data = hexToBytes(cmd.getData());
                // Sent as DC_CLIENT_CLOUD, so ClientControl.writeWithOut does not echo the
                // resulting status back to the cloud.
                dcCenter.write(send, DCCenter.DC_CLIENT_CLOUD);
            }
        } catch (RuntimeException e) {
            // a bad command must not break the MQTT callback
            Log.e(TAG, "command " + command, e);
        }
    }

    /**
     * Two hex digits make one byte: "0A1F" gives {0x0A, 0x1F}. With an odd length the last digit
     * is ignored, so "ABC" gives {0xAB}. A null or empty string gives null.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** Sets the listener and starts the periodic OTA index check. */
    public void setOTAListener(OTAListener listener) {
        mOTAListener = listener;
        synchronized (this) {
            // Later calls only replace the listener, so there is never a second timer. The first
            // check runs at once on the timer's daemon thread.
            if (mOTATimer == null) {
                mOTATimer = new Timer("OTA index", true);
                mOTATimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkOTA();
                    }
                }, 0, OTA_CHECK_PERIOD);
            }
        }
    }

    /** One-touch mode; the UI itself starts the downloads then. */
    public void setAutoDownload(boolean auto) {
        mAutoDownload = auto;
    }

    /**
     * Reports every type in the index with its version, without comparing it to what is installed.
     * The index is copied under its lock and the listener is called outside it.
     */
    private void checkOTA() {
        if (!readOTAIndex()) {
            return;
        }
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> versions = new ArrayList<String>();
        synchronized (mOTAIndex) {
            for (Map.Entry<String, String[]> entry : mOTAIndex.entrySet()) {
                types.add(entry.getKey());
                versions.add(entry.getValue()[0]);
            }
        }
        mOTAListener.canUpdate(types, versions);
    }

    private boolean readOTAIndex() {
        // Nothing is read until the floor plan has set the index URL.
        if (OTA_INDEX == null) {
            return false;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(OTA_INDEX).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            } finally {
                con.disconnect();
            }
            JsonArray index = JsonParser.parseString(body.toString("UTF-8")).getAsJsonArray();
            synchronized (mOTAIndex) {
                // The map is cleared only after the body parsed as an array, so a failed read
                // keeps the previous index. A type that appears twice keeps its last entry.
                mOTAIndex.clear();
                for (JsonElement element : index) {
                    JsonObject entry = element.getAsJsonObject();
                    mOTAIndex.put(CommonUtil.verifyObjValue(entry, "type"), new String[] {
                            CommonUtil.verifyObjValue(entry, "version"), CommonUtil.verifyObjValue(entry, "url") });
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "OTA index " + OTA_INDEX, e);
            return false;
        }
    }

    /**
     * Downloads the file of this type named by the OTA index into the OTA directory, resuming from
     * the length kept by writeLength. Blocks; callers run it on their own thread.
     */
    public void downloadOTAFile(String type) {
        OTAListener listener = mOTAListener;
        if (listener == null) {
            return;
        }
        String[] entry;
        synchronized (mOTAIndex) {
            entry = mOTAIndex.get(type);
        }
        // A type not yet in the index triggers one fresh read before giving up.
        if (entry == null && readOTAIndex()) {
            synchronized (mOTAIndex) {
                entry = mOTAIndex.get(type);
            }
        }
        // For example, "DC OS" is saved as "DC_OS.part".
        String fileName = type.replace(' ', '_') + ".part";
        if (entry == null) {
            // A null version tells the listener that the index has no such type.
            listener.DownloadCompeleted(type, fileName, null, false);
            return;
        }
        String version = entry[0];
        File file = new File(FileUtility.getOTAPublicDirectory(), fileName);
        int offset = getPreferences().getInt(type + OTA_LENGTH, 0);
        // Resuming needs both the kept length to equal the file's size and the kept version to
        // match. A kept length of 1,000,000 with a 900,000-byte file starts over at 0.
        if (offset != file.length() || !getPreferences().getString(type + OTA_VERSION, "").equals(version)) {
            offset = 0;
        }
        // The version is stored before any bytes, so the lengths written next belong to it.
        getPreferences().edit().putString(type + OTA_VERSION, version).commit();
        boolean success = false;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(entry[1]).openConnection();
            if (offset > 0) {
                con.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            try {
                // A server that ignores Range answers with the whole file, so offset drops to 0
                // and the file is overwritten instead of appended to.
                if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0;
                }
                // The content length covers only what is sent. With offset 1,000,000 and a 206
                // reply of 3,000,000 bytes, total is 4,000,000. It is -1 when the length is
                // unknown.
                long total = con.getContentLength() < 0 ? -1 : offset + con.getContentLength();
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(file, offset > 0)) {
                    byte[] buffer = new byte[8192];
                    int length = offset;
                    int percent = -1;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        length += n;
                        // Progress and the kept length are written only when the whole percent
                        // changes, so each of the values 0 to 100 is reported at most once.
                        if (total > 0 && (int) (length * 100L / total) != percent) {
                            percent = (int) (length * 100L / total);
                            writeLength(type, length);
                            listener.DownloadFileProgress(type, length * 100f / total);
                        }
                    }
                    writeLength(type, length);
                    // Success requires the full length when it is known. An exception leaves
                    // success false, and the last kept length lets the next call resume.
                    success = total < 0 || length == total;
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "OTA download " + type, e);
        }
        // Called on every path after the listener check, with the outcome.
        listener.DownloadCompeleted(type, fileName, version, success);
    }

    /** Keeps the bytes of this type downloaded so far. */
    public void writeLength(String type, int length) {
        getPreferences().edit().putInt(type + OTA_LENGTH, length).commit();
    }

    /** The Bluetooth MAC address, the DC's id; "" when it can't be read. */
    public static String getMacAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = "";
        // From Android M on, the address is read through the adapter's internal service by
        // reflection; any failure is logged and gives "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Field serviceField = adapter.getClass().getDeclaredField("mService");
                serviceField.setAccessible(true);
                Object service = serviceField.get(adapter);
                if (service != null) {
                    address = (String) service.getClass().getMethod("getAddress").invoke(service);
                }
            } catch (Exception e) {
                Log.e(TAG, "mac address", e);
            }
        } else {
            address = adapter.getAddress();
        }
        return address == null ? "" : address;
    }
}
