/*
 * Records one sensor session into a new directory under files/captures, as a JSON manifest plus
 * five CSV streams. The constructor validates its arguments and sums the bytes of every existing
 * capture. It then reserves room for the headers and the closing manifest, creates the directory
 * and opens one append writer per stream. Each record method validates its values, formats one row
 * and passes it to append, which enforces per-stream timestamp order and the byte budget before
 * writing. close() closes the writers and rewrites the manifest in its closed form, after which
 * append and flush fail.
 */
package dev.watchapp

import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 256 MiB (268,435,456 bytes), shared by every capture because the constructor counts all existing
 * files under the captures root against it.
 */
private const val CAPTURE_LIMIT_BYTES = 256L * 1024L * 1024L
private const val NS_PER_MS = 1_000_000L

/**
 * The only reasons heartRateUnavailable accepts; the manifest also publishes this set so readers
 * know every possible value.
 */
internal val HEART_STATUS_REASONS = setOf("no_contact", "unreliable", "non_positive", "non_finite")

class CaptureLog(
    context: Context,
    private val source: String,
    private val startedNs: Long,
    private val startedAtMs: Long,
    sensors: Map<String, String>,
    private val maxBytes: Long = CAPTURE_LIMIT_BYTES
) : Closeable {
    // Random for each instance; it names the directory and appears in the manifest and in every
    // sets.csv row.
    val id = UUID.randomUUID().toString()
    val directory = File(context.filesDir, "captures/$id")
    // Copied into an insertion-ordered map, so the manifest lists sensors in the caller's order.
    private val sensorInfo = LinkedHashMap(sensors)
    private val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    private val writers = LinkedHashMap<String, BufferedWriter>()
    // Last accepted timestamp per stream file, used for the strictly increasing check; a stream
    // with no rows yet has no entry.
    private val lastTimes = mutableMapOf<String, Long>()
    // Highest time recorded so far, starting at startedNs; close uses it so closed_at_ns is never
    // earlier than any sample or set end.
    private var latestNs = startedNs
    private var usedBytes = 0L
    private var closed = false

    init {
        // Round-trip check: fromString also accepts non-canonical text such as uppercase hex,
        // whose toString is lowercase, so only the canonical lowercase hyphenated form passes;
        // malformed text throws from fromString itself.
        require(UUID.fromString(source).toString() == source) {
            "source must be a canonical UUID"
        }
        require(startedNs >= 0L) { "startedNs must be nonnegative" }
        require(startedAtMs > 0L) { "startedAtMs must be positive" }
        require(maxBytes > 0L) { "maxBytes must be positive" }
        // Sums every file under the captures root, so the limit covers earlier captures too; walk
        // errors propagate, and addExact throws on overflow instead of wrapping.
        checkNotNull(directory.parentFile).also { captureRoot ->
            if (!captureRoot.isDirectory && !captureRoot.mkdirs()) {
                throw IOException("Cannot create capture directory: $captureRoot")
            }
            captureRoot.walkTopDown().onFail { _, exception -> throw exception }
                .filter { it.isFile }
                .forEach { usedBytes = Math.addExact(usedBytes, it.length()) }
        }
        val files = linkedMapOf(
            "accel.csv" to "time_ns,wall_ms,x,y,z,accuracy\n",
            "gyro.csv" to "time_ns,wall_ms,x,y,z,accuracy\n",
            "heart_rate.csv" to "time_ns,wall_ms,bpm,accuracy\n",
            "heart_status.csv" to "time_ns,wall_ms,accuracy,reason\n",
            "sets.csv" to
                "capture_id,source,set_id,start_ns,end_ns,started_at_ms,reps," +
                "rest_before_ns,finished,interrupted\n"
        )
        // The open form of the manifest: closed is false and closed_at_ns is null.
        val metadata = manifestText(null)
        // Reserve room for the largest possible closing manifest up front.
        val initialBytes = manifestText(Long.MAX_VALUE).toByteArray().size.toLong() +
            files.values.sumOf { it.toByteArray().size.toLong() }
        // The reservation happens before the directory exists, so hitting the limit leaves nothing
        // on disk.
        reserve(initialBytes)

        // mkdir, not mkdirs: the parent already exists, and the call fails if this directory is
        // already present, so a capture never writes into an existing one.
        if (!directory.mkdir()) throw IOException("Cannot create capture: $directory")
        try {
            // Each header is written whole before the file is reopened in append mode, so buffered
            // rows always land after it.
            File(directory, "manifest.json").writeText(metadata)
            files.forEach { (name, header) ->
                val file = File(directory, name)
                file.writeText(header)
                writers[name] = OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8).buffered()
            }
        } catch (exception: IOException) {
            // Writers that were already opened get closed, and their close errors are attached to
            // the original exception, which is rethrown; files written so far remain.
            closeWriters()?.let(exception::addSuppressed)
            throw exception
        }
    }

    private fun manifestText(closedAtNs: Long?): String {
        val sensors = JSONObject()
        sensorInfo.forEach { (name, model) -> sensors.put(name, model) }
        val units = JSONObject()
            .put("acceleration", "m/s^2")
            .put("gyroscope", "rad/s")
            .put("heart_rate", "beats/min")
            .put("heart_status", "categorical availability; no BPM measurement")
            .put("sensor_time", "ns")
            .put("wall_time", "ms since Unix epoch")
        return JSONObject()
            .put("schema_version", 1)
            .put("capture_id", id)
            .put("source", source)
            .put("started_at_ns", startedNs)
            .put("started_at_ms", startedAtMs)
            .put("app_version_name", packageInfo.versionName ?: JSONObject.NULL)
            .put("app_version_code", packageInfo.longVersionCode)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("sensors", sensors)
            .put("units", units)
            .put("acceleration_includes_gravity", true)
            .put("heart_status_reasons", JSONArray(HEART_STATUS_REASONS.toList()))
            .put("timestamp_clock", "elapsedRealtimeNanos; boot-relative, includes deep sleep")
            .put("wall_time_conversion", "started_at_ms + (time_ns - started_at_ns) / 1000000; fixed capture anchor")
            .put("closed", closedAtNs != null)
            .put("closed_at_ns", closedAtNs ?: JSONObject.NULL)
            .toString(2) + "\n"
    }

    // Compares against the remaining room instead of adding first, so the sum can't overflow; with
    // maxBytes 100 and usedBytes 90, a 10-byte request passes and an 11-byte one throws, leaving
    // usedBytes unchanged.
    private fun reserve(bytes: Long) {
        if (bytes > maxBytes - usedBytes) {
            throw CaptureLimitException(
                "Capture storage limit reached: $maxBytes bytes across all captures"
            )
        }
        usedBytes += bytes
    }

    // The order is: closed check, timestamp checks, reservation, write, then timestamp
    // bookkeeping. A row rejected at any step uses no budget and doesn't move the stream's last
    // time, and a null timeNs skips the ordering checks.
    private fun append(name: String, row: String, timeNs: Long?) {
        check(!closed) { "Capture is closed" }
        timeNs?.let { time ->
            require(time >= startedNs) { "Sample precedes capture start" }
            lastTimes[name]?.let {
                // Equal timestamps are rejected as well.
                require(time > it) { "Sensor timestamps must increase within each stream" }
            }
        }
        // Counts UTF-8 bytes, the same encoding the writers use, at the moment the row enters the
        // buffer.
        reserve(row.toByteArray().size.toLong())
        checkNotNull(writers[name]).write(row)
        timeNs?.let {
            lastTimes[name] = it
            latestNs = maxOf(latestNs, it)
        }
    }

    // Truncating division from the fixed anchor: startedAtMs 1,000, startedNs 5,000,000,000 and
    // timeNs 5,002,500,000 give 1,000 + 2,500,000 / 1,000,000 = 1,002; addExact throws on
    // overflow.
    private fun wallMs(timeNs: Long) =
        Math.addExact(startedAtMs, (timeNs - startedNs) / NS_PER_MS)

    // Closes every writer even after a failure, returns the first IOException with any later ones
    // suppressed on it (or null), and empties the map.
    private fun closeWriters(): IOException? {
        var failure: IOException? = null
        writers.values.forEach { writer ->
            try {
                writer.close()
            } catch (exception: IOException) {
                if (failure == null) failure = exception
                else failure?.addSuppressed(exception)
            }
        }
        writers.clear()
        return failure
    }

    // Every public method locks this instance, so rows from different threads never interleave and
    // the byte count stays consistent.
    @Synchronized
    fun acceleration(timeNs: Long, x: Float, y: Float, z: Float, accuracy: Int) {
        require(x.isFinite() && y.isFinite() && z.isFinite()) {
            "Acceleration must be finite"
        }
        // From SENSOR_STATUS_NO_CONTACT (-1) to SENSOR_STATUS_ACCURACY_HIGH (3), so motion rows
        // are kept even when accuracy is poor.
        require(accuracy >= SensorManager.SENSOR_STATUS_NO_CONTACT &&
            accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            "Invalid sensor accuracy: $accuracy"
        }
        append("accel.csv", "$timeNs,${wallMs(timeNs)},$x,$y,$z,$accuracy\n", timeNs)
    }

    @Synchronized
    fun gyroscope(timeNs: Long, x: Float, y: Float, z: Float, accuracy: Int) {
        require(x.isFinite() && y.isFinite() && z.isFinite()) {
            "Angular velocity must be finite"
        }
        require(accuracy >= SensorManager.SENSOR_STATUS_NO_CONTACT &&
            accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            "Invalid sensor accuracy: $accuracy"
        }
        append("gyro.csv", "$timeNs,${wallMs(timeNs)},$x,$y,$z,$accuracy\n", timeNs)
    }

    @Synchronized
    fun heartRate(timeNs: Long, bpm: Float, accuracy: Int) {
        require(bpm.isFinite() && bpm > 0f) { "Heart rate must be a positive finite measurement" }
        // Only LOW to HIGH accuracy counts as a measurement; no-contact and unreliable readings go
        // through heartRateUnavailable instead.
        require(accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW &&
            accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            "Heart rate requires reliable sensor accuracy"
        }
        append("heart_rate.csv", "$timeNs,${wallMs(timeNs)},$bpm,$accuracy\n", timeNs)
    }

    @Synchronized
    fun heartRateUnavailable(timeNs: Long, accuracy: Int, reason: String) {
        require(accuracy >= SensorManager.SENSOR_STATUS_NO_CONTACT &&
            accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            "Invalid sensor accuracy: $accuracy"
        }
        require(reason in HEART_STATUS_REASONS) { "Invalid heart-rate status reason: $reason" }
        append("heart_status.csv", "$timeNs,${wallMs(timeNs)},$accuracy,$reason\n", timeNs)
    }

    @Synchronized
    fun set(id: Long, current: MotionSet, startedAtMs: Long, finished: Boolean, interrupted: Boolean) {
        require(id > 0L) { "Set ID must be positive" }
        require(current.startNs >= 0L && current.endNs >= current.startNs) { "Invalid set time range" }
        require(current.reps >= 3 && current.restBeforeNs >= 0L) { "Invalid confirmed set" }
        require(startedAtMs > 0L) { "Set wall time must be positive" }
        // Rejects only the combination interrupted=true with finished=false.
        require(!interrupted || finished) { "An interrupted set must be finished" }
        append(
            "sets.csv",
            "${this.id},$source,$id,${current.startNs},${current.endNs},$startedAtMs," +
                "${current.reps},${current.restBeforeNs},$finished,$interrupted\n",
            timeNs = null
        )
        latestNs = maxOf(latestNs, current.endNs)
    }

    @Synchronized
    fun flush() {
        check(!closed) { "Capture is closed" }
        // An IOException from one writer stops the loop before the remaining writers are flushed.
        writers.values.forEach(BufferedWriter::flush)
    }

    @Synchronized
    override fun close() {
        // closed is set before anything can throw, so a failed close still blocks further writes
        // and a second call returns immediately.
        if (closed) return
        closed = true
        // If any writer fails to close, the exception is thrown and the manifest keeps its open
        // form.
        closeWriters()?.let { throw it }
        // Taking the maximum keeps the closing time at or after the latest sample or set end, even
        // when those run ahead of the clock.
        val closedAtNs = maxOf(latestNs, SystemClock.elapsedRealtimeNanos())
        File(directory, "manifest.json").writeText(manifestText(closedAtNs))
    }
}
