/*
 * Routes clicks from MainActivity's buttons by an integer action code fixed at construction. One
 * code gates the input-method settings screen behind a stored disclosure consent, one opens the
 * system keyboard picker, and every other code leaves for the dashboard. Consent is not written in
 * this file: the dialog passes the same prefs object to SettingsDialogListener, which receives the
 * positive-button click.
 */
package app.keyboard2

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.lantator.typepilot.DashboardActivity
import com.lantator.typepilot.MainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Single [View.OnClickListener] for [MainActivity], parameterised by [action]:
 *
 *  - action 0 → reads [has_agreed_disclosure] from SharedPreferences("app_prefs"):
 *       • true  → opens the system input-method settings screen
 *       • false → shows a non-cancelable privacy/data-collection dialog whose
 *                 "I Agree" button is handled by [SettingsDialogListener].
 *  - action 1 → calls InputMethodManager.showInputMethodPicker()
 *  - other actions → starts [DashboardActivity] with FLAG_ACTIVITY_NEW_TASK | CLEAR_TASK, then finishes MainActivity
 */
class MainClickListener(
    private val activity: MainActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                // The default is false, so on a fresh install the dialog appears before the
                // settings screen can be reached.
                if (prefs.getBoolean("has_agreed_disclosure", false)) {
                    activity.startActivity(Intent("android.settings.INPUT_METHOD_SETTINGS"))
                } else {
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle("Privacy & Data Collection")
                    builder.setMessage("TypePilot Keyboard needs to transmit your typed text to our secure cloud servers solely to provide AI grammar correction, smart replies, and translations. We do not store your personal keystrokes or use them for advertising.")
                    // Not cancelable, so back or an outside tap cannot dismiss the dialog; only
                    // its two buttons close it.
                    builder.setCancelable(false)
                    val listener = SettingsDialogListener(prefs, activity, 0)
                    builder.setPositiveButton("I Agree", listener)
                    // Cancel has no listener, so it only dismisses and leaves the flag unchanged,
                    // and the next tap shows the dialog again.
                    builder.setNegativeButton("Cancel", null)
                    builder.create().show()
                }
            }
            1 -> {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showInputMethodPicker()
            }
            else -> {
                val intent = Intent(activity, DashboardActivity::class.java)
                // NEW_TASK with CLEAR_TASK replaces the existing task, so back from the dashboard
                // does not return to MainActivity; finish() also ends this activity explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
