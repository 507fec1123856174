/*
 * Drives MainActivity under Robolectric through its keyboard setup steps. The enable button opens
 * the system input-method settings, and the select button asks the input-method service to show
 * its picker. Once this package is both enabled and the default, both buttons lock and Continue
 * leads to SettingsActivity. The service is replaced by a reflective proxy put into a static cache
 * so the picker request can be seen, and the @After hook empties that cache again. Keyboard state
 * is set on the InputMethodManager shadow and in the secure default setting, then a resume or a
 * focus change makes the screen re-read it.
 */
package com.lantator.typepilot

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.android.internal.inputmethod.IInputMethodClient
import com.android.internal.view.IInputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenMainTest {

    /** Answers the system's input-method service calls; records the picker request. */
    class ImeService {
        /**
         * Starts false and is set by the proxy, so a true value proves the select click reached
         * the service.
         */
        var pickerShown = false
        /**
         * The delegating proxy forwards a call here by matching the interface method's name and
         * parameter types, so this signature has to match the interface.
         */
        fun showInputMethodPickerFromClient(client: IInputMethodClient?, mode: Int) { pickerShown = true }
    }

    /**
     * The service name is the package plus ".Ime", e.g. package "a.b" gives service "a.b.Ime".
     */
    private fun ime(pkg: String) = InputMethodInfo(pkg, "$pkg.Ime", "Ime", null)

    /**
     * Writes both things the screen reads: a one-entry enabled list and the default keyboard.
     * Nothing is pushed to the activity, so callers must make it re-read, e.g. with a pause and
     * resume or a window-focus change.
     */
    private fun setState(enabled: String, default: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .setEnabledInputMethodInfoList(listOf(ime(enabled)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, default)
    }

    /**
     * Empties the cache after every test so a proxy from one test does not answer the service
     * calls of the next.
     */
    @After
    fun dropImeService() = setImeService(null)

    /**
     * Puts the object straight into the static field where the framework's input-method invoker
     * caches its service, so InputMethodManager calls reach it; null clears it.
     */
    private fun setImeService(service: IInputMethodManager?) =
        ReflectionHelpers.setStaticField(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "sServiceCache", service)

    @Test
    fun enableSelectThenContinueOpensSettings() {
        val service = ImeService()
        // Installed before the activity is built, so every service call the screen makes goes to
        // the proxy.
        setImeService(ReflectionHelpers.createDelegatingProxy(IInputMethodManager::class.java, service))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val enable = activity.findViewById<Button>(R.id.btn_enable)
        val select = activity.findViewById<Button>(R.id.btn_select)
        val next = activity.findViewById<Button>(R.id.btn_continue)

        enable.performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        select.performClick()
        assertTrue(service.pickerShown)

        // The default is the short component form "package/.Class" of TypePilotService in this
        // package, so the screen counts it as chosen.
        setState("com.lantator.typepilot", "com.lantator.typepilot/.TypePilotService")
        // The pause and resume is what makes the screen check the enabled and default state again.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.btn_enabled), enable.text.toString())
        assertEquals(activity.getString(R.string.btn_selected), select.text.toString())
        // Finished steps are disabled and dimmed to 0.6 alpha, and only then does Continue become
        // visible.
        assertFalse(enable.isEnabled || select.isEnabled)
        assertEquals(0.6f, enable.alpha)
        assertEquals(0.6f, select.alpha)
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** Enabled alone keeps Continue hidden while another keyboard is the default. The picker's
     *  return only gives back window focus. */
    @Test
    fun continueHiddenUntilThisKeyboardIsChosen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Enabled, but another package is the default: the first step is done and the second is
        // not.
        setState("com.lantator.typepilot", "com.example.other/.Ime")
        activity.onWindowFocusChanged(true)
        val select = activity.findViewById<Button>(R.id.btn_select)
        assertFalse(activity.findViewById<Button>(R.id.btn_enable).isEnabled)
        assertEquals(activity.getString(R.string.btn_select), select.text.toString())
        assertTrue(select.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_continue).visibility)
    }
}
