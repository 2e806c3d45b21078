/*
 * One detected cycle as start and end sensor timestamps, with its length.
 */
package dev.watchapp

internal data class MotionCycle(val startNs: Long, val endNs: Long) {
    val durationNs: Long get() = endNs - startNs
}
