package com.elsalia.ncspdc.utilities;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * The system screen brightness, 0 to 255.
 */
public class SystemSettings
{
    // The lowest level set here, so the panel never goes dark.
    private static final int MIN_BRIGHTNESS = 16;
    private static final int MAX_BRIGHTNESS = 255;

    public int getBrightness(ContentResolver resolver)
    {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
    }

    /**
     * Clamps to 16..255 and switches automatic brightness off, so the value takes effect.
     */
    public void setBrightness(ContentResolver resolver, int brightness)
    {
        brightness = Math.max(MIN_BRIGHTNESS, Math.min(MAX_BRIGHTNESS, brightness));
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }
}
