package com.elsalia.ncspdc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView of the floor-plan loading screen. It scrolls normally.
 */
public class LockableListlView extends ListView {

    public LockableListlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
