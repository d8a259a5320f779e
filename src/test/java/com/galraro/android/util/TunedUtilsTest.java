package com.galraro.android.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The version rule of the splash's update check: an app below the minimum must update. */
public class TunedUtilsTest {

    @Test
    public void versionsCompareByNumberAtEachLevel() {
        // Each level is compared as a number, so 9 is below 10, although "1.10.0" sorts first as
        // text.
        assertTrue(TunedUtils.compareVersions("1.9.0", "1.10.0") < 0);
        assertTrue(TunedUtils.compareVersions("2.0.1", "2.0.0") > 0);
        assertEquals(0, TunedUtils.compareVersions("3.1.4", "3.1.4"));
        // A null version compares as equal, so it is never taken as below the minimum.
        assertEquals(0, TunedUtils.compareVersions(null, "1.0"));
    }
}
