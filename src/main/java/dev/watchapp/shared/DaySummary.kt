/*
 * Totals a list of synced sets into one summary of set count, summed reps, active time and rest
 * time, all accumulated as Long values.
 */
package dev.watchapp.shared

data class DaySummary(
    val totalSets: Int,
    val totalReps: Long,
    val activeMs: Long,
    val restMs: Long,
) {
    companion object {
        fun of(records: List<SyncedSet>): DaySummary {
            var reps = 0L
            var active = 0L
            var rest = 0L
            for (record in records) {
                // addExact throws ArithmeticException on overflow instead of wrapping; an empty
                // list yields zero sets and zero totals.
                reps = Math.addExact(reps, record.reps.toLong())
                active = Math.addExact(active, record.durationMs)
                rest = Math.addExact(rest, record.restBeforeMs)
            }
            return DaySummary(records.size, reps, active, rest)
        }
    }
}
