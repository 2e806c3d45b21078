/*
 * A run of reps: its nanosecond span, rep count and the rest before it.
 */
package dev.watchapp

data class MotionSet(
    val startNs: Long,
    val endNs: Long,
    val reps: Int,
    val restBeforeNs: Long,
)
