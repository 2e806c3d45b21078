/*
 * Runs rep detection as a foreground health service driven by START, STOP and REFRESH_CAPTURE
 * intents. Accelerometer events feed the tracker on the main thread, and a one-second tick lets a
 * quiet spell end a set even when samples stop. handle turns each tracker update into saved set
 * rows and capture records, and publish turns it into the shared state snapshot. A partial wake
 * lock renewed on the handler keeps sampling alive, and shutDown releases sensors, callbacks, lock
 * and notification in one place, closing an open set as interrupted.
 */
package dev.watchapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.health.connect.HealthPermissions
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.IOException

/**
 * Fixed notification id used by every startForeground call, so the ongoing notification is
 * replaced rather than duplicated.
 */
private const val NOTIFICATION = 1

private const val CHANNEL = "motion-monitor"

/**
 * Tick period, and also the delay before the first tick after start.
 */
private const val TICK_MS = 1_000L

/**
 * Sampling period in microseconds for the accelerometer and gyroscope: 20,000 µs is 50 samples per
 * second.
 */
private const val SAMPLE_US = 20_000

/**
 * Heart rate asks for one sample per second.
 */
private const val HEART_SAMPLE_US = 1_000_000

private const val NS_PER_MS = 1_000_000L

/**
 * The lock is acquired with a 15-minute timeout and renewed every 10 minutes, leaving 5 minutes of
 * slack before it would lapse.
 */
private const val LOCK_TIMEOUT_MS = 15L * 60L * 1_000L
private const val LOCK_RENEW_MS = 10L * 60L * 1_000L

/**
 * From SDK 36 heart rate is read through the health permission; older releases use the body
 * sensors permission.
 */
fun heartRatePermission(): String = if (Build.VERSION.SDK_INT >= 36) {
    HealthPermissions.READ_HEART_RATE
} else {
    Manifest.permission.BODY_SENSORS
}

/**
 * Background counterpart, chosen by the same SDK 36 split.
 */
fun backgroundHeartRatePermission(): String = if (Build.VERSION.SDK_INT >= 36) {
    HealthPermissions.READ_HEALTH_DATA_IN_BACKGROUND
} else {
    Manifest.permission.BODY_SENSORS_BACKGROUND
}

/**
 * Capture stream name and its label on the screen, by sensor type.
 */
private val STREAMS = mapOf(
    Sensor.TYPE_ACCELEROMETER to ("accelerometer" to "가속도"),
    Sensor.TYPE_GYROSCOPE to ("gyroscope" to "자이로"),
    Sensor.TYPE_HEART_RATE to ("heart_rate" to "심박"),
)

/**
 * Counts reps in the foreground: accelerometer samples go to a MotionTracker, sets are saved in
 * RecordStore and sent by the sync job, and the raw samples go to a CaptureLog while capture is on.
 */
class MotionMonitorService : Service(), SensorEventListener {
    // Main-looper handler, the same thread that receives commands and sensor events, so ticks,
    // commands and sensor callbacks do not run concurrently.
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var store: RecordStore
    private lateinit var sensors: SensorManager
    // Non-null exactly while tracking runs; the tick, onSensorChanged and REFRESH_CAPTURE all
    // check it.
    private var tracker: MotionTracker? = null
    // Sensors with a successful listener registration, in registration order, which sets the order
    // of names in the status line and capture streams.
    private val registered = LinkedHashMap<Sensor, SensorRegistration>()
    private var wakeLock: PowerManager.WakeLock? = null
    private var capture: CaptureLog? = null
    // Elapsed-realtime anchor taken when capture opened.
    private var captureStartNs = 0L
    // Whether the open capture registered heart rate, compared with the current permission to
    // decide when to reopen.
    private var captureHeart = false
    private var phase = TrackingPhase.WAITING
    // openSet is the last copy of the in-progress set written to the store and openSetId its row;
    // both are cleared when the set finishes, and openSetStartedAtMs is recomputed on the next
    // insert.
    private var openSet: MotionSet? = null
    private var openSetId: Long? = null
    private var openSetStartedAtMs = 0L
    // Most recently finished set, shown and used for rest time while no set is open.
    private var lastSet: MotionSet? = null
    // Newest accelerometer timestamp, used by nowNs.
    private var latestNs = 0L

    // Runs each second while tracking: lets the tracker end a set after a quiet spell, flushes
    // capture and refreshes the state; it stops rescheduling once tracker is null.
    private val tick = object : Runnable {
        override fun run() {
            val tracker = tracker ?: return
            val now = nowNs()
            handle(tracker.tick(now))
            writeCapture { it.flush() }
            publish(now)
            handler.postDelayed(this, TICK_MS)
        }
    }

    // The lock is not reference-counted, so each run extends the single hold rather than adding
    // another.
    private val renewLock = object : Runnable {
        override fun run() {
            wakeLock?.acquire(LOCK_TIMEOUT_MS)
            handler.postDelayed(this, LOCK_RENEW_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = RecordStore(this)
        sensors = getSystemService(SensorManager::class.java)!!
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Unknown or missing actions do nothing.
        when (intent?.action) {
            "dev.watchapp.START" -> start()
            "dev.watchapp.STOP" -> stop()
            "dev.watchapp.REFRESH_CAPTURE" -> if (tracker != null) refreshCapture() else stopSelf(startId)
        }
        // Not restarted by the system after being killed; tracking resumes only on another START.
        return START_NOT_STICKY
    }

    // shutDown saves the interrupted set through the store, so the store must close after it.
    override fun onDestroy() {
        shutDown()
        store.close()
        super.onDestroy()
    }

    private fun start() {
        // Runs on every START, even when already tracking, so the service is in the foreground
        // before any early return.
        startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        // A repeated START keeps the running tracker and its open set.
        if (tracker != null) return
        store.setEnabled(true)
        store.recoverInterrupted()
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without an accelerometer nothing can be counted; stop runs before the error is set, and
        // since tracker is still null shutDown leaves state alone, so the error stays visible.
        if (accelerometer == null || !register(accelerometer, SAMPLE_US)) {
            stop()
            state = MonitorSnapshot(error = "가속도 센서를 쓸 수 없어 감지를 멈췄어요.")
            return
        }
        tracker = MotionTracker()
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "watchapp:motion")
            .apply { setReferenceCounted(false) }
        // Acquires at once and schedules the renewals.
        renewLock.run()
        handler.postDelayed(tick, TICK_MS)
        // Capture resumes on start if it was left enabled in the store.
        if (store.isCaptureEnabled()) openCapture()
        publish(nowNs())
    }

    private fun stop() {
        shutDown()
        store.setEnabled(false)
        stopSelf()
    }

    /**
     * Finishes an open set as interrupted and releases everything that start took.
     */
    private fun shutDown() {
        // Asks the tracker to close any open set, which handle saves and records as interrupted;
        // this happens before capture closes, so the final set record reaches the log.
        tracker?.let {
            handle(it.finish(nowNs()), interrupted = true)
            state = MonitorSnapshot()
        }
        tracker = null
        closeCapture()
        // Removes this listener from every sensor at once, so registered is cleared to match.
        sensors.unregisterListener(this)
        registered.clear()
        handler.removeCallbacks(tick)
        handler.removeCallbacks(renewLock)
        // The timeout may already have released the lock; the check skips the release in that
        // case.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    // Returns false and records nothing when the platform refuses the listener; metadata feeds the
    // capture header and summary the status line.
    private fun register(sensor: Sensor, periodUs: Int): Boolean {
        if (!sensors.registerListener(this, sensor, periodUs)) return false
        registered[sensor] = SensorRegistration(
            metadata = "${sensor.name} · ${sensor.vendor} · v${sensor.version}",
            summary = sensor.name,
        )
        return true
    }

    override fun onSensorChanged(event: SensorEvent) {
        // All events are ignored while not tracking, and other sensor types are ignored always.
        val tracker = tracker ?: return
        val time = event.timestamp
        val values = event.values
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Capture sees the raw sample before the tracker does.
                captureSample(time) { it.acceleration(time, values[0], values[1], values[2], event.accuracy) }
                // Kept so nowNs never returns a time earlier than a sample the tracker has seen,
                // which tick and finish require.
                latestNs = time
                handle(tracker.addSample(time, values[0].toDouble(), values[1].toDouble(), values[2].toDouble()))
                // Publishes on every accelerometer sample, about 50 times a second at the
                // requested rate.
                publish(time)
            }
            Sensor.TYPE_GYROSCOPE ->
                captureSample(time) { it.gyroscope(time, values[0], values[1], values[2], event.accuracy) }
            // A heart reading is logged as unavailable with the first matching reason (no contact,
            // unreliable, non-finite, then zero or negative); only a reading that passes all four
            // is logged as a value.
            Sensor.TYPE_HEART_RATE -> captureSample(time) { log ->
                val bpm = values[0]
                val reason = when {
                    event.accuracy == SensorManager.SENSOR_STATUS_NO_CONTACT -> "no_contact"
                    event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable"
                    !bpm.isFinite() -> "non_finite"
                    bpm <= 0f -> "non_positive"
                    else -> null
                }
                if (reason == null) log.heartRate(time, bpm, event.accuracy)
                else log.heartRateUnavailable(time, event.accuracy, reason)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    // Applies one tracker update. The finished set is saved before the current set is looked at,
    // so the cleared openSetId makes the next current set insert a new row.
    private fun handle(update: TrackerUpdate, interrupted: Boolean = false) {
        phase = update.phase
        update.finished?.let { set ->
            val id = save(set)
            store.finishSet(id, interrupted)
            writeCapture { it.set(id, set, openSetStartedAtMs, finished = true, interrupted = interrupted) }
            openSet = null
            openSetId = null
            lastSet = set
            // Queues a sync after every finished set.
            SyncJobs.schedule(this)
        }
        // Saves only when the set differs from the last saved copy by data-class equality, e.g.
        // when reps grow from 3 to 4; an unchanged set is not rewritten on every sample.
        update.current?.takeIf { it != openSet }?.let { set ->
            val id = save(set)
            writeCapture { it.set(id, set, openSetStartedAtMs, finished = false, interrupted = false) }
        }
    }

    /**
     * Inserts the open set's row the first time, then updates the same row.
     */
    private fun save(set: MotionSet): Long {
        // The wall-clock start is fixed on the insert and reused for every later update of the
        // row.
        if (openSetId == null) openSetStartedAtMs = wallMs(set.startNs)
        // saveSet gets a null id for the first save; the id it returns is kept for the updates.
        return store.saveSet(openSetId, set, openSetStartedAtMs).also {
            openSetId = it
            openSet = set
        }
    }

    // Runs on REFRESH_CAPTURE while tracking.
    private fun refreshCapture() {
        val enabled = store.isCaptureEnabled()
        // Closes when capture was turned off, or when heart permission changed since opening, so
        // the reopen below adds or drops heart rate.
        if (capture != null && (!enabled || captureHeart != hasHeartPermission())) closeCapture()
        if (enabled) openCapture()
        publish(nowNs())
    }

    // Does nothing if a log is already open.
    private fun openCapture() {
        if (capture != null) return
        // A missing or refused gyroscope is skipped, and the log then has no gyroscope stream.
        sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { register(it, SAMPLE_US) }
        captureHeart = hasHeartPermission()
        if (captureHeart) sensors.getDefaultSensor(Sensor.TYPE_HEART_RATE)?.let { register(it, HEART_SAMPLE_US) }
        try {
            captureStartNs = SystemClock.elapsedRealtimeNanos()
            // The stream map names each registered sensor, accelerometer included, by its capture
            // name with its metadata; every type registered here has a STREAMS entry, so getValue
            // finds one.
            capture = CaptureLog(
                this,
                store.getSource(),
                captureStartNs,
                System.currentTimeMillis(),
                registered.entries.associate { (sensor, registration) ->
                    STREAMS.getValue(sensor.type).first to registration.metadata
                },
            )
            // A successful open clears an error left by an earlier failure.
            store.setCaptureError(null)
        } catch (error: IOException) {
            // captureFailed also unregisters the extra sensors just added.
            captureFailed(error)
        }
    }

    private fun closeCapture() {
        // Drops the gyroscope and heart sensors but keeps the accelerometer, since tracking
        // continues; filter copies the keys first, so removing from the map inside the loop is
        // allowed.
        registered.keys.filter { it.type != Sensor.TYPE_ACCELEROMETER }.forEach {
            sensors.unregisterListener(this, it)
            registered.remove(it)
        }
        val log = capture ?: return
        // Cleared before close, so a failing close still leaves no log in place.
        capture = null
        try {
            log.close()
        } catch (error: IOException) {
            store.setCaptureError(error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Samples older than the capture's anchor came before it opened and are not written.
     */
    private fun captureSample(timeNs: Long, write: (CaptureLog) -> Unit) {
        if (timeNs >= captureStartNs) writeCapture(write)
    }

    // Every log write goes through here, so any IOException ends capture but not tracking.
    private fun writeCapture(write: (CaptureLog) -> Unit) {
        val log = capture ?: return
        try {
            write(log)
        } catch (error: IOException) {
            captureFailed(error)
        }
    }

    private fun captureFailed(error: IOException) {
        closeCapture()
        store.setCaptureError(error.message ?: error.javaClass.simpleName)
        // Publishes only while tracking, so a stopped service is not shown as running.
        if (tracker != null) publish(nowNs())
    }

    private fun hasHeartPermission() =
        checkSelfPermission(heartRatePermission()) == PackageManager.PERMISSION_GRANTED

    private fun publish(nowNs: Long) {
        // Open set if any, else the last finished one.
        val shown = openSet ?: lastSet
        state = MonitorSnapshot(
            running = true,
            phase = when (phase) {
                TrackingPhase.WAITING -> "움직임 기다리는 중"
                TrackingPhase.CONFIRMING -> "반복 확인 중"
                TrackingPhase.ACTIVE -> "세트 진행 중"
                TrackingPhase.REST -> "휴식 중"
            },
            reps = shown?.reps ?: 0,
            activeMs = shown?.let { (it.endNs - it.startNs) / NS_PER_MS } ?: 0L,
            restMs = lastSet?.takeIf { openSet == null }?.let { (nowNs - it.endNs).coerceAtLeast(0L) / NS_PER_MS } ?: 0L,
            sensorName = registered.values.joinToString(" · ") { it.summary },
            captureSummary = capture?.let { log ->
                "센서 기록 중 ${log.id.take(8)}: " +
                    registered.keys.joinToString(", ") { STREAMS.getValue(it.type).second }
            } ?: MonitorSnapshot().captureSummary,
        )
    }

    // Never earlier than the latest accelerometer timestamp, which tracker.tick and finish
    // require.
    private fun nowNs() = maxOf(SystemClock.elapsedRealtimeNanos(), latestNs)

    /**
     * Wall-clock time of a sensor timestamp, both clocks read now.
     */
    private fun wallMs(timeNs: Long) =
        System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - timeNs) / NS_PER_MS

    private fun notification(): Notification {
        // Creating a channel that already exists with the same values does nothing, so this can
        // run on every call.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "반복 감지", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_watch)
            .setContentTitle("반복 감지 중")
            .setContentText("손목 움직임으로 세트와 휴식을 기록하고 있어요.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * What the screen shows; the defaults are the stopped state.
         */
        @Volatile
        var state = MonitorSnapshot()
            private set
    }
}
