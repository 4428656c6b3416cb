package com.elsalia.ncspdc.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The OTA version rule: dots stripped, digits read as one number. */
public class FunctionalUtilityTest {

    @Test
    public void versionValueStripsDotsAndOrdersVersions() {
        assertEquals(2105, FunctionalUtility.getVersionValue("2.1.05"));
        // The default for a type never downloaded.
        assertEquals(0, FunctionalUtility.getVersionValue("0.0.00"));
        assertTrue(FunctionalUtility.getVersionValue("2.1.10") > FunctionalUtility.getVersionValue("2.1.05"));
    }

    @Test(expected = NumberFormatException.class)
    public void versionWithLettersIsRejected() {
        FunctionalUtility.getVersionValue("2.1.05b");
    }
}
