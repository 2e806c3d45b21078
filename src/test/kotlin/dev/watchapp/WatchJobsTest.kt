/*
 * Runs the watch app's screen, services, sync job, boot receiver and message handling end to end
 * under Robolectric. Host plays the system: it starts queued services, runs the scheduled job and
 * sends sensor samples, while the test reads results back through its own RecordStore on the same
 * database. Each test opens MainActivity through open, which keeps the controller so tearDown can
 * pause, stop and destroy it before stopping services and closing the store.
 */
package dev.watchapp

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import dev.watchapp.mobile.HistoryStore
import dev.watchapp.shared.RecordCodec
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    private val host = Host()
    private val app = host.app
    private val store = RecordStore(app)
    private var screen: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The screen goes first, then the services, so the store closes last.
        screen?.pause()?.stop()?.destroy()
        host.stopAll()
        store.close()
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()

    private fun MainActivity.views(): List<View> {
        // Collects the view and every descendant, depth first.
        fun all(view: View): List<View> =
            listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(window.decorView)
    }

    /**
     * Exact class match excludes Switch and other Button subclasses, so the indexes 0, 1 and 2
     * pick plain buttons only.
     */
    private fun MainActivity.buttons() = views().filter { it.javaClass == Button::class.java }.map { it as Button }

    private fun MainActivity.switch() = views().filterIsInstance<Switch>().single()

    /**
     * Saves an open set and finishes it at once; the default is 12 reps over 30 s.
     */
    private fun finishedSet(reps: Int = 12, durationNs: Long = 30_000_000_000L): Long {
        val set = MotionSet(startNs = 0L, endNs = durationNs, reps = reps, restBeforeNs = 0L)
        return store.saveSet(null, set, System.currentTimeMillis()).also { store.finishSet(it, interrupted = false) }
    }

    /** Turns the switch on with both permissions granted, and runs what it starts. */
    private fun startDetection(activity: MainActivity) {
        // Both permissions are granted first, so clicking the switch asks for nothing and queues
        // the start at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        activity.switch().performClick()
        host.runServices()
    }

    @Test
    fun screenShowsTotalsLatestSetsAndSyncLine() {
        // One finished set of 12 reps gives totals of 1 set and 12 reps, one set pending sync, and
        // a rep count of 0 as nothing is being tracked.
        finishedSet(reps = 12)
        val texts = texts(open().window.decorView)
        assertTrue(app.getString(R.string.record_totals, 1, 12) in texts)
        assertTrue(texts.any { it.startsWith("12") && it.endsWith(formatClock(30_000)) })
        assertTrue(app.getString(R.string.sync_pending, 1) in texts)
        assertTrue(app.getString(R.string.rep_count, 0) in texts)
    }

    @Test
    fun switchAsksBothPermissionsThenStartsAndStopsTheService() {
        val activity = open()
        activity.switch().performClick()
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Request code 100 is the activity-recognition request; denying it shows the error text,
        // found by its color, and leaves the switch off with no service started.
        host.answer(activity, 100, Manifest.permission.ACTIVITY_RECOGNITION, granted = false)
        val error = activity.views().filterIsInstance<TextView>().single { it.currentTextColor == Color.rgb(255, 165, 153) }
        assertEquals(View.VISIBLE, error.visibility)
        assertFalse(activity.switch().isChecked)
        assertNull(shadowOf(app).peekNextStartedService())

        activity.switch().performClick()
        host.answer(activity, 100, Manifest.permission.ACTIVITY_RECOGNITION, granted = true)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Denying notifications still queues START, so only activity recognition is required.
        host.answer(activity, 101, Manifest.permission.POST_NOTIFICATIONS, granted = false)
        assertEquals("dev.watchapp.START", shadowOf(app).peekNextStartedService().action)
        // The accelerometer must exist before the service runs, or it reports an error and stops.
        host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        host.runServices()
        assertTrue(MotionMonitorService.state.running)
        assertTrue(store.isEnabled())

        activity.switch().performClick()
        assertEquals("dev.watchapp.STOP", shadowOf(app).peekNextStartedService().action)
        host.runServices()
        assertFalse(MotionMonitorService.state.running)
        assertFalse(store.isEnabled())
    }

    @Test
    fun steadyMovementCountsRepsSavesTheSetAndSchedulesSync() {
        val accelerometer = host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        val activity = open()
        startDetection(activity)
        // Ten seconds of swings then one more second of time: 9 reps show on screen, and no set is
        // saved while it is still open.
        host.swing(accelerometer, seconds = 10)
        host.advance(1)
        assertTrue(app.getString(R.string.rep_count, 9) in texts(activity.window.decorView))
        assertTrue(store.recentSets(5).isEmpty())

        // Twenty quiet seconds close the set, which saves it, starts a rest count and schedules
        // sync.
        host.advance(20)
        val set = store.recentSets(5).single()
        assertEquals(9, set.reps)
        assertFalse(set.interrupted)
        assertTrue(MotionMonitorService.state.restMs > 0)
        assertNotNull(host.pendingSyncJob())
    }

    @Test
    fun stopFinishesAnOpenSetAsInterrupted() {
        val accelerometer = host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        val activity = open()
        startDetection(activity)
        // Stopping with a set still open saves it as interrupted.
        host.swing(accelerometer, seconds = 6)
        activity.switch().performClick()
        host.runServices()
        assertTrue(store.recentSets(5).single().interrupted)
    }

    @Test
    fun withoutAccelerometerTheServiceSaysSoAndStops() {
        val activity = open()
        startDetection(activity)
        // With no accelerometer the service records an error, is not running and clears the
        // enabled flag.
        val error = MotionMonitorService.state.error!!
        assertFalse(MotionMonitorService.state.running)
        assertFalse(store.isEnabled())
        // Six seconds let the screen refresh and show the error.
        host.advance(6)
        assertTrue(error in texts(activity.window.decorView))

        host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        activity.switch().performClick()
        host.runServices()
        // Starting again with a sensor present clears the old error.
        assertNull(MotionMonitorService.state.error)
    }

    @Test
    fun captureWritesRowsAndClosesItsManifest() {
        val accelerometer = host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        val gyroscope = host.addSensor(Sensor.TYPE_GYROSCOPE, "gyro")
        val heart = host.addSensor(Sensor.TYPE_HEART_RATE, "heart")
        shadowOf(app).grantPermissions(heartRatePermission())
        val activity = open()
        startDetection(activity)
        // The second plain button turns capture on; runServices then lets the running service act
        // on it.
        activity.buttons()[1].performClick()
        assertTrue(store.isCaptureEnabled())
        host.runServices()
        val now = android.os.SystemClock.elapsedRealtimeNanos()
        host.send(gyroscope, now + 1, 0.5f, 0f, 0f)
        host.send(heart, now + 2, 72f)
        host.send(heart, now + 3, 0f, accuracy = android.hardware.SensorManager.SENSOR_STATUS_NO_CONTACT)
        // Six seconds at 50 Hz give 300 acceleration rows; with the header accel.csv has 301
        // lines. The other sensors each sent one sample, so gyro.csv has 2 lines.
        host.swing(accelerometer, seconds = 6, fromNs = now + 10)
        assertNotEquals(MonitorSnapshot().captureSummary, MotionMonitorService.state.captureSummary)
        activity.buttons()[1].performClick()
        host.runServices()
        val folder = File(app.filesDir, "captures").listFiles()!!.single()
        assertEquals(6 * 50 + 1, File(folder, "accel.csv").readLines().size)
        assertEquals(2, File(folder, "gyro.csv").readLines().size)
        assertTrue(File(folder, "heart_rate.csv").readLines()[1].contains(",72.0,"))
        assertTrue(File(folder, "heart_status.csv").readLines()[1].endsWith(",no_contact"))
        assertTrue(File(folder, "sets.csv").readLines().size > 1)
        assertTrue(File(folder, "manifest.json").readText().contains("\"closed\": true"))
    }

    @Test
    fun aFailedCaptureIsShownAsTheCaptureError() {
        host.addSensor(Sensor.TYPE_ACCELEROMETER, "accel")
        // A plain file named captures stands where the capture folder would go, so capture fails.
        File(app.filesDir, "captures").writeText("not a folder")
        store.setCaptureEnabled(true)
        val activity = open()
        startDetection(activity)
        val error = store.getCaptureError()!!
        host.advance(1)
        // The stored capture error shows after a second's refresh, and detection keeps running.
        assertTrue(texts(activity.window.decorView).any { it.endsWith(error) })
        assertTrue(MotionMonitorService.state.running)
    }

    @Test
    fun heartButtonAsksForegroundThenOffersBackgroundOrSettings() {
        val activity = open()
        val heart = activity.buttons()[2]
        heart.performClick()
        assertEquals(heartRatePermission(), shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Code 102 answers the foreground heart-rate request; the next click offers background
        // access in a dialog.
        host.answer(activity, 102, heartRatePermission(), granted = true)
        heart.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        assertEquals(backgroundHeartRatePermission(), shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Code 103 answers the background request; denied, the next click's neutral button opens
        // this app's details in system settings.
        host.answer(activity, 103, backgroundHeartRatePermission(), granted = false)
        heart.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:dev.watchapp"), settings.data)
        host.answer(activity, 103, backgroundHeartRatePermission(), granted = true)
        // With background access granted the heart button is disabled.
        assertFalse(heart.isEnabled)
    }

    @Test
    fun resendMarksEverySetPendingAndSchedulesSync() {
        val id = finishedSet()
        store.markQueued(id)
        val activity = open()
        // Cancelling every job first means a job found afterwards was scheduled by the resend
        // button.
        app.getSystemService(android.app.job.JobScheduler::class.java)!!.cancelAll()
        activity.buttons()[0].performClick()
        assertEquals(1, store.pendingCount())
        assertNotNull(host.pendingSyncJob())
        assertTrue(app.getString(R.string.sync_pending, 1) in texts(activity.window.decorView))
    }

    @Test
    fun syncJobPublishesPendingSetsThatReachThePhone() {
        finishedSet(reps = 7)
        SyncJobs.schedule(app)
        host.runSyncJob()
        assertEquals(0, store.pendingCount())
        assertTrue(store.getLastQueuedAtMs() > 0)
        assertNull(store.getSyncError())
        // The sync job publishes each set as a data item under the records prefix, with the
        // encoded record in its record field.
        val items = Wearable.getDataClient(app).getDataItems(Uri.parse("wear://*/records/v1/"), DataClient.FILTER_PREFIX).result
        val record = RecordCodec.decode(DataMapItem.fromDataItem(items.single()).dataMap.getByteArray("record")!!)
        assertEquals(7, record.reps)

        // Running services delivers the item to the phone side, which files it under today.
        host.runServices()
        assertEquals(listOf(record), HistoryStore(app).use { it.recordsForDay(java.time.LocalDate.now(), java.time.ZoneId.systemDefault()) })
    }

    @Test
    fun bootReschedulesSyncAndRestartsOnlyWhenPermitted() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        store.setEnabled(true)
        // Enabled but without permission, boot only reschedules sync and turns detection off.
        BootReceiver().onReceive(app, boot)
        assertNotNull(host.pendingSyncJob())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(store.isEnabled())

        store.setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // With permission, a package replace restarts the service.
        assertEquals("dev.watchapp.START", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun phoneCapabilityAndHistoryRequestScheduleSync() {
        // A connected phone node alone schedules sync once services have run.
        Wearable.connectNode(app, "phone")
        host.runServices()
        assertNotNull(host.pendingSyncJob())

        val id = finishedSet()
        store.markQueued(id)
        app.getSystemService(android.app.job.JobScheduler::class.java)!!.cancelAll()
        // A history request from the phone marks the queued set pending again and schedules sync.
        Wearable.getMessageClient(app).sendMessage("phone", "/history/request", ByteArray(0))
        host.runServices()
        assertEquals(1, store.pendingCount())
        assertNotNull(host.pendingSyncJob())
    }
}
