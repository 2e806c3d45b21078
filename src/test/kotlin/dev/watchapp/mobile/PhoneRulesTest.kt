/*
 * Robolectric tests of the phone's rules, each run against a HistoryStore built on the test
 * application and closed after the test. Sets come from set(), which places set n at n seconds
 * past UTC midnight of day unless a start is given. Record and label queries then look up that day
 * in UTC.
 */
package dev.watchapp.mobile

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import dev.watchapp.shared.RecordCodec
import dev.watchapp.shared.SyncedSet
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Lowercase canonical UUID, the only source form that RecordCodec accepts according to
 * SharedRulesTest.
 */
private const val SOURCE = "0f8fad5b-d9cb-469f-a165-70867728950e"
/**
 * Adding this to dayStart moves a set onto the next UTC day.
 */
private const val DAY_MS = 86_400_000L

/** The phone's rules: HistoryStore, decodeRecords, SetLabel, and formatClock of the phone. */
@RunWith(RobolectricTestRunner::class)
class PhoneRulesTest {
    private val store = HistoryStore(RuntimeEnvironment.getApplication())
    private val day = LocalDate.of(2026, 5, 4)
    private val dayStart = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    /**
     * Set 1 starts at 00:00:01 UTC and set 2 at 00:00:02; each lasts 30_000 ms, has 10 reps and is
     * not interrupted.
     */
    private fun set(id: Long, startedAtMs: Long = dayStart + id * 1000, reps: Int = 10) =
        SyncedSet(SOURCE, id, startedAtMs, 30_000, 0, reps, false)

    @After
    fun close() = store.close()

    @Test
    fun upsertIsOneTransactionAndUpdatesInPlace() {
        // The temporary trigger aborts the insert of id 3, so the two-set batch below fails
        // partway through.
        store.writableDatabase.execSQL("CREATE TEMP TRIGGER refuse BEFORE INSERT ON sets WHEN NEW.id = 3 BEGIN SELECT RAISE(ABORT, 'refused'); END")
        assertThrows(SQLiteException::class.java) { store.upsert(listOf(set(1), set(3)), 5_000) }
        // Neither set 1 nor a receive time may survive, so the whole batch rolls back.
        assertEquals(0, store.recordCount())
        assertNull(store.status().lastReceivedMs)

        store.upsert(listOf(set(1), set(2)), 5_000)
        // Set 1 gets a label before it is upserted again, so the last line checks that the
        // re-upsert keeps the label.
        store.saveLabel(SOURCE, 1, SetLabel(exercise = "벤치"), 6_000)
        store.upsert(listOf(set(1, reps = 11)), 7_000)
        // Set 1 now shows 11 reps and set 2 still shows 10, so the update replaced no other row.
        assertEquals(listOf(11, 10), store.recordsForDay(day, ZoneOffset.UTC).map { it.reps })
        assertEquals("벤치", store.labelsForDay(day, ZoneOffset.UTC).getValue(SOURCE to 1L).exercise)
    }

    @Test
    fun statusKeepsItsReceiveTimeAcrossEmptyBatchesAndErrors() {
        store.setMessage("요청 중")
        store.upsert(listOf(set(1)), 5_000)
        // A non-empty batch records its receive time and clears the earlier message.
        assertEquals(SyncStatus(5_000, null, null), store.status())
        store.setError("끊김")
        store.setMessage("다시")
        assertEquals(SyncStatus(5_000, "끊김", "다시"), store.status())
        store.upsert(emptyList(), 9_000)
        // An empty batch keeps the receive time 5_000 instead of 9_000 and clears only the error;
        // the message set before it stays.
        assertEquals(SyncStatus(5_000, null, "다시"), store.status())
        assertThrows(IllegalArgumentException::class.java) { store.setError(" ") }
    }

    @Test
    fun labelsNeedTheirSetAndBelongToTheSetsDay() {
        // Set 9 was never stored, so its label is refused by a database constraint.
        assertThrows(SQLiteConstraintException::class.java) { store.saveLabel(SOURCE, 9, SetLabel(rpe = 7.0)) }
        store.upsert(listOf(set(1), set(2, startedAtMs = dayStart + DAY_MS)))
        val label = SetLabel("로우", 20.5, WeightBasis.PER_HAND, 8, 9.5, false)
        store.saveLabel(SOURCE, 1, label)
        store.saveLabel(SOURCE, 2, SetLabel(falsePositive = true))
        // Set 2 starts on the next UTC day, so only set 1's label is returned, keyed by source and
        // id.
        assertEquals(mapOf((SOURCE to 1L) to label), store.labelsForDay(day, ZoneOffset.UTC))
        // Saving an empty label removes it, while set 1 itself stays.
        store.saveLabel(SOURCE, 1, SetLabel())
        assertEquals(emptyMap<Any, Any>(), store.labelsForDay(day, ZoneOffset.UTC))
        assertEquals(listOf(1L), store.recordsForDay(day, ZoneOffset.UTC).map { it.id })
    }

    @Test
    fun exportJsonHoldsEverySetWithItsLabelOrNull() {
        store.upsert(listOf(set(2), set(1)))
        store.saveLabel(SOURCE, 2, SetLabel(weightKg = 60.0, weightBasis = WeightBasis.MACHINE), 8_000)
        val json = store.exportJson(9_000)
        assertEquals(9_000, json.getLong("exported_at_ms"))
        val records = json.getJSONArray("records")
        // The sets were upserted as 2 then 1, yet the first record is set 1, which has no label,
        // and the second is set 2.
        assertEquals(JSONObject.NULL, records.getJSONObject(0).get("label"))
        val label = records.getJSONObject(1).getJSONObject("label")
        // MACHINE is written as "machine_display", and updated_at_ms is the 8_000 passed to
        // saveLabel.
        assertEquals("machine_display", label.getString("weight_basis"))
        assertEquals(8_000, label.getLong("updated_at_ms"))
        assertEquals(10, records.getJSONObject(1).getInt("detected_reps"))
    }

    @Test
    fun decodeRecordsRefusesForeignPathsAndMissingPayloads() {
        val record = set(1)
        assertEquals(listOf(record), decodeRecords(listOf(IncomingRecord(record.path, RecordCodec.encode(record)))))
        // The three payloads are a path outside the record prefix, set 2's path carrying set 1's
        // bytes, and no payload.
        val refused = listOf(
            IncomingRecord("/other/${record.id}", RecordCodec.encode(record)),
            IncomingRecord(set(2).path, RecordCodec.encode(record)),
            IncomingRecord(record.path, null),
        ).map { assertThrows(IllegalArgumentException::class.java) { decodeRecords(listOf(it)) }.message!! }
        assertTrue(refused[0].startsWith("Unexpected record path"))
        assertTrue(refused[1].startsWith("Record path does not match"))
        assertTrue(refused[2].startsWith("Missing 'record' payload"))
    }

    @Test
    fun setLabelChecksItsFields() {
        // Each case breaks one rule: a leading space, a weight without a basis, a basis without a
        // weight, a NaN weight, zero reps, and an rpe of 10.5 (9.5 passes in the label test).
        listOf<() -> SetLabel>(
            { SetLabel(exercise = " 스쿼트") },
            { SetLabel(weightKg = 80.0) },
            { SetLabel(weightBasis = WeightBasis.TOTAL) },
            { SetLabel(weightKg = Double.NaN, weightBasis = WeightBasis.TOTAL) },
            { SetLabel(actualReps = 0) },
            { SetLabel(rpe = 10.5) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertTrue(SetLabel().isEmpty)
        // An explicit false still counts as a value, so isEmpty means every field is unset.
        assertEquals(false, SetLabel(falsePositive = false).isEmpty)
    }

    @Test
    fun phoneClockShowsWholeSeconds() {
        // 59_999 ms is cut down to 59 whole seconds, not rounded up to a minute.
        assertEquals("00:59", formatClock(59_999))
        // 3_725_000 ms is 3725 s, which is 1 h, 2 min and 5 s.
        assertEquals("1:02:05", formatClock(3_725_000))
    }
}
