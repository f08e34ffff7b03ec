/*
 * Checks the TimeFormat helpers: ISO 8601 durations such as PT1H2M3S to milliseconds, milliseconds
 * to clock text, and view counts to short text.
 */
package net.bravonex.util;

import org.junit.Test;

import static net.bravonex.util.TimeFormat.*;
import static org.junit.Assert.assertEquals;

public class TimeFormatTest {

    @Test
    public void parsesAndFormatsDurationsAndViewCounts() {
        assertEquals(3723000, parseDuration("PT1H2M3S"));
        assertEquals(253000, parseDuration("PT4M13S"));
        assertEquals(7200000 + 5000, parseDuration("PT2H5S"));
        assertEquals(600000, parseDuration("PT10M"));
        assertEquals(0, parseDuration("PT"));

        assertEquals("1:02:03", formatDuration(3723000));
        assertEquals("10:00:00", formatDuration(36000000));
        // Seconds are cut, not rounded: 3609999 ms is 3609.999 s, shown as 1:00:09.
        assertEquals("1:00:09", formatDuration(3609999));
        assertEquals("12:34", formatDuration(754000));
        // Below an hour the minutes keep two digits: 5999 ms shows as 00:05.
        assertEquals("00:05", formatDuration(5999));
        assertEquals("00:00", formatDuration(0));

        assertEquals("999 Views", formatViewCount(999));
        // Counts are cut to the unit too: 1999 gives 1K.
        assertEquals("1K Views", formatViewCount(1999));
        assertEquals("999K Views", formatViewCount(999999));
        assertEquals("1M Views", formatViewCount(1000000));
        assertEquals("2B Views", formatViewCount(2000000000));
    }
}
