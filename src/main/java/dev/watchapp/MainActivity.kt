package dev.watchapp

import android.graphics.Color
import java.util.Locale

private const val REQUEST_ACTIVITY = 100
private const val REQUEST_NOTIFICATIONS = 101
private const val REQUEST_HEART_RATE = 102
private const val REQUEST_BACKGROUND_HEART_RATE = 103
private const val START_GRACE_MS = 5_000L

private val BACKGROUND = Color.rgb(10, 15, 19)
private val CARD = Color.rgb(25, 33, 39)
private val WHITE = Color.rgb(239, 246, 248)
private val MUTED = Color.rgb(156, 173, 184)
private val ACCENT = Color.rgb(102, 227, 187)
private val ERROR = Color.rgb(255, 165, 153)

internal fun formatClock(ms: Long): String {
    // Negative input shows as 00:00, and the sub-second remainder is dropped.
    val total = ms.coerceAtLeast(0L) / 1000L
    // Under an hour the format is mm:ss. For example, 3_725_000 ms shows as "1:02:05".
    return if (total < 3600L) {
        String.format(Locale.KOREA, "%02d:%02d", total / 60L, total % 60L)
    } else {
        String.format(
            Locale.KOREA,
            "%d:%02d:%02d",
            total / 3600L,
            (total / 60L) % 60L,
            total % 60L
        )
    }
}
