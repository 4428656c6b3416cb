package com.elsalia.ncspdc.agent;

import java.util.HashMap;

public class TPMSAgent {
    public static final String LF = "LF"; // sensor ID of left front road tire.
    public static final String LR = "LR"; // sensor ID of left rear road tire.
    public static final String RR = "RR"; // sensor ID of right rear road tire.
    public static final String RF = "RF"; // sensor ID of right front road tire.
    public static final String LF2 = "LF2"; // sensor ID of left front road tire.
    public static final String LR2 = "LR2"; // sensor ID of left rear road tire.
    public static final String RR2 = "RR2"; // sensor ID of right rear road
    // tire.
    public static final String RF2 = "RF2"; // sensor ID of right front road
    // tire.
    public static final String LF3 = "LF3"; // sensor ID of left front road tire.
    public static final String LR3 = "LR3"; // sensor ID of left rear road tire.
    public static final String RR3 = "RR3"; // sensor ID of right rear road
    // tire.
    public static final String RF3 = "RF3"; // sensor ID of right front road
    // tire.

    private static HashMap<String, String> tpmsIdMap = new HashMap<String, String>(12);

    /**
     * Get mapping of TPMS sensor id and position.
     *
     * @return mapping of TPMS sensor id and position
     */
    public static HashMap<String, String> getTpmsIdMap() {
        // Returns the live static map, not a copy, so changes are seen by every caller. It is a
        // plain HashMap with no locking.
        return tpmsIdMap;
    }
}
