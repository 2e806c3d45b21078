/*
 * Schedules the one persisted sync job and owns the shared executor and increasing publication
 * timestamps that RecordSyncJobService uses. It also decides which failure statuses are worth a
 * JobScheduler retry. Each schedule call uses the fixed id SYNC_JOB, so a pending job with that id
 * is replaced rather than doubled.
 */
package dev.watchapp

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

// CommonStatusCodes values that are treated as transient failures.
internal fun shouldRetryApiStatus(statusCode: Int): Boolean = when (statusCode) {
  7,
  8,
  15,
  20,
  21,
  22 -> true
  else -> false
}

/**
 * Only SERVICE_UPDATING counts as temporary.
 */
internal fun shouldRetryPlayServicesStatus(status: Int): Boolean =
  status == ConnectionResult.SERVICE_UPDATING

internal const val SYNC_JOB = 2
/**
 * The minimum latency lets closely spaced schedule calls fold into one run.
 */
internal const val COALESCE_MS = 1_000L
/**
 * This is the starting backoff delay, which grows exponentially on each reschedule.
 */
internal const val INITIAL_RETRY_MS = 30_000L

object SyncJobs {
  private val publicationMs = AtomicLong()
  /**
   * A single thread serializes all store access and Wearable callbacks.
   */
  internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

  fun schedule(context: Context): Boolean {
    val app = context.applicationContext
    val component = ComponentName(app, RecordSyncJobService::class.java)
    val job = JobInfo.Builder(SYNC_JOB, component)
      .setPersisted(true)
      .setMinimumLatency(COALESCE_MS)
      .setBackoffCriteria(INITIAL_RETRY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
      .build()
    val result = app.getSystemService(JobScheduler::class.java)!!.schedule(job)
    // The failure is written to the store on the executor, keeping database work off the caller's
    // thread, and false is returned.
    if (result != JobScheduler.RESULT_SUCCESS) {
      executor.execute {
        RecordStore(app).use {
          it.setSyncError("워치 동기화 작업 예약에 실패했어요. JobScheduler 결과: $result")
        }
      }
      return false
    }
    return true
  }

  /**
   * The value never moves backward, even if the clock does: last 5000 with now 4000 gives 5001,
   * while now 6000 gives 6000.
   */
  internal fun nextPublicationMs(): Long =
    publicationMs.updateAndGet { maxOf(System.currentTimeMillis(), it + 1) }
}
