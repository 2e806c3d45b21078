package dev.watchapp.mobile

import android.graphics.Color
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val EXPORT_REQUEST = 41

private val BACKGROUND = Color.rgb(10, 15, 19)
private val CARD = Color.rgb(24, 33, 40)
private val WHITE = Color.rgb(239, 246, 248)
private val MUTED = Color.rgb(154, 172, 184)
private val ACCENT = Color.rgb(103, 225, 185)
private val ERROR = Color.rgb(255, 169, 157)
private val DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy년 M월 d일 (E)", Locale.KOREA)
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.KOREA)
private val RECEIVED_FORMAT = DateTimeFormatter.ofPattern("MM/dd HH:mm:ss", Locale.KOREA)
/**
 * Whole seconds only, below an hour shown as mm:ss, from an hour as h:mm:ss. For example, 59_999
 * ms gives "00:59" and 3_725_000 ms gives "1:02:05".
 */
internal fun formatClock(millis: Long): String {
    val totalSeconds = millis / 1_000
    return if (totalSeconds < 3_600) {
        "%02d:%02d".format(Locale.KOREA, totalSeconds / 60, totalSeconds % 60)
    } else {
        "%d:%02d:%02d".format(
            Locale.KOREA,
            totalSeconds / 3_600,
            totalSeconds / 60 % 60,
            totalSeconds % 60,
        )
    }
}
