/*
 * Holds the time of the last data received, an error text and a message.
 */
package dev.watchapp.mobile

data class SyncStatus(
    val lastReceivedMs: Long?,
    val error: String?,
    val message: String?,
)
