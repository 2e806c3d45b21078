/*
 * Drives the phone screen from the HistoryStore. onCreate builds every view once in code, and
 * render fills them from the store for the selected day. A Runnable that re-posts itself calls
 * render every second between onResume and onPause, so new data in the store appears within about
 * a second. render skips rebuilding the day section when the day's sets and labels are unchanged.
 * Day navigation, the date picker and label edits change state and call render directly. Export
 * goes through the system document picker; the JSON is built and written on a worker thread, and
 * the result is posted back to the main looper.
 */
package dev.watchapp.mobile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import dev.watchapp.shared.DaySummary
import dev.watchapp.shared.SyncedSet
import java.io.FileNotFoundException
import java.io.IOException
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Request code that onActivityResult uses to recognise the result of the export document picker.
 */
private const val EXPORT_REQUEST = 41

private val BACKGROUND = Color.rgb(10, 15, 19)
private val CARD = Color.rgb(24, 33, 40)
private val WHITE = Color.rgb(239, 246, 248)
private val MUTED = Color.rgb(154, 172, 184)
private val ACCENT = Color.rgb(103, 225, 185)
private val ERROR = Color.rgb(255, 169, 157)
private val DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy년 M월 d일 (E)", Locale.KOREA)
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.KOREA)
private val RECEIVED_FORMAT = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss", Locale.KOREA)
/**
 * Formats a duration as mm:ss under an hour and h:mm:ss from an hour up, dropping any leftover
 * milliseconds. For example, 65_000 gives "01:05", 999 gives "00:00", and 3_725_000 is 3725 s,
 * which gives "1:02:05" (3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5).
 */
internal fun formatClock(millis: Long): String {
    val totalSeconds = millis / 1_000
    return if (totalSeconds < 3_600) {
        "%02d:%02d".format(Locale.KOREA, totalSeconds / 60, totalSeconds % 60)
    } else {
        "%d:%02d:%02d".format(
            Locale.KOREA,
            totalSeconds / 3_600,
            totalSeconds / 60 % 60,
            totalSeconds % 60,
        )
    }
}

/**
 * The phone app's screen: one day's sets with their totals and labels, the sync status, the
 * history request and the JSON export. Built in code, refreshed every second while shown.
 */
class PhoneActivity : Activity() {
    /**
     * Bound to the main looper, so the refresh loop and the export result both run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val zone: ZoneId = ZoneId.systemDefault()
    private val numberFormat = NumberFormat.getNumberInstance(Locale.KOREA).apply {
        isGroupingUsed = false
        maximumFractionDigits = 2
    }
    private lateinit var store: HistoryStore
    /**
     * The day being shown. It survives recreation through onSaveInstanceState as an ISO date
     * string.
     */
    private lateinit var day: LocalDate
    private lateinit var statusText: TextView
    private lateinit var errorText: TextView
    private lateinit var messageText: TextView
    private lateinit var requestButton: Button
    private lateinit var dayText: TextView
    private lateinit var totals: LinearLayout
    private lateinit var records: LinearLayout
    private lateinit var exportText: TextView
    /**
     * The last (day, sets, labels) triple that was drawn. It stays null until the first full
     * render, so the first render always draws.
     */
    private var shown: Any? = null

    /**
     * Draws, then schedules itself again after 1000 ms. The loop runs until its callbacks are
     * removed from handler.
     */
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = HistoryStore(this)
        // LocalDate.toString and LocalDate.parse use the same ISO form, so the saved day
        // round-trips exactly. With no saved state the screen opens on today in the system zone.
        day = savedInstanceState?.getString("day")?.let(LocalDate::parse) ?: LocalDate.now(zone)
        buildScreen()
        render()
    }

    override fun onResume() {
        super.onResume()
        // Called before the refresh loop restarts, so the first render after resuming already sees
        // whatever this call stores.
        PhoneSync.importCached(this)
        // Removing before posting keeps a single copy of the loop, even if onResume runs again
        // without a matching onPause.
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("day", day.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * All pending callbacks are dropped before the store closes, so no queued render reaches a
     * closed database.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        store.close()
        super.onDestroy()
    }

    private fun buildScreen() {
        val scrollView = ScrollView(this).apply {
            setBackgroundColor(BACKGROUND)
            isFillViewport = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(32))
        }
        scrollView.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setContentView(scrollView)

        root.addView(text(getString(R.string.app_name), 22f, bold = true))
        root.addView(text(getString(R.string.phone_intro), 13f, MUTED), row(6))
        root.addView(text(getString(R.string.estimate_note), 12f, MUTED), row(2))

        val status = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = card()
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        statusText = text("", 13f)
        errorText = text("", 12f, ERROR)
        messageText = text("", 12f, MUTED)
        status.addView(statusText)
        status.addView(errorText, row(4))
        status.addView(messageText, row(4))
        root.addView(status, row(16))
        requestButton = button(R.string.request_history) {
            // render runs right after the request so the button shows its disabled requesting
            // state at once, not on the next tick.
            PhoneSync.requestHistory(this)
            render()
        }
        root.addView(requestButton, row(8))

        val navigation = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The targets are lambdas, so each one reads day at click time. Previous and next
        // therefore step from whatever day is shown at that moment.
        listOf(
            R.string.previous_day to { day.minusDays(1) },
            R.string.today to { LocalDate.now(zone) },
            R.string.next_day to { day.plusDays(1) },
        ).forEach { (name, target) ->
            navigation.addView(
                button(name) { showDay(target()) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(4)
                },
            )
        }
        root.addView(navigation, row(24))
        root.addView(button(R.string.select_date) {
            // DatePickerDialog counts months from 0 and LocalDate from 1, hence the - 1 going in
            // and the + 1 coming back. For example, March is passed as 2 and returns as 2 + 1 = 3.
            DatePickerDialog(
                this,
                { _, year, month, dayOfMonth -> showDay(LocalDate.of(year, month + 1, dayOfMonth)) },
                day.year,
                day.monthValue - 1,
                day.dayOfMonth,
            ).show()
        }, row(4))
        dayText = text("", 19f, bold = true)
        root.addView(dayText, row(16))
        root.addView(text(getString(R.string.day_rule), 11f, MUTED), row(2))
        totals = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = card()
            setPadding(dp(8), dp(12), dp(8), dp(12))
        }
        root.addView(totals, row(10))
        root.addView(text(getString(R.string.day_records), 15f, bold = true), row(20))
        records = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(records, row(8))

        root.addView(button(R.string.export_history) {
            // The system picker returns the chosen location to onActivityResult under
            // EXPORT_REQUEST. Nothing is written until then.
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "watchapp-history.json"),
                EXPORT_REQUEST,
            )
        }, row(28))
        root.addView(text(getString(R.string.export_note), 11f, MUTED), row(4))
        // Hidden until the first export shows a message.
        exportText = text("", 12f, MUTED).apply { visibility = View.GONE }
        root.addView(exportText, row(6))
    }

    private fun showDay(date: LocalDate) {
        day = date
        render()
    }

    /**
     * Called on every refresh tick. The status card is updated every time, while the day section
     * is rebuilt only when its content changed.
     */
    private fun render() {
        val status = store.status()
        statusText.text = status.lastReceivedMs?.let {
            getString(R.string.last_received, RECEIVED_FORMAT.format(Instant.ofEpochMilli(it).atZone(zone)))
        } ?: getString(R.string.never_received)
        errorText.text = status.error.orEmpty()
        errorText.visibility = if (status.error == null) View.GONE else View.VISIBLE
        messageText.text = status.message ?: getString(R.string.sync_waiting)
        // While a history request is running, the button is disabled and dimmed to half opacity,
        // so the user cannot start a second request from it.
        val requesting = PhoneSync.isRequesting
        requestButton.setText(if (requesting) R.string.history_requesting_short else R.string.request_history)
        requestButton.isEnabled = !requesting
        requestButton.alpha = if (requesting) 0.5f else 1f

        val sets = store.recordsForDay(day, zone)
        val labels = store.labelsForDay(day, zone)
        // Rebuilt only when the day, its sets or their labels changed since the last second.
        val content = Triple(day, sets, labels)
        // Equality of the Triple compares the day, the lists element by element and the maps entry
        // by entry. A label edit or newly stored set changes the triple and triggers a rebuild.
        if (content == shown) return
        shown = content
        dayText.text = DAY_FORMAT.format(day)
        val summary = DaySummary.of(sets)
        // Totals and cards are cleared and rebuilt from scratch, so nothing from the previous day
        // is left behind.
        totals.removeAllViews()
        listOf(
            R.string.total_sets to getString(R.string.number_value, summary.totalSets),
            R.string.total_reps to getString(R.string.number_value, summary.totalReps),
            R.string.total_active to formatClock(summary.activeMs),
            R.string.total_rest to formatClock(summary.restMs),
        ).forEach { (name, value) ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            cell.addView(text(getString(name), 11f, MUTED).apply { gravity = Gravity.CENTER })
            cell.addView(text(value, 17f, ACCENT, bold = true).apply { gravity = Gravity.CENTER }, row(4))
            totals.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        records.removeAllViews()
        // A day with no sets shows the empty-day text instead of cards.
        if (sets.isEmpty()) records.addView(text(getString(R.string.empty_day), 13f, MUTED))
        sets.forEachIndexed { index, set ->
            records.addView(recordCard(set, labels[set.source to set.id]), row(if (index == 0) 0 else 8))
        }
    }

    /**
     * Builds one set's card. A label that is null means the set has none, and it is drawn in the
     * muted colour.
     */
    private fun recordCard(set: SyncedSet, label: SetLabel?) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = card()
        setPadding(dp(14), dp(12), dp(14), dp(12))
        val time = TIME_FORMAT.format(Instant.ofEpochMilli(set.startedAtMs).atZone(zone))
        addView(text(getString(R.string.record_heading, time, set.reps), 16f, bold = true))
        addView(text(getString(R.string.record_details, formatClock(set.durationMs)), 12f, MUTED), row(4))
        // The rest line appears only for a positive rest, so a zero rest adds no line.
        if (set.restBeforeMs > 0L) {
            addView(text(getString(R.string.record_rest, formatClock(set.restBeforeMs)), 12f, MUTED), row(2))
        }
        if (set.interrupted) addView(text(getString(R.string.record_interrupted), 12f, MUTED), row(2))
        addView(text(describe(label), 13f, if (label == null) MUTED else ACCENT), row(6))
        addView(button(R.string.edit_label) {
            // The dialog's result is saved and then drawn at once. Saving an empty label deletes
            // the row, and the card goes back to the no-label text.
            showSetLabelDialog(this@PhoneActivity, label) { edited ->
                store.saveLabel(set.source, set.id, edited)
                render()
            }
        }, row(6))
    }

    /**
     * Joins the label's fields that are present with " · ", skipping null ones. A weight is shown
     * with its basis name, and numbers get at most two decimals and no grouping.
     */
    private fun describe(label: SetLabel?): String {
        if (label == null) return getString(R.string.label_none)
        return listOfNotNull(
            label.exercise,
            label.weightKg?.let { weight ->
                getString(R.string.label_weight_value, numberFormat.format(weight), getString(basisName(label.weightBasis)))
            },
            label.actualReps?.let { getString(R.string.label_actual_reps, it) },
            label.rpe?.let { getString(R.string.label_rpe_value, numberFormat.format(it)) },
            label.falsePositive?.let { getString(if (it) R.string.movement_false else R.string.movement_confirmed) },
        ).joinToString(" · ")
    }

    @StringRes
    private fun basisName(basis: WeightBasis?): Int = when (basis) {
        WeightBasis.TOTAL -> R.string.basis_total
        WeightBasis.PER_HAND -> R.string.basis_per_hand
        WeightBasis.MACHINE -> R.string.basis_machine
        null -> R.string.basis_unknown
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results for other requests, a cancelled picker or a missing URI are ignored.
        if (requestCode != EXPORT_REQUEST || resultCode != RESULT_OK || uri == null) return
        showExport(getString(R.string.export_working), MUTED)
        val app = applicationContext
        // Reading every set and writing the file both run off the main thread. The worker opens
        // its own HistoryStore on the application context, and use closes it when done.
        Thread {
            val (message, color) = try {
                val json = HistoryStore(app).use { it.exportJson() }
                (app.contentResolver.openOutputStream(uri, "wt") ?: throw FileNotFoundException(uri.toString()))
                    .use { it.write(json.toString(2).toByteArray(Charsets.UTF_8)) }
                app.getString(R.string.export_done, json.getJSONArray("records").length()) to ACCENT
            } catch (error: IOException) {
                app.getString(R.string.export_error, exceptionDetails(error)) to ERROR
            } catch (error: SecurityException) {
                app.getString(R.string.export_error, exceptionDetails(error)) to ERROR
            }
            // The result goes back to the main thread and is dropped if the activity was destroyed
            // in the meantime.
            handler.post { if (!isDestroyed) showExport(message, color) }
        }.start()
    }

    private fun showExport(message: String, color: Int) {
        exportText.text = message
        exportText.setTextColor(color)
        exportText.visibility = View.VISIBLE
    }

    private fun text(value: String, size: Float, color: Int = WHITE, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            // Bold here means the sans-serif-medium font family with a normal style, not a
            // synthetic bold style.
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }

    private fun button(@StringRes name: Int, onClick: () -> Unit) = Button(this).apply {
        setText(name)
        textSize = 13f
        setTextColor(WHITE)
        isAllCaps = false
        background = card()
        setOnClickListener { onClick() }
    }

    private fun row(topDp: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(topDp) }

    private fun card() = GradientDrawable().apply {
        setColor(CARD)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. For
     * example, 14 dp at density 2.75 is 38.5, and adding 0.5 gives 39 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
