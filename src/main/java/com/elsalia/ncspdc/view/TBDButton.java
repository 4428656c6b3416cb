/*
 * Button with a default 100 by 100 px size that only accepts presses inside a circle inscribed in
 * its width, plus plain storage for an index and a category id. onMeasure uses the spec size when
 * exact, caps the default under an upper bound, and otherwise keeps the default. onTouchEvent
 * filters ACTION_DOWN by distance from the centre and passes all accepted events to the normal
 * button handling.
 */
package com.elsalia.ncspdc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * To Be Determined
 */

public class TBDButton extends AppCompatButton {
    private final String TAG = "TBDButton";
    private boolean debug = true;

    private int buttonIndex;
    private String categoryId;

    private final int DEFAULT_VIEW_WIDTH = 100;
    private final int DEFAULT_VIEW_HEIGHT = 100;
    private final int DEFAULT_ANGLE = 60;

    public TBDButton(Context context) {
        super(context);
    }

    public TBDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement runs first and is then replaced by the size computed here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureDimension(DEFAULT_VIEW_WIDTH, widthMeasureSpec);
        int height = measureDimension(DEFAULT_VIEW_HEIGHT, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * 调整图片宽高
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
        // EXACTLY takes the spec size; AT_MOST takes the smaller value, so 80 gives 80 and 300
        // gives 100; UNSPECIFIED keeps the default.
        int result = defaultSize;

        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(defaultSize, specSize);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Distance from (width/2, width/2); width serves for both axes, and width/2 is
                // integer division.
                double clickDistance = Math.sqrt(Math.pow(event.getX()-getWidth()/2, 2) + Math.pow(event.getY()-getWidth()/2, 2));

                // ignore touches outside the circular area
                if (clickDistance > getWidth()/2) {
                    // Returning false on ACTION_DOWN makes the view decline the gesture, so its
                    // later events are not delivered here.
                    return false;
                }

                // on the boundary, only the hexagon vertices are accepted
                if (clickDistance == getWidth()/2) {
                    // ax and bx are the offsets of the vertices 60 degrees from the horizontal;
                    // for width 100, ax is 25 and bx about 43.3.
                    float ax = (float) (getWidth()/2 * Math.cos(Math.toRadians(DEFAULT_ANGLE)));
                    float bx = (float) (getWidth()/2 * Math.sin(Math.toRadians(DEFAULT_ANGLE)));
                    // The six pairs are the hexagon vertices (0,r), (ax,r-bx), (w-ax,r-bx), (w,r),
                    // (w-ax,r+bx), (ax,r+bx), compared with exact float equality.
                    if (((event.getX() != 0f) || (event.getY() != getWidth()/2)) &&
                            ((event.getX() != ax) || (event.getY() != getWidth()/2-bx)) &&
                            ((event.getX() != getWidth()-ax) || (event.getY() != getWidth()/2-bx)) &&
                            ((event.getX() != getWidth()) || (event.getY() != getWidth()/2)) &&
                            ((event.getX() != getWidth()-ax) || (event.getY() != getWidth()/2+bx)) &&
                            ((event.getX() != ax) || (event.getY() != getWidth()/2+bx))) {
                        return false;
                    }
                }
            }break;
        }

        // Touches inside the circle and all non-down actions get the standard button behaviour.
        return super.onTouchEvent(event);
    }

    public int getButtonIndex() {
        return buttonIndex;
    }

    public void setButtonIndex(int index) {
        buttonIndex = index;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String id) {
            categoryId = id;
    }
}
