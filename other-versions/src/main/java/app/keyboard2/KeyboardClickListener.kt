/*
 * Handles clicks on the keyboard through the shared KeyboardController. For kind 0 the clicked key
 * is debounced per key id and then dispatched by id. Space, emoji, mode switch, numbers, symbols
 * and numpad keys change the layout mode, while any other key's label is typed, or added to the
 * emoji search word. Each layout change swaps the old view for a freshly inflated one at the same
 * container index and then re-attaches key and swipe listeners, so later clicks come back here.
 * Any other kind opens a resize overlay whose drag handle and reset listener share mutable scale
 * state.
 */
package app.keyboard2

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.emoji2.emojipicker.EmojiPickerView

import app.core.PickerClickListener

import com.lantator.typepilot.R

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import picker.EmojiPickedHandler

/**
 * For kind 0, view must be a Button, since its id and text drive the dispatch; for other kinds it
 * is passed to onKeyPressed.
 */
class KeyboardClickListener(
    val owner: KeyboardController,
    val view: View,
    val kind: Int
) : View.OnClickListener {

    /**
     * The v argument is not read; the view given at construction is used.
     */
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val button = view as android.widget.Button
                val layout = owner
                val logicProcessor = layout.logicProcessor
                val service = layout.service
                val keyId = button.id
                val now = System.currentTimeMillis()
                // Per-key timestamps. A second click on the same key within debounceThresholdMs is
                // dropped. A key with no entry counts as time 0, so its first press passes.
                val debounce: LinkedHashMap<Int, Long> = layout.lastKeyPressTime
                val lastTime = debounce[keyId] ?: 0L

                // Example: with a threshold of 100 ms, a last press at 1000 and now at 1050, 50 <
                // 100 so the click is dropped; dropped clicks store no timestamp, so they do not
                // extend the window.
                if (now - lastTime < layout.debounceThresholdMs) {
                    return
                }

                debounce.put(keyId, now)

                val keyLabel = button.text.toString()

                if (keyId == R.id.key_space) {
                    // While emoji search is active, space extends the search word instead of
                    // reaching the editor.
                    if (layout.emojiSearchActive) {
                        layout.currentWord += " "
                        layout.refreshSuggestions()
                    }
                    else {
                        logicProcessor.commitText(" ")

                        // One-shot shift: after a committed character, ONE_UPPER falls back to
                        // LOWERCASE, only in ALPHA mode, and the key font and shift icon are
                        // redrawn to match.
                        if (layout.shiftState ==
                            ShiftState.ONE_UPPER && layout.layoutMode ==
                            KeyboardMode.ALPHA) {
                            layout.shiftState = ShiftState.LOWERCASE
                            layout.currentKeyboardView?.let {
                                layout.applyKeyFont(it)
                                layout.updateShiftIcon(it)
                            }
                        }
                    }

                    return
                }

                if (keyId == R.id.key_emoji) {
                    // Pressing emoji always leaves search mode; if the emoji layout is already
                    // shown, nothing else changes.
                    layout.emojiSearchActive = false

                    if (layout.layoutMode != KeyboardMode.EMOJI) {
                        // Inflated against the container without attaching, so it gets the
                        // container's layout params but is added by hand below.
                        val emojiView = android.view.LayoutInflater.from(service).inflate(R.layout.keyboard_emoji, layout.keyboardContainer, false)
                        layout.layoutMode = KeyboardMode.EMOJI
                        layout.keyboardContainer?.let {
                            it.findViewById<android.view.View>(R.id.clipboardHistoryContainer)?.visibility = android.view.View.GONE
                            val old = layout.currentKeyboardView
                            val idx = if (old != null) it.indexOfChild(old)
                            else -1

                            // Replacing at the old index keeps sibling order in the container; if
                            // there is no old view or it is not a child, the new view is appended.
                            if (old != null && idx >= 0) {
                                it.removeViewAt(idx)
                                it.addView(emojiView, idx)
                            }
                            else {
                                it.addView(emojiView)
                            }

                            layout.currentKeyboardView = emojiView
                            emojiView.findViewById<EmojiPickerView>(R.id.emoji_picker)?.setOnEmojiPickedListener(EmojiPickedHandler(layout, 2))
                            emojiView.findViewById<android.view.View>(R.id.emoji_search_bar)?.setOnClickListener(ClickHandler(layout, 5))
                            // The new view's keys get this listener type again, so key handling
                            // keeps working after the swap.
                            layout.attachKeyListeners(emojiView)
                            layout.attachSwipeListener(emojiView)
                        }
                    }

                    return
                }

                if (keyId == R.id.key_mode_switch) {
                    layout.emojiSearchActive = false
                    layout.aiReplyActive = true
                    val inflater = android.view.LayoutInflater.from(service)
                    val newView: android.view.View

                    if (layout.layoutMode == KeyboardMode.ALPHA) {

                        // With the numpad preference set, ALPHA goes straight to the numpad and
                        // the swap below is skipped.
                        if (service.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE).getBoolean("use_numpad_as_default", false)) {
                            layout.showNumpadKeyboard()
                            return
                        }

                        layout.layoutMode = KeyboardMode.NUMERIC
                        newView = inflater.inflate(R.layout.keyboard_numeric, null)
                        // The numeric layout always starts in lowercase.
                        layout.shiftState = ShiftState.LOWERCASE
                    }
                    else {
                        layout.layoutMode = KeyboardMode.ALPHA
                        newView = inflater.inflate(R.layout.keyboard_view, null)
                        val ic = logicProcessor.connection
                        // logicProcessor.end holds the editor's input type, passed as the requested caps
                        // modes. With no connection or an input type of 0 it is 0, which gives
                        // lowercase.
                        val caps = if (ic != null && logicProcessor.end != 0) ic.getCursorCapsMode(logicProcessor.end) else 0
                        // A positive caps mode, e.g. at the start of a sentence, starts the
                        // letters as ONE_UPPER.
                        layout.shiftState = if (caps > 0) ShiftState.ONE_UPPER else ShiftState.LOWERCASE
                    }

                    layout.keyboardContainer?.let {
                        it.findViewById<android.view.View>(R.id.clipboardHistoryContainer)?.visibility = android.view.View.GONE
                        val old = layout.currentKeyboardView
                        val idx = if (old != null) it.indexOfChild(old) else -1

                        if (old != null && idx >= 0) {
                            it.removeViewAt(idx)
                            it.addView(newView, idx)
                        }
                        else {
                            it.addView(newView)
                        }

                        layout.currentKeyboardView = newView
                        layout.attachKeyListeners(newView)
                        layout.attachSwipeListener(newView)

                        // Key font and shift icon apply only to the letter layout.
                        if (layout.layoutMode == KeyboardMode.ALPHA) {
                            layout.applyKeyFont(newView)
                            layout.updateShiftIcon(newView)
                        }

                        KeyboardController.applyKeyboardHeight(layout, newView)
                        // Height and enter-key icon are refreshed after the swap so the new view
                        // matches the editor.
                        layout.updateEnterKeyIcon(layout.editorInfo)
                    }

                    return
                }

                if (keyId == R.id.key_numbers) {
                    layout.emojiSearchActive = false
                    layout.aiReplyActive = true

                    // The numbers key acts only from SYMBOLS or NUMPAD_4X4; in other modes it just
                    // clears search mode and sets aiReplyActive.
                    if (layout.layoutMode == KeyboardMode.SYMBOLS || layout.layoutMode == KeyboardMode.NUMPAD_4X4) {
                        // Clearing the preference means the next mode switch from ALPHA opens
                        // NUMERIC instead of the numpad.
                        service.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("use_numpad_as_default", false).apply()

                        val numericView = android.view.LayoutInflater.from(service).inflate(R.layout.keyboard_numeric, null)
                        layout.layoutMode = KeyboardMode.NUMERIC

                        layout.keyboardContainer?.let {
                            it.findViewById<android.view.View>(R.id.clipboardHistoryContainer)?.visibility = android.view.View.GONE
                            val old = layout.currentKeyboardView
                            val idx = if (old != null) it.indexOfChild(old) else -1

                            if (old != null && idx >= 0) {
                                it.removeViewAt(idx)
                                it.addView(numericView, idx)
                            }
                            else {
                                it.addView(numericView)
                            }

                            layout.currentKeyboardView = numericView
                            layout.attachKeyListeners(numericView)
                            layout.attachSwipeListener(numericView)
                            KeyboardController.applyKeyboardHeight(layout, numericView)
                        }
                    }

                    return
                }

                if (keyId == R.id.key_symbols) {
                    layout.emojiSearchActive = false

                    // The symbols key acts only from NUMERIC; elsewhere it only clears search
                    // mode.
                    if (layout.layoutMode == KeyboardMode.NUMERIC) {
                        val symbolsView = android.view.LayoutInflater.from(service).inflate(R.layout.keyboard_symbols, null)
                        layout.layoutMode = KeyboardMode.SYMBOLS

                        layout.keyboardContainer?.let {
                            it.findViewById<android.view.View>(R.id.clipboardHistoryContainer)?.visibility = android.view.View.GONE
                            val old = layout.currentKeyboardView
                            val idx = if (old != null) it.indexOfChild(old) else -1

                            if (old != null && idx >= 0) {
                                it.removeViewAt(idx)
                                it.addView(symbolsView, idx)
                            }
                            else {
                                it.addView(symbolsView)
                            }

                            layout.currentKeyboardView = symbolsView
                            layout.attachKeyListeners(symbolsView)
                            layout.attachSwipeListener(symbolsView)
                            KeyboardController.applyKeyboardHeight(layout, symbolsView)
                        }
                    }

                    return
                }

                if (keyId == R.id.key_numpad) {
                    layout.emojiSearchActive = false
                    layout.aiReplyActive = true
                    layout.showNumpadKeyboard()
                    return
                }

                // During emoji search every other key's label goes into currentWord, and nothing
                // is committed to the editor.
                if (layout.emojiSearchActive) {
                    layout.currentWord += keyLabel
                    layout.refreshSuggestions()
                    return
                }

                logicProcessor.commitText(keyLabel)
                // Suggestions are refreshed after each committed label so they follow the typed
                // text.
                layout.refreshSuggestions()

                if (layout.shiftState == ShiftState.ONE_UPPER && layout.layoutMode ==
                    KeyboardMode.ALPHA) {
                    layout.shiftState = ShiftState.LOWERCASE
                    layout.currentKeyboardView?.let {
                        layout.applyKeyFont(it)
                        layout.updateShiftIcon(it)
                    }
                }
            }

            else -> {
                Log.d("ResizeButton", "Resize button clicked!")
                val layout = owner
                layout.onKeyPressed(view)
                val service = layout.service
                Log.d("ResizeOverlay", "=== showResizeOverlay called ===")
                // Prefers the letter keyboard when it inflates to a FrameLayout; otherwise, null
                // or another type, the service's root view is used.
                val root = service.layoutManager.inflateLetterKeyboard() as? FrameLayout ?: service.keyboardRootView

                if (root == null) {
                    Log.e("ResizeOverlay", "ERROR: keyboardRootView is NULL!")
                }
                else {
                    val overlay = service.layoutInflater.inflate(R.layout.keyboard_resize_overlay, root, false)
                    Log.d("ResizeOverlay", "Overlay inflated")
                    Log.d("ResizeOverlay", "Adding overlay to rootView...")
                    // The overlay is MATCH_PARENT in both directions, so it covers the whole root.
                    overlay.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    // Added as the last child, so the FrameLayout draws it above the keyboard.
                    root.addView(overlay)
                    Log.d("ResizeOverlay", "Overlay added! Child count: ${root.childCount}")
                    val handle = overlay.findViewById<LinearLayout>(R.id.dragHandleTop)
                    val reset = overlay.findViewById<Button>(R.id.btnResetHeight)
                    val done = overlay.findViewById<Button>(R.id.btnDoneHeight)
                    Log.d("ResizeOverlay", "Views found - dragHandle: $handle, btnReset: $reset, btnDone: $done")
                    val prefs = service.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE)
                    // These Ref holders are shared by the touch and reset listeners, so a change
                    // made by one is seen by the other.
                    val scale = kotlin.jvm.internal.Ref.FloatRef()
                    // A missing stored scale counts as 1.0.
                    scale.element = prefs.getFloat("keyboard_height_scale", 1.0f)
                    Log.d("ResizeOverlay", "Current scale: ${scale.element}")
                    val touchStart = kotlin.jvm.internal.Ref.FloatRef()
                    val startHeight = kotlin.jvm.internal.Ref.IntRef()
                    val density = service.resources.displayMetrics.density
                    // Bounds in pixels from dp: at density 2.0 the height is held between 300 and
                    // 900 px.
                    val minHeightPx = (150 * density).toInt()
                    val maxHeightPx = (450 * density).toInt()

                    // If a view is missing from the overlay, the safe call leaves it without a
                    // listener.
                    handle?.setOnTouchListener(ResizeTouchListener(touchStart, startHeight, root, minHeightPx, maxHeightPx, density, scale, prefs))
                    reset?.setOnClickListener(PickerClickListener(
                        scale, 5, prefs
                    ))
                    done?.setOnClickListener(KeyboardKeyClickListener(root, overlay, service, 3))
                    Log.d("ResizeOverlay", "=== showResizeOverlay setup complete ===")
                }
            }
        }
    }
}
