package dev.watchapp.shared

private const val MAGIC = 0x57535231

private const val VERSION = 1

/**
 * 4 magic + 1 version + 38 source + 4×8 longs + 4 reps + 1 flag = 80.
 */
private const val V1_SIZE = 80
