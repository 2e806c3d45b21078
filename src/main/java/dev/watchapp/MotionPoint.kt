/*
 * One filtered three-axis acceleration reading at a sensor timestamp.
 */
package dev.watchapp

internal data class MotionPoint(val timeNs: Long, val values: DoubleArray)
