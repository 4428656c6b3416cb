/*
 * Turns touches on buttons into commands sent through a SustainableAgent, and shows the press by
 * marking square buttons pressed or dimming the stroke of circle buttons. A press is refused while
 * the motor is active with a view already recorded, while travel lock is engaged, or while house
 * power is low. Otherwise the view id and event state are recorded on the agent, and a command is
 * chosen from the view's tag. A release, a cancel, or a touch leaving the button sends command
 * byte 0x2 and restores the look.
 */
package com.elsalia.ncspdc.listener;

import android.view.MotionEvent;
import android.view.View;

import com.elsalia.ncspdc.agent.SustainableAgent;
import com.elsalia.ncspdc.utilities.ColorUtility;
import com.elsalia.ncspdc.view.CircleButton;
import com.elsalia.ncspdc.view.SquareButton;

public class SustainableTouchListener implements View.OnTouchListener {
    private SustainableAgent manager;
    private final String TAG = "SustainableListener";

    public final static int BUTTON_UP = 0x0;
    public final static int BUTTON_DOWN = 0x1;
    public final static int TRIGGER_PLAY = 0x2;
    public final static int BUTTON_PRIME_ON = 0x3;
    public final static int BUTTON_GENERATOR_ON = 0x4;
    /**
     * Static, so every instance shares the last recorded action, and getEventStatus reports it
     * whichever listener handled the touch.
     */
    private static int eventStatus = 0;

    public SustainableTouchListener(SustainableAgent manager) {
        this.manager = manager;
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits, so multi-pointer forms of an action compare equal
        // to the base constants.
        int maskEvent = event.getAction() & MotionEvent.ACTION_MASK;

        // Every view passed in must be a CircleButton or this cast throws. A touch that wanders
        // outside the button is handled as a release, so the agent hears the press ended before
        // the finger lifts.
        if (((CircleButton)view).isTouchOutOfBound(event)){
            maskEvent = MotionEvent.ACTION_UP;
        }

        switch (maskEvent) {
            // Cancel has no body and falls through, so a cancelled gesture sends the same release
            // command and visual reset as a lift.
            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:
                manager.sendCommand(view.getId(), (byte)(0x2));
                eventStatus = MotionEvent.ACTION_UP;
                manager.setEventStatus(eventStatus);
                if (view instanceof SquareButton){
                    view.setPressed(false);
                } else {
                    // Alpha 255 makes the stroke fully opaque again after the press dimmed it to
                    // 85.
                    int newAlphaColor = ColorUtility.modifyAlpha(((CircleButton)view).getStrokeColor(), 255);
                    ((CircleButton)view).setStrokeColor(newAlphaColor);
                }
                view.invalidate();
                return true;
            case MotionEvent.ACTION_DOWN:
                //While the motor is active, ignore the press once a view is already recorded
                if (manager.isMotorActivity() && manager.getCurrentViewId() > 0)
                    return false;
                //travel lock engaged or low house battery blocks the press
                if (manager.isTravelLockAndEngaged() || manager.isHouseLowPower()){
                    // Only the low-power case shows a notice, and only when the agent has a
                    // reminder set; a travel-lock refusal returns silently.
                    if (manager.isHouseLowPower() && manager.getLowPowerReminder() != null){
                        manager.getLowPowerReminder().lowPowerNotice();
                    }
                    return false;
                }
                // The view id is recorded before any command is sent, so the motor check on a
                // later press sees this view.
                manager.setCurrentViewId(view.getId());
                eventStatus = MotionEvent.ACTION_DOWN;
                manager.setEventStatus(eventStatus);
                // The tag must be a non-null Integer, because unboxing a null tag throws. Tags
                // other than 0, 1, 3 and 4 send no command, but the button still shows as pressed.
                if ((Integer) view.getTag() == 0){
                    manager.sendCommand(view.getId(), (byte)(0x11));
                }
                else if ((Integer) view.getTag() == 1){
                    manager.sendCommand(view.getId(), (byte)(0x10));
                }
                else if ((Integer) view.getTag() == 3){//button set prime-On
                    manager.sendCommand(view.getId(), (byte)(0xA));
                }
                else if ((Integer) view.getTag() == 4){//button generator-On
                    manager.sendCommand(view.getId(), (byte)(0x1));
                }

                if (view instanceof SquareButton){
                    view.setPressed(true);
                    view.invalidate();
                    return true;
                }
                // Alpha 85 dims the stroke while the press lasts.
                int newAlphaColor = ColorUtility.modifyAlpha(((CircleButton)view).getStrokeColor(), 85);
                ((CircleButton)view).setStrokeColor(newAlphaColor);
                view.invalidate();
                return true;
            // Moves and other actions only redraw, and they still report the event as consumed.
            default:
                view.invalidate();
                return true;
        }
    }

    public static int getEventStatus(){
        return eventStatus;
    }
}
