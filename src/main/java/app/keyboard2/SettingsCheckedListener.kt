/*
 * Saves settings from checkable controls, with mode choosing which: modes 0 to 3 each store one
 * font weight, mode 4 the sound flag and any other mode the haptics flag.
 */
package app.keyboard2

import android.widget.CompoundButton
import com.lantator.typepilot.SettingsActivity

class SettingsCheckedListener(val activity: SettingsActivity, val mode: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (mode) {
            0 -> {
                // Font weights are saved only when an option becomes checked, so unchecking one
                // option writes nothing and the newly checked option sets the value.
                if (isChecked) {
                    activity.saveFontWeight("LIGHT")
                }
            }
            1 -> {
                if (isChecked) {
                    activity.saveFontWeight("REGULAR")
                }
            }
            2 -> {
                if (isChecked) {
                    activity.saveFontWeight("MEDIUM")
                }
            }
            3 -> {
                if (isChecked) {
                    activity.saveFontWeight("BOLD")
                }
            }
            4 -> {
                // The toggle modes store both true and false.
                activity.prefs.edit().putBoolean("sound_enabled", isChecked).apply()
            }
            else -> {
                activity.prefs.edit().putBoolean("haptics_enabled", isChecked).apply()
            }
        }
    }
}
