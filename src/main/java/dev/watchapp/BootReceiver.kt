/*
 * Reacts only to boot completion and this app's own package replacement. In either case it
 * reschedules the sync jobs first. Then, if monitoring is stored as enabled, it restarts
 * MotionMonitorService as a foreground service with the START action. If activity-recognition
 * permission is no longer granted, it stores monitoring as disabled instead of starting the
 * service.
 */
package dev.watchapp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        SyncJobs.schedule(context)
        if (!RecordStore(context).use { it.isEnabled() }) return
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            RecordStore(context).use { it.setEnabled(false) }
            return
        }
        context.startForegroundService(
            Intent(context, MotionMonitorService::class.java)
                .setAction("dev.watchapp.START")
        )
    }
}
