/*
 * Exercises SettingsActivity against the "keyboard_prefs" SharedPreferences it writes to. The
 * controls covered are the sound and haptics switches, the keyboard height SeekBar and its percent
 * label, the font-weight radios, the translate-language list dialog, the custom-language dialog
 * and the back button. Input is sent as a user would send it: real touch events on the bar, and
 * clicks on dialog buttons and items, with the main looper drained after posted work. Preferences
 * outlive each activity instance, which the second test uses to reopen the bar at a saved scale.
 */
package com.lantator.typepilot

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreenSettingsTest {

    /**
     * The same preferences file the screen writes; it is read back directly to check what each
     * control stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** A finger put down on the bar and moved to the fraction [to] of its width. */
    private fun drag(bar: SeekBar, to: Float) {
        val t = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        // Target x lies inside the track, between the paddings. E.g. width 400 with 20 padding on
        // each side and to = 1 gives 20 + 360 = 380, the track's right end.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * to
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.width / 2f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun customLanguage(activity: SettingsActivity, typed: String) {
        activity.findViewById<View>(R.id.btn_add_custom_language).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Types into the first EditText found in the dialog's view tree.
        findEdit(dialog.window!!.decorView)!!.setText(typed)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains what the positive button posted, so the stored language and the button text are
        // updated before the caller checks them.
        idle()
    }

    /**
     * Depth first: returns the view itself if it is an EditText, otherwise the first match among a
     * group's children, otherwise null.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    @Test
    fun settingsStoreEachChoice() {
        val activity = open()
        activity.findViewById<View>(R.id.switch_sound).performClick()
        activity.findViewById<View>(R.id.switch_haptics).performClick()
        assertEquals(false, prefs.getBoolean("sound_enabled", true))
        assertEquals(true, prefs.getBoolean("haptics_enabled", false))

        val bar = activity.findViewById<SeekBar>(R.id.seek_keyboard_height)
        val label = activity.findViewById<TextView>(R.id.tv_scale_indicator)
        // The ends of the bar map to 130% and 80%, so the scale runs from 0.8 to 1.3 of the normal
        // height.
        drag(bar, 1f)
        assertEquals("130%", label.text.toString())
        assertEquals(1.3f, prefs.getFloat("keyboard_height_scale", 0f), 0.001f)
        drag(bar, 0f)
        assertEquals("80%", label.text.toString())
        assertEquals(0.8f, prefs.getFloat("keyboard_height_scale", 0f), 0.001f)

        // Each radio stores its weight as an upper-case name, and the value is checked after every
        // click, so a value left over from the previous click would fail.
        for ((id, weight) in listOf(R.id.radio_bold to "BOLD", R.id.radio_light to "LIGHT", R.id.radio_medium to "MEDIUM", R.id.radio_regular to "REGULAR")) {
            activity.findViewById<View>(id).performClick()
            assertEquals(weight, prefs.getString("font_weight", null))
        }

        val language = activity.findViewById<Button>(R.id.btnSelectLanguage)
        language.performClick()
        // The item index comes from the activity's own LANGUAGES list, so the test follows
        // whatever order that list has.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SettingsActivity.LANGUAGES.indexOf("German"))
        assertEquals("German", prefs.getString("default_translate_language", null))
        assertEquals("German", language.text.toString())

        customLanguage(activity, "Latin")
        // An empty name is ignored: "Latin" stays both stored and shown.
        customLanguage(activity, "")
        assertEquals("Latin", prefs.getString("default_translate_language", null))
        assertEquals("Latin", language.text.toString())

        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    /** The bar opens at the stored scale: the default 1.0 at step 20 of 50, a saved 1.3 at the end. */
    @Test
    fun heightBarReopensAtStoredScale() {
        // With 50 steps across 0.8 to 1.3, each step is 0.01, so 1.0 sits at (1.0 − 0.8) / 0.01 =
        // 20 and 1.3 at 50.
        assertEquals(20, open().findViewById<SeekBar>(R.id.seek_keyboard_height).progress)
        // Each open() creates a new activity; this drag saves 1.3 to the preferences, and the
        // third instance reads it back.
        drag(open().findViewById(R.id.seek_keyboard_height), 1f)
        val again = open()
        assertEquals(50, again.findViewById<SeekBar>(R.id.seek_keyboard_height).progress)
        assertEquals("130%", again.findViewById<TextView>(R.id.tv_scale_indicator).text.toString())
    }
}
