/*
 * Lists the weight bases, each with a fixed string key.
 */
package dev.watchapp.mobile

enum class WeightBasis(val key: String) {
    TOTAL("total"),
    PER_HAND("per_hand"),
    MACHINE("machine_display"),
}
