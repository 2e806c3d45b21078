package dev.watchapp.mobile

import android.net.Uri
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import dev.watchapp.shared.RecordCodec
import dev.watchapp.shared.SyncedSet
import java.io.IOException

private const val TAG = "PhoneSync"

internal val RECORD_URI: Uri = Uri.parse("wear://*/records/v1/")

@Throws(IOException::class)
fun decodeRecords(items: List<IncomingRecord>): List<SyncedSet> = items.map { item ->
    require(item.path.startsWith("/records/v1/")) {
        "Unexpected record path: ${item.path}"
    }

    val encoded = requireNotNull(item.payload) {
        "Missing 'record' payload at ${item.path}"
    }
    val record = RecordCodec.decode(encoded)
    // A payload must name its own item path, so a record cannot be stored under another item's
    // path.
    require(item.path == record.path) {
        "Record path does not match its payload: ${item.path} != ${record.path}"
    }
    record
}

internal fun incomingRecords(items: Iterable<DataItem>): List<IncomingRecord> = items.mapNotNull { item ->
    val path = requireNotNull(item.uri.path) {
        "A DataItem has no record path: ${item.uri}"
    }
    if (!path.startsWith("/records/v1/")) return@mapNotNull null

    // The payload is null when the "record" key is absent; decodeRecords then rejects the batch.
    val payload = DataMapItem.fromDataItem(item).dataMap.getByteArray("record")
    IncomingRecord(path = path, payload = payload)
}

internal fun exceptionDetails(error: Exception): String {
    val causes = ArrayList<String>()
    val seen = LinkedHashSet<Throwable>()
    var current: Throwable? = error
    // The seen set stops the walk when a cause chain loops back; otherwise it would never end.
    while (current != null && seen.add(current)) {
        causes += current.toString()
        current = current.cause
    }
    return causes.joinToString("\nCaused by: ")
}
