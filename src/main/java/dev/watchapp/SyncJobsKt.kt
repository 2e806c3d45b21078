package dev.watchapp

import com.google.android.gms.common.ConnectionResult

// CommonStatusCodes values that are treated as transient failures.
internal fun shouldRetryApiStatus(statusCode: Int): Boolean = when (statusCode) {
  // These codes reschedule the job with backoff. Any other code ends it without retry.
  7,
  8,
  15,
  20,
  21,
  22 -> true
  else -> false
}

internal fun shouldRetryPlayServicesStatus(status: Int): Boolean =
  status == ConnectionResult.SERVICE_UPDATING

internal const val SYNC_JOB = 2
internal const val COALESCE_MS = 1_000L
internal const val INITIAL_RETRY_MS = 30_000L
