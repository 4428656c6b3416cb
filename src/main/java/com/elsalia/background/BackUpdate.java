/*
 * Runs a BCM firmware update as one shared object. init chooses OTA or USB mode, start sends the
 * erase request, and startSendData picks an image file and hands it to a new BcmUpdateTask. mState
 * tracks each step and is read through getState and getnProgress; the task's watchdog can also set
 * it through setState. Device acknowledgements reach the running task through setSendAck, and
 * UpdateListener reports either the start of sending or a missing file.
 */
package com.elsalia.background;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;
import com.elsalia.ncspdc.utilities.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BackUpdate {
    private static BackUpdate sThis = null;
    public static final int BACKUPDATE_STATE_UNININITAL = -1;
    public static final int BACKUPDATE_STATE_ININITAL = 0;
    public static final int BACKUPDATE_STATE_WAIT_CLEAR = 1;
    public static final int BACKUPDATE_FILE_NOT_EXIST = 2;
    public static final int BACKUPDATE_STATE_ERASE_FAIL = 3;
    public static final int BACKUPDATE_STATE_SEND_DATA = 4;
    public static final int UPDATE_STATE_FAILED = 5;
    public static final int BACKUPDATE_STATE_CHECKSUM_FAIL = 5;
    public static final int BACKUPDATE_STATE_SUCCESSED = 6;
    int mState = BACKUPDATE_STATE_UNININITAL;
    private boolean isOTA;
    int nProgress = 0;
    BcmUpdateTask mUpdateTask;

    private UpdateListener updateListener;

    public interface UpdateListener {
        public void startUpdate();

        public void fileNotExist();
    }


    /**
     * Creates the instance on the first call; BcmUpdateTask's watchdog reaches this same instance
     * to report failure.
     */
    static public BackUpdate getInstance() {
        if (sThis == null) {
            sThis = new BackUpdate();
        }
        return sThis;
    }

    /**
     * 初始化背景更新
     */
    public void init(boolean isOTA) {
        this.isOTA = isOTA;
        mState = BACKUPDATE_STATE_ININITAL;
    }

    public int getState() {
        return mState;
    }

    /**
     * Records WAIT_CLEAR right after queueing the erase and does not wait for it to finish, so
     * startSendData is a separate call.
     */
    public void start() {
        //清除BCM
        sendCommand(16);
        mState = BACKUPDATE_STATE_WAIT_CLEAR;
    }

    public void startSendData() {
        // OTA mode uses a fixed file in the OTA directory; USB mode scans for a versioned name
        // such as ncspbcmv1.2.3.bin, with each of the three "." in the pattern matching any
        // character.
        if (isOTA) {
            File bcmUpdate = new File(FileUtility.getOTAPublicDirectory(), "ncspbcm_update.bin");
            doBcmUpdate(bcmUpdate);
        } else {
            doBcmUpdate("^ncspbcmv(\\d{1,2}.){3}bin");
        }

        // Checking for SEND_DATA skips startUpdate when the USB scan found nothing; in that case
        // fileNotExist has already been called.
        if (updateListener != null && mState == BACKUPDATE_STATE_SEND_DATA) {
            updateListener.startUpdate();
        }

    }

    public int getnProgress() {
        // Gives the task's percentage only while sending; every other state, including success,
        // reads as 0.
        if (mState == BACKUPDATE_STATE_SEND_DATA) {
            return mUpdateTask.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Ignored until a task exists, so an acknowledgement that arrives before startSendData is
     * dropped.
     */
    public void setSendAck() {
        if (mUpdateTask != null) {
            mUpdateTask.setAck();
        }
    }


    public void setState(int nState) {
        mState = nState;
    }

    //開始清除bcm flsh
    private void sendCommand(int deviceIOAddress) {
        SendData send = new SendData();
        send.type = 22;
        // Casting through byte keeps only the low 8 bits with sign extension: 16 stays 16, but 200
        // would become -56.
        send.ioAddress = (short) ((byte) deviceIOAddress);
        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    //開始傳送資料
    private void doBcmUpdate(String pattern) {
        ArrayList<String> lstFile = new ArrayList<String>();

        //check usb device is ready
        File fDir = new File("/mnt/media_rw/udisk");
        // A missing mount directory or an empty listing leaves lstFile empty, which leads to the
        // file-not-found branch.
        if (fDir.isDirectory()) {
            File[] file = fDir.listFiles();
            if (file != null && file.length > 0) {
                for (int i = 0; i < file.length; i++) {
                    String strFilename = file[i].getName();
                    if (strFilename.toLowerCase().matches(pattern)) {
                        lstFile.add(strFilename);
                    }
                }
            }
        }
        if (lstFile.isEmpty()) {
            mState = BACKUPDATE_FILE_NOT_EXIST;
            if (updateListener != null) {
                updateListener.fileNotExist();
            }
            return;
        } else {
            // Sorts by numeric version fields, not by text. "ncspbcmv1.10.2.bin" becomes the
            // fields 1, 10, 2 and "ncspbcmv1.9.5.bin" becomes 1, 9, 5, so 10 > 9 puts 1.10.2
            // later.
            Collections.sort(lstFile, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    //strip strFilename
                    String pattern = "(ncspbcmv|bin)";
                    String s = lhs.toLowerCase();
                    String s1 = rhs.toLowerCase();

                    String[] tmp = s.replaceAll(pattern, "").split("\\D+");
                    String[] tmp2 = s1.replaceAll(pattern, "").split("\\D+");

                    for (int i = 0; i < Math.min(tmp.length, tmp2.length); i++) {
                        int n1 = Integer.parseInt(tmp[i]);
                        int n2 = Integer.parseInt(tmp2[i]);
                        if (n1 > n2) {
                            return 1;
                        } else if (n1 < n2) {
                            return -1;
                        }
                    }
                    return 0;
                }
            });
        }
        // After the ascending sort, the last entry is the highest version.
        String mBcmFileName = lstFile.get(lstFile.size() - 1);
        String strFilename = "/mnt/media_rw/udisk/" + mBcmFileName;
        File updatefile = new File(strFilename);

        doBcmUpdate(updatefile);
    }

    private void doBcmUpdate(File file) {
        // Each call replaces the previous task reference. AsyncTask.execute must be called on the
        // main thread, and SEND_DATA is set once the task is queued, not once data is flowing.
        mUpdateTask = new BcmUpdateTask();
        mUpdateTask.setUpdateFile(file);
        mUpdateTask.execute();
        mState = BACKUPDATE_STATE_SEND_DATA;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

}
