package top.showbox.app.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import top.showbox.app.data.Prefs

/**
 * Parent-PIN dialogs — the parent-control gate for Kids mode.
 *
 * Every positive button is re-wired after show() so the input is validated
 * first and the dialog only dismisses on success.
 */
object PinDialogs {

    /**
     * Shared by both dialogs, so every PIN field has the same keyboard, masking and length cap.
     */
    private fun pinInput(activity: Activity, hint: String): EditText =
        EditText(activity).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // The filter caps input at four characters but allows fewer, so the callers still
            // check the length.
            filters = arrayOf(InputFilter.LengthFilter(4))
        }

    /** Asks for the PIN; calls [onResult] with true on success, false on cancel. */
    fun askPin(activity: Activity, onResult: (Boolean) -> Unit) {
        val input = pinInput(activity, "4-digit PIN")
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Enter PIN")
            .setMessage("A PIN is needed to leave the Kids profile.")
            .setView(input)
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel") { _, _ -> onResult(false) }
            .show()
        // getButton returns the button only after show(). Replacing its listener here skips
        // AlertDialog's automatic dismiss, so a wrong PIN leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val entered = input.text.toString()
            // A short entry is rejected before Prefs.checkPin is consulted.
            if (entered.length == 4 && Prefs.checkPin(activity, entered)) {
                dialog.dismiss()
                onResult(true)
            } else {
                Toast.makeText(activity, "Wrong PIN — try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Dialog to set or change the PIN; calls [onDone] after saving. */
    fun setupPin(activity: Activity, onDone: () -> Unit) {
        val first = pinInput(activity, "New 4-digit PIN")
        val second = pinInput(activity, "Repeat the PIN")
        val holder = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16dp to pixels. At density 2.0 that gives 32 px at the sides and 16 px at
            // the top.
            val pad = (16 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(first)
            addView(second)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Set a PIN")
            .setMessage("This PIN protects adult profiles. You will need it to leave a Kids profile.")
            .setView(holder)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val a = first.text.toString()
            val b = second.text.toString()
            when {
                // The length is checked before the match, so two identical short entries get the
                // length message.
                a.length != 4 -> Toast.makeText(activity, "Enter a 4-digit PIN.", Toast.LENGTH_SHORT).show()
                a != b -> Toast.makeText(activity, "PINs do not match.", Toast.LENGTH_SHORT).show()
                else -> {
                    Prefs.setPin(activity, a)
                    dialog.dismiss()
                    Toast.makeText(activity, "PIN saved.", Toast.LENGTH_SHORT).show()
                    // onDone runs only after the PIN is stored and the dialog is dismissed.
                    onDone()
                }
            }
        }
    }

    /** Gates the change flow itself behind the current PIN, then opens setup. */
    fun changePin(activity: Activity, onDone: () -> Unit) {
        // If the current PIN is cancelled, nothing further happens and onDone is never called.
        askPin(activity) { ok -> if (ok) setupPin(activity, onDone) }
    }
}
