/*
 * Schedules sync work through SyncJobs in response to Wearable events: a phone capability change
 * that lists connected nodes, or a message on the request path.
 */
package dev.watchapp

import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import dev.watchapp.shared.PHONE_CAPABILITY
import dev.watchapp.shared.REQUEST_PATH

class WearSyncListenerService : WearableListenerService() {

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        // An empty node list means no phone is reachable, so nothing is scheduled.
        if (capabilityInfo.name == PHONE_CAPABILITY && capabilityInfo.nodes.isNotEmpty()) {
            SyncJobs.schedule(this)
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // Messages on any other path are ignored.
        if (messageEvent.path != REQUEST_PATH) return

        // The phone asked for the full history: queue every stored record for resending.
        RecordStore(this).use { it.markAllPending() }

        // Scheduling happens after use has closed the store, so the records are already marked
        // pending.
        SyncJobs.schedule(this)
    }
}
