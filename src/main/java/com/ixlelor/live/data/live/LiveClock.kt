package com.ixlelor.live.data.live

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Times of a broadcast: the server's start stamp, the local clock time it shows as, and the
 * running length. Kept free of Android types so it is unit-testable.
 */
object LiveClock {
    private val localTimeFormat = DateTimeFormatter.ofPattern("HH:mm")

    /** Epoch ms of an ISO-8601 stamp with offset ("2025-03-01T18:30:00Z"), or null when it doesn't parse. */
    fun parseStartedAt(startedAt: String): Long? =
        runCatching { OffsetDateTime.parse(startedAt.trim()).toInstant().toEpochMilli() }.getOrNull()

    /** "HH:mm" in the device's time zone. */
    fun localTime(epochMillis: Long): String =
        localTimeFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

    /** "m:ss" under an hour, "h:mm:ss" from an hour on; a negative length shows as "0:00". */
    fun format(durationMillis: Long): String {
        val totalSeconds = durationMillis.coerceAtLeast(0L) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%d:%02d".format(minutes, seconds)
    }

    /** Time since [startedAt] (epoch ms), never negative if the clock moved back. */
    fun elapsedMillis(startedAt: Long, now: Long): Long = (now - startedAt).coerceAtLeast(0L)
}
