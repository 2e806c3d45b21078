/*
 * A single Activity that builds its UI in code: a metrics card, a monitoring switch, sync and
 * capture controls, a heart-rate permission button and a recent-set list. While resumed, a
 * one-second poll reads MotionMonitorService.state and RecordStore and re-renders everything; the
 * history list is rebuilt only when the totals change. Turning monitoring on runs a permission
 * chain tracked by pendingStart and then a foreground-service start guarded by a grace window;
 * turning it off sends STOP. Heart-rate permission changes send REFRESH_CAPTURE to the running
 * service.
 */
package dev.watchapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Request codes, one per permission; onRequestPermissionsResult dispatches on them.
 */
private const val REQUEST_ACTIVITY = 100
private const val REQUEST_NOTIFICATIONS = 101
private const val REQUEST_HEART_RATE = 102
private const val REQUEST_BACKGROUND_HEART_RATE = 103
/**
 * Window during which a start request counts as in progress while the service has not yet reported
 * running.
 */
private const val START_GRACE_MS = 5_000L

private val BACKGROUND = Color.rgb(10, 15, 19)
private val CARD = Color.rgb(25, 33, 39)
private val WHITE = Color.rgb(239, 246, 248)
private val MUTED = Color.rgb(156, 173, 184)
private val ACCENT = Color.rgb(102, 227, 187)
private val ERROR = Color.rgb(255, 165, 153)

/**
 * Clamps negatives to 0 and truncates to whole seconds, then uses mm:ss under an hour and h:mm:ss
 * from then on; 65,900 ms gives "01:05" and 3,725,000 ms gives "1:02:05".
 */
internal fun formatClock(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000L
    return if (total < 3600L) {
        String.format(Locale.KOREA, "%02d:%02d", total / 60L, total % 60L)
    } else {
        String.format(
            Locale.KOREA,
            "%d:%02d:%02d",
            total / 3600L,
            (total / 60L) % 60L,
            total % 60L
        )
    }
}

class MainActivity : Activity() {
    /**
     * Bound to the main looper, so poll can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recordTime = SimpleDateFormat("MM/dd HH:mm", Locale.KOREA)
    /**
     * Created in onCreate and closed in onDestroy; every render reads through it.
     */
    private lateinit var store: RecordStore
    private lateinit var monitoringSwitch: Switch
    private lateinit var captureButton: Button
    private lateinit var captureStatusText: TextView
    private lateinit var heartButton: Button
    private lateinit var sensorText: TextView
    private lateinit var phaseText: TextView
    private lateinit var repsText: TextView
    private lateinit var activeText: TextView
    private lateinit var restText: TextView
    private lateinit var messageText: TextView
    private lateinit var totalsText: TextView
    private lateinit var history: LinearLayout
    private lateinit var syncText: TextView
    /**
     * An error caused by an action in this Activity; renderMonitoring shows it ahead of any
     * service error.
     */
    private var localError: String? = null
    /**
     * True from requestStart until the permission chain ends in a start, a denial or a stop; saved
     * across recreation so a late permission result still continues the chain.
     */
    private var pendingStart = false
    /**
     * Set while renderMonitoring changes the switch, so the change listener ignores programmatic
     * updates.
     */
    private var updatingSwitch = false
    /**
     * elapsedRealtime of the last start request, or 0 when no start is pending.
     */
    private var startRequestedAt = 0L
    /**
     * Totals last drawn by refreshHistory; null forces a rebuild.
     */
    private var lastTotals: Pair<Int, Int>? = null
    /**
     * Foreground and background heart-rate grants last seen, compared in onResume to catch changes
     * made elsewhere, such as in system settings.
     */
    private var lastHeartAccess = false to false

    /**
     * Re-renders and then reposts itself one second later; only onResume, onPause and onDestroy
     * remove it.
     */
    private val poll = object : Runnable {
        override fun run() {
            renderState()
            refreshHistory()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RecordStore(applicationContext)
        pendingStart = savedInstanceState?.getBoolean("pendingStart") ?: false
        // Recorded here so onResume refreshes the capture only when access actually changes later.
        lastHeartAccess = heartAccess()
        buildScreen()
        renderState()
        refreshHistory()
    }

    override fun onResume() {
        super.onResume()
        // Restarts monitoring when the stored setting is on but the service isn't running, unless
        // a permission chain or recent start is already under way or activity recognition was
        // revoked.
        if (
            store.isEnabled() &&
            !MotionMonitorService.state.running &&
            !pendingStart &&
            !isStartPending() &&
            hasActivityPermission()
        ) {
            startMonitoring()
        }
        val heartAccess = heartAccess()
        if (heartAccess != lastHeartAccess) {
            lastHeartAccess = heartAccess
            refreshCapture()
        }
        SyncJobs.schedule(this)
        // Makes the first poll rebuild history, since sets may have been saved while the Activity
        // was paused.
        lastTotals = null
        // Removing first leaves exactly one pending poll chain.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("pendingStart", pendingStart)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        store.close()
        super.onDestroy()
    }

    /**
     * Builds the whole view tree inside a full-height ScrollView and stores the views that the
     * render methods update later.
     */
    private fun buildScreen() {
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(BACKGROUND)
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(32), dp(24), dp(44))
        }
        scrollView.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setContentView(scrollView)

        root.addView(label("\ubc18\ubcf5 \uae30\ub85d", 18f, bold = true), row())

        val metrics = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = card(22)
            setPadding(dp(10), dp(13), dp(10), dp(13))
        }
        phaseText = label("\uac10\uc9c0 \uaebc\uc9d0", 13f, MUTED, bold = true)
        repsText = label("0\ud68c", 46f, bold = true)
        activeText = label("\uc138\ud2b8 00:00", 14f)
        restText = label("\ud734\uc2dd 00:00", 12f, ACCENT).apply { visibility = View.GONE }
        metrics.addView(phaseText, row())
        metrics.addView(repsText, row(4))
        metrics.addView(label("\ucd94\uc815 \ud69f\uc218", 11f, MUTED), row(2))
        metrics.addView(activeText, row(8))
        metrics.addView(restText, row(5))
        root.addView(metrics, row(13))

        monitoringSwitch = Switch(this).apply {
            text = "\uc790\ub3d9 \uac10\uc9c0"
            textSize = 15f
            setTextColor(WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            minHeight = dp(48)
            setPadding(dp(3), dp(10), dp(3), dp(10))
            contentDescription = "\uc790\ub3d9 \uac10\uc9c0 \ucf1c\uae30 \ub610\ub294 \ub044\uae30"
            // A user toggle starts the permission chain or stops the service; programmatic changes
            // return early through updatingSwitch.
            setOnCheckedChangeListener { _, checked ->
                if (updatingSwitch) return@setOnCheckedChangeListener
                localError = null
                if (checked) requestStart() else stopMonitoring()
                renderState()
            }
        }
        root.addView(monitoringSwitch, row(12))
        root.addView(
            label(
                "\ud55c \ubc88 \ucf1c\ub450\uba74 \uc6c0\uc9c1\uc784\uc5d0 \ub530\ub77c\n\uc138\ud2b8\uc640 \ud734\uc2dd\uc744 \uae30\ub85d\ud574\uc694.",
                12f,
                MUTED
            ),
            row(3)
        )
        root.addView(
            label(
                "\uac10\uc9c0\ub97c \ucf1c\ub450\uba74\n\ubc30\ud130\ub9ac \uc0ac\uc6a9\uc774 \ub298\uc5b4\uc694.",
                11f,
                MUTED
            ),
            row(10)
        )

        messageText = label("", 12f, ERROR).apply { visibility = View.GONE }
        root.addView(messageText, row(12))

        totalsText = label("\uc800\uc7a5\ub41c \uc138\ud2b8\uac00 \uc544\uc9c1 \uc5c6\uc5b4\uc694.", 12f, MUTED)
        root.addView(totalsText, row(22))
        root.addView(label("\ucd5c\uadfc \uc138\ud2b8", 15f, bold = true), row(13))
        history = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        root.addView(history, row(10))
        root.addView(label("\uc190\ubaa9 \uc6c0\uc9c1\uc784\uc744 \ubc14\ud0d5\uc73c\ub85c \ucd94\uc815\ud574\uc694.\n\uc6b4\ub3d9 \uc678\uc758 \ubc18\ubcf5 \ub3d9\uc791\ub3c4\n\uae30\ub85d\ub420 \uc218 \uc788\uc5b4\uc694.", 11f, MUTED), row(20))

        syncText = label("", 11f, MUTED)
        root.addView(syncText, row(18))
        root.addView(Button(this).apply {
            text = "\ud734\ub300\ud3f0\uc5d0 \ub2e4\uc2dc \ubcf4\ub0b4\uae30"
            textSize = 12f
            setTextColor(WHITE)
            isAllCaps = false
            minHeight = dp(48)
            background = card(14)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            // Passes every stored record through markAllPending, schedules the sync jobs again and
            // shows the new pending count.
            setOnClickListener {
                store.markAllPending()
                SyncJobs.schedule(this@MainActivity)
                renderState()
            }
        }, row(8))

        captureButton = Button(this).apply {
            textSize = 12f
            setTextColor(WHITE)
            isAllCaps = false
            minHeight = dp(48)
            background = card(14)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            // Flips the stored capture flag; refreshCapture forwards the change only if the
            // service is running.
            setOnClickListener {
                val enabled = !store.isCaptureEnabled()
                store.setCaptureEnabled(enabled)
                refreshCapture()
                renderState()
            }
        }
        root.addView(captureButton, row(22))
        root.addView(
            label(
                "\ud559\uc2b5\uc6a9 \uc6d0\ubcf8 \ub85c\uadf8\uc608\uc694.\n\uc790\ub3d9 \uac10\uc9c0 \uc911\uc5d0 \uc800\uc7a5\ub3fc\uc694.\n\ubc30\ud130\ub9ac\u00b7\uc800\uc7a5 \uacf5\uac04\uc744 \uc0ac\uc6a9\ud574\uc694.",
                11f,
                MUTED
            ),
            row(8)
        )
        captureStatusText = label("", 11f, MUTED)
        root.addView(captureStatusText, row(8))

        heartButton = Button(this).apply {
            textSize = 12f
            setTextColor(WHITE)
            isAllCaps = false
            minHeight = dp(48)
            background = card(14)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { requestHeartRate() }
        }
        root.addView(heartButton, row(12))
        root.addView(
            label(
                "\uc2ec\ubc15\uc740 \uc120\ud0dd \uc0ac\ud56d\uc774\uc5d0\uc694.\n\uc13c\uc11c\u00b7\ubc30\uacbd \uad8c\ud55c\uc744 \uac01\uac01 \ud5c8\uc6a9\ud574\uc694.",
                11f,
                MUTED
            ),
            row(8)
        )

        sensorText = label("", 10f, MUTED)
        sensorText.visibility = View.GONE
        root.addView(sensorText, row(10))
    }

    private fun renderState() {
        // One snapshot is shared by all three sections, so they render the same moment.
        val snapshot = MotionMonitorService.state
        renderMonitoring(snapshot)
        renderSync()
        renderCapture(snapshot)
    }

    private fun renderMonitoring(snapshot: MonitorSnapshot) {
        val enabled = store.isEnabled()
        val hasPermission = hasActivityPermission()
        // A request inside the grace window that the service hasn't yet confirmed.
        val starting = isStartPending() && !snapshot.running
        // Once the service runs, the grace window is no longer needed.
        if (snapshot.running) startRequestedAt = 0L
        updatingSwitch = true
        monitoringSwitch.isChecked =
            pendingStart || starting || snapshot.running || (enabled && hasPermission)
        // Locked while a permission flow is open, so the user can't toggle in the middle of the
        // chain.
        monitoringSwitch.isEnabled = !pendingStart
        updatingSwitch = false

        phaseText.text = when {
            pendingStart -> "\uad8c\ud55c \ud655\uc778 \uc911"
            starting -> "\uac10\uc9c0 \uc2dc\uc791 \uc911"
            snapshot.running -> snapshot.phase
            else -> "\uac10\uc9c0 \uaebc\uc9d0"
        }
        phaseText.setTextColor(if (snapshot.running || starting) ACCENT else MUTED)
        repsText.text = getString(R.string.rep_count, snapshot.reps)
        repsText.contentDescription =
            getString(R.string.current_rep_description, snapshot.reps)
        activeText.text = getString(R.string.active_clock, formatClock(snapshot.activeMs))
        restText.text = getString(R.string.rest_clock, formatClock(snapshot.restMs))
        restText.visibility = if (snapshot.running && snapshot.restMs > 0) View.VISIBLE else View.GONE

        // Priority: local error, then service error (suppressed while starting so a stale one
        // doesn't flash), then lost permission, then a stopped service that should be running.
        val warning = when {
            localError != null -> localError
            !starting && snapshot.error != null -> snapshot.error
            enabled && !hasPermission ->
                "\uc2e0\uccb4 \ud65c\ub3d9 \uad8c\ud55c\uc774 \uc5c6\uc5b4 \uac10\uc9c0\ub97c \uc7ac\uac1c\ud560 \uc218 \uc5c6\uc5b4\uc694. \uc790\ub3d9 \uac10\uc9c0\ub97c \ucf1c\uc11c \uad8c\ud55c\uc744 \ud5c8\uc6a9\ud574\uc8fc\uc138\uc694."
            enabled && !snapshot.running && !starting && !pendingStart ->
                "\uac10\uc9c0 \uc11c\ube44\uc2a4\uac00 \uba48\ucdb0 \uc788\uc5b4\uc694. \uc790\ub3d9 \uac10\uc9c0\ub97c \uaed0\ub2e4\uac00 \ub2e4\uc2dc \ucf1c\uc8fc\uc138\uc694."
            else -> null
        }
        // The notifications notice appears only when there is no warning, and in the muted color.
        val notificationsHidden = (snapshot.running || enabled) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        val message = warning ?: if (notificationsHidden) {
            "\uc54c\ub9bc \uad8c\ud55c\uc774 \uc5c6\uc5b4 \uac10\uc9c0 \uc911 \uc54c\ub9bc\uc774 \ud45c\uc2dc\ub418\uc9c0 \uc54a\uc544\uc694."
        } else null
        messageText.text = message.orEmpty()
        messageText.setTextColor(if (warning != null) ERROR else MUTED)
        messageText.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun renderSync() {
        val pending = store.pendingCount()
        val error = store.getSyncError()
        // Precedence: sync error, then pending count, then whether anything was ever queued, and
        // otherwise the empty text.
        syncText.text = when {
            error != null -> getString(R.string.sync_error, error)
            pending > 0 -> getString(R.string.sync_pending, pending)
            store.getLastQueuedAtMs() > 0 -> getString(R.string.sync_queued)
            else -> getString(R.string.sync_empty)
        }
        syncText.setTextColor(if (error == null) MUTED else ERROR)
    }

    private fun renderCapture(snapshot: MonitorSnapshot) {
        val enabled = store.isCaptureEnabled()
        captureButton.text = if (enabled) "\uc13c\uc11c \uae30\ub85d: \ucf1c\uc9d0\n\ub20c\ub7ec\uc11c \ub044\uae30" else "\uc13c\uc11c \uae30\ub85d: \uaebc\uc9d0\n\ub20c\ub7ec\uc11c \ucf1c\uae30"
        captureButton.contentDescription = if (enabled) {
            "\ubcf4\uc815\uc6a9 \uc13c\uc11c \uae30\ub85d \ucf1c\uc9d0. \ub20c\ub7ec\uc11c \ub044\uae30"
        } else {
            "\ubcf4\uc815\uc6a9 \uc13c\uc11c \uae30\ub85d \uaebc\uc9d0. \ub20c\ub7ec\uc11c \ucf1c\uae30"
        }
        val captureError = store.getCaptureError()
        // An error wins; the service's capture summary appears only while it is running.
        captureStatusText.text = when {
            captureError != null -> "\uc13c\uc11c \uae30\ub85d \uc624\ub958: $captureError"
            enabled && snapshot.running -> snapshot.captureSummary
            enabled -> "\uc790\ub3d9 \uac10\uc9c0\ub97c \ucf1c\uba74 \uae30\ub85d\ud574\uc694."
            else -> "\uc6d0\ubcf8 \ub85c\uadf8\ub294 \uc6cc\uce58\uc5d0 \ubcf4\uad00\ud574\uc694."
        }
        captureStatusText.setTextColor(if (captureError == null) MUTED else ERROR)
        val (foreground, background) = heartAccess()
        heartButton.text = when {
            !foreground -> "\uc2ec\ubc15 \uae30\ub85d \uad8c\ud55c \ud5c8\uc6a9"
            !background -> "\ubc30\uacbd \uc2ec\ubc15 \uad8c\ud55c \uc124\uc815"
            else -> "\uc2ec\ubc15 \uae30\ub85d \uad8c\ud55c: \ud5c8\uc6a9\ub428"
        }
        // Stays clickable until both grants are present.
        heartButton.isEnabled = !foreground || !background
        sensorText.text = snapshot.sensorName
        // Hidden when the service reports no sensor name.
        sensorText.visibility = if (snapshot.sensorName.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Returns the (foreground, background) pair for the permissions given by heartRatePermission
     * and backgroundHeartRatePermission.
     */
    private fun heartAccess(): Pair<Boolean, Boolean> {
        val foreground = checkSelfPermission(heartRatePermission()) == PackageManager.PERMISSION_GRANTED
        val background = checkSelfPermission(backgroundHeartRatePermission()) == PackageManager.PERMISSION_GRANTED
        return foreground to background
    }

    /**
     * Two steps: request the foreground permission first; once it is granted, a dialog offers the
     * background request, the app details settings screen, or dismissal.
     */
    private fun requestHeartRate() {
        if (checkSelfPermission(heartRatePermission()) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(heartRatePermission()), REQUEST_HEART_RATE)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("\ud654\uba74\uc774 \uaebc\uc838\ub3c4 \uc2ec\ubc15 \uae30\ub85d")
            .setMessage("\uc5f0\uc18d \uc2ec\ubc15 \ub85c\uadf8\uc5d0\ub294 \ubcc4\ub3c4 \ubc30\uacbd \uad8c\ud55c\uc774 \ud544\uc694\ud574\uc694. \uad8c\ud55c \ud654\uba74 \ub610\ub294 \uc571 \uc124\uc815\uc5d0\uc11c \uc13c\uc11c\ub97c '\ud56d\uc0c1 \ud5c8\uc6a9'\uc73c\ub85c \uc124\uc815\ud574\uc8fc\uc138\uc694. \ud5c8\uc6a9\ud558\uc9c0 \uc54a\uc544\ub3c4 \ud69f\uc218\uc640 \uc6c0\uc9c1\uc784 \uae30\ub85d\uc740 \uc0ac\uc6a9\ud560 \uc218 \uc788\uc5b4\uc694.")
            .setPositiveButton("\uad8c\ud55c \uc694\uccad") { _, _ ->
                requestPermissions(arrayOf(backgroundHeartRatePermission()), REQUEST_BACKGROUND_HEART_RATE)
            }
            .setNeutralButton("\uc124\uc815 \uc5f4\uae30") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .setNegativeButton("\ub098\uc911\uc5d0", null)
            .show()
    }

    private fun refreshCapture() {
        // Without a running service there is nothing to send the refresh to.
        if (!MotionMonitorService.state.running) return
        val intent = Intent(this, MotionMonitorService::class.java).setAction("dev.watchapp.REFRESH_CAPTURE")
        try {
            startService(intent)
        } catch (error: SecurityException) {
            // The failure is reported through localError on the next render.
            localError = "\uc13c\uc11c \uae30\ub85d \uad8c\ud55c \uc624\ub958: ${error.message}"
        }
    }

    private fun refreshHistory() {
        val totals = store.totals()
        // The card list is rebuilt only when the totals pair changes.
        if (totals == lastTotals) return
        lastTotals = totals
        totalsText.text = getString(R.string.record_totals, totals.first, totals.second)
        history.removeAllViews()
        // At most five recent sets, shown newest start first.
        val records = store.recentSets(5).sortedByDescending { it.startedAtMs }
        if (records.isEmpty()) {
            history.addView(label("\uae30\ub85d\ub41c \uc138\ud2b8\uac00 \uc544\uc9c1 \uc5c6\uc5b4\uc694.", 12f, MUTED), row())
            return
        }
        records.forEachIndexed { index, record ->
            val rowView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = card(14)
                setPadding(dp(10), dp(11), dp(10), dp(11))
            }
            val duration = formatClock(record.durationMs)
            val time = recordTime.format(Date(record.startedAtMs))
            rowView.addView(label("${record.reps}\ud68c \u00b7 $duration", 15f, bold = true), row())
            rowView.addView(label(time, 11f, MUTED), row(5))
            if (record.restBeforeMs > 0L) {
                rowView.addView(label("\uc774\uc804 \ud734\uc2dd ${formatClock(record.restBeforeMs)}", 11f, MUTED), row(4))
            }
            if (record.interrupted) {
                rowView.addView(label("\uac10\uc9c0 \uc885\ub8cc \uc2dc \uc800\uc7a5", 10f, MUTED), row(4))
            }
            // The first card sits flush; later cards get an 8 dp gap.
            history.addView(rowView, row(if (index == 0) 0 else 8))
        }
    }

    private fun hasActivityPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

    // A start request counts as in progress for five seconds.
    private fun isStartPending(): Boolean =
        startRequestedAt > 0L && SystemClock.elapsedRealtime() - startRequestedAt < START_GRACE_MS

    /**
     * Requests one missing permission at a time; each grant re-enters through
     * onRequestPermissionsResult until both checks pass and startMonitoring runs.
     */
    private fun requestStart() {
        pendingStart = true
        if (!hasActivityPermission()) {
            requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), REQUEST_ACTIVITY)
            return
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            return
        }
        startMonitoring()
    }

    private fun startMonitoring() {
        // Ends the permission chain whatever happens next.
        pendingStart = false
        if (!hasActivityPermission()) {
            localError = "\uc790\ub3d9 \uac10\uc9c0\uc5d0\ub294 \uc2e0\uccb4 \ud65c\ub3d9 \uad8c\ud55c\uc774 \ud544\uc694\ud574\uc694."
            return
        }
        localError = null
        // The grace window opens before the call, so the switch shows the starting state at once.
        startRequestedAt = SystemClock.elapsedRealtime()
        val intent = Intent(this, MotionMonitorService::class.java)
            .setAction("dev.watchapp.START")
        try {
            val component = startForegroundService(intent)
            // null means no matching service component; every failure path closes the grace
            // window, so the UI never claims a start that didn't happen.
            if (component == null) {
                startRequestedAt = 0L
                localError = "\uac10\uc9c0 \uc11c\ube44\uc2a4\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc5b4\uc694."
            }
        } catch (error: SecurityException) {
            startRequestedAt = 0L
            localError = "\uac10\uc9c0 \uad8c\ud55c \uc624\ub958: ${error.message}"
        } catch (error: ForegroundServiceStartNotAllowedException) {
            startRequestedAt = 0L
            localError = "\uc9c0\uae08\uc740 \uac10\uc9c0\ub97c \uc2dc\uc791\ud560 \uc218 \uc5c6\uc5b4\uc694: ${error.message}"
        }
    }

    private fun stopMonitoring() {
        // Also cancels a pending chain and the grace window, so late permission results are
        // ignored.
        pendingStart = false
        startRequestedAt = 0L
        val intent = Intent(this, MotionMonitorService::class.java)
            .setAction("dev.watchapp.STOP")
        try {
            val component = startService(intent)
            if (component == null) localError = "\uac10\uc9c0 \uc11c\ube44\uc2a4\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc5b4\uc694."
        } catch (error: SecurityException) {
            localError = "\uac10\uc9c0 \uc885\ub8cc \uad8c\ud55c \uc624\ub958: ${error.message}"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Heart-rate results are handled whether or not a start is pending.
        if (requestCode == REQUEST_HEART_RATE || requestCode == REQUEST_BACKGROUND_HEART_RATE) {
            lastHeartAccess = heartAccess()
            refreshCapture()
            renderState()
            return
        }
        // Drops results for a start the user has since abandoned.
        if (!pendingStart) return
        when (requestCode) {
            REQUEST_ACTIVITY -> {
                // An empty result, as when the request is cancelled, counts as a denial.
                if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                    pendingStart = false
                    localError = "\uc790\ub3d9 \uac10\uc9c0\uc5d0\ub294 \uc2e0\uccb4 \ud65c\ub3d9 \uad8c\ud55c\uc774 \ud544\uc694\ud574\uc694."
                } else {
                    // Running requestStart again moves on to the notification check.
                    requestStart()
                }
            }
            // Monitoring starts whatever the notification answer was; a missing grant only
            // produces the muted notice.
            REQUEST_NOTIFICATIONS -> startMonitoring()
        }
        renderState()
    }

    /**
     * Centered text without font padding and with 3 dp extra line spacing; bold picks the medium
     * font family rather than a bold style.
     */
    private fun label(
        value: String,
        size: Float,
        color: Int = WHITE,
        bold: Boolean = false
    ): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        includeFontPadding = false
        typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun row(topDp: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(topDp) }

    private fun card(radiusDp: Int) = GradientDrawable().apply {
        setColor(CARD)
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * Rounds to the nearest pixel: at density 1.75, dp(10) = 17.5 + 0.5 = 18.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
