/*
 * Onboarding screen that walks the user through enabling this app's input method, making it the
 * default, and then moving on to SettingsActivity. onCreate wires three buttons to system screens
 * or the next activity. refreshButtons reads the live input-method state, greys out finished steps
 * and shows the continue button only once both steps are done. The refresh runs on resume and
 * whenever the window regains focus, because the user comes back from either system settings or
 * the picker.
 */
package com.lantator.typepilot

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * ToneGenie Keyboard - Onboarding Screen
 *
 * Guides users through enabling and selecting the keyboard.
 */
class MainActivity : AppCompatActivity() {

    lateinit var btnEnable: Button
    lateinit var btnSelect: Button
    lateinit var btnContinue: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnEnable = findViewById(R.id.btn_enable)
        btnSelect = findViewById(R.id.btn_select)
        btnContinue = findViewById(R.id.btn_continue)

        // Open Enable Keyboard settings
        btnEnable.setOnClickListener { view: android.view.View ->
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        // Open Input Method Picker
        btnSelect.setOnClickListener { view: android.view.View ->
            val imeManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // The picker is a system dialog over this activity, so the activity is not paused and
            // onResume does not run; the choice is picked up through onWindowFocusChanged instead.
            imeManager.showInputMethodPicker()
        }

        // Open Settings (Continue)
        btnContinue.setOnClickListener { view: android.view.View ->
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshButtons()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus matters here, which is what happens when the input method picker
        // closes.
        if (hasFocus) {
            refreshButtons()
        }
    }

    fun refreshButtons() {
        val imeManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Enabled means at least one enabled input method belongs to this app's package.
        val enabled = imeManager.enabledInputMethodList.any { it.packageName == packageName }
        val defaultIme = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        // The default input method setting holds a component id of the form package/service class,
        // so a substring check on the package name decides whether this keyboard is current; a
        // null setting counts as not selected.
        val selected = defaultIme != null && defaultIme.contains(packageName)

        if (enabled) {
            btnEnable.text = getString(R.string.btn_enabled)
            btnEnable.isEnabled = false
            btnEnable.alpha = 0.6f
        } else {
            btnEnable.text = getString(R.string.btn_enable)
            btnEnable.isEnabled = true
            btnEnable.alpha = 1.0f
        }

        if (selected) {
            btnSelect.text = getString(R.string.btn_selected)
            btnSelect.isEnabled = false
            btnSelect.alpha = 0.6f
        } else {
            btnSelect.text = getString(R.string.btn_select)
            btnSelect.isEnabled = true
            btnSelect.alpha = 1.0f
        }

        // GONE rather than INVISIBLE, so the hidden continue button takes no space in the layout.
        if (enabled && selected) {
            btnContinue.visibility = android.view.View.VISIBLE
        } else {
            btnContinue.visibility = android.view.View.GONE
        }
    }
}
