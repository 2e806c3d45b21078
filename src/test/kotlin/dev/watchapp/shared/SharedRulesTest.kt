/*
 * Tests of the shared rules: RecordCodec's fixed v1 layout and the message for each bad field, the
 * record path, DaySummary totals and overflow, and DayWindow bounds in a zone. encoded() writes
 * the layout field by field so that one field can be spoiled, and refused() returns the message of
 * the IllegalArgumentException from decode.
 */
package dev.watchapp.shared

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

private const val SOURCE = "0f8fad5b-d9cb-469f-a165-70867728950e"

class SharedRulesTest {
    private val record = SyncedSet(SOURCE, 7, 1_700_000_000_000, 45_000, 60_000, 12, true)

    /** A v1 record written field by field, so that each field can be made wrong. */
    private fun encoded(
        magic: Int = 0x57535231, version: Int = 1, source: String = SOURCE, flag: Int = 0, extra: Int = 0,
    ): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use {
            it.writeInt(magic)
            it.writeByte(version)
            it.writeUTF(source)
            listOf(7L, 1_700_000_000_000, 45_000, 60_000).forEach(it::writeLong)
            it.writeInt(12)
            it.writeByte(flag)
            repeat(extra) { _ -> it.writeByte(0) }
        }
    }.toByteArray()

    private fun refused(bytes: ByteArray): String =
        assertThrows(IllegalArgumentException::class.java) { RecordCodec.decode(bytes) }.message!!

    @Test
    fun codecRoundTripsEightyBytes() {
        val bytes = RecordCodec.encode(record)
        // 80 = 4 signature + 1 version + 38 for the UTF source (2-byte length + 36 chars) + 4 × 8
        // longs + 4 reps + 1 flag.
        assertEquals(80, bytes.size)
        assertEquals(record, RecordCodec.decode(bytes))
        assertEquals("/records/v1/$SOURCE/7", record.path)
    }

    @Test
    fun codecRefusesEachMalformedField() {
        assertEquals("A v1 record must contain exactly 80 bytes", refused(encoded(extra = 1)))
        assertEquals("Unrecognized record signature", refused(encoded(magic = 0x57535232)))
        assertEquals("Unsupported record version", refused(encoded(version = 2)))
        assertEquals("Interrupted flag must be 0 or 1", refused(encoded(flag = 2)))
        // The source is one character shorter, and one byte of padding brings the size back to 80,
        // so the size check passes but a byte is left over after the flag.
        assertEquals("Record payload contains trailing data", refused(encoded(source = SOURCE.drop(1), extra = 1)))
        assertEquals("Record source must be a lowercase canonical UUID", refused(encoded(source = SOURCE.uppercase())))
    }

    @Test
    fun daySummaryAddsUpAndRefusesOverflow() {
        assertEquals(DaySummary(0, 0, 0, 0), DaySummary.of(emptyList()))
        // Two copies give 2 sets, 24 reps, 2 × 45_000 and 2 × 60_000.
        assertEquals(DaySummary(2, 24, 90_000, 120_000), DaySummary.of(listOf(record, record)))
        val huge = record.copy(durationMs = Long.MAX_VALUE)
        // Adding Long.MAX_VALUE twice must throw instead of wrapping to a negative total.
        assertThrows(ArithmeticException::class.java) { DaySummary.of(listOf(huge, huge)) }
    }

    @Test
    fun dayWindowFollowsTheZonesMidnights() {
        // On 29 March 2026 Berlin moves its clocks forward, so the day has 23 hours; it starts at
        // midnight UTC+1, which is 23:00 UTC on 28 March.
        val (start, end) = DayWindow.forDate(LocalDate.of(2026, 3, 29), ZoneId.of("Europe/Berlin"))
        assertEquals(23L * 3_600_000, end - start)
        assertEquals(1_774_738_800_000, start)
    }
}
