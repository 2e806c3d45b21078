/*
 * Computes the epoch-millisecond bounds of a calendar day in a given zone: the day's start and the
 * next day's start.
 */
package dev.watchapp.shared

import java.time.LocalDate
import java.time.ZoneId

object DayWindow {
    fun forDate(date: LocalDate, zone: ZoneId): Pair<Long, Long> {
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        // Using the next day's start instead of adding 24 hours gives 23- or 25-hour spans on
        // clock-shift days.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return start to end
    }
}
