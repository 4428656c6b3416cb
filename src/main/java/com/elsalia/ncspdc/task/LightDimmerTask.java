/*
 * Runnable that calls the listener's threadOnStart about every 500 ms. It reads the shared Volume
 * but never changes it. It stops when stopTask clears the flag, when the volume reaches the end
 * the step points toward, or when the volume leaves 0..MAX, and then calls threadOnStop once. Set
 * the step and listener before starting the thread.
 */
package com.elsalia.ncspdc.task;

import android.util.Log;

import com.elsalia.ncspdc.agent.LightAgent;
import com.elsalia.ncspdc.model.Volume;

@Deprecated
public class LightDimmerTask implements Runnable {

    public interface ThreadStateListener{
        void threadOnStart();
        void threadOnStop();
    }

    private float  STEP;
    /**
     * Volatile so that stopTask, called from another thread, is seen by the loop.
     */
    private volatile boolean condition;
    private Volume          data;
    private LightAgent lightDeviceController;
    private ThreadStateListener stateListener;

    public LightDimmerTask(Volume data, LightAgent deviceController) {
        this.data = data;
        this.lightDeviceController = deviceController;
    }

    @Override
    public void run() {
        // Set at the start of run, so a stopTask made before the thread runs is overwritten.
        condition = true;

        while (condition
                && 0 <= data.getCurrentVolume() && data.getCurrentVolume() <= data.getMAX_VOLUME()) {

            // With STEP 0 neither end check fires, so only stopTask or an out-of-range volume ends
            // the loop.
            if (data.getCurrentVolume() == 0 && STEP < 0) {
                condition = false;
                break;
            }
            if (data.getCurrentVolume() == data.getMAX_VOLUME() && STEP > 0) {
                condition = false;
                break;
            }

            if(stateListener != null) stateListener.threadOnStart();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(stateListener != null) stateListener.threadOnStop();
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
}
