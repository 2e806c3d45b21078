package dev.watchapp

import android.Manifest
import android.health.connect.HealthPermissions
import android.os.Build

private const val NOTIFICATION = 1

private const val CHANNEL = "motion-monitor"

private const val TICK_MS = 1_000L

/**
 * 20,000 µs per sample, which is about 50 Hz.
 */
private const val SAMPLE_US = 20_000

private const val HEART_SAMPLE_US = 1_000_000

private const val NS_PER_MS = 1_000_000L

/**
 * Renewing at 10 minutes leaves a 5-minute margin before the 15-minute timeout.
 */
private const val LOCK_TIMEOUT_MS = 15L * 60L * 1_000L
private const val LOCK_RENEW_MS = 10L * 60L * 1_000L

/**
 * API 36 and later use Health Connect permissions instead of body-sensor ones.
 */
fun heartRatePermission(): String = if (Build.VERSION.SDK_INT >= 36) {
    HealthPermissions.READ_HEART_RATE
} else {
    Manifest.permission.BODY_SENSORS
}

fun backgroundHeartRatePermission(): String = if (Build.VERSION.SDK_INT >= 36) {
    HealthPermissions.READ_HEALTH_DATA_IN_BACKGROUND
} else {
    Manifest.permission.BODY_SENSORS_BACKGROUND
}
