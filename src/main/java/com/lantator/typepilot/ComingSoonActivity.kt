/*
 * Shows one centred line of white text and nothing else on the screen. Android creates activities
 * through a no-argument constructor, so each subclass supplies its own message to this constructor
 * instead of taking one itself.
 */
package com.lantator.typepilot

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen that only says its feature is coming soon (the dashboard's Dictionary and Themes cards).
 */
open class ComingSoonActivity(private val message: String) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 24 dp turned into pixels: at density 2.0 that is 48 px on every side.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val label = TextView(this).apply {
            text = message
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        setContentView(label)
    }
}
