/*
 * Runnable that moves the shared Volume by the step every 500 ms and calls threadOnStart after
 * each move. It stops when stopTask clears the flag or the volume reaches the end the step points
 * toward, then calls threadOnStop once. A positive step counts up to MAX, a negative one down to
 * 0. Set the step and listener before starting.
 */
package com.elsalia.ncspdc.task;

import android.util.Log;

import com.elsalia.ncspdc.model.Volume;

@Deprecated
public class SustainableTask implements Runnable {

    private float STEP;
    private volatile boolean condition;
    private Volume data;
    private ThreadStateListener stateListener;

    public SustainableTask(Volume data) {
        this.data = data;
    }

    @Override
    public void run() {
        // Set here, so a stopTask call made before the thread starts has no effect.
        condition = true;

        while (condition
                && 0 <= data.getCurrentVolume() && data.getCurrentVolume() <= data.getMAX_VOLUME()) {

            // With volume 2 and STEP -1, the first pass stores 1, the second stores 0, and the
            // third ends here, about 1 s after start.
            if (data.getCurrentVolume() == 0 && STEP < 0) {
                condition = false;
                break;
            }
            if (data.getCurrentVolume() == data.getMAX_VOLUME() && STEP > 0) {
                condition = false;
                break;
            }

            // The end checks use exact equality, so the new volume is kept within 0 and MAX:
            // volume 9.5, MAX 10, STEP 1 stores 10 and the next pass ends the loop.
            data.setCurrentVolume(Math.max(0, Math.min(data.getMAX_VOLUME(), data.getCurrentVolume() + STEP)));
            if(stateListener!=null) stateListener.threadOnStart();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        if(stateListener!=null) stateListener.threadOnStop();
    }

    public void setStepValue(float value) {
        this.STEP = value;
    }

    public void stopTask() {
        this.condition = false;
        Log.i("ExtendTask","[Thread stop]awning.getCurrentVolumne() : "+data.getCurrentVolume());
    }

    public void setStateListener(ThreadStateListener listener){
        this.stateListener = listener;
    }

    public interface ThreadStateListener{
        void threadOnStart();
        void threadOnStop();
    }

}
