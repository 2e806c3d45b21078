/*
 * Builds and shows a dialog that edits one SetLabel and passes the validated result to the save
 * callback. Each existing value in the given label is put into its matching field or spinner, and
 * an empty field or the first spinner entry means the value is unknown. Save runs from a click
 * listener attached only once the dialog is shown. That listener checks weight, basis, reps and
 * RPE in order and stops at the first error. Clear saves a SetLabel built with no arguments.
 */
package dev.watchapp.mobile

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

/**
 * Returns null for empty text or when the text is not fully consumed, so "12abc" parses 12, but
 * the position stops at 2 instead of 5 and yields null.
 */
private fun parseNumber(text: String, format: NumberFormat): Double? {
    if (text.isEmpty()) return null
    val position = ParsePosition(0)
    val parsed = format.parse(text, position) ?: return null
    return if (position.index == text.length) parsed.toDouble() else null
}

fun showSetLabelDialog(
    activity: Activity,
    initial: SetLabel?,
    save: (SetLabel) -> Unit,
) {
    // Uses the default locale, so decimal separators match the user's keyboard. Turning grouping
    // off keeps 1000 as "1000", and the large fraction limit stops 62.125 being rounded when
    // shown.
    val numberFormat = NumberFormat.getNumberInstance().apply {
        isGroupingUsed = false
        maximumFractionDigits = 340
    }
    // Converts 20 dp to pixels, for example 40 px at density 2.0.
    val pad = (20 * activity.resources.displayMetrics.density).toInt()
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, 0, pad, pad)
    }
    val intro = TextView(activity).apply { setText(R.string.label_intro) }
    content.addView(intro)
    val exercise = EditText(activity).apply {
        setHint(R.string.label_exercise)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        setText(initial?.exercise.orEmpty())
        setSingleLine()
    }
    content.addView(exercise)
    val weight = EditText(activity).apply {
        setHint(R.string.label_weight)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText(initial?.weightKg?.let { numberFormat.format(it) }.orEmpty())
        setSingleLine()
    }
    content.addView(weight)
    // The first entry stands for an unknown basis.
    val basisChoices = arrayOf(null, WeightBasis.TOTAL, WeightBasis.PER_HAND, WeightBasis.MACHINE)
    val basis = Spinner(activity).apply {
        adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf(
                activity.getString(R.string.basis_unknown),
                activity.getString(R.string.basis_total),
                activity.getString(R.string.basis_per_hand),
                activity.getString(R.string.basis_machine),
            ),
        )
        // A null initial label or basis gives indexOf(null), which is 0, the unknown entry.
        setSelection(basisChoices.indexOf(initial?.weightBasis))
    }
    content.addView(basis)
    val reps = EditText(activity).apply {
        setHint(R.string.label_reps)
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(initial?.actualReps?.let { String.format(Locale.getDefault(), "%d", it) }.orEmpty())
        setSingleLine()
    }
    content.addView(reps)
    val rpe = EditText(activity).apply {
        setHint(R.string.label_rpe)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setText(initial?.rpe?.let { numberFormat.format(it) }.orEmpty())
        setSingleLine()
    }
    content.addView(rpe)
    content.addView(TextView(activity).apply { setText(R.string.label_rpe_note) })
    val movement = Spinner(activity).apply {
        adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf(
                activity.getString(R.string.movement_unknown),
                activity.getString(R.string.movement_confirmed),
                activity.getString(R.string.movement_false),
            ),
        )
        // Spinner positions map to falsePositive as 0 unknown, 1 confirmed movement (false) and 2
        // false positive (true); the save code reverses this mapping.
        setSelection(
            when (initial?.falsePositive) {
                null -> 0
                false -> 1
                true -> 2
            },
        )
    }
    content.addView(movement)
    val labelError = TextView(activity).apply {
        setTextColor(Color.rgb(255, 169, 157))
    }
    content.addView(labelError)
    val scroll = ScrollView(activity).apply {
        addView(content)
    }
    // The positive button gets no listener here, because the builder's listeners close the dialog
    // on any click.
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.label_title)
        .setView(scroll)
        .setPositiveButton(R.string.label_save, null)
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.label_clear) { _, _ ->
            save(SetLabel())
        }
        .create()
    // The button only exists after the dialog is shown, and replacing its listener here keeps the
    // dialog open when validation fails.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val weightValue = weight.text.toString().trim()
            val parsedWeight = parseNumber(weightValue, numberFormat)
            // Blank weight is allowed. Text that does not parse, is not finite, or is zero or
            // negative is rejected.
            if (weightValue.isNotEmpty() &&
                (parsedWeight == null || !parsedWeight.isFinite() || parsedWeight <= 0.0)
            ) {
                weight.error = activity.getString(R.string.label_weight_error)
                return@setOnClickListener
            }
            val selectedBasis = basisChoices[basis.selectedItemPosition]
            // Weight and basis must both be set or both be unknown, so 40 with the unknown basis
            // is an error, and so is a blank weight with total.
            if ((parsedWeight == null) != (selectedBasis == null)) {
                labelError.setText(R.string.label_basis_error)
                return@setOnClickListener
            }
            val repsValue = reps.text.toString().trim()
            val parsedReps = repsValue.toIntOrNull()
            // Blank reps are allowed. "0", "-3" and "1.5" are all rejected.
            if (repsValue.isNotEmpty() && (parsedReps == null || parsedReps <= 0)) {
                reps.error = activity.getString(R.string.label_reps_error)
                return@setOnClickListener
            }
            val rpeValue = rpe.text.toString().trim()
            val parsedRpe = parseNumber(rpeValue, numberFormat)
            // RPE accepts 1 to 10 inclusive, so 10 passes and 10.5 fails.
            if (rpeValue.isNotEmpty() &&
                (parsedRpe == null || !parsedRpe.isFinite() || parsedRpe !in 1.0..10.0)
            ) {
                rpe.error = activity.getString(R.string.label_rpe_error)
                return@setOnClickListener
            }
            save(
                SetLabel(
                    exercise = exercise.text.toString().trim().ifEmpty { null },
                    weightKg = parsedWeight,
                    weightBasis = selectedBasis,
                    actualReps = parsedReps,
                    rpe = parsedRpe,
                    falsePositive = when (movement.selectedItemPosition) {
                        0 -> null
                        1 -> false
                        2 -> true
                        else -> error("Unknown movement label")
                    },
                ),
            )
            // The dialog is closed only after a successful save.
            dialog.dismiss()
        }
    }
    dialog.show()
}
