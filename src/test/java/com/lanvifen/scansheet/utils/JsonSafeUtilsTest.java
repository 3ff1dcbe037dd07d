/*
 * Checks two small helpers: reading a JSON field as text, where null or missing gives "", and
 * ClickThrottleUtils' check for taps that come too fast.
 */
package com.lanvifen.scansheet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSafeUtilsTest {

    @Test
    public void nullOrMissingFieldReadsAsEmptyText() throws Exception {
        // phone holds JSON null, scanNum is absent and testNum is a number.
        JSONObject user = new JSONObject("{\"phone\":null,\"testNum\":12}");
        assertEquals("", JsonSafeUtils.getStringOrEmpty(user, "phone"));
        assertEquals("", JsonSafeUtils.getStringOrEmpty(user, "scanNum"));
        // The number comes back as its text, "12".
        assertEquals("12", JsonSafeUtils.getStringOrEmpty(user, "testNum"));
    }

    @Test
    public void secondTapWithinIntervalIsThrottled() {
        // The first call only records a tap, and its answer is not checked.
        ClickThrottleUtils.isTooFrequent(0);
        // Passed 60 000 right after the first call, it reports true; passed 0 next, it reports
        // false.
        assertTrue(ClickThrottleUtils.isTooFrequent(60_000));
        assertFalse(ClickThrottleUtils.isTooFrequent(0));
    }
}
