/*
 * Shows and stores the keyboard height scale chosen on a seek bar, mapping progress p to 0.8 +
 * 0.01·p.
 */
package app.keyboard2

import android.widget.SeekBar
import android.widget.TextView
import com.lantator.typepilot.SettingsActivity

class KeyboardHeightSeekListener(val label: TextView, val activity: SettingsActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // For example, progress 20 gives 1.0, shown as "100%", and 45 gives 1.25, shown as "125%".
        val percentage = 0.8f + (progress * 0.01f)
        label.setText(String.format("%.0f%%", percentage * 100))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Saved only when dragging ends; a null seek bar saves the default progress 20, which is
        // scale 1.0.
        val progress = seekBar?.getProgress() ?: 20
        val scale = 0.8f + (progress * 0.01f)
        activity.prefs.edit().putFloat("keyboard_height_scale", scale).apply()
    }
}
