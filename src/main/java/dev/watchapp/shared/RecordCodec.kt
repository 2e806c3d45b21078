/*
 * Serializes a SyncedSet to a fixed-size binary form and back, using big-endian DataOutputStream
 * fields in one order that encode and decode must keep identical. Decode rejects any buffer whose
 * length, signature, version, flag byte or trailing data does not match.
 */
package dev.watchapp.shared

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

private const val MAGIC = 0x57535231

private const val VERSION = 1

/**
 * Derived as 4 signature + 1 version + 38 for writeUTF (2-byte length plus 36 ASCII UUID chars) +
 * 32 for four longs + 4 reps + 1 flag = 80.
 */
private const val V1_SIZE = 80

object RecordCodec {
    fun encode(record: SyncedSet): ByteArray {
        val output = ByteArrayOutputStream(V1_SIZE)
        DataOutputStream(output).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeByte(VERSION)
            stream.writeUTF(record.source)
            stream.writeLong(record.id)
            stream.writeLong(record.startedAtMs)
            stream.writeLong(record.durationMs)
            stream.writeLong(record.restBeforeMs)
            stream.writeInt(record.reps)
            stream.writeByte(if (record.interrupted) 1 else 0)
        }
        // This holds because SyncedSet requires a 36-character source.
        return output.toByteArray().also { bytes ->
            check(bytes.size == V1_SIZE) { "The v1 record encoder must produce exactly $V1_SIZE bytes" }
        }
    }

    fun decode(bytes: ByteArray): SyncedSet {
        require(bytes.size == V1_SIZE) { "A v1 record must contain exactly $V1_SIZE bytes" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            require(stream.readInt() == MAGIC) { "Unrecognized record signature" }
            require(stream.readUnsignedByte() == VERSION) { "Unsupported record version" }

            val source = stream.readUTF()
            val id = stream.readLong()
            val startedAtMs = stream.readLong()
            val durationMs = stream.readLong()
            val restBeforeMs = stream.readLong()
            val reps = stream.readInt()
            val interrupted = stream.readUnsignedByte()
            require(interrupted == 0 || interrupted == 1) { "Interrupted flag must be 0 or 1" }
            // Catches a source whose length prefix is below 36, which leaves unread bytes; a
            // longer prefix fails earlier with EOFException.
            require(stream.available() == 0) { "Record payload contains trailing data" }
            // Construction reruns SyncedSet's checks, so invalid decoded fields throw
            // IllegalArgumentException.
            SyncedSet(
                source = source,
                id = id,
                startedAtMs = startedAtMs,
                durationMs = durationMs,
                restBeforeMs = restBeforeMs,
                reps = reps,
                interrupted = interrupted == 1,
            )
        }
    }
}
