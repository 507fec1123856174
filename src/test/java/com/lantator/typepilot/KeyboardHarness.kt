/*
 * Builds a test activity and a TypePilotService with Robolectric, places the service's input view
 * below a real EditText, and connects the two the way the framework would. Tests can then tap keys
 * and read the field. Properties are initialised in declaration order before init runs, so the
 * field, service, info and input view all exist when init lays them out and calls startInput. tap,
 * click and startInput all idle the main looper, so their effects are visible when they return.
 */
package com.lantator.typepilot

import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts TypePilotService as Android does: the service is created, its input view is made by
 * onCreateInputView and input starts on a real EditText's InputConnection and EditorInfo.
 */
class KeyboardHarness(inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, imeOptions: Int = EditorInfo.IME_ACTION_NONE) {
    val activity: ImeInputHelperActivity = Robolectric.buildActivity(ImeInputHelperActivity::class.java).setup().windowFocusChanged(true).get()
    /**
     * The first EditText found in a depth-first walk of the activity's view tree.
     */
    val field: EditText = findAll(activity.window.decorView).filterIsInstance<EditText>().first()
    val service: TypePilotService = Robolectric.buildService(TypePilotService::class.java).create().get()
    val info = EditorInfo()
    var inputView: View = service.onCreateInputView()

    init {
        field.inputType = inputType
        field.imeOptions = imeOptions
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        (field.parent as ViewGroup).removeView(field)
        // The field gets height 0 with weight 1, so it fills the remaining space. The keyboard
        // below it is MATCH_PARENT wide (-1) and WRAP_CONTENT tall (-2).
        page.addView(field, LinearLayout.LayoutParams(-1, 0, 1f))
        page.addView(inputView, LinearLayout.LayoutParams(-1, -2))
        activity.setContentView(page)
        field.requestFocus()
        startInput()
    }

    fun startInput() {
        // onCreateInputConnection also fills info from the field's current inputType and
        // imeOptions. Calling startInput again after changing them hands the service the new
        // values.
        val connection = field.onCreateInputConnection(info)
        // doStartInput is reached by reflection, with restarting set to false, so the service
        // receives the connection and EditorInfo as on a fresh start. onStartInputView follows, as
        // Android calls it.
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, connection, info, false)
        service.onStartInputView(info, false)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun text() = field.text.toString()

    /** The keyboard's current view of the given id, in whatever layout is showing. */
    fun <T : View> view(id: Int): T = inputView.findViewById<T>(id) ?: error("no view ${activity.resources.getResourceEntryName(id)}")

    fun tap(id: Int) = click(view(id))

    fun click(v: View) {
        v.performClick()
        idle()
        Thread.sleep(20) // the keyboard drops a second press of one key within 15 ms
    }

    /** Taps the key labelled with each character (a space is the space bar). */
    fun type(text: String) = text.forEach { c ->
        if (c == ' ') tap(R.id.key_space) else click(key(c.toString()))
    }

    /**
     * Matches a shown button whose text equals label ignoring case, so "q" finds the key whether
     * it currently shows q or Q.
     */
    fun key(label: String): Button = findAll(inputView).filterIsInstance<Button>()
        .firstOrNull { it.text.toString().equals(label, ignoreCase = true) && it.isShown }
        ?: error("no key $label")

    companion object {
        // Depth first, each group before its children; views that are not groups are leaves.
        fun findAll(v: View): List<View> =
            if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else listOf(v)
    }
}
