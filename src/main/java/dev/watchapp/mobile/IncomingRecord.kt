/*
 * Pairs a message path with its optional raw byte payload.
 */
package dev.watchapp.mobile

data class IncomingRecord(val path: String, val payload: ByteArray?)
