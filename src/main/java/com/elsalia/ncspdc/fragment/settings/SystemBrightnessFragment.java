/*
 * Lets the user raise or lower system brightness with two circle buttons. One BrightnessListener
 * serves both buttons: a press changes brightness by one step at once, then a Timer repeats the
 * step while the button is held, and release, cancel or dragging off the button stops the timer.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.utilities.SystemSettings;
import com.elsalia.ncspdc.view.CircleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class SystemBrightnessFragment extends Fragment {

    public static final String TAG = "SystemBrightness";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.system_brightness, container, false);

        TextView titleTv = (TextView) view.findViewById(R.id.title_area);
        String floorPlanName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        titleTv.setText(new StringBuilder()
                .append(floorPlanName.isEmpty() ? getString(R.string.settings) : floorPlanName)
                .append(" > ")
                .append(getString(R.string.brightness))
                .toString());

        //Listener
        BrightnessListener listener = new BrightnessListener();
        CircleButton upBtn = (CircleButton) view.findViewById(R.id.botton_up);
        CircleButton downBtn = (CircleButton) view.findViewById(R.id.botton_down);
        upBtn.setOnTouchListener(listener);
        downBtn.setOnTouchListener(listener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /********************************************************
     * Private classes
     ********************************************************/
    private class BrightnessListener implements View.OnTouchListener {

        /**
         * Brightness change per press or repeat, negated for the down button.
         */
        private int ONE_LEVEL = 16;
        /**
         * At most one repeat timer exists; a new press cancels the old one before starting
         * another.
         */
        private Timer timer;
        private SystemSettings systemSettings;

        public BrightnessListener() {
            timer = null;
            systemSettings = new SystemSettings();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int maskEvent = motionEvent.getActionMasked();
            // Dragging off the button is handled like a release, so the repeat stops as soon as
            // the finger leaves it.
            if (((CircleButton) view).isTouchOutOfBound(motionEvent)) {
                maskEvent = MotionEvent.ACTION_UP;
            }

            switch (maskEvent) {
                case MotionEvent.ACTION_DOWN:
                    int step = ONE_LEVEL;

                    // The down button is recognised by comparing its switch type with the down
                    // integer resource; anything else raises brightness.
                    if (((CircleButton) view).getSwitchType() == getResources().getInteger(R.integer.down)) {
                        step = ONE_LEVEL * -1;
                    }
                    setBrightness(step);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    timer = createTimer(step);
                    // The stroke alpha drops to 85 while pressed and goes back to 255 on release.
                    int newColor = ColorUtility.modifyAlpha(((CircleButton) view).getStrokeColor(), 85);
                    ((CircleButton) view).setStrokeColor(newColor);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    newColor = ColorUtility.modifyAlpha(((CircleButton) view).getStrokeColor(), 255);
                    ((CircleButton) view).setStrokeColor(newColor);
                default:
            }

            view.invalidate();
            // Returning true keeps this listener receiving the rest of the gesture, including the
            // release that stops the timer.
            return true;
        }

        /**
         * The first repeat fires 700 ms after the press, then every 200 ms; holding for 1.5 s
         * gives the initial step plus repeats at 0.7, 0.9, 1.1, 1.3 and 1.5 s, six steps of 16, so
         * 96 in all.
         */
        private Timer createTimer(final int step) {
            final long delay = 700;
            final long period = 200;
            timer = new Timer("DCBrightnessButton");
            timer.schedule(new TimerTask() {
                private int offset = step;

                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    BrightnessListener.this.setBrightness(offset);
                }
            }, delay, period);

            return timer;
        }

        /**
         * Reads the current value and writes back current plus step, for example 100 + 16 = 116;
         * no limit is applied in this method.
         */
        private void setBrightness(int step) {
            int brightness = systemSettings.getBrightness(getContext().getContentResolver()) + step;
            systemSettings.setBrightness(getContext().getContentResolver(), brightness);
        }
    }
}
