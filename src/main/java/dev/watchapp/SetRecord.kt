/*
 * Immutable value for one set's identity, millisecond timings, rep count and interruption.
 */
package dev.watchapp

data class SetRecord(
  val id: Long,
  val startedAtMs: Long,
  val durationMs: Long,
  val restBeforeMs: Long,
  val reps: Int,
  val interrupted: Boolean,
)
