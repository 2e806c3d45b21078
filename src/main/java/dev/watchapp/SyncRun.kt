/*
 * Holds the state of one job run, shared by executor callbacks and main-thread completion: stop
 * flag, loaded batch, cursor and revision.
 */
package dev.watchapp

import android.app.job.JobParameters
import dev.watchapp.shared.SyncedSet
import java.util.concurrent.atomic.AtomicBoolean

internal class SyncRun(
  val params: JobParameters,
) {
  val stopped = AtomicBoolean(false)
  var records: List<SyncedSet> = emptyList()
  var next = 0
  var revision = 0L
}
