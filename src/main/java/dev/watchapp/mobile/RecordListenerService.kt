package dev.watchapp.mobile

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

class RecordListenerService : WearableListenerService() {
    override fun onDataChanged(events: DataEventBuffer) {
        // Deleted items are ignored, and an empty batch makes no import call.
        val records = events
            .filter { it.type == DataEvent.TYPE_CHANGED }
            .map { it.dataItem }
            .filter { it.uri.path?.startsWith("/records/v1/") == true }
        if (records.isNotEmpty()) PhoneSync.importReceived(this, records)
    }
}
