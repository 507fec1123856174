/*
 * Handles clicks on settings screen buttons, with mode choosing the action. Mode 0 closes the
 * activity, mode 1 opens a language picker, and any other mode opens a dialog for adding a custom
 * language. Both dialogs get a black window background and report choices through
 * SettingsDialogListener. The add dialog there writes custom_languages, which the picker reads so
 * that custom entries come first.
 */
package app.keyboard2

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lantator.typepilot.SettingsActivity

class SettingsClickListener(val activity: SettingsActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // A missing preference yields an empty list, so the picker then holds only
                // LANGUAGES.
                val customLangs = activity.prefs.getStringSet("custom_languages", emptySet())?.toList() ?: emptyList<String>()
                
                val popularLangs = SettingsActivity.LANGUAGES
                val defaultLangs = ArrayList<String>()
                // Keeps the LANGUAGES entries not already custom, in order, so a language added as
                // custom still appears only once.
                for (lang in popularLangs) {
                    if (!customLangs.contains(lang)) {
                        defaultLangs.add(lang)
                    }
                }
                
                // Custom entries come first; for example, 3 custom plus 20 others gives 23
                // entries, cut below to the first 15, so defaults are dropped before any custom
                // entry.
                val languageArray = (customLangs + defaultLangs).toTypedArray()
                
                // Show at most the first 15 languages
                var displayLangs = languageArray
                if (displayLangs.size > 15) {
                    displayLangs = displayLangs.sliceArray(0..14)
                }
                val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
                builder.setTitle("Select Language")
                // The listener gets displayLangs itself, so the tapped index points into the same
                // array the dialog shows.
                builder.setItems(displayLangs, SettingsDialogListener(displayLangs, activity, 2))
                val dialog = builder.create()
                val window = dialog.window
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.black)
                }
                // The show listener is attached before show() so that it runs on the first
                // display.
                dialog.setOnShowListener(DialogSizeListener(dialog, activity, 1))
                dialog.show()
            }
            else -> {
                val editText = android.widget.EditText(activity)
                editText.setHint("e.g., Portuguese, Italian")
                editText.setHintTextColor(0xFF71717A.toInt())
                editText.setTextColor(android.graphics.Color.WHITE)
                editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                editText.setPadding(40, 40, 40, 40)
                editText.setBackgroundColor(0xFF27272A.toInt()) // Dark background
                
                val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
                builder.setTitle("Add Custom Language")
                builder.setView(editText)
                // ADD passes the EditText to SettingsDialogListener mode 1, which reads and saves
                // its trimmed text.
                builder.setPositiveButton("ADD", SettingsDialogListener(editText, activity, 1))
                builder.setNegativeButton("CANCEL", CancelClickListener(1))
                
                val dialog = builder.create()
                // Set dialog background to black
                val window = dialog.window
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.black)
                }
                
                // The button lookups below come after show() because the dialog's buttons exist
                // only once it is shown; before that getButton can return null, hence the checks.
                dialog.show()
                
                // Set button colors
                val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                if (positiveButton != null) {
                    positiveButton.setTextColor(android.graphics.Color.WHITE)
                }
                val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                if (negativeButton != null) {
                    negativeButton.setTextColor(0xFFA1A1AA.toInt())
                }
            }
        }
    }
}
