/*
 * Holds optional corrections for a recorded set, checked on construction so that any invalid value
 * throws IllegalArgumentException.
 */
package dev.watchapp.mobile

data class SetLabel(
    val exercise: String? = null,
    val weightKg: Double? = null,
    val weightBasis: WeightBasis? = null,
    val actualReps: Int? = null,
    val rpe: Double? = null,
    val falsePositive: Boolean? = null,
) {
    init {
        exercise?.let {
            require(it.isNotBlank() && it == it.trim()) {
                "An exercise label must contain a trimmed name"
            }
        }
        weightKg?.let {
            require(it.isFinite() && it > 0) {
                "Actual weight must be a finite positive number in kg"
            }
        }
        // Weight and basis come as a pair: weightKg 80.0 with a null basis is rejected.
        require((weightKg == null) == (weightBasis == null)) {
            "Actual weight and its measurement basis must be recorded together"
        }
        actualReps?.let { require(it > 0) { "Corrected repetitions must be positive" } }
        rpe?.let {
            require(it.isFinite() && it in 1.0..10.0) {
                "RPE must be between 1 and 10"
            }
        }
    }

    /**
     * weightBasis is left out because it can only be present alongside weightKg.
     */
    val isEmpty: Boolean
        get() = exercise == null && weightKg == null && actualReps == null &&
            rpe == null && falsePositive == null
}
