/*
 * Resumable upload task that keeps its file name, byte position and running checksum in
 * SharedPreferences, so a restarted app can continue. The constructor loads the saved values right
 * away. doInBackground saves the file name, reads the file from the stored position, and sends a
 * length-and-checksum command (type 22, address 35). finishDownload resets the stored values to
 * their not-started sentinels.
 */
package com.elsalia.background;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Deprecated
public class BackUpdateTask extends AsyncTask<Integer, Integer, Integer> {
    /**
     * Preference keys, all stored in the preferences file named by Tag.
     */
    public static final String DOWNLOADFILE = "DownloadFile";
    public static final String DOWNLOADPOSITION = "DownloadPosition";
    public static final String DOWNLOADCHECKSUM = "DownloadCheckSum";

    /**
     * Both sentinels are negative, so loadSaveData never restores a file name for them and
     * doInBackground clamps them to 0.
     */
    public static final int DOWNLOAD_NOT_START = -1;
    public static final int DOWNLOAD_FINISH = -2;


    public static final String Tag = "BackUpdate";
    private final String TAG = "BackUpdateTask";
    private boolean debug = true;

    private String mstrFilename;
    private int mCurrentPos;
    private byte mbyCheckSum;
    private Activity mAct;

    /**
     * The Activity supplies the preferences; saved values are in the fields before execute, and a
     * later setUpdateFile call overrides the restored name.
     */
    public BackUpdateTask(Activity act) {
        mAct = act;
        loadSaveData();
    }

    /**
     * May return a sentinel (-1 or -2) rather than a byte position.
     */
    public int getDownloadState() {
        return mCurrentPos;
    }

    public void finishDownload() {
        SharedPreferences settings = mAct.getSharedPreferences(Tag, 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(DOWNLOADFILE, "");
        edit.putInt(DOWNLOADPOSITION, DOWNLOAD_NOT_START);
        // Stores -1 as the checksum; on the next load the (byte) cast turns it into 0xFF, not 0.
        edit.putInt(DOWNLOADCHECKSUM, DOWNLOAD_NOT_START);
        edit.commit();
    }

    private void loadSaveData() {
        SharedPreferences settings = mAct.getSharedPreferences(Tag, 0);
        String strFile = settings.getString(DOWNLOADFILE, "");
        mCurrentPos = settings.getInt(DOWNLOADPOSITION, DOWNLOAD_NOT_START);
        mbyCheckSum = (byte) settings.getInt(DOWNLOADCHECKSUM, 0);

        // Only a positive position restores the saved file name; otherwise mstrFilename keeps
        // whatever setUpdateFile gave.
        if (mCurrentPos > 0) {
            setUpdateFile(strFile);
        }
    }

    private void saveFile() {
        SharedPreferences settings = mAct.getSharedPreferences(Tag, 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(DOWNLOADFILE, mstrFilename);
        edit.commit();
    }

    private void savePosition() {
        SharedPreferences settings = mAct.getSharedPreferences(Tag, 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(DOWNLOADPOSITION, mCurrentPos);
        // The byte widens with its sign, so 0xF0 is stored as -16, and loadSaveData's (byte) cast
        // restores the same bit pattern.
        edit.putInt(DOWNLOADCHECKSUM, mbyCheckSum);
        edit.commit();
    }

    public void setUpdateFile(String strFilename) {
        mstrFilename = strFilename;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        BufferedInputStream bis = null;
        try {
            SystemClock.currentThreadTimeMillis();


            File updatefile = new File(mstrFilename);
            bis = new BufferedInputStream(new FileInputStream(updatefile));
            // available() is taken as the whole file size, because the stream has only just been
            // opened.
            int filesize = bis.available();

            int nDataLen = 0;

            // Clamping the negative sentinels to 0 makes a fresh or finished transfer start at
            // byte 0.
            if (mCurrentPos < 0) {
                mCurrentPos = 0;
            }
            // For example, a 1000-byte file at position 400 leaves 600 bytes to handle.
            nDataLen = filesize - mCurrentPos;
            byte[] byFileData = new byte[nDataLen];

            bis.read(byFileData, mCurrentPos, nDataLen);
            bis.close();

            int nDataPosition = 0;

            UIControl control = UIControl.getInstance();
            // The file name is saved before any data goes out, so an interrupted run can find the
            // file again.
            saveFile();

            while (nDataPosition < nDataLen) {

            }

            byte[] checksumData = new byte[4];
            // The trailer puts the checksum first, then the low three bytes of the size, least
            // significant first; 70000 (0x011170) gives 0x70, 0x11, 0x01.
            checksumData[0] = mbyCheckSum;
            checksumData[1] = (byte) (filesize & 0xff);
            checksumData[2] = (byte) (filesize >> 8 & 0xff);
            checksumData[3] = (byte) (filesize >> 16 & 0xff);

            SendData send = new SendData();
            send.type = 22;
            send.ioAddress = 35;
            send.data = checksumData;
            control.send(send);
            Thread.sleep(50);
            // Marks the transfer finished only in memory; the stored preferences keep their values
            // until finishDownload is called.
            mCurrentPos = DOWNLOAD_FINISH;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file, returns 1; success returns 0.
            return 1;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Integer integer) {
        super.onCancelled(integer);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
