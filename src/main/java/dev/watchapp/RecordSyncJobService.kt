/*
 * Runs the sync job that reads pending set records from RecordStore and sends them to the Wearable
 * data layer one at a time as urgent data items, marking each one queued after its put succeeds.
 * All database work and task callbacks run on the SyncJobs executor. A SyncRun carries one job's
 * batch, cursor, revision and stop flag, and each step checks that flag so a replaced or stopped
 * run does nothing more. Every ending goes through complete, which finishes the job on the main
 * thread and can schedule a follow-up job.
 */
package dev.watchapp

import android.app.job.JobParameters
import android.app.job.JobService
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import dev.watchapp.shared.RECORD_KEY
import dev.watchapp.shared.RecordCodec

class RecordSyncJobService : JobService() {
  /**
   * Posts to the main looper, so activeRun and jobFinished are only touched on the main thread
   * while the batch work runs on the executor.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var activeRun: SyncRun? = null

  override fun onStartJob(params: JobParameters): Boolean {
    // A fresh start marks any earlier run stopped, so its pending callbacks return early.
    activeRun?.stopped?.set(true)
    val run = SyncRun(params)
    activeRun = run
    SyncJobs.executor.execute { loadBatch(run) }
    // Returning true keeps the job open until complete calls jobFinished.
    return true
  }

  private fun loadBatch(run: SyncRun) {
    if (run.stopped.get()) return
    try {
      RecordStore(this).use { store ->
        run.revision = store.getSyncRevision()
        run.records = store.pendingSets()
      }
    } catch (e: SQLiteException) {
      fail(run, "워치 기록 조회 실패", e)
      return
    } catch (e: IllegalArgumentException) {
      fail(run, "워치 기록 형식 오류", e)
      return
    }
    // Checked again because onStopJob may have run during the database read.
    if (run.stopped.get()) return
    if (run.records.isEmpty()) {
      RecordStore(this).use { it.setSyncError(null) }
      complete(run, scheduleMore = false)
      return
    }

    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(this)
    if (status != ConnectionResult.SUCCESS) {
      val message = "Google Play 서비스 확인이 필요해요: ${availability.getErrorString(status)} ($status)"
      RecordStore(this).use { it.setSyncError(message) }
      // Only SERVICE_UPDATING asks JobScheduler to retry. Other Play services statuses end the job
      // without a retry.
      complete(run, scheduleMore = false, needReschedule = shouldRetryPlayServicesStatus(status))
      return
    }
    publishNext(run)
  }

  private fun publishNext(run: SyncRun) {
    if (run.stopped.get()) return
    // At the end of the batch, records added during the run still count: if pendingCount is above
    // zero, a new job is scheduled.
    if (run.next == run.records.size) {
      val remaining = try {
        RecordStore(this).use { store ->
          store.setSyncError(null)
          store.pendingCount()
        }
      } catch (e: SQLiteException) {
        fail(run, "워치 전송 대기 기록 확인 실패", e)
        return
      }
      complete(run, scheduleMore = remaining > 0)
      return
    }

    val record = run.records[run.next]
    val bytes = try {
      RecordCodec.encode(record)
    } catch (e: IllegalArgumentException) {
      fail(run, "워치 기록 인코딩 실패", e)
      return
    }
    // Timestamps never repeat: two puts in the same millisecond 1000 get 1000 and 1001.
    val publishedAtMs = SyncJobs.nextPublicationMs()
    val request = PutDataMapRequest.create(record.path).apply {
      dataMap.putByteArray(RECORD_KEY, bytes)
      dataMap.putLong("published_at_ms", publishedAtMs)
    }.asPutDataRequest().setUrgent()

    // The listener runs on the executor, so the next publishNext and its store writes stay
    // serialized with loadBatch. Each put is asynchronous, so chaining publishNext through the
    // listener does not grow the stack.
    Wearable.getDataClient(this).putDataItem(request).addOnCompleteListener(SyncJobs.executor) { task ->
      if (run.stopped.get()) return@addOnCompleteListener
      val error = task.exception
      if (!task.isSuccessful) {
        if (error == null && task.isCanceled) {
          RecordStore(this).use { it.setSyncError("워치 전송 대기열 등록이 취소됐어요.") }
          complete(run, scheduleMore = false)
        } else {
          // A failed task that was not cancelled is expected to carry an exception.
          fail(run, "워치 전송 대기열 등록 실패", checkNotNull(error))
        }
        return@addOnCompleteListener
      }

      val queued = try {
        RecordStore(this).use { store ->
          if (run.stopped.get()) {
            false
          } else {
            // If markQueued returns false, the run stops sending and schedules a new job, which
            // reloads both the batch and the revision.
            store.markQueued(record.id, run.revision).also {
              if (it) store.setLastQueuedAtMs(publishedAtMs)
            }
          }
        }
      } catch (e: SQLiteException) {
        fail(run, "워치 전송 대기 상태 저장 실패", e)
        return@addOnCompleteListener
      }
      if (!queued) {
        complete(run, scheduleMore = true)
        return@addOnCompleteListener
      }
      // The cursor advances only after the record is marked, so a stop between the put and the
      // mark leaves that record pending.
      run.next++
      publishNext(run)
    }
  }

  private fun fail(run: SyncRun, operation: String, error: Exception) {
    if (run.stopped.get()) return
    val message = "$operation: ${error.javaClass.simpleName}: ${error.message}"
    RecordStore(this).use { it.setSyncError(message) }
    // Only an ApiException whose status passes shouldRetryApiStatus asks for a reschedule.
    // Database and format errors never do.
    val needReschedule = error is ApiException && shouldRetryApiStatus(error.statusCode)
    complete(run, scheduleMore = false, needReschedule = needReschedule)
  }

  private fun complete(run: SyncRun, scheduleMore: Boolean, needReschedule: Boolean = false) {
    handler.post {
      // The identity check stops a stale run from finishing the params of a newer job.
      if (run.stopped.get() || activeRun !== run) return@post
      run.stopped.set(true)
      activeRun = null
      jobFinished(run.params, needReschedule)
      if (scheduleMore) SyncJobs.schedule(this)
    }
  }

  override fun onStopJob(params: JobParameters): Boolean {
    val run = activeRun
    // The run is cleared only if the job ids match.
    if (run != null && run.params.jobId == params.jobId) {
      run.stopped.set(true)
      activeRun = null
    }
    // The job is rescheduled unless the app or the user cancelled it.
    return params.stopReason != JobParameters.STOP_REASON_CANCELLED_BY_APP &&
      params.stopReason != JobParameters.STOP_REASON_USER
  }

  override fun onDestroy() {
    activeRun?.stopped?.set(true)
    activeRun = null
    // Drops completions that are already posted, so jobFinished is never called after destroy.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }
}
