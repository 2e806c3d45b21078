/*
 * Tracks one chosen axis: its cycle detector, unconfirmed cycles and last strong reading.
 */
package dev.watchapp

internal class MotionCandidate(
    val axis: Int,
    band: Double,
) {
    val detector = CycleDetector(band)
    val cycles = ArrayList<MotionCycle>()
    var lastEvidenceNs: Long? = null
}
