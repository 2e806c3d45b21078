/*
 * Pulls watch-side set records from the Wearable Data Layer into HistoryStore and asks connected
 * watches to send their history. Data items pass through incomingRecords, which filters by path
 * and extracts the payload, and then decodeRecords, which decodes each payload and checks its
 * path, before importItems upserts them. saveFailure turns any decode or store failure into a
 * stored error message. Every Play services listener runs on one single-thread executor. Two
 * AtomicBoolean flags keep at most one bulk import and one history request in flight.
 */
package dev.watchapp.mobile

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.StringRes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import dev.watchapp.shared.RECORD_KEY
import dev.watchapp.shared.REQUEST_PATH
import dev.watchapp.shared.RecordCodec
import dev.watchapp.shared.SET_PATH
import dev.watchapp.shared.SyncedSet
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "PhoneSync"

/**
 * The wildcard host matches items from any node, and with FILTER_PREFIX every path under SET_PATH
 * is fetched.
 */
internal val RECORD_URI: Uri = Uri.parse("wear://*$SET_PATH")

/**
 * All or nothing: one bad item throws and aborts the whole list, so importItems stores none of the
 * batch.
 */
@Throws(IOException::class)
fun decodeRecords(items: List<IncomingRecord>): List<SyncedSet> = items.map { item ->
    require(item.path.startsWith(SET_PATH)) {
        "Unexpected record path: ${item.path}"
    }

    val encoded = requireNotNull(item.payload) {
        "Missing 'record' payload at ${item.path}"
    }
    val record = RecordCodec.decode(encoded)
    // A payload whose embedded path differs from the Data Layer path it arrived on is rejected,
    // even though it decoded.
    require(item.path == record.path) {
        "Record path does not match its payload: ${item.path} != ${record.path}"
    }
    record
}

/**
 * Items outside SET_PATH are dropped silently, but an item with no URI path throws. A missing
 * RECORD_KEY gives a null payload, which decodeRecords rejects later.
 */
internal fun incomingRecords(items: Iterable<DataItem>): List<IncomingRecord> = items.mapNotNull { item ->
    val path = requireNotNull(item.uri.path) {
        "A DataItem has no record path: ${item.uri}"
    }
    if (!path.startsWith(SET_PATH)) return@mapNotNull null

    val payload = DataMapItem.fromDataItem(item).dataMap.getByteArray(RECORD_KEY)
    IncomingRecord(path = path, payload = payload)
}

/**
 * Walks the cause chain; an IOException caused by an EOFException yields both toString values
 * joined by a "Caused by:" line.
 */
internal fun exceptionDetails(error: Exception): String {
    val causes = ArrayList<String>()
    val seen = LinkedHashSet<Throwable>()
    var current: Throwable? = error
    // The seen set stops the loop when a cause chain points back to an earlier throwable.
    while (current != null && seen.add(current)) {
        causes += current.toString()
        current = current.cause
    }
    return causes.joinToString("\nCaused by: ")
}

object PhoneSync {
    /**
     * One thread runs every callback, so the plain counters in requestHistory are never updated
     * concurrently.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val importing = AtomicBoolean(false)
    private val requesting = AtomicBoolean(false)

    val isRequesting: Boolean get() = requesting.get()

    private fun saveFailure(context: Context, @StringRes messageId: Int, error: Exception) {
        val message = context.getString(messageId, exceptionDetails(error))
        Log.e(TAG, message, error)
        HistoryStore(context).use { it.setError(message) }
    }

    /**
     * On failure, it records the status code and its error string, queuing the store write on the
     * executor.
     */
    private fun servicesAvailable(context: Context): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(context)
        if (status == ConnectionResult.SUCCESS) return true
        val message = context.getString(
            R.string.play_services_error,
            status,
            availability.getErrorString(status),
        )
        executor.execute { HistoryStore(context).use { it.setError(message) } }
        return false
    }

    /**
     * Decoding finishes before the store is opened, so an invalid record leaves stored history
     * untouched; the second try covers errors raised by upsert itself.
     */
    private fun importItems(context: Context, items: Iterable<DataItem>) {
        val records = try {
            decodeRecords(incomingRecords(items))
        } catch (error: IllegalArgumentException) {
            saveFailure(context, R.string.invalid_record_error, error)
            return
        } catch (error: IOException) {
            saveFailure(context, R.string.invalid_record_error, error)
            return
        }
        try {
            HistoryStore(context).use { it.upsert(records) }
        } catch (error: IllegalArgumentException) {
            saveFailure(context, R.string.invalid_record_error, error)
        } catch (error: IOException) {
            saveFailure(context, R.string.invalid_record_error, error)
        }
    }

    /**
     * Runs on the caller's thread, not the executor.
     */
    fun importReceived(context: Context, items: List<DataItem>) {
        importItems(context.applicationContext, items)
    }

    private fun importAvailableRecords(app: Context) {
        // Returns at once if an import is already running; the flag is cleared when the success or
        // failure listener runs.
        if (!importing.compareAndSet(false, true)) return

        Wearable.getDataClient(app)
            .getDataItems(RECORD_URI, DataClient.FILTER_PREFIX)
            .addOnSuccessListener(executor) { buffer ->
                try {
                    importItems(app, buffer)
                } finally {
                    // The buffer is released even if importItems throws, and only then is the flag
                    // cleared.
                    buffer.release()
                    importing.set(false)
                }
            }
            .addOnFailureListener(executor) { error ->
                importing.set(false)
                saveFailure(app, R.string.cached_import_error, error)
            }
    }

    fun importCached(context: Context) {
        val app = context.applicationContext
        if (!servicesAvailable(app)) return
        importAvailableRecords(app)
    }

    // Reports the outcome once every node has answered.
    private fun finishRequest(context: Context, remaining: Int, sent: Int, errors: List<String>) {
        if (remaining != 0) return
        requesting.set(false)
        HistoryStore(context).use { store ->
            if (errors.isNotEmpty()) {
                store.setError(
                    context.getString(
                        R.string.history_request_error,
                        errors.joinToString("\n"),
                    ),
                )
            }
            if (sent > 0) store.setMessage(context.getString(R.string.history_request_sent))
        }
    }

    fun requestHistory(context: Context) {
        val app = context.applicationContext
        if (!servicesAvailable(app)) return
        // Cached items are imported even when a request is already in flight and the next line
        // returns.
        importAvailableRecords(app)
        if (!requesting.compareAndSet(false, true)) return
        executor.execute {
            HistoryStore(app).use { it.setMessage(app.getString(R.string.history_requesting)) }
        }

        Wearable.getNodeClient(app)
            .connectedNodes
            .addOnSuccessListener(executor) { nodes ->
                if (nodes.isEmpty()) {
                    requesting.set(false)
                    HistoryStore(app).use { it.setMessage(app.getString(R.string.watch_disconnected)) }
                    return@addOnSuccessListener
                }
                // One count per node; each success or failure listener subtracts one.
                var remaining = nodes.size
                var sent = 0
                val errors = ArrayList<String>()
                nodes.forEach { node ->
                    Wearable.getMessageClient(app)
                        .sendMessage(node.id, REQUEST_PATH, ByteArray(0))
                        .addOnSuccessListener(executor) {
                            sent += 1
                            remaining -= 1
                            finishRequest(app, remaining, sent, errors)
                        }
                        .addOnFailureListener(executor) { error ->
                            Log.e(TAG, "History request failed for ${node.id}", error)
                            errors += exceptionDetails(error)
                            remaining -= 1
                            finishRequest(app, remaining, sent, errors)
                        }
                }
            }
            .addOnFailureListener(executor) { error ->
                requesting.set(false)
                saveFailure(app, R.string.node_query_error, error)
            }
    }
}
