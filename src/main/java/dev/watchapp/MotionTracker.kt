/*
 * Turns timestamped accelerometer samples into sets of reps. Each sample is split into slow
 * gravity and smoothed motion. Once a two-second window shows one axis swinging enough, a
 * MotionCandidate watches that axis; three cycles of similar length open a set, which then grows
 * by one rep per further cycle. A set ends after eight seconds without a strong reading on that
 * axis, after a gap of more than a second between samples, or on finish. Every call returns the
 * phase, the open set and any set just finished, and timestamps must keep rising.
 */
package dev.watchapp

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * amplitude, in the sensor's acceleration units, sets every threshold: axis choice needs a
 * standard deviation of amplitude/2, the detector gets band amplitude/2, and evidence needs
 * amplitude/4; 1.2 gives 0.6, 0.6 and 0.3.
 */
class MotionTracker(
    private val amplitude: Double = 1.2,
) {
    init {
        require(amplitude.isFinite() && amplitude > 0.0) { "Amplitude must be finite and positive" }
    }

    /**
     * Per-axis gravity estimate, and the smoothed acceleration with gravity removed; both are
     * reseeded on the first sample after a reset.
     */
    private val gravity = DoubleArray(3)
    private val filtered = DoubleArray(3)
    /**
     * Filtered points from at most the last two seconds, replayed into a new candidate when an
     * axis is chosen.
     */
    private val history = ArrayDeque<MotionPoint>()
    private var candidate: MotionCandidate? = null
    private var current: MotionSet? = null
    /**
     * End of the last finished set, kept across sets for restBeforeNs and the REST phase.
     */
    private var lastSetEndNs: Long? = null
    /**
     * Null before the first sample and after a gap or finish, which makes the next sample reseed
     * the filters.
     */
    private var lastSampleNs: Long? = null

    fun addSample(timeNs: Long, x: Double, y: Double, z: Double): TrackerUpdate {
        require(timeNs >= 0L) { "Sensor timestamp must be nonnegative" }
        require(x.isFinite() && y.isFinite() && z.isFinite()) { "Acceleration must be finite" }
        lastSampleNs?.let { latest ->
            require(timeNs > latest) { "Sensor timestamps must increase" }
        }
        // A gap longer than a second, e.g. 1.5 s between samples, ends any open set and reseeds;
        // otherwise only the quiet timeout can end one here.
        val reconnected = lastSampleNs?.let { timeNs - it > MAX_SAMPLE_GAP_NS } == true
        val completed = if (reconnected) finishSet() else finishQuietSet(timeNs)
        if (reconnected) lastSampleNs = null

        val source = doubleArrayOf(x, y, z)
        if (lastSampleNs == null) {
            // The first sample becomes the gravity estimate, so motion starts from zero instead of
            // jumping by the full gravity reading.
            source.forEachIndexed { axis, value -> gravity[axis] = value }
            filtered.fill(0.0)
            lastSampleNs = timeNs
            history.addLast(MotionPoint(timeNs, filtered.copyOf()))
            return update(completed)
        }

        // At 50 samples per second deltaSeconds is 0.02, giving gravityWeight 0.02/0.82 ≈ 0.024
        // and lowPassWeight 0.02/0.055 ≈ 0.36; scaling by elapsed time keeps the filters steady
        // when the rate varies.
        val deltaSeconds = (timeNs - lastSampleNs!!).toDouble() / NS_PER_SECOND
        // Low-pass weights with time constants of 0.8 s (gravity) and 0.035 s (smoothing).
        val gravityWeight = deltaSeconds / (0.8 + deltaSeconds)
        val lowPassWeight = deltaSeconds / (0.035 + deltaSeconds)
        for (axis in 0..2) {
            gravity[axis] += (source[axis] - gravity[axis]) * gravityWeight
            val linear = source[axis] - gravity[axis]
            filtered[axis] += (linear - filtered[axis]) * lowPassWeight
        }
        lastSampleNs = timeNs
        val point = MotionPoint(timeNs, filtered.copyOf())
        history.addLast(point)
        // Trims to the two-second window but always keeps at least one point.
        while (history.size > 1 && history.first.timeNs < timeNs - AXIS_WINDOW_NS) history.removeFirst()

        val pending = candidate
        // With no candidate an axis is sought on each sample; once found, the whole window is
        // replayed so cycles already under way count, and after that only the new point is fed.
        if (pending == null) selectAxis()?.let { axis ->
            candidate = MotionCandidate(axis, amplitude / 2.0)
            history.forEach(::trackCycle)
        } else trackCycle(point)
        return update(completed)
    }

    fun tick(timeNs: Long): TrackerUpdate {
        require(timeNs >= 0L && lastSampleNs?.let { timeNs >= it } != false) {
            "Timer timestamp must not precede the latest sensor sample"
        }
        return update(finishQuietSet(timeNs))
    }

    fun finish(timeNs: Long): TrackerUpdate {
        require(timeNs >= 0L && lastSampleNs?.let { timeNs >= it } != false) {
            "Finish timestamp must not precede the latest sensor sample"
        }
        val completed = finishSet()
        // Clearing lastSampleNs makes the next sample reseed the filters.
        lastSampleNs = null
        return update(completed)
    }

    private fun selectAxis(): Int? {
        // Needs at least three points spanning 0.45 s.
        if (history.size < 3 || history.last.timeNs - history.first.timeNs < MIN_AXIS_WINDOW_NS) {
            return null
        }

        val mean = DoubleArray(3)
        history.forEach { point -> point.values.forEachIndexed { axis, value -> mean[axis] += value / history.size } }
        val variance = DoubleArray(3)
        history.forEach { point ->
            point.values.forEachIndexed { axis, value ->
                variance[axis] += (value - mean[axis]) * (value - mean[axis]) / history.size
            }
        }

        // Picks the axis with the largest variance; a tie keeps the lower index.
        val best = (1..2).fold(0) { winner, axis -> if (variance[axis] > variance[winner]) axis else winner }
        // Accepted only if its standard deviation reaches amplitude/2, e.g. variance 0.49 gives
        // 0.7, which passes 0.6.
        return best.takeIf { sqrt(variance[best]) >= amplitude / 2.0 }
    }

    private fun trackCycle(point: MotionPoint) {
        val pending = candidate!!
        val value = point.values[pending.axis]
        // Readings of at least amplitude/4 count as evidence and hold off the quiet timeout.
        if (abs(value) >= amplitude / 4.0) pending.lastEvidenceNs = point.timeNs
        // A non-null result from the detector is taken as one finished cycle.
        val cycle = pending.detector.add(point.timeNs, value) ?: return

        val openSet = current
        // Once a set is open every cycle adds one rep and moves its end, with no length check.
        if (openSet != null) {
            current = openSet.copy(reps = openSet.reps + 1, endNs = cycle.endNs)
            return
        }

        // A cycle is stable within half to double the previous length: after a 1 s cycle, 0.5 s to
        // 2 s pass, while 2.5 s restarts the count with this cycle alone.
        val durationStable = pending.cycles.isEmpty() || {
            val previous = pending.cycles.last().durationNs
            cycle.durationNs >= previous * 0.5 && cycle.durationNs <= previous * 2.0
        }()
        if (!durationStable) pending.cycles.clear()
        pending.cycles.add(cycle)

        // Three stable cycles in a row open the set with reps 3, starting at the first cycle; rest
        // before it runs from the last set's end, clamped at zero.
        if (pending.cycles.size >= CONFIRM_REPS) {
            val startNs = pending.cycles.first().startNs
            val endNs = pending.cycles.last().endNs
            current = MotionSet(
                startNs = startNs,
                endNs = endNs,
                reps = pending.cycles.size,
                restBeforeNs = lastSetEndNs?.let { (startNs - it).coerceAtLeast(0L) } ?: 0L,
            )
            // Cleared so the pending list does not keep growing while the set is open.
            pending.cycles.clear()
        }
    }

    private fun finishQuietSet(timeNs: Long): MotionSet? {
        // Without a candidate, or before it has any evidence, nothing ends.
        val lastEvidence = candidate?.lastEvidenceNs ?: return null
        return if (timeNs - lastEvidence >= QUIET_NS) finishSet() else null
    }

    private fun finishSet(): MotionSet? {
        val finished = current
        // Only a set that actually opened moves lastSetEndNs; a candidate that never confirmed
        // leaves the rest clock alone.
        finished?.let { lastSetEndNs = it.endNs }
        current = null
        candidate = null
        history.clear()
        return finished
    }

    private fun update(completed: MotionSet?): TrackerUpdate = TrackerUpdate(
        phase = when {
            current != null -> TrackingPhase.ACTIVE
            candidate != null -> TrackingPhase.CONFIRMING
            lastSetEndNs != null -> TrackingPhase.REST
            else -> TrackingPhase.WAITING
        },
        current = current,
        finished = completed,
    )
}

/**
 * Length of the history window used for axis choice.
 */
private const val AXIS_WINDOW_NS = 2_000_000_000L

private const val MIN_AXIS_WINDOW_NS = 450_000_000L

/**
 * Sample gaps longer than this are treated as a break in the stream.
 */
private const val MAX_SAMPLE_GAP_NS = 1_000_000_000L

internal const val MIN_CYCLE_NS = 400_000_000L

internal const val MAX_CYCLE_NS = 8_000_000_000L

/**
 * Stable cycles needed to open a set.
 */
private const val CONFIRM_REPS = 3

/**
 * Time without evidence that ends an open set and drops the candidate.
 */
private const val QUIET_NS = 8_000_000_000L

private const val NS_PER_SECOND = 1_000_000_000.0
