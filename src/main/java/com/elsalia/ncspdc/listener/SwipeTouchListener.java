package com.elsalia.ncspdc.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a horizontal swipe over a view. The screens override onSwipeRight to open the next
 * screen and onSwipeLeft to open the previous one.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    // Shortest horizontal travel, in dp, that counts as a swipe.
    private static final int SWIPE_DISTANCE_DP = 100;

    private final float minDistance;
    private float downX;
    private float downY;

    public SwipeTouchListener(Context context) {
        minDistance = SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consumed, or a plain TextView would never see the matching UP.
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Mostly horizontal and long enough; finger moving left to right is a right swipe.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= minDistance) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
