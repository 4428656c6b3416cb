/*
 * Sends a firmware file to the device in 8-byte chunks (type 34) and waits for an acknowledgement
 * through setAck before sending the next chunk. A 4-byte trailer with the length and the checksum
 * (type 22, address 35) follows the last chunk. A TaskObserver thread started in onPreExecute acts
 * as a watchdog: every chunk resets it to 10 s, and if it runs down it cancels the task and sets
 * BackUpdate's state to failed. getProgress exposes the percentage; the task returns 0 on success
 * and 1 on error or cancellation.
 */
package com.elsalia.background;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.elsalia.common.SendData;
import com.elsalia.dc.UIControl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BcmUpdateTask extends AsyncTask<Integer, Integer, Integer> {
    private final String TAG = "BcmUpdateTask";
    private boolean debug = true;

    private File updateFile;
    private int mTotolLength, mCurrentLength;
    private float mfRate;
    /**
     * Written by setAck from another thread and polled by the send loop.
     */
    private boolean mbAck = false;
    private TaskObserver taskObserver;

    public void setUpdateFile(File updateFile) {
        this.updateFile = updateFile;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        mfRate = 0;
        BufferedInputStream bis = null;
        try {
            SystemClock.currentThreadTimeMillis();
            bis = new BufferedInputStream(new FileInputStream(updateFile));
            mTotolLength = bis.available();
            // The whole file is read into memory at once; its size comes from available() on the
            // freshly opened stream.
            byte[] sendDataBuff = new byte[mTotolLength];
            byte byFileCheckSum = 0;
            mCurrentLength = 0;
            bis.read(sendDataBuff, 0, mTotolLength);

            // The checksum is the sum of all bytes, wrapping at 8 bits; 0x80 + 0x90 gives 0x10.
            for (int i=0;i<mTotolLength;i++){
                byFileCheckSum += sendDataBuff[i];
            }

            // The same 8-byte array is reused and sent whole for every chunk.
            byte[] bufferData = new byte[8];

            int nDataLen = 8;

            while (mCurrentLength < mTotolLength) {
                // A 20-byte file goes out as chunks of 8, 8 and 4 bytes.
                if ((mTotolLength - mCurrentLength) < 8) {
                    nDataLen = mTotolLength - mCurrentLength;
                }
                System.arraycopy(sendDataBuff, mCurrentLength, bufferData, 0, nDataLen);

                // Progress is computed before each chunk is sent, so a 20-byte file reports 0, 40
                // and 80 and never reaches 100.
                mfRate = mCurrentLength / (float) mTotolLength * 100.0F;

                mbAck = false;
                sendCommandData(bufferData);
                // wait for the acknowledge of this chunk
                while (mbAck == false) {
                    Thread.yield();
                    if (isCancelled()) {
                        break;
                    }
                }
                mCurrentLength += nDataLen;
                // Resetting the hold after every chunk makes the 10 s limit apply to each chunk,
                // not to the whole transfer.
                taskObserver.setHold(10000);

                // A cancelled upload sends no length and checksum, as if it were complete.
                if (isCancelled()) {
                    return 1;
                }
            }

            byte[] checksumData = new byte[4];

            //length of file
            checksumData[0] = (byte) (mTotolLength & 0xff);
            checksumData[1] = (byte) (mTotolLength >> 8 & 0xff);
            checksumData[2] = (byte) (mTotolLength >> 16 & 0xff);

            //check sum of file
            checksumData[3] = byFileCheckSum;
            Log.d(TAG, "File Length : "+mTotolLength);
            Log.d(TAG, "byFileCheckSum : "+byFileCheckSum);
            Log.d(TAG, "File Current:"+mCurrentLength);
            sendCommandDataCheckSum(35, checksumData);
            // The whole file is sent, so the observer stops before it can mark the update failed.
            taskObserver.interrupt();

        } catch (Exception e) {
            // The watchdog is not interrupted on this path, so about 10 s later it still cancels
            // the task and marks the update failed.
            e.printStackTrace();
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

    //send contain data
    public void sendCommandData(byte[] byData) {
        SendData send = new SendData();
        send.type = 34;
        send.data = byData;
        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    //send checksum of file
    public void sendCommandDataCheckSum(int IOAddress, byte[] byData) {
        SendData send = new SendData();
        send.type = 22;
        send.ioAddress = (short) IOAddress;
        send.data = byData;

        UIControl ui = UIControl.getInstance();
        ui.send(send);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so taskObserver exists before the loop
        // first calls setHold.
        super.onPreExecute();
        taskObserver = new TaskObserver(10000);
        taskObserver.start();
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

    /**
     * Reached through BackUpdate.setSendAck when the device acknowledges a chunk.
     */
    synchronized public void setAck() {
        mbAck = true;
    }

    public int getProgress() {
        // Truncates the percentage, so 79.9 reads as 79.
        return (int) mfRate;
    }

    // cancels the task when no progress is reported within the hold time, until it is interrupted
    private class TaskObserver extends Thread {
        private int hold;

        public TaskObserver(int time) {
            hold = time;
        }

        @Override
        public void run() {
            // Counts down in 1 s steps, so a hold of 10000 takes ten sleeps unless setHold refills
            // it. An interrupt during a sleep ends the thread without cancelling anything.
            while (hold > 0) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                hold -= 1000;
            }
            // cancel(true) makes isCancelled true, which breaks the acknowledgement wait so
            // doInBackground returns 1.
            cancel(true);
            BackUpdate.getInstance().setState(BackUpdate.UPDATE_STATE_FAILED);
        }

        public void setHold(int hold) {
            this.hold = hold;
        }
    }

}
