/*
 * Drives MotionTracker and CycleDetector directly with synthetic 50 Hz samples and checks how reps
 * are counted and when a set opens, closes and records its rest. The move helper keeps one running
 * clock in timeNs, feeds each sample through addSample, keeps the latest update in last and
 * collects every finished set, so each test reads its results from that shared state.
 */
package dev.watchapp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * 20 ms between samples gives the 50 Hz rate, so one 1-second swing is 50 samples.
 */
private const val STEP_NS = 20_000_000L

class MotionTrackerTest {
    private val tracker = MotionTracker()
    private var timeNs = 1_000_000_000L
    private val finished = ArrayList<MotionSet>()
    private var last: TrackerUpdate? = null

    /** Samples at 50 Hz: one swing along x per period, for each period given; 0 holds still. */
    private fun move(vararg periodsS: Double) = periodsS.forEach { period ->
        val samples = ((if (period == 0.0) 1.0 else period) * 50).toInt()
        // A period of 0 still takes 50 samples, so move(0.0) is one still second; 0.6 gives 30
        // samples per cycle and 1.6 gives 80.
        for (i in 0 until samples) {
            val x = if (period == 0.0) 0.0 else 3.0 * sin(2 * PI * i / samples)
            last = tracker.addSample(timeNs, x, 0.0, 9.81).also { u -> u.finished?.let(finished::add) }
            timeNs += STEP_NS
        }
    }

    @Test
    fun steadyMovementCountsItsRepsAndEightQuietSecondsCloseTheSet() {
        // Ten swings from 1 s on the clock end at 11 s; the open set shows 9 reps, while the set
        // it later closes counts all 10.
        move(*DoubleArray(10) { 1.0 })
        assertEquals(TrackingPhase.ACTIVE, last!!.phase)
        assertEquals(9, last!!.current!!.reps)
        // Seven still seconds bring the clock to 18 s, so the first tick sees 7 quiet seconds and
        // stays ACTIVE; the tick 2 s later sees 9, past eight, and moves to REST.
        move(*DoubleArray(7) { 0.0 })
        assertEquals(TrackingPhase.ACTIVE, tracker.tick(timeNs).phase)
        val update = tracker.tick(timeNs + 2_000_000_000L)
        assertEquals(TrackingPhase.REST, update.phase)
        assertEquals(10, update.finished!!.reps)
        // The run's first set has no set before it, so its rest is 0.
        assertEquals(0L, update.finished!!.restBeforeNs)
    }

    @Test
    fun tooFewOrUnevenCyclesConfirmNothing() {
        // Cycles of 30 and 80 samples alternate, too uneven to confirm motion.
        move(0.6, 1.6, 0.6, 1.6, 0.6, 1.6, 0.6)
        assertEquals(TrackingPhase.CONFIRMING, last!!.phase)
        timeNs += 1_500_000_000L
        move(1.0, 1.0, 0.0, 0.0, 0.0)
        assertEquals(TrackingPhase.CONFIRMING, last!!.phase)
        assertNull(last!!.current)
        assertEquals(emptyList<MotionSet>(), finished)
    }

    @Test
    fun aGapOverASecondClosesTheSetAndTheNextCountsItsRest() {
        move(*DoubleArray(6) { 1.0 })
        val open = last!!.current!!
        // A 1.5 s jump, over one second, closes the open set when the next sample arrives.
        timeNs += 1_500_000_000L
        move(0.0)
        assertEquals(listOf(open), finished)
        move(*DoubleArray(6) { 1.0 })
        val next = tracker.finish(timeNs).finished!!
        assertEquals(next.startNs - open.endNs, next.restBeforeNs)
        assertEquals(true, next.restBeforeNs > 1_500_000_000L)
    }

    @Test
    fun afterEightSecondsOnOneSideTheFirstCycleOfNewMotionCounts() {
        val detector = CycleDetector(0.5)
        val cycles = ArrayList<MotionCycle>()
        var t = 0L
        fun feed(velocity: Double) { detector.add(t, velocity)?.let(cycles::add); t += STEP_NS }
        feed(-1.0); feed(1.0)
        // 450 samples of 0.3 keep the signal on one side for 9 s, beyond eight seconds.
        repeat(450) { feed(0.3) }
        val resumeNs = t
        // Three 50-sample sine cycles, offset by half a sample so no value falls exactly on zero;
        // the final 0.3 lets the third cycle close.
        for (i in 0 until 150) feed(sin(2 * PI * (i + 0.5) / 50))
        feed(0.3)
        assertEquals(3, cycles.size)
        assertEquals(true, cycles.first().endNs - resumeNs in 980_000_000L..1_020_000_000L)
    }

    @Test
    fun timestampsThatGoBackAreRefused() {
        move(1.0)
        // The last sample sits at timeNs - STEP_NS, so a repeat of that time is refused too, and
        // the tick two steps back lies before it.
        assertThrows(IllegalArgumentException::class.java) { tracker.addSample(timeNs - STEP_NS, 0.0, 0.0, 9.81) }
        assertThrows(IllegalArgumentException::class.java) { tracker.tick(timeNs - 2 * STEP_NS) }
        assertThrows(IllegalArgumentException::class.java) { tracker.addSample(timeNs, Double.NaN, 0.0, 9.81) }
    }
}
