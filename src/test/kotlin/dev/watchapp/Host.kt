package dev.watchapp

import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import dev.watchapp.mobile.PhoneSync
import java.io.File
import java.util.concurrent.ExecutorService
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Plays the part of Android around the apps under Robolectric: runs the services that were
 * started and the scheduled sync job, and feeds the sensors.
 */
private val phoneExecutor = PhoneSync::class.java.getDeclaredField("executor")
    .apply { isAccessible = true }.get(null) as ExecutorService

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets time pass on the main looper, running what falls due (ticks, the screen's refresh). */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Answers the activity's pending permission request as the system's dialog would. */
    fun answer(activity: Activity, requestCode: Int, permission: String, granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(permission)
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)),
        )
    }

    /** Runs every started service on its one instance, until none is left to run. */
    fun runServices() {
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)!!.destroy()
            idle()
        }
    }

    fun stopAll() {
        services.values.forEach { it.destroy() }
        services.clear()
        drain()
    }

    /** Waits for both apps' executors and the main looper until all are empty. */
    fun drain() = repeat(5) {
        SyncJobs.executor.submit {}.get()
        phoneExecutor.submit {}.get()
        idle()
    }

    /** Lets a second pass at a time, up to a minute, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) = repeat(60) {
        drain()
        if (condition()) return
        advance(1)
    }.also { error("timed out") }

    fun pendingSyncJob() = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(SYNC_JOB)

    /** Runs the scheduled sync job as JobScheduler would, until it calls jobFinished. */
    fun runSyncJob(): RecordSyncJobService {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        checkNotNull(scheduler.getPendingJob(SYNC_JOB)) { "no sync job scheduled" }
        scheduler.cancel(SYNC_JOB)
        val service = Robolectric.buildService(RecordSyncJobService::class.java).create().get()
        service.onStartJob(
            JobParameters(null, null, SYNC_JOB, PersistableBundle(), Bundle(), null, 0,
                false, false, false, null, null, null)
        )
        repeat(50) {
            if (shadowOf(service).isJobFinished) return service
            drain()
        }
        error("the sync job did not finish")
    }

    fun addSensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
    }

    fun send(sensor: Sensor, timeNs: Long, vararg values: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) =
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timeNs)
                .setValues(values).setAccuracy(accuracy).build()
        )

    /**
     * Swings the wrist along x once a second for seconds, from now on the sensor clock at 50 Hz,
     * then holds it still for stillSeconds. Returns the time of the last sample.
     */
    fun swing(accelerometer: Sensor, seconds: Int, stillSeconds: Int = 0, fromNs: Long = SystemClock.elapsedRealtimeNanos()): Long {
        var time = fromNs
        for (i in 0 until (seconds + stillSeconds) * 50) {
            time = fromNs + i * 20_000_000L
            val x = if (i < seconds * 50) 3f * sin(2 * PI * i / 50).toFloat() else 0f
            send(accelerometer, time, x, 0f, 9.81f)
        }
        return time
    }
}

fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList() else when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}.filter { it.isNotBlank() }

/** Prints the screen's texts and writes it, whole, as target/<name>.png. */
fun showScreen(activity: Activity, name: String) {
    val view = activity.window.decorView
    view.measure(
        MeasureSpec.makeMeasureSpec(view.width.takeIf { it > 0 } ?: 480, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
    )
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    val file = File("target/$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    texts(view).forEach(::println)
    println("screen: ${file.absolutePath}")
}
