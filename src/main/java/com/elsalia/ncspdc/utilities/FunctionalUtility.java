package com.elsalia.ncspdc.utilities;

public class FunctionalUtility
{
    /**
     * A dotted version as one number, the dots stripped: "2.1.05" gives 2105 and "0.0.00" gives 0.
     * Any other non-digit throws NumberFormatException.
     */
    public static int getVersionValue(String version)
    {
        return Integer.parseInt(version.replaceAll("\\.", ""));
    }
}
