package com.elsalia.ncspdc.utilities;

public class ColorUtility
{
    /**
     * The ARGB color with its alpha replaced by alpha (0-255).
     */
    public static int modifyAlpha(int color, int alpha)
    {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
