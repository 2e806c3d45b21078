/*
 * Receives Data Layer change events and forwards changed items whose path starts with SET_PATH to
 * PhoneSync.importReceived; deletions and other paths are ignored.
 */
package dev.watchapp.mobile

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService
import dev.watchapp.shared.SET_PATH

class RecordListenerService : WearableListenerService() {
    override fun onDataChanged(events: DataEventBuffer) {
        val records = events
            .filter { it.type == DataEvent.TYPE_CHANGED }
            .map { it.dataItem }
            .filter { it.uri.path?.startsWith(SET_PATH) == true }
        if (records.isNotEmpty()) PhoneSync.importReceived(this, records)
    }
}
