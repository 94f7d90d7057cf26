/*
 * Checks LiveClock's pure helpers: parsing start stamps, formatting an instant in the device zone,
 * and formatting and clamping durations.
 */
package com.ixlelor.live.data.live

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveClockTest {

    @Test
    fun startedAtParsesIsoStampsWithAnOffsetAndNothingElse() {
        assertEquals(1_740_853_800_000L, LiveClock.parseStartedAt("2025-03-01T18:30:00Z"))
        // The same instant as the line above, written at +03:00; a stamp without an offset and an
        // empty string both give null.
        assertEquals(1_740_853_800_000L, LiveClock.parseStartedAt("2025-03-01T21:30:00+03:00"))
        assertNull(LiveClock.parseStartedAt("2025-03-01 18:30"))
        assertNull(LiveClock.parseStartedAt(""))
    }

    @Test
    fun localTimeUsesTheDeviceZone() {
        // The default zone is global to the JVM, so it is saved here and put back in finally.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"))
            assertEquals("21:30", LiveClock.localTime(1_740_853_800_000L))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun durationsShowHoursOnlyFromAnHourOnAndNeverGoNegative() {
        assertEquals("1:05", LiveClock.format(65_000))
        assertEquals("59:59", LiveClock.format(3_599_000))
        // 3,607,000 ms is 1 h 0 min 7 s, so the hour part appears and the minutes are padded to
        // two digits.
        assertEquals("1:00:07", LiveClock.format(3_607_000))
        assertEquals("0:00", LiveClock.format(-5_000))
        assertEquals(90_000L, LiveClock.elapsedMillis(10_000, 100_000))
        assertEquals(0L, LiveClock.elapsedMillis(100_000, 10_000))
    }
}
