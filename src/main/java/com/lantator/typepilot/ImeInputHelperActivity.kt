/*
 * Puts one full-screen text field in front of the user and brings up the soft keyboard for it at
 * once, so the active input method can be typed into right away. The window's always-visible mode
 * and the posted showSoftInput call both ask for the keyboard, and the field takes focus first so
 * that the request has a target.
 */
package com.lantator.typepilot

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class ImeInputHelperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val editText = EditText(this).apply {
            hint = "Tap here to type"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            setPadding(padding, padding, padding, padding)
        }
        setContentView(editText)
        editText.requestFocus()
        // Posted so the field is attached to the window before the keyboard is asked for.
        editText.post {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
