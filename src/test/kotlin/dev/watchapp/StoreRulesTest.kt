/*
 * Checks RecordStore and CaptureLog against a Robolectric application, plus formatClock. Each test
 * gets a fresh store and its source id, and one shared MotionSet whose numbers feed the expected
 * rows. RecordStore is expected to keep a set open through repeated saveSet calls, show it only
 * after finishSet, and track a sync revision that markQueued must match. CaptureLog tests read
 * back the CSV files and manifest it writes under its directory.
 */
package dev.watchapp

import android.database.sqlite.SQLiteDatabase
import android.hardware.SensorManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The watch's storage rules: RecordStore and CaptureLog; formatClock of the watch. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = RecordStore(app)
    private val source = store.getSource()
    /**
     * Worked numbers: 2 s to 32.5 s is a 30_500 ms set, and 61_000_000_000 ns of rest is 61_000
     * ms, as the expected SetRecord shows.
     */
    private val set = MotionSet(startNs = 2_000_000_000L, endNs = 32_500_000_000L, reps = 12, restBeforeNs = 61_000_000_000L)

    @After
    fun close() = store.close()

    @Test
    fun openSetIsSavedInPlaceThenFinishedAndSent() {
        // saveSet with a null id inserts and returns the new id; passing that id back updates the
        // same row.
        val id = store.saveSet(null, set.copy(reps = 3), 1_700_000_000_000)
        assertEquals(id, store.saveSet(id, set, 1))
        assertEquals(emptyList<SetRecord>(), store.recentSets())
        store.finishSet(id, interrupted = false)
        // The wall time stays the first save's value, not the 1 passed in the update.
        assertEquals(listOf(SetRecord(id, 1_700_000_000_000, 30_500, 61_000, 12, false)), store.recentSets())
        assertEquals(1 to 12, store.totals())
        assertEquals(listOf(id), store.pendingSets().map { it.id })
        // An id that was never saved makes both saveSet and finishSet throw.
        assertThrows(IllegalStateException::class.java) { store.saveSet(id + 1, set, 1) }
        assertThrows(IllegalStateException::class.java) { store.finishSet(id + 1, interrupted = true) }
    }

    @Test
    fun recoverInterruptedClosesWhatAnEarlierRunLeftOpen() {
        val id = store.saveSet(null, set, 1_700_000_000_000)
        // A set still open, as from an earlier run, is closed as interrupted and left pending for
        // sync.
        store.recoverInterrupted()
        assertTrue(store.recentSets().single().interrupted)
        assertEquals(id, store.pendingSets().single().id)
    }

    @Test
    fun aStaleRevisionLeavesTheSetPending() {
        val id = store.saveSet(null, set, 1_700_000_000_000).also { store.finishSet(it, false) }
        val revision = store.getSyncRevision()
        // markAllPending changes the revision, so queueing with the old one is refused and the set
        // stays pending.
        store.markAllPending()
        assertFalse(store.markQueued(id, revision))
        assertEquals(1, store.pendingCount())
        assertTrue(store.markQueued(id, store.getSyncRevision()))
        assertEquals(0, store.pendingCount())
    }

    @Test
    fun versionOneUpgradeQueuesItsFinishedSets() {
        // The store is closed first so its database file can be rewritten as a version 1 schema
        // with one finished set; reopening must upgrade it and queue that set.
        store.close()
        val path = app.getDatabasePath("motion.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use {
            it.execSQL("CREATE TABLE motion_sets (id INTEGER PRIMARY KEY AUTOINCREMENT, started_at_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL, rest_before_ms INTEGER NOT NULL, reps INTEGER NOT NULL, finished INTEGER NOT NULL, interrupted INTEGER NOT NULL)")
            it.execSQL("INSERT INTO motion_sets VALUES (1, 1700000000000, 1000, 0, 5, 1, 0)")
            it.version = 1
        }
        RecordStore(app).use { assertEquals(listOf(1L), it.pendingSets().map { set -> set.id }) }
    }

    private fun capture(maxBytes: Long = 1_000_000) =
        CaptureLog(app, source, 1_000, 1_700_000_000_000, mapOf("accelerometer" to "accel"), maxBytes)

    @Test
    fun captureWritesCsvRowsAndClosesItsManifest() {
        val log = capture()
        // Accuracy HIGH is written as 3; the expected wall_ms is 1 ms past the wall time given to
        // the log.
        log.acceleration(2_000_000, 1f, 2f, 3f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        log.heartRateUnavailable(3_000_000, SensorManager.SENSOR_STATUS_NO_CONTACT, "no_contact")
        log.set(9, set, 1_700_000_000_500, finished = true, interrupted = true)
        log.close()
        val accel = File(log.directory, "accel.csv").readLines()
        assertEquals(listOf("time_ns,wall_ms,x,y,z,accuracy", "2000000,1700000000001,1.0,2.0,3.0,3"), accel)
        // sets.csv columns run: log id, source, set id, start and end ns, wall ms, reps, rest ns,
        // finished, interrupted.
        assertEquals("${log.id},$source,9,2000000000,32500000000,1700000000500,12,61000000000,true,true",
            File(log.directory, "sets.csv").readLines()[1])
        val manifest = JSONObject(File(log.directory, "manifest.json").readText())
        assertTrue(manifest.getBoolean("closed"))
        assertTrue(manifest.getLong("closed_at_ns") >= 32_500_000_000L)
        assertEquals("accel", manifest.getJSONObject("sensors").getString("accelerometer"))
        // Once closed, the log refuses further rows.
        assertThrows(IllegalStateException::class.java) { log.gyroscope(4_000_000, 0f, 0f, 0f, 3) }
    }

    @Test
    fun captureRefusesOutOfOrderAndInvalidSamples() {
        capture().use { log ->
            log.gyroscope(5_000, 0f, 0f, 0f, 3)
            // A repeat of the 5_000 time is refused, as is 500, before both the log's 1_000 and
            // that gyroscope row.
            assertThrows(IllegalArgumentException::class.java) { log.gyroscope(5_000, 0f, 0f, 0f, 3) }
            assertThrows(IllegalArgumentException::class.java) { log.acceleration(500, 0f, 0f, 0f, 3) }
            assertThrows(IllegalArgumentException::class.java) { log.acceleration(6_000, Float.NaN, 0f, 0f, 3) }
            assertThrows(IllegalArgumentException::class.java) { log.heartRate(6_000, 70f, SensorManager.SENSOR_STATUS_UNRELIABLE) }
            assertThrows(IllegalArgumentException::class.java) { log.heartRateUnavailable(6_000, 0, "asleep") }
            assertThrows(IllegalArgumentException::class.java) { log.set(1, set.copy(reps = 2), 1, true, false) }
            // Only the header is left, so no refused sample wrote a row.
            assertEquals(1, File(log.directory, "accel.csv").readLines().size)
        }
    }

    @Test
    fun captureStorageLimitIsSharedByAllCaptures() {
        val first = capture(maxBytes = 6_000).apply { close() }
        // Bytes already used by the closed capture; the limit counts these.
        val used = File(first.directory.parentFile, "").walkTopDown().filter { it.isFile }.sumOf { it.length() }
        // With just 100 bytes to spare a new capture fails at once and leaves no folder behind.
        assertThrows(CaptureLimitException::class.java) { capture(maxBytes = used + 100) }
        assertEquals(1, first.directory.parentFile!!.list()!!.size)
        capture(maxBytes = used + 2_000).use { log ->
            assertThrows(CaptureLimitException::class.java) {
                // 2_000 spare bytes cannot hold 100 acceleration rows, so writing them throws.
                repeat(100) { log.acceleration(2_000L + it, 1f, 1f, 1f, 3) }
            }
        }
    }

    @Test
    fun watchClockDropsSecondFractionsAndNegatives() {
        assertEquals("00:00", formatClock(-5_000))
        // 3_599_999 ms is 59 min 59.999 s; the fraction is dropped. 3_725_000 ms is 1 h 2 min 5 s.
        assertEquals("59:59", formatClock(3_599_999))
        assertEquals("1:02:05", formatClock(3_725_000))
    }
}
