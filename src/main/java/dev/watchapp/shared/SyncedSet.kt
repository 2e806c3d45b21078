/*
 * Holds one completed exercise set, rejects invalid fields at construction, and derives its record
 * path from its source and id.
 */
package dev.watchapp.shared

import java.util.UUID

data class SyncedSet(
    val source: String,
    val id: Long,
    val startedAtMs: Long,
    val durationMs: Long,
    val restBeforeMs: Long,
    val reps: Int,
    val interrupted: Boolean,
) {
    init {
        // UUID.toString is lowercase, so uppercase or non-canonical spellings fail the comparison,
        // and fromString throws on malformed input.
        require(source.length == 36 && UUID.fromString(source).toString() == source) {
            "Record source must be a lowercase canonical UUID"
        }
        require(id > 0) { "Record id must be positive" }
        require(startedAtMs > 0) { "Record start time must be positive" }
        require(durationMs >= 0) { "Record duration must be nonnegative" }
        require(restBeforeMs >= 0) { "Record rest duration must be nonnegative" }
        require(reps >= 3) { "A confirmed record must contain at least three repetitions" }
    }

    /**
     * For example, id 7 gives /records/v1/ followed by the source, a slash and 7.
     */
    val path: String get() = "$SET_PATH$source/$id"
}
