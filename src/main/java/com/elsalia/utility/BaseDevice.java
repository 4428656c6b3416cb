/*
 * Static device helpers: a version id and its display name, the default display's size in pixels,
 * and hex formatting of byte arrays.
 */
package com.elsalia.utility;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

/**
 * NCS
 */
public class BaseDevice {
    public static final int VERSION_JRVCS1 = 1;
    public static final int VERSION_JRVCS105 = 2;
    public static final int VERSION_JRVCS2 = 3;
    public static final int VERSION_JRVCS3 = 4;

    public static int getVersion(Activity act) {
        // The screen size is read, but the result is VERSION_JRVCS3 whatever its value.
        Point screen_resolution = getScreenSize(act);
        return VERSION_JRVCS3;
    }

    public static Point getScreenSize(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static String getVersionString(Activity act) {
        switch (getVersion(act)) {
            // VERSION_JRVCS3 and any unknown id fall to this case and yield an empty string.
            default:
                return "";
            case VERSION_JRVCS1:
                return "JRVCS1";
            case VERSION_JRVCS105:
                return "JRVCS105";
            case VERSION_JRVCS2:
                return "JRVCS2";
        }
    }

    public static String getHexString(byte[] byData){
        String strHex = "";
        for( int i=0; i<byData.length; i++ ) {
            // Each byte becomes two lowercase hex digits, negative bytes included, so {0x0a, -1}
            // yields "0aff" before the trailing newline.
            String strChar = String.format("%02x", byData[i]);
            strHex += strChar;
        }
        strHex += "\n";

        return strHex;
    }
}
