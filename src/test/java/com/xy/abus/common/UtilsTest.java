/*
 * Pins two Utils helpers. formatTime turns seconds into whole minutes rounded up, so 61 gives 2
 * and 60 gives 1, and shows the dash for null or negative input. isPhoneNumNormal accepts eleven
 * digits but rejects a 12 prefix, twelve digits, letters and null.
 */
package com.xy.abus.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void formatsSecondsAsWholeMinutesRoundedUp() {
        assertEquals("-", Utils.formatTime(null));
        assertEquals("-", Utils.formatTime(-1));
        assertEquals("0分钟", Utils.formatTime(0));
        assertEquals("1分钟", Utils.formatTime(1));
        assertEquals("1分钟", Utils.formatTime(60));
        assertEquals("2分钟", Utils.formatTime(61));
    }

    @Test
    public void acceptsOnlyMobileNumbers() {
        assertTrue(Utils.isPhoneNumNormal("13800138000"));
        assertFalse(Utils.isPhoneNumNormal("138001380001"));
        assertFalse(Utils.isPhoneNumNormal("12800138000"));
        assertFalse(Utils.isPhoneNumNormal("1380013800a"));
        assertFalse(Utils.isPhoneNumNormal(null));
    }
}
