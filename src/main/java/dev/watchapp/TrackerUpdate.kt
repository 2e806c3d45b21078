/*
 * Bundles a tracking phase with two nullable sets, current and finished.
 */
package dev.watchapp

data class TrackerUpdate(
    val phase: TrackingPhase,
    val current: MotionSet?,
    val finished: MotionSet?,
)
