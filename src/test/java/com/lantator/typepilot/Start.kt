/*
 * Launches MainActivity and a KeyboardHarness under Robolectric's native graphics on a 411×891 dp
 * xxhdpi screen. It types text through the keyboard and checks the result, then saves PNG
 * screenshots of both windows under target/.
 */
package com.lantator.typepilot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app in its host, with screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {

    @Test
    fun start() {
        // Starts the back end server before any screen can call it.
        TestBackend.ensure()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        snapshot(main.window.decorView, "target/start-main.png")

        val keyboard = KeyboardHarness()
        keyboard.type("Hello world")
        assertEquals("Hello world", keyboard.text())
        snapshot(keyboard.activity.window.decorView, "target/start-keyboard.png")
    }

    private fun snapshot(view: View, path: String) {
        // The size comes from the configured qualifiers: 411 dp × 3 (xxhdpi) gives 1233 px wide,
        // and 891 dp × 3 gives 2673 px tall.
        val width = view.resources.displayMetrics.widthPixels
        val height = view.resources.displayMetrics.heightPixels
        // Measures and lays out at exactly the screen size, because the view is drawn straight
        // into a bitmap rather than by its window.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The quality of 100 has no effect for lossless PNG; the target/ directory must already
        // exist, or opening the stream fails.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote $path")
    }
}
