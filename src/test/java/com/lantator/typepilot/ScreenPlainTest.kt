/*
 * Opens each simple screen and checks the single view it puts in the content frame. Two screens
 * show placeholder TextViews, one shows a WebView with the policy page, and one shows an EditText
 * helper that takes focus and raises the soft keyboard. content() brings an activity to the
 * resumed state, drains the main looper and returns that view.
 */
package com.lantator.typepilot

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenPlainTest {

    private fun <T : Activity> content(type: Class<T>): View {
        val activity = Robolectric.buildActivity(type).setup().get()
        // Drains posted work so the focus request and the soft-input request have run before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Each screen sets one view as its content, so the first child of android.R.id.content is
        // that view.
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    @Test
    fun plainScreensShowTheirContent() {
        assertEquals("Personal Dictionary coming soon!", (content(DictionaryActivity::class.java) as TextView).text.toString())
        assertEquals("Keyboard Themes coming soon!", (content(ThemesActivity::class.java) as TextView).text.toString())
        assertEquals("https://keyboard-app.example/privacy", shadowOf(content(PrivacyPolicyActivity::class.java) as WebView).lastLoadedUrl)

        val field = content(ImeInputHelperActivity::class.java) as EditText
        assertTrue(field.isFocused)
        val imm = field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The helper screen must both focus the field and show the soft keyboard for it.
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }
}
