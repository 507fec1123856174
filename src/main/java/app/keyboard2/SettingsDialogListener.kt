/*
 * Handles dialog button and list taps, where mode fixes what target and owner must be. Mode 0
 * needs SharedPreferences and MainActivity, mode 1 an EditText and SettingsActivity, and other
 * modes a String array and SettingsActivity; a mismatch throws ClassCastException.
 */
package app.keyboard2

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lantator.typepilot.MainActivity
import com.lantator.typepilot.R
import com.lantator.typepilot.SettingsActivity

class SettingsDialogListener(val target: Any, val owner: AppCompatActivity, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val prefs = target as SharedPreferences
                val activity = owner as MainActivity
                
                // SAVE DISCLOSURE CONSENT
                prefs.edit().putBoolean("has_agreed_disclosure", true).apply()

                // Consent is stored before the input method settings screen opens.
                val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                activity.startActivity(intent)
            }
            1 -> {
                val editText = target as EditText
                val activity = owner as SettingsActivity
                val customLang = editText.getText().toString().trim()
                // Blank or whitespace-only input saves nothing, but the dialog still closes.
                if (customLang.length > 0) {
                    val customLangsSet = activity.prefs.getStringSet("custom_languages", LinkedHashSet<String>())
                    // A new mutable set is built so the set returned by getStringSet is not
                    // changed in place; adding a name already present leaves the set unchanged but
                    // still shows the toast.
                    val newSet = if (customLangsSet != null) customLangsSet.toMutableSet() else LinkedHashSet<String>()
                    newSet.add(customLang)
                    activity.prefs.edit().putStringSet("custom_languages", newSet).apply()
                    Toast.makeText(activity, "\u2713 Added: $customLang", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            else -> {
                val langsList = target as Array<String>
                val activity = owner as SettingsActivity
                // which is the tapped row, an index into the same array shown, so row 0 is the
                // first entry; the choice is saved and also set as the language button's text.
                val selected = langsList[which]
                activity.prefs.edit().putString("default_translate_language", selected).apply()
                (activity.findViewById<View>(R.id.btnSelectLanguage) as Button).setText(selected)
                dialog.dismiss()
            }
        }
    }
}
