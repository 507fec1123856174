/*
 * Checks that the app runs with its own Application class, and that the launcher screen shows the
 * enable and select buttons with their string-resource labels, both enabled, while the continue
 * button is gone.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun applicationStartsAndLauncherShowsEnableAndSelect() {
        assertTrue(RuntimeEnvironment.getApplication() is TypePilotApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val enable = activity.findViewById<Button>(R.id.btn_enable)
        val select = activity.findViewById<Button>(R.id.btn_select)
        assertEquals(activity.getString(R.string.btn_enable), enable.text.toString())
        assertEquals(activity.getString(R.string.btn_select), select.text.toString())
        assertTrue(enable.isEnabled && select.isEnabled)
        // The continue button must be GONE, not INVISIBLE, before any setup step is done.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_continue).visibility)
    }
}
