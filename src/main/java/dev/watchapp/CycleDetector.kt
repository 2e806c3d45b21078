/*
 * Turns a stream of signed velocity samples into motion cycles; add() must be called in timestamp
 * order, and the instance keeps its state between calls. It interpolates zero crossings and arms a
 * cycle once |velocity| reaches band, with the sign choosing the direction. It then waits for a
 * swing to at least -band in that direction, followed by a return across zero. It emits a
 * MotionCycle from start to that crossing when the length falls within MIN_CYCLE_NS..MAX_CYCLE_NS.
 */
package dev.watchapp

import kotlin.math.abs

internal class CycleDetector(private val band: Double) {
    private var previousNs: Long? = null
    private var previous = 0.0
    private var zeroNs: Long? = null
    private var start: Long? = null
    private var current = 0
    private var home = false
    private var opposite = false

    fun add(timestamp: Long, velocity: Double): MotionCycle? {
        var completed: MotionCycle? = null
        val before = previousNs
        var crossingNs: Long? = null
        if (before != null && (previous <= 0.0 && velocity > 0.0 || previous >= 0.0 && velocity < 0.0)) {
            // Linear interpolation: previous -1.0 at 0 ns and velocity 3.0 at 100 ns give 0 + 100
            // × 1/4 = 25 ns; the denominator is positive because this branch needs a nonzero new
            // velocity.
            crossingNs = before + ((timestamp - before) *
                (abs(previous) / (abs(previous) + abs(velocity)))).toLong()
            zeroNs = crossingNs
        }
        if (current == 0 && abs(velocity) >= band) {
            current = if (velocity > 0.0) 1 else -1
            // Prefers the latest zero crossing, then the previous sample's time, and uses this
            // sample's time only on the very first call.
            start = zeroNs ?: before ?: timestamp
            home = true
        } else if (current != 0) {
            val signed = velocity * current
            if (signed >= band) home = true
            if (home && signed <= -band) opposite = true
            // Fires on the first sample back on the original side after the swing; a velocity of
            // exactly 0 produces no crossing, so the end falls back to this sample's time.
            if (opposite && previous * current < 0.0 && signed >= 0.0) {
                val end = crossingNs ?: timestamp
                val duration = end - start!!
                // A cycle outside the range is dropped, but start still moves to end, so the next
                // cycle is measured from here.
                if (duration in MIN_CYCLE_NS..MAX_CYCLE_NS) completed = MotionCycle(start!!, end)
                start = end
                home = false
                opposite = false
            }
            // After 8 s without a completed cycle, state is reset until velocity leaves the band
            // again; the old zero crossing is forgotten so that it can't start the next cycle.
            if (timestamp - start!! > MAX_CYCLE_NS) {
                current = 0
                start = null
                zeroNs = null
                home = false
                opposite = false
            }
        }
        previousNs = timestamp
        previous = velocity
        return completed
    }
}
