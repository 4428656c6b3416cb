/*
 * Receives OTA callbacks through OTAListener and keeps a static map keyed by update type ("DC OS",
 * "DC APP", "BCM FW"). Each entry is an OTAInfo holding the pending version, a status byte and
 * download progress. Status, offered (notice) version and downloaded version are also committed to
 * the "CloudDevice" preferences under the type name plus a suffix, so defaultOTARecord can rebuild
 * the map after a restart. canUpdate fills the map, DownloadFileProgress and DownloadCompeleted
 * advance it, and reorganizeRecord reconciles it with the update files in the OTA directory. The
 * status codes used are 1 offered, 2 downloading, 3 downloaded, 4 installing and 16 failed. The
 * listener must be set before any callback arrives, because the callbacks call it without a null
 * check.
 */
package com.elsalia.ncspdc.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.elsalia.dc.CloudDevice;
import com.elsalia.dc.DCCenter;
import com.elsalia.dc.OTAListener;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.listener.OTAStatusOnChangeListener;
import com.elsalia.ncspdc.model.ota.OTAInfo;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.FunctionalUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks OTA download status and the downloaded update files.
 */
public class OTAAgent implements OTAListener {
    private final String TAG = "OTAAgent";
    /**
     * Name of the SharedPreferences file that holds every persisted OTA value, including the
     * one-touch flag.
     */
    public final String Tag = "CloudDevice";
    private static OTAAgent instance = null;
    private Context permanentContext;
    private OTAStatusOnChangeListener otaStatusOnChangeListener;
    private final String OTA_STATUS = "_OTA_STATUS";
    private final String OTA_NOTICE = "_OTA_NOTICE";
    private final String OTA_DOWNLOADED = "_OTA_DOWNLOADED";
    private final String OTA_ONE_TOUCH = "OTA_ONE_TOUCH";
    /**
     * Static and returned live by getOtaHashMap, so callers read the same entries that these
     * callbacks mutate.
     */
    private static ConcurrentHashMap<String, OTAInfo> otaHashMap = new ConcurrentHashMap<String, OTAInfo>();
    private static String noticeUpdateMsg = "";
    private static String noticeFileList = "";
    /**
     * In-memory flag only; the persisted one-touch setting is read and written separately through
     * getOTAOneTouch and setOTAOneTouch.
     */
    private static boolean oneTouch = false;
    private static boolean oneTouchDownloadComplete = false; //完成所有檔案的下載 可以自動安裝

    private OTAAgent(Context context) {
        permanentContext = context;
    }

    /**
     * The context from the first call is kept for all preference and resource access, and contexts
     * passed on later calls are ignored.
     */
    public static OTAAgent getInstance(Context context) {
        if (instance == null) {
            synchronized (OTAAgent.class) {
                if (instance == null) {
                    instance = new OTAAgent(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void canUpdate(ArrayList<String> aryType, ArrayList<String> aryVersion) {
        // Both lists are indexed together, so aryVersion must have at least as many elements as
        // aryType; a null list changes nothing and sends no notice.
        if ((aryType != null) && (aryVersion != null)) {
            // Clearing first drops types that are no longer offered, while their persisted status
            // is left untouched.
            otaHashMap.clear();
            for (int i = 0; i < aryType.size(); i++) {
                if (aryVersion.get(i) != null) {
                    String version = aryVersion.get(i);
                    String type = aryType.get(i);
                    String strOldDownload = getDownloadVersion(type);
                    // Only a version whose FunctionalUtility.getVersionValue exceeds that of the
                    // recorded downloaded version gets an entry; with nothing downloaded, the
                    // comparison is against "0.0.00".
                    if (FunctionalUtility.getVersionValue(version) > FunctionalUtility.getVersionValue(strOldDownload)) {
                        OTAInfo otaInfo;
                        // A type repeated in the lists reuses the same entry, so the last
                        // qualifying version for it wins.
                        if ((otaInfo = otaHashMap.get(type)) == null) {
                            otaInfo = new OTAInfo();
                            otaHashMap.put(type, otaInfo);
                        }
                        otaInfo.setVersion(aryVersion.get(i));
                        otaInfo.setStatus((byte) 1);
                        otaInfo.setDownloadProgress(0);
                        setOTAStatus(type, 1);
                        setNoticeVersion(type, version);
                    }
                }
            }
            // Sent once per call, even when no entry qualified.
            otaStatusOnChangeListener.updateNotice();
        }
    }

    @Override
    public void DownloadFileProgress(String strType, float fProgress) {
        OTAInfo otaInfo = otaHashMap.get(strType);
        if (otaInfo != null) {
            otaInfo.setDownloadProgress(fProgress);
            // Preferences are committed only on the first progress tick rather than on every
            // update, while the listener is notified on each tick.
            if (otaInfo.getStatus() != 2) {
                otaInfo.setStatus((byte) 2);
                setOTAStatus(strType, 2);
            }
            otaStatusOnChangeListener.downloadStatusOnChange((byte) 2, strType);
        }
    }

    @Override
    public synchronized void DownloadCompeleted(String strType, String filename, String version, boolean bSucceed) {
        // Callbacks for a type that is not in the map are ignored, including types cleared by a
        // later canUpdate.
        OTAInfo otaInfo = otaHashMap.get(strType);
        if (otaInfo != null) {
            String soureFileName = "";
            String adaptFileName = "";
            File docsFolder = FileUtility.getOTAPublicDirectory();
            // Only these three types have fixed file names; any other type leaves both names
            // empty.
            if (strType.equals("DC OS")) {
                soureFileName = "ncspdcos.zip";
                adaptFileName = "ncspdcos_update.zip";
            } else {
                if (strType.equals("DC APP")) {
                    soureFileName = "ncspdcap.apk";
                    adaptFileName = "ncspdcap_update.apk";
                } else {
                    if (strType.equals("BCM FW")) {
                        soureFileName = "ncspbcm.bin";
                        adaptFileName = "ncspbcm_update.bin";
                    }
                }
            }
            DCCenter dcCenter = DCCenter.getInstance();
            CloudDevice cloudDevice = dcCenter.getClientControl().getmCloud();
            if (bSucceed) {
                setDownloadVersion(strType, version);
                setOTAStatus(strType, 3);
                otaInfo.setStatus((byte) 3);
                otaInfo.setDownloadProgress(100);
                File download = new File(docsFolder, filename);
                File sourceFile = new File(docsFolder, soureFileName);
                // The download is first renamed to the plain name and then to the _update name,
                // which is the file that waitForInstall checks for.
                download.renameTo(sourceFile);
                File adaptFile = new File(docsFolder, adaptFileName);
                sourceFile.renameTo(adaptFile);
                otaStatusOnChangeListener.downloadStatusOnChange((byte) 3, strType);
            } else {
                // Resetting the downloaded version to "0.0.00" makes waitForInstall report false
                // for this type, so reorganizeRecord will not mark a leftover file as ready.
                setDownloadVersion(strType, "0.0.00");
                setOTAStatus(strType, 16);
                otaInfo.setStatus((byte) 16);
                otaStatusOnChangeListener.downloadStatusOnChange((byte) 16, strType);
                OTAInfo dcOsInfo;
                if (strType.equals("DC APP")
                        && ((dcOsInfo = otaHashMap.get("DC OS")) != null)
                        && ((dcOsInfo.getStatus() == 3) || (dcOsInfo.getStatus() == 4))) { // DC APP failed while DC OS is downloaded or installing: drop the DC OS files and record
                    new File(docsFolder, "ncspdcos.zip").delete();
                    new File(docsFolder, "ncspdcos_update.zip").delete();
                    setDownloadVersion("DC OS", "0.0.00");
                    dcOsInfo.setDownloadProgress(0);
                    dcOsInfo.setStatus((byte) 1);
                }
                OTAInfo dcAppInfo;
                if (strType.equals("DC OS")
                        && ((dcAppInfo = otaHashMap.get("DC APP")) != null)
                        && ((dcAppInfo.getStatus() == 3) || (dcAppInfo.getStatus() == 4))) { // DC OS failed while DC APP is downloaded or installing: drop the DC APP files and record
                    new File(docsFolder, "ncspdcap.apk").delete();
                    new File(docsFolder, "ncspdcap_update.apk").delete();
                    setDownloadVersion("DC APP", "0.0.00");
                    dcAppInfo.setDownloadProgress(0);
                    dcAppInfo.setStatus((byte) 1);
                }
            }
            // Runs after both outcomes: when the renames succeeded, these paths are already
            // vacated; on failure, they remove the partial download and any plain-named file.
            new File(docsFolder, filename).delete();
            new File(docsFolder, soureFileName).delete();
            cloudDevice.writeLength(strType, 0);
            // Reconciles all three types with the persisted versions and the files now on disk.
            reorganizeRecord();
        }
    }

    public static ConcurrentHashMap<String, OTAInfo> getOtaHashMap() {
        return otaHashMap;
    }

    public void setOtaStatusOnChangeListener(OTAStatusOnChangeListener otaStatusOnChangeListener) {
        this.otaStatusOnChangeListener = otaStatusOnChangeListener;
    }

    /**
     * Types are reconciled in the fixed order DC OS, DC APP, BCM FW, and a type absent from the
     * map is added only when its update file is ready.
     */
    public void reorganizeRecord() {
        DCCenter dcCenter = DCCenter.getInstance();
        CloudDevice cloudDevice = dcCenter.getClientControl().getmCloud();
        reorganizeOTAInfo(cloudDevice, "DC OS");
        reorganizeOTAInfo(cloudDevice, "DC APP");
        reorganizeOTAInfo(cloudDevice, "BCM FW");
    }

    /**
     * Returns true only when the type's _update file exists and the downloaded version number is
     * positive, so "0.0.00" (which parses to 0) or an unknown type gives false.
     */
    public boolean waitForInstall(int intVersion, String type) {
        boolean result = false;
        File docsFolder = FileUtility.getOTAPublicDirectory();
        File updateFile = null;
        if (type.equals("DC APP")) {
            updateFile = new File(docsFolder, "ncspdcap_update.apk");
        } else {
            if (type.equals("DC OS")) {
                updateFile = new File(docsFolder, "ncspdcos_update.zip");
            } else {
                if (type.equals("BCM FW")) {
                    updateFile = new File(docsFolder, "ncspbcm_update.bin");
                }
            }
        }
        if (updateFile != null) {
            if (updateFile.exists() && (intVersion > 0)) {
                result = true;
            }
        }
        return result;
    }

    private void reorganizeOTAInfo(CloudDevice cloudDevice, String type) {
        int tempVersion;
        String strVersion = getDownloadVersion(type);
        // Dots are stripped and the remaining digits are read as one integer, e.g. "1.2.03"
        // becomes 10203; a version with any other characters makes Integer.parseInt throw
        // NumberFormatException.
        int intVersion = Integer.parseInt(strVersion.replaceAll("\\.", ""));
        boolean osWaitForInstall = waitForInstall(intVersion, type);
        if (osWaitForInstall) {
            OTAInfo otaInfo = otaHashMap.get(type);
            if (otaInfo != null) {
                tempVersion = Integer.parseInt(otaInfo.getVersion().replaceAll("\\.", ""));
                // When the offered version matches the ready file, the entry shows as downloaded
                // at 100%, keeping status 4 if it is installing.
                if (tempVersion == intVersion) {
                    if (otaInfo.getStatus() != 4) {
                        otaInfo.setStatus((byte) 3);
                    }
                    otaInfo.setDownloadProgress(100);
                } else {
                    // When the offer is newer than the ready file, that type's files are deleted
                    // and the entry keeps the newer version and its status; a lower offer changes
                    // nothing.
                    if (tempVersion > intVersion) {
                        File parent = FileUtility.getOTAPublicDirectory();
                        if (type.equals("DC OS")) {
                            new File(parent, "ncspdcos.zip").delete();
                            new File(parent, "ncspdcos_update.zip").delete();
                        } else {
                            if (type.equals("DC APP")) {
                                new File(parent, "ncspdcap.apk").delete();
                                new File(parent, "ncspdcap_update.apk").delete();
                            } else {
                                if (type.equals("BCM FW")) {
                                    new File(parent, "ncspbcm.bin").delete();
                                    new File(parent, "ncspbcm_update.bin").delete();
                                }
                            }
                        }
                    }
                }
            } else {
                // A ready file with no map entry, for instance after canUpdate cleared the map, is
                // restored as a downloaded entry at 100% with the stored version.
                otaInfo = new OTAInfo();
                otaHashMap.put(type, otaInfo);
                otaInfo.setVersion(strVersion);
                otaInfo.setStatus((byte) 3);
                otaInfo.setDownloadProgress(100);
            }
        }
    }

    /**
     * Loads the notice text from resources into the static field; getNoticeUpdateMsg returns ""
     * until this method or setNoticeUpdateMsg runs.
     */
    public void prepareUpdateNotice() {
        noticeUpdateMsg = permanentContext.getString(R.string.ota_update_notice_msg);
    }

    /**
     * Rebuilds the map only from persisted status and the files on disk, so any entry not backed
     * by a stored status is lost.
     */
    public void defaultOTARecord() {
        otaHashMap.clear();
        setDefaultRecord("DC OS");
        setDefaultRecord("DC APP");
        setDefaultRecord("BCM FW");
    }

    /**
     * Status 0 adds no entry. Status 1, 2 and 16 come back as 1 with the notice version, as does
     * a status 3 whose file is gone, so an interrupted or failed download is offered again.
     */
    private void setDefaultRecord(String type) {
        int osUpdateStatus = getOTAStatus(type);
        if (osUpdateStatus != 0) {
            OTAInfo otaInfo = new OTAInfo();
            if ((osUpdateStatus == 1) || (osUpdateStatus == 2)) {
                otaInfo.setVersion(getNoticeVersion(type));
                otaInfo.setStatus((byte) 1);
            } else
            if (osUpdateStatus == 16) {
                otaInfo.setVersion(getNoticeVersion(type));
                otaInfo.setStatus((byte) 1);
            } else
            if (osUpdateStatus == 3) {
                otaInfo.setVersion(getDownloadVersion(type));
                // A downloaded record whose file is gone is also written back to preferences as
                // status 1.
                if (waitForInstall(Integer.parseInt(getDownloadVersion(type).replaceAll("\\.", "")), type) == false) {
                    setOTAStatus(type, 1);
                    otaInfo.setVersion(getNoticeVersion(type));
                    otaInfo.setStatus((byte) 1);
                } else {
                    otaInfo.setStatus((byte) 3);
                }
            } else
            if (osUpdateStatus == 4) {
                // An installing record whose file is gone is cleared to status 0 and gets no
                // entry; with the file present, it is shown as downloaded, not installing.
                if (waitForInstall(Integer.parseInt(getDownloadVersion(type).replaceAll("\\.", "")), type) == false) {
                    setOTAStatus(type, 0);
                    return;
                }
                otaInfo.setVersion(getDownloadVersion(type));
                otaInfo.setStatus((byte) 3);
            }
            otaHashMap.put(type, otaInfo);
        }
    }

    /**
     * Each setter builds its key as type plus suffix, e.g. "DC OS_OTA_STATUS", and commits
     * synchronously, so the value is on disk before the call returns.
     */
    public void setOTAStatus(String strType, int status) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        String strTag = strType + OTA_STATUS;
        edit.putInt(strTag, status);
        edit.commit();
    }

    public int getOTAStatus(String strType) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        String strTag = strType + OTA_STATUS;
        // Returns 0, meaning no record, when the key was never written.
        return settings.getInt(strTag, 0);
    }

    public void setDownloadVersion(String strType, String strVersion) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        String strTag = strType + OTA_DOWNLOADED;
        edit.putString(strTag, strVersion);
        edit.commit();
    }

    public String getDownloadVersion(String strType) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        String strTag = strType + OTA_DOWNLOADED;
        // Both version getters default to "0.0.00", which parses to 0 and never counts as ready.
        return settings.getString(strTag, "0.0.00");
    }

    public void setNoticeVersion(String strType, String strVersion) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        String strTag = strType + OTA_NOTICE;
        edit.putString(strTag, strVersion);
        edit.commit();
    }

    public String getNoticeVersion(String strType) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        String strTag = strType + OTA_NOTICE;
        return settings.getString(strTag, "0.0.00");
    }

    public void setOTAOneTouch(boolean touch) {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // Stored under a fixed key that is shared by all types.
        edit.putBoolean(OTA_ONE_TOUCH, touch);
        edit.commit();
    }

    public boolean getOTAOneTouch() {
        SharedPreferences settings = permanentContext.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        return settings.getBoolean(OTA_ONE_TOUCH, false);
    }

    public String getNoticeUpdateMsg() {
        return noticeUpdateMsg;
    }

    public void setNoticeUpdateMsg(String noticeUpdateMsg) {
        OTAAgent.noticeUpdateMsg = noticeUpdateMsg;
    }

    public boolean isOneTouch() {
        return oneTouch;
    }

    public void setOneTouch(boolean oneTouch) {
        OTAAgent.oneTouch = oneTouch;
    }

    public static String getNoticeFileList() {
        return noticeFileList;
    }

    public static boolean isOneTouchDownloadComplete() {
        return oneTouchDownloadComplete;
    }

    public static void setNoticeFileList(String noticeFileList) {
        OTAAgent.noticeFileList = noticeFileList;
    }

    public static void setOneTouchDownloadComplete(boolean oneTouchDownloadComplete) {
        OTAAgent.oneTouchDownloadComplete = oneTouchDownloadComplete;
    }
}
