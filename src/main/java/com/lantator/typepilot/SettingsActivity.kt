/*
 * Settings screen that loads each keyboard option from the private keyboard_prefs file into its
 * control and writes changes back under the same keys: sound and haptics switches, a keyboard
 * height scale, a font weight and a default translation language. Each control gets its stored
 * value first and its listener afterwards, so filling in the screen does not trigger a write. The
 * height bar and the radio buttons pass their changes to KeyboardHeightSeekListener and
 * SettingsCheckedListener along with this activity. saveFontWeight stores a weight string under
 * the key read here.
 */
package com.lantator.typepilot

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import app.keyboard2.KeyboardHeightSeekListener
import app.keyboard2.SettingsCheckedListener

class SettingsActivity : AppCompatActivity() {

    lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Fixed list for the language dialog; the index of the tapped item maps straight into this
         * array.
         */
        val LANGUAGES = arrayOf(
            "English", "Hindi", "German", "Spanish", "French", "Portuguese",
            "Italian", "Russian", "Japanese", "Korean", "Chinese", "Arabic",
            "Bengali", "Tamil", "Telugu", "Marathi", "Gujarati", "Kannada",
            "Malayalam", "Punjabi", "Urdu", "Dutch", "Swedish", "Norwegian",
            "Danish", "Finnish", "Polish", "Turkish", "Greek", "Hebrew",
            "Thai", "Vietnamese", "Indonesian"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefs = getSharedPreferences("keyboard_prefs", MODE_PRIVATE)

        // Back button
            val btnBack = findViewById<ImageButton>(R.id.btn_back)
            btnBack.setOnClickListener { view: android.view.View -> finish() }

        // Sound switch
        val switchSound = findViewById<SwitchCompat>(R.id.switch_sound)
        // When nothing is stored yet, sound defaults to on and haptics to off.
        switchSound.isChecked = prefs.getBoolean("sound_enabled", true)
        switchSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("sound_enabled", isChecked).apply()
        }

        // Haptics switch
        val switchHaptics = findViewById<SwitchCompat>(R.id.switch_haptics)
        switchHaptics.isChecked = prefs.getBoolean("haptics_enabled", false)
        switchHaptics.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("haptics_enabled", isChecked).apply()
        }

        // Keyboard Height SeekBar (scale 0.8x to 1.3x)
        val seekBarHeight = findViewById<SeekBar>(R.id.seek_keyboard_height)
        val tvIndicator = findViewById<TextView>(R.id.tv_scale_indicator)
        // The bar and its label may be absent from the layout, in which case the height setting is
        // skipped entirely.
        if (seekBarHeight != null && tvIndicator != null) {
            val currentScale = prefs.getFloat("keyboard_height_scale", 1.0f)
            // seekBar progress 0-50, representing scale from 0.8x to 1.3x (0.01 per step)
            val currentProgress = Math.round((currentScale - 0.8f) * 100)
            seekBarHeight.progress = currentProgress.coerceIn(0, 50)
            // The label is a whole percentage, so a scale of 1.0 shows as 100% and 0.85 as 85%.
            tvIndicator.text = String.format("%.0f%%", currentScale * 100)

            seekBarHeight.setOnSeekBarChangeListener(KeyboardHeightSeekListener(tvIndicator, this))
        }

        // Typing preferences
        val radioLight = findViewById<RadioButton>(R.id.radio_light)
        val radioRegular = findViewById<RadioButton>(R.id.radio_regular)
        val radioMedium = findViewById<RadioButton>(R.id.radio_medium)
        val radioBold = findViewById<RadioButton>(R.id.radio_bold)

        val currentWeight = prefs.getString("font_weight", "REGULAR")
        // A stored value other than these four leaves no radio button checked.
        when (currentWeight) {
            "LIGHT" -> radioLight.isChecked = true
            "REGULAR" -> radioRegular.isChecked = true
            "MEDIUM" -> radioMedium.isChecked = true
            "BOLD" -> radioBold.isChecked = true
        }

        // The numbers 0 to 3 follow the order light, regular, medium, bold.
        radioLight.setOnCheckedChangeListener(SettingsCheckedListener(this, 0))
        radioRegular.setOnCheckedChangeListener(SettingsCheckedListener(this, 1))
        radioMedium.setOnCheckedChangeListener(SettingsCheckedListener(this, 2))
        radioBold.setOnCheckedChangeListener(SettingsCheckedListener(this, 3))

        // Default Translate Language
        val btnSelectLanguage = findViewById<Button>(R.id.btnSelectLanguage)
            // This may be a list entry or free text from the custom dialog, because both write the
            // same key.
            val currentLang = prefs.getString("default_translate_language", "English") ?: "English"
        btnSelectLanguage.text = currentLang

            // Picking an entry updates the button text and the stored value at once, with no
            // confirm step.
            btnSelectLanguage.setOnClickListener { view: android.view.View ->
            android.app.AlertDialog.Builder(this@SettingsActivity)
                .setTitle("Translate to")
                .setItems(LANGUAGES) { _, which ->
                    val selectedLanguage = LANGUAGES[which]
                    btnSelectLanguage.text = selectedLanguage
                    prefs.edit().putString("default_translate_language", selectedLanguage).apply()
                }
                .show()
        }

        val btnAddCustomLanguage = findViewById<Button>(R.id.btn_add_custom_language)
        // The custom language button is looked up with a null-tolerant call, so a layout without
        // it just skips this handler.
        btnAddCustomLanguage?.setOnClickListener { view: android.view.View ->
            val input = EditText(this)
            input.hint = "e.g. Pirate, Bengali, Latin..."
            AlertDialog.Builder(this)
                .setTitle("Custom Language")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    val lang = input.text.toString()
                    // Empty input is ignored and the previous language stays; any other text is
                    // stored exactly as typed, including surrounding spaces.
                    if (lang.isNotEmpty()) {
                        prefs.edit().putString("default_translate_language", lang).apply()
                        btnSelectLanguage.text = lang
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Stores the weight string read back as font_weight in onCreate, where LIGHT, REGULAR, MEDIUM
     * and BOLD each check a radio button.
     */
    fun saveFontWeight(weight: String) {
        prefs.edit().putString("font_weight", weight).apply()
    }
}
