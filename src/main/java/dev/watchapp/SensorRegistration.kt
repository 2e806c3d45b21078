/*
 * Immutable value that pairs a metadata string with a summary string.
 */
package dev.watchapp

internal data class SensorRegistration(
  val metadata: String,
  val summary: String,
)
