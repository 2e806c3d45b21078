/*
 * Status the monitor service publishes for the screen, with times in milliseconds and an optional
 * error.
 */
package dev.watchapp

data class MonitorSnapshot(
    val running: Boolean = false,
    val phase: String = "감지 꺼짐",
    val reps: Int = 0,
    val activeMs: Long = 0L,
    val restMs: Long = 0L,
    val sensorName: String = "연결 전",
    val captureSummary: String = "센서 기록 대기",
    val error: String? = null,
)
