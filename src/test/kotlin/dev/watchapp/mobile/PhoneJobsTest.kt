/*
 * Runs the phone app's history screen and sync handling under Robolectric. Records reach it in one
 * of two ways: written straight into HistoryStore with upsert, or published as data items that the
 * listener service imports once Host runs services. The tests then read the screen's texts and the
 * store's status, labels and counts, draining Host's executors in tearDown before the screen and
 * store close.
 */
package dev.watchapp.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import dev.watchapp.Host
import dev.watchapp.texts
import dev.watchapp.shared.RecordCodec
import dev.watchapp.shared.SyncedSet
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDatePickerDialog

/**
 * Every test record carries this source, so labels are keyed by this source and the record id.
 */
private const val SOURCE = "0f8fad5b-d9cb-469f-a165-70867728950e"

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val host = Host()
    private val app = host.app
    private val store = HistoryStore(app)
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private var screen: ActivityController<PhoneActivity>? = null

    @After
    fun tearDown() {
        host.drain()
        screen?.pause()?.stop()?.destroy()
        store.close()
    }

    /**
     * Each record starts on the hour in the local zone and lasts 40_000 ms with 90_000 ms of rest
     * before it.
     */
    private fun set(id: Long, day: LocalDate, reps: Int, hour: Int = 9) = SyncedSet(
        SOURCE, id, day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli(), 40_000L, 90_000L, reps, false,
    )

    private fun open(): PhoneActivity =
        Robolectric.buildActivity(PhoneActivity::class.java).setup().also { screen = it }.get()

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun Activity.shown() = texts(window.decorView)

    /**
     * Finds the button by its text and idles so its result reaches the screen.
     */
    private fun Activity.tap(name: Int) {
        views(window.decorView).filterIsInstance<Button>().first { it.text == getString(name) }.performClick()
        host.idle()
    }

    /**
     * The payload defaults to the record's own encoding but can be swapped to publish a mismatched
     * one.
     */
    private fun publish(record: SyncedSet, payload: ByteArray = RecordCodec.encode(record)) {
        Wearable.getDataClient(app).putDataItem(
            PutDataMapRequest.create(record.path).apply { dataMap.putByteArray("record", payload) }.asPutDataRequest()
        )
    }

    @Test
    fun dayScreenShowsOneDayWithTotalsAndMovesBetweenDays() {
        store.upsert(listOf(set(1, today, 10), set(2, today, 12, hour = 10), set(3, today.minusDays(1), 5)))
        val activity = open()
        assertTrue(app.getString(R.string.record_heading, "09:00:00", 10) in activity.shown())
        assertTrue(app.getString(R.string.record_rest, "01:30") in activity.shown())
        // Today's two sets give 2 sets, 22 reps, 01:20 of work (2 × 40 s) and 03:00 of rest (2 ×
        // 90 s).
        assertTrue(activity.shown().containsAll(listOf(app.getString(R.string.number_value, 2), app.getString(R.string.number_value, 22), "01:20", "03:00")))
        activity.tap(R.string.previous_day)
        assertTrue(app.getString(R.string.record_heading, "09:00:00", 5) in activity.shown())
        activity.tap(R.string.next_day)
        // Two steps forward from yesterday land on tomorrow, which has no records.
        activity.tap(R.string.next_day)
        assertTrue(app.getString(R.string.empty_day) in activity.shown())
        activity.tap(R.string.today)
        assertTrue(app.getString(R.string.record_heading, "10:00:00", 12) in activity.shown())

        activity.tap(R.string.select_date)
        val picker = ShadowAlertDialog.getLatestDialog() as android.app.DatePickerDialog
        val yesterday = today.minusDays(1)
        (shadowOf(picker) as ShadowDatePickerDialog).onDateSetListenerCallback
            .onDateSet(picker.datePicker, yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        assertTrue(app.getString(R.string.record_heading, "09:00:00", 5) in activity.shown())
    }

    @Test
    fun badBatchStoresNothingAndShowsTheError() {
        // Set 2's encoding is published under set 1's path, so the batch is refused whole.
        publish(set(1, today, 10), payload = RecordCodec.encode(set(2, today, 10)))
        host.runServices()
        assertEquals(0, store.recordCount())
        // Formatting the error string with an empty argument gives its fixed prefix.
        assertTrue(store.status().error!!.startsWith(app.getString(R.string.invalid_record_error, "")))
    }

    @Test
    fun requestHistoryMessagesEveryConnectedWatch() {
        val activity = open()
        activity.tap(R.string.request_history)
        // With no watch connected the request ends with the disconnected message.
        host.waitUntil { store.status().message == app.getString(R.string.watch_disconnected) }

        Wearable.connectNode(app, "watch")
        host.runServices()
        host.advance(1)
        activity.tap(R.string.request_history)
        host.waitUntil { store.status().message == app.getString(R.string.history_request_sent) }
        assertFalse(PhoneSync.isRequesting)
        // The sent message arrives as a started service aimed at the watch's listener, with the
        // message path as its data.
        val request = shadowOf(app).nextStartedService
        assertEquals("wear://watch/history/request", request.dataString)
        assertEquals("dev.watchapp.WearSyncListenerService", request.component!!.className)
    }

    @Test
    fun openingImportsTheItemsAlreadyThere() {
        publish(set(4, today, 8))
        val activity = open()
        // Items already published before the screen opens are imported without any new message.
        host.waitUntil { app.getString(R.string.record_heading, "09:00:00", 8) in activity.shown() }
        assertEquals(1, store.recordCount())
    }

    @Test
    fun labelDialogSavesAGoodLabelRefusesAWeightWithoutBasisAndClears() {
        store.upsert(listOf(set(1, today, 10)))
        val activity = open()
        activity.tap(R.string.edit_label)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = views(dialog.window!!.decorView)
        // The dialog's four text fields are exercise, weight, reps and RPE, in that order.
        val (exercise, weight, reps, rpe) = fields.filterIsInstance<EditText>()
        weight.setText("80")
        // A weight alone is refused with the basis error, and no label is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(app.getString(R.string.label_basis_error) in fields.filterIsInstance<TextView>().map { it.text.toString() })
        assertTrue(store.labelsForDay(today, zone).isEmpty())

        exercise.setText("스쿼트")
        // Spinner position 1 is the TOTAL basis.
        fields.filterIsInstance<Spinner>()[0].setSelection(1)
        reps.setText("11")
        rpe.setText("8.5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        val label = SetLabel("스쿼트", 80.0, WeightBasis.TOTAL, 11, 8.5)
        assertEquals(mapOf((SOURCE to 1L) to label), store.labelsForDay(today, zone))
        val basis = app.getString(R.string.basis_total)
        assertTrue("스쿼트 · ${app.getString(R.string.label_weight_value, "80", basis)} · ${app.getString(R.string.label_actual_reps, 11)} · ${app.getString(R.string.label_rpe_value, "8.5")}" in activity.shown())

        activity.tap(R.string.edit_label)
        // The neutral button clears the label, and the screen shows none.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        host.idle()
        assertTrue(store.labelsForDay(today, zone).isEmpty())
        assertTrue(app.getString(R.string.label_none) in activity.shown())
    }

    @Test
    fun exportWritesTheJsonToTheChosenDocument() {
        store.upsert(listOf(set(1, today, 10)))
        val activity = open()
        activity.tap(R.string.export_history)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val document = Uri.parse("content://documents/history.json")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        // The document picker's answer hands over the URI whose output the resolver captures.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        // The working message shows at once; the done message with a count of 1 follows when the
        // export finishes.
        assertTrue(app.getString(R.string.export_working) in activity.shown())
        host.waitUntil { app.getString(R.string.export_done, 1) in activity.shown() }
        assertEquals(10, JSONObject(written.toString("UTF-8")).getJSONArray("records").getJSONObject(0).getInt("detected_reps"))
    }

    @Test
    fun syncLineShowsLastReceivedErrorAndMessage() {
        val activity = open()
        assertTrue(activity.shown().containsAll(listOf(app.getString(R.string.never_received), app.getString(R.string.sync_waiting))))
        store.upsert(listOf(set(1, today, 10)))
        store.setError("끊겼어요")
        store.setMessage("다시 요청했어요")
        // One second lets the sync line refresh and show the stored error, message and time
        // received.
        host.advance(1)
        val shown = activity.shown()
        assertTrue(shown.containsAll(listOf("끊겼어요", "다시 요청했어요")))
        assertTrue(shown.any { it.startsWith(app.getString(R.string.last_received, "")) })
    }
}
