/*
 * Drives the on-screen views of an Android soft keyboard. It inflates the main container, swaps
 * one keyboard child inside it between letter, numeric, symbol, 4x4 numpad, emoji and
 * quick-settings layouts, and turns key touches into calls on InputLogicProcessor. Key clicks flow
 * through handleKeyClick, which updates the shared shiftState and currentMode, commits text and
 * then calls requestSuggestions; SuggestionEngine returns its results into updateSuggestionUI.
 * Toolbar buttons launch main-dispatcher coroutines against AiAssistantManager and type or stream
 * the answers back, while isShowingClipboardAction and isEmojiSearchMode decide what the
 * suggestion strip shows. createKeyboardLayout must run first, because each swap method edits
 * mainContainer and leaves the views alone while it is null.
 */
package com.lantator.typepilot

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.emoji2.emojipicker.EmojiPickerView

import com.lantator.typepilot.auth.CanPerformResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds no views until createKeyboardLayout runs. context supplies inflation, preferences, system
 * services and, when it is a TypePilotService, the resize overlay. logicProcessor receives
 * committed characters, deletions and enter presses.
 */
class KeyboardLayoutManager(
    val context: Context,
    val logicProcessor: InputLogicProcessor
) {
    /**
     * ONE_UPPER capitalises the next letter only: in ALPHA mode a letter or space press drops it
     * back to LOWERCASE, while CAPS_LOCK stays until shift is tapped again.
     */
    private enum class ShiftState {
        LOWERCASE, ONE_UPPER, CAPS_LOCK
    }

    /**
     * Records which layout sits in currentKeyboardView, and switch methods test it to decide
     * whether to act. Quick settings leave it unchanged, so while that panel shows the mode still
     * names the previous layout.
     */
    private enum class KeyboardMode {
        ALPHA, NUMERIC, SYMBOLS, EMOJI, NUMPAD_4X4
    }

    /**
     * Starts at ONE_UPPER so the first letter typed on a fresh keyboard is capitalised.
     */
    private var shiftState = ShiftState.ONE_UPPER
    private var currentMode = KeyboardMode.ALPHA
    /**
     * The one child of mainContainer that each switch method removes and replaces at the same
     * index; updateKeyCase, updateShiftIcon and updateEnterButton look up keys inside it.
     */
    private var currentKeyboardView: View? = null
    /**
     * Set by createKeyboardLayout; until then the switch methods, suggestion strip and search
     * header that depend on it change no views.
     */
    var mainContainer: LinearLayout? = null
        private set
    
    // Store last EditorInfo for dynamic enter button update
    private var lastEditorInfo: android.view.inputmethod.EditorInfo? = null

    private var shouldShowSendButton = false
    
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    private val hapticEffect = VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)

    /**
     * Built in init with updateSuggestionUI as its result callback; requestSuggestions feeds it
     * the current and previous word.
     */
    private var suggestionEngine: SuggestionEngine? = null

    // Lets children spill outside their parent's bounds while a key is enlarged
    private fun disableClipping(v: ViewGroup?) {
        // A null parent is skipped. With clipChildren off, a key scaled to 1.5x can draw over its
        // neighbours and outside its row.
        if (v != null) {
            v.clipChildren = false
            v.clipToPadding = false
        }
    }

    // Double-tap detection window for the shift key
    private val doubleTapWindowMs = 300L

    // Auto-repeat for backspace
    private val deleteHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Once repeating, 80 ms per step gives about 12 deletions a second.
     */
    private val deleteInterval = 80L // ms per delete during repeat
    /**
     * Runs on the main looper, so it may touch views and logicProcessor directly. Each run deletes
     * one character, or one query character in emoji search, and re-posts itself, so it keeps
     * going until removeCallbacks is called on release, cancel or cleanup.
     */
    private val deleteRunnable = object : Runnable {
        override fun run() {
            if (isEmojiSearchMode) {
                if (currentEmojiSearchQuery.isNotEmpty()) {
                    currentEmojiSearchQuery = currentEmojiSearchQuery.dropLast(1)
                    requestSuggestions()
                }
            } else {
                logicProcessor.onBackspace()
                requestSuggestions()
            }
            HapticEngine.trigger(context, HapticEngine.KeyType.BACKSPACE)
            SoundEngine.playClick(HapticEngine.KeyType.BACKSPACE)
            // This self re-post keeps the repeat going; only the matching removeCallbacks ends it.
            deleteHandler.postDelayed(this, deleteInterval)
        }
    }

    /**
     * SoundEngine is initialised before any key can call playClick, and the suggestion callback
     * sends engine results straight to the strip.
     */
    init {
        SoundEngine.initialize(context)
        suggestionEngine = SuggestionEngine(context) { suggestions, suggestionEmoji ->
            updateSuggestionUI(suggestions, suggestionEmoji)
        }
    }

    /**
     * Create the main keyboard layout container
     */
    fun createKeyboardLayout(): View {
        // Inflated with a null root, so this LinearLayout is the returned top-level view and the
        // container for all later swaps.
        val mainLayout = LayoutInflater.from(context).inflate(R.layout.keyboard_main_container, null) as LinearLayout
        mainContainer = mainLayout
        
        // Start with alphabetic keyboard
        val keyboardView = mainLayout.findViewById<View>(R.id.keyboard_letters_container)
        // The first letter keys are a child already inside the main layout, not a separate
        // inflation, so the first swap removes it and puts the new layout at its index.
        currentKeyboardView = keyboardView
        
        // Call attachListeners ONCE for the entire ViewTree
        attachListeners(keyboardView)
        
        // Setup Toolbar Listeners
        setupToolbarListeners(mainLayout)

        // Update all keys and the shift icon to the current shift state
        updateKeyCase(keyboardView)
        updateShiftIcon(keyboardView)
        
        updateKeyCase(keyboardView)
        updateShiftIcon(keyboardView)
        
        // Apply dynamic scale based on user preference
        applyKeyboardScale(keyboardView)
        
        // Enable touch target expansion for easier typing
        enableTouchTargetExpansion(keyboardView)
        
        // Returned whole; the toolbar listeners bound above keep working across swaps because the
        // swap methods replace only currentKeyboardView.
        return mainLayout
    }

    /**
     * Expands touch targets invisibly to catch touches between keys.
     */
    private fun enableTouchTargetExpansion(rootView: View) {
        // A snapshot taken now: keys hidden at this moment or added later are not in it, so the
        // direct-hit test below does not see them.
        val clickableViews = mutableListOf<View>()
        // Recursive function to gather all clickable views in THIS layout tree.
        // EmojiPickerView and its children are skipped.
        fun cacheKeys(v: View) {
            // Recurses into each ViewGroup except one whose class name contains EmojiPickerView,
            // and collects leaf Buttons and ImageButtons that are clickable and visible at this
            // moment.
            if (v is ViewGroup) {
                if (!v.javaClass.name.contains("EmojiPickerView")) {
                    for (i in 0 until v.childCount) {
                        cacheKeys(v.getChildAt(i))
                    }
                }
            } else if ((v is Button || v is ImageButton) && v.isClickable && v.visibility == View.VISIBLE) {
                clickableViews.add(v)
            }
        }
        cacheKeys(rootView)

        // Use the rootView's parent as the touch listener for this specific layout mode.
        val touchTarget = (rootView.parent as? View) ?: rootView
        
        // Remove old listener from the touch target to prevent stacking if previously attached
        touchTarget.setOnTouchListener(null)
        
        // A View holds a single OnTouchListener, so this replaces whatever was set before. A
        // ViewGroup's own listener sees a gesture only when no child consumed it, so this runs for
        // touches in the gaps between keys. The target is the layout's parent, which after a swap
        // is mainContainer.
        touchTarget.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                // Screen coordinates, which are the form TouchTargetHelper receives together with
                // the views it checks.
                val rawX = event.rawX
                val rawY = event.rawY

                // 1. Check if the touch is directly on ANY clickable view we care about
                var foundDirect = false
                // If a listed key contains the point, nothing is redirected and the listener
                // returns false.
                for (view in clickableViews) {
                    if (view.visibility == View.VISIBLE && TouchTargetHelper.isTouchWithinView(rawX, rawY, view)) {
                        foundDirect = true
                        break
                    }
                }
                
                // If not directly on a view, it's the gap between keys!
                if (!foundDirect) {
                    // A null result leaves the event unconsumed.
                    val nearest = TouchTargetHelper.findNearestKey(rawX, rawY, rootView)
                    if (nearest != null) {
                        // Give feedback for the redirected key, then click it
                        performHapticFeedback(nearest)
                        // performClick runs only the key's click listener. For Buttons that is
                        // handleKeyClick, with its debounce. The pop-up scale animation and the
                        // backspace repeat live in touch listeners, so they do not start here.
                        nearest.performClick()
                        // Consuming ACTION_DOWN makes the rest of the gesture come to the touch
                        // target, so the redirected key is not clicked a second time on ACTION_UP.
                        return@setOnTouchListener true
                    }
                }
            }
            // Other actions, and a down with no nearby key, are left unconsumed.
            false
        }
    }

    /**
     * Walks the tree and wires each leaf. Each Button gets the pop-up touch listener and
     * handleKeyClick. Among ImageButtons, only backspace, shift and enter get behaviour, and other
     * views are left as they are.
     */
    private fun attachListeners(view: View) {
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                attachListeners(view.getChildAt(i))
            }
        } else if (view is Button) {
            // Returns false for each event, so the Button's own touch handling still runs and its
            // click listener fires on release.
            view.setOnTouchListener { v, event ->
                when (event.action) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        performHapticFeedback(v)
                        // Only pop up if not space bar
                        if (v.id != R.id.key_space) {
                            // Scales the key to 1.5x and lifts it by 0.6 of its height over 80 ms;
                            // for example, a 40 px key rises 24 px. The space bar is excluded.
                            v.animate()
                                .scaleX(1.5f)
                                .scaleY(1.5f)
                                .translationY(-v.height * 0.6f)
                                .setDuration(80)
                                .start()
                            // Raised elevation draws the enlarged key above its siblings.
                            v.elevation = 20f 

                            // Disable clipping on parents
                            disableClipping(v.parent as? ViewGroup)
                            // Both the row and the row's parent stop clipping, so the lifted key
                            // can draw past the row's top edge.
                            disableClipping((v.parent as? ViewGroup)?.parent as? ViewGroup)
                        }
                    }
                    // Up and cancel both undo the pop-up, so a cancelled gesture still returns the
                    // key to normal size.
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL -> {
                        // Reset state (especially for cases where onClick didn't fire or was cancelled)
                        if (v.id != R.id.key_space) {
                            v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationY(0f)
                                .setDuration(80)
                                .start()
                            v.elevation = 0f
                        }
                    }
                }
                false
            }
            // The debounce and mode handling in handleKeyClick apply here, and redirected gap
            // touches reach the same path through performClick.
            view.setOnClickListener {
                handleKeyClick(view)
            }
        } else if (view is ImageButton) {
            val id = view.id
            if (id == R.id.key_backspace) {
                // Returning true on ACTION_DOWN claims the gesture, and backspace has no click
                // listener, so all deletion starts here. One character goes at once and the repeat
                // starts after 400 ms. Holding for one second deletes 9 characters: at 0 ms, then
                // at 400, 480 and so on up to 960 ms.
                view.setOnTouchListener { _, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // Trigger haptic/sound ONCE
                            performHapticFeedback(view)
                            // Fire one delete immediately
                            if (isEmojiSearchMode) {
                                if (currentEmojiSearchQuery.isNotEmpty()) {
                                    currentEmojiSearchQuery = currentEmojiSearchQuery.dropLast(1)
                                    requestSuggestions()
                                }
                            } else {
                                logicProcessor.onBackspace()
                                requestSuggestions()
                            }
                            // After 400ms hold, begin continuous repeat
                            deleteHandler.postDelayed(deleteRunnable, 400)
                            true
                        }
                        // Release or cancel removes the pending runnable; if the finger lifts
                        // before 400 ms, the repeat never begins.
                        android.view.MotionEvent.ACTION_UP,
                        android.view.MotionEvent.ACTION_CANCEL -> {
                            // Stop repeating on release
                            deleteHandler.removeCallbacks(deleteRunnable)
                            true
                        }
                        else -> false
                    }
                }
            } else if (id == R.id.key_shift) {
                // Shift gives feedback on press but returns false, so the normal click, and with
                // it toggleCaps, still happens on release.
                view.setOnTouchListener { _, event ->
                    if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                        performHapticFeedback(view)
                    }
                    false
                }
                view.setOnClickListener {
                    toggleCaps()
                }
            } else if (id == R.id.key_enter) {
                // Enter works like shift: feedback on press, and the click hands over to
                // logicProcessor.onEnter whatever icon updateEnterButton has set.
                view.setOnTouchListener { _, event ->
                    if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                        performHapticFeedback(view)
                    }
                    false
                }
                view.setOnClickListener {
                    logicProcessor.onEnter()
                }
            }
        }
    }

    /**
     * A null view maps to the LETTER type. One key type drives both the haptic pulse and the click
     * sound, so they match.
     */
    private fun performHapticFeedback(view: View? = null) {
        val type = getKeyTypeFromView(view)
        HapticEngine.trigger(context, type)
        SoundEngine.playClick(type)
    }

    /**
     * Special keys are matched by id first; other Buttons are classed by their label. For example,
     * "a" gives LETTER, "7" gives NUMBER, "," gives COMMA_PERIOD, and "?" or an empty label gives
     * SYMBOL. A view that is not a Button, such as a layout root, falls to LETTER.
     */
    private fun getKeyTypeFromView(view: View?): HapticEngine.KeyType {
        if (view == null) return HapticEngine.KeyType.LETTER
        
        return when {
            view.id == R.id.key_backspace -> HapticEngine.KeyType.BACKSPACE
            view.id == R.id.key_enter -> HapticEngine.KeyType.ENTER
            view.id == R.id.key_shift -> HapticEngine.KeyType.SHIFT
            view.id == R.id.key_space -> HapticEngine.KeyType.SPACE
            
            view is Button -> {
                val text = view.text.toString()
                when {
                    text == "," || text == "." -> HapticEngine.KeyType.COMMA_PERIOD
                    text.firstOrNull()?.isLetter() == true -> HapticEngine.KeyType.LETTER
                    text.firstOrNull()?.isDigit() == true -> HapticEngine.KeyType.NUMBER
                    else -> HapticEngine.KeyType.SYMBOL
                }
            }
            else -> HapticEngine.KeyType.LETTER
        }
    }

    /**
     * Time of the previous shift tap, compared with doubleTapWindowMs in toggleCaps.
     */
    private var lastShiftTapTime = 0L
    /**
     * The window is per key id: a second click on the same id within 15 ms is dropped, while
     * clicks on different ids are not checked against each other.
     */
    private val debounceThresholdMs = 15L // Low debounce to handle rapid typing
    /**
     * Keyed by view id, so views sharing an id, including views with no id, share one entry.
     * Cleared by cleanup.
     */
    private val lastKeyPressTime = mutableMapOf<Int, Long>()

    /**
     * While true, letter, space and backspace presses edit currentEmojiSearchQuery instead of the
     * editor text, and the strip shows emoji results.
     */
    private var isEmojiSearchMode = false
    /**
     * Plain search text built up by key presses; requestSuggestions copies it into the search
     * header.
     */
    var currentEmojiSearchQuery = ""

    /**
     * Example: a key clicked at 1000 ms and again at 1010 ms is ignored the second time, since 10
     * < 15; at 1020 ms it would be accepted. The time stamp is stored only for accepted clicks.
     */
    private fun handleKeyClick(button: Button) {
        val id = button.id
        val now = System.currentTimeMillis()
        val lastTime = lastKeyPressTime[id] ?: 0L
        
        // Debounce protection: Prevent duplicate characters if touch driver fires twice
        if (now - lastTime < debounceThresholdMs) return
        
        lastKeyPressTime[id] = now

        // Read after updateKeyCase has set the label, so the committed text already has the
        // current case.
        val text = button.text.toString()

        when (id) {
            R.id.key_space -> {
                // In emoji search a space is appended to the query, so a query such as "big heart"
                // still matches the heart key, because the query contains it.
                if (isEmojiSearchMode) {
                    currentEmojiSearchQuery += " "
                    requestSuggestions()
                    return
                }
                // Auto-switch to lowercase for this space if was in ONE_UPPER state, before the
                // commit, whose auto-caps check then decides the next letter
                if (shiftState == ShiftState.ONE_UPPER && currentMode == KeyboardMode.ALPHA) {
                    shiftState = ShiftState.LOWERCASE
                    currentKeyboardView?.let {
                        updateKeyCase(it)
                        updateShiftIcon(it)
                    }
                }
                logicProcessor.onKey(" ")
                requestSuggestions() // Next-word predictions for the finished word
            }
            // Mode keys leave search mode first, then return early, so nothing is committed and
            // the shift logic does not run.
            R.id.key_emoji -> {
                resetEmojiSearchState() // Reset search when switching modes
                switchToEmoji()
                return // Don't perform standard shift/mode logic for emoji switch
            }
            R.id.key_mode_switch -> {
                resetEmojiSearchState()
                switchLayout()
                return
            }
            R.id.key_numbers -> {
                resetEmojiSearchState()
                switchToNumeric()
                return
            }
            R.id.key_symbols -> {
                resetEmojiSearchState()
                switchToSymbols()
                return
            }
            R.id.key_numpad -> {
                resetEmojiSearchState()
                switchToNumpad4x4()
                return
            }
            else -> {
                // Any other Button commits its own label, so a layout key whose id is not one of
                // the ids above types its text.
                if (isEmojiSearchMode) {
                    currentEmojiSearchQuery += text
                    requestSuggestions()
                    return
                }
                // The label was read in upper case before the shift falls back below, so the
                // capital is committed and only later keys are lowercased.
                logicProcessor.onKey(text)
                requestSuggestions() // Trigger suggestion update after key insertion

                // Auto-switch to lowercase after single letter if was in ONE_UPPER state
                if (shiftState == ShiftState.ONE_UPPER && currentMode == KeyboardMode.ALPHA) {
                    shiftState = ShiftState.LOWERCASE
                    currentKeyboardView?.let {
                        updateKeyCase(it)
                        updateShiftIcon(it)
                    }
                }
            }
        }
    }

    /**
     * From LOWERCASE a tap gives ONE_UPPER. From ONE_UPPER a tap gives CAPS_LOCK, whether or not
     * it falls inside the 300 ms window. From CAPS_LOCK a tap returns to LOWERCASE. Keys and icon
     * are redrawn at once.
     */
    private fun toggleCaps() {
        val now = System.currentTimeMillis()
        if (now - lastShiftTapTime < doubleTapWindowMs && shiftState == ShiftState.ONE_UPPER) {
            shiftState = ShiftState.CAPS_LOCK
        } else {
            shiftState = when (shiftState) {
                ShiftState.LOWERCASE -> ShiftState.ONE_UPPER
                ShiftState.ONE_UPPER -> ShiftState.CAPS_LOCK
                ShiftState.CAPS_LOCK -> ShiftState.LOWERCASE
            }
        }
        // Stamped on each tap, so the window is measured from the latest press.
        lastShiftTapTime = now
        
        currentKeyboardView?.let {
            updateKeyCase(it)
            updateShiftIcon(it)
        }
    }

    /**
     * A layout without a shift key is left unchanged.
     */
    private fun updateShiftIcon(view: View) {
        val shiftButton = view.findViewById<ImageButton>(R.id.key_shift)
        if (shiftButton != null) {
            when (shiftState) {
                ShiftState.LOWERCASE -> shiftButton.setImageResource(R.drawable.ic_shift_outline)
                ShiftState.ONE_UPPER -> shiftButton.setImageResource(R.drawable.ic_shift_filled)
                ShiftState.CAPS_LOCK -> shiftButton.setImageResource(R.drawable.ic_shift_caps)
            }
        }
    }

    /**
     * Only single-character letter labels change, and only they receive the typeface; other labels
     * keep their text and font. The font preference is read again for each visited view, and an
     * unknown value falls back to plain sans-serif.
     */
    private fun updateKeyCase(view: View) {
        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        val fontWeight = prefs.getString("font_weight", "REGULAR") ?: "REGULAR"

        // Recursively update keys
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                updateKeyCase(view.getChildAt(i))
            }
        } else if (view is Button) {
            val text = view.text.toString()
            // Safe check for single alpha character
            if (text.length == 1 && text[0].isLetter()) {
                // For example, label q becomes Q under ONE_UPPER or CAPS_LOCK and stays q under
                // LOWERCASE.
                val newText = if (shiftState == ShiftState.ONE_UPPER || shiftState == ShiftState.CAPS_LOCK) {
                    text.uppercase()
                } else {
                    text.lowercase()
                }
                view.text = newText
                
                // Apply custom fonts
                val typeface = when(fontWeight) {
                    "LIGHT" -> android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL)
                    "MEDIUM" -> android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
                    "BOLD" -> android.graphics.Typeface.create("sans-serif-black", android.graphics.Typeface.BOLD)
                    "REGULAR" -> android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
                    else -> android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
                }
                view.typeface = typeface
            }
        }
    }

    /**
     * From ALPHA it goes to the remembered numeric layout, which is the numpad when
     * useNumpadAsDefault is set. From any other mode, symbols and numpad included, it returns to
     * ALPHA with shift taken from the processor's auto-caps state.
     */
    private fun switchLayout() {
        val newView = if (currentMode == KeyboardMode.ALPHA) {
            // Numpad preferred as the default numeric layout
            if (useNumpadAsDefault) {
                switchToNumpad4x4()
                // The early return leaves the swap to switchToNumpad4x4, which does its own
                // container work.
                return
            }
            currentMode = KeyboardMode.NUMERIC
            LayoutInflater.from(context).inflate(R.layout.keyboard_numeric, null).also {
                shiftState = ShiftState.LOWERCASE
            }
        } else {
            currentMode = KeyboardMode.ALPHA
            LayoutInflater.from(context).inflate(R.layout.keyboard_view, null).also {
                // A positive getAutoCapsMode value restores ONE_UPPER; zero or less gives
                // LOWERCASE.
                shiftState = if (logicProcessor.getAutoCapsMode() > 0) ShiftState.ONE_UPPER else ShiftState.LOWERCASE
            }
        }
        
        // Replacing at the old view's index keeps the surrounding rows in place. If the old view
        // is missing or not a child (index -1), the new one is appended at the end. The clipboard
        // panel is closed because the new layout starts visible.
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            // Replace ONLY the keyboard view child
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            // Set before the calls below, since updateEnterButton finds the enter key through
            // currentKeyboardView.
            currentKeyboardView = newView
            
            // Re-attach listeners to the newly inflated keyboard view
            attachListeners(newView)
            // The new view's parent is now mainContainer, so that is where the gap touch listener
            // is placed.
            enableTouchTargetExpansion(newView)
            
            if (currentMode == KeyboardMode.ALPHA) {
                updateKeyCase(newView)
                updateShiftIcon(newView)
            }
            
            // Apply dynamic scale to the new view
            applyKeyboardScale(newView)
            
            // Restore enter button state
            updateEnterButton(lastEditorInfo)
        }
    }

    /**
     * Symbols are reachable only from NUMERIC; in any other mode this does nothing, so a symbols
     * key on the numpad is ignored.
     */
    private fun switchToSymbols() {
        if (currentMode != KeyboardMode.NUMERIC) return
        
        val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_symbols, null)
        currentMode = KeyboardMode.SYMBOLS
        
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            // Replace ONLY the keyboard view child
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            currentKeyboardView = newView
            
            attachListeners(newView)
            enableTouchTargetExpansion(newView)
            
            // Apply dynamic scale
            applyKeyboardScale(newView)
            // Re-applies the last EditorInfo so the freshly inflated enter key shows the right
            // action icon.
            updateEnterButton(lastEditorInfo)
        }
    }

    /**
     * Persisted choice of numeric layout: switchToNumeric writes false and switchToNumpad4x4
     * writes true. switchLayout opens whichever was used last, including a numpad forced by a
     * number field.
     */
    private var useNumpadAsDefault: Boolean
        get() = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).getBoolean("use_numpad_as_default", false)
        set(value) {
            context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE).edit().putBoolean("use_numpad_as_default", value).apply()
        }
    
    /**
     * Acts only from SYMBOLS or NUMPAD_4X4; in ALPHA or EMOJI this does nothing.
     */
    fun switchToNumeric() {
        if (currentMode == KeyboardMode.SYMBOLS || currentMode == KeyboardMode.NUMPAD_4X4) {
            // Clearing the preference makes the plain numeric layout the next default.
            useNumpadAsDefault = false
            val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_numeric, null)
            currentMode = KeyboardMode.NUMERIC
            
            mainContainer?.let { container ->
                container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
                currentKeyboardView?.let { oldView ->
                    val index = container.indexOfChild(oldView)
                    if (index >= 0) {
                        container.removeViewAt(index)
                        container.addView(newView, index)
                    } else {
                        container.addView(newView)
                    }
                } ?: container.addView(newView)
                
                currentKeyboardView = newView
                attachListeners(newView)
                enableTouchTargetExpansion(newView)
                
                // Apply dynamic scale
                applyKeyboardScale(newView)
                updateEnterButton(lastEditorInfo)
            }
        }
    }

    /**
     * Does nothing when the numpad is already shown. Otherwise it records the numpad as the
     * default and swaps it in from any mode, EMOJI included.
     */
    fun switchToNumpad4x4() {
        if (currentMode != KeyboardMode.NUMPAD_4X4) {
            useNumpadAsDefault = true
            val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_numpad_4x4, null)
            currentMode = KeyboardMode.NUMPAD_4X4
            
            mainContainer?.let { container ->
                container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
                currentKeyboardView?.let { oldView ->
                    val index = container.indexOfChild(oldView)
                    if (index >= 0) {
                        container.removeViewAt(index)
                        container.addView(newView, index)
                    } else {
                        container.addView(newView)
                    }
                } ?: container.addView(newView)
                
                currentKeyboardView = newView
                attachListeners(newView)
                enableTouchTargetExpansion(newView)
                applyKeyboardScale(newView)
                updateEnterButton(lastEditorInfo)
            }
        }
    }

    /**
     * Rebuilds the letter layout even when ALPHA is already shown, resetting shift from auto-caps.
     */
    fun switchToAlpha() {
        val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_view, null)
        currentMode = KeyboardMode.ALPHA
        shiftState = if (logicProcessor.getAutoCapsMode() > 0) ShiftState.ONE_UPPER else ShiftState.LOWERCASE
        
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            currentKeyboardView = newView
            attachListeners(newView)
            enableTouchTargetExpansion(newView)
            
            updateKeyCase(newView)
            updateShiftIcon(newView)
            applyKeyboardScale(newView)
            updateEnterButton(lastEditorInfo)
        }
    }

    /**
     * Keeps shift in step with the processor, but leaves CAPS_LOCK and non-letter layouts alone.
     * Example: LOWERCASE with getAutoCapsMode() returning 1 becomes ONE_UPPER and the keys are
     * redrawn; if the state already matches, no view work is done.
     */
    fun updateAutoCaps() {
        if (currentMode != KeyboardMode.ALPHA) return
        if (shiftState == ShiftState.CAPS_LOCK) return // Don't fight manual lock
        
        val shouldBeOne = logicProcessor.getAutoCapsMode() > 0
        val currentlyOne = shiftState == ShiftState.ONE_UPPER
        
        if (shouldBeOne != currentlyOne) {
            shiftState = if (shouldBeOne) ShiftState.ONE_UPPER else ShiftState.LOWERCASE
            currentKeyboardView?.let {
                updateKeyCase(it)
                updateShiftIcon(it)
            }
        }
    }

    /**
     * Number and phone fields open the numpad; any other class returns to letters if another
     * layout was showing. For example, TYPE_CLASS_TEXT while EMOJI is shown switches to alpha, and
     * TYPE_CLASS_PHONE opens the numpad and records it as the numeric default. Null info changes
     * nothing.
     */
    fun handleInputType(editorInfo: android.view.inputmethod.EditorInfo?) {
        if (editorInfo == null) return
        
        // TYPE_MASK_CLASS strips variation and flag bits, so a password number field still counts
        // as TYPE_CLASS_NUMBER.
        val inputType = editorInfo.inputType and android.text.InputType.TYPE_MASK_CLASS
        
        // Auto-switch for Numeric or Phone input
        val isNumeric = inputType == android.text.InputType.TYPE_CLASS_NUMBER ||
                        inputType == android.text.InputType.TYPE_CLASS_PHONE
        
        if (isNumeric) {
            switchToNumpad4x4()
        } else {
            // If coming from numeric, switch back to alpha
            if (currentMode != KeyboardMode.ALPHA) {
                switchToAlpha()
            }
        }
    }

    /**
     * Returns if the emoji layout is already shown. The layout is inflated against mainContainer
     * without attaching, so its XML layout parameters are kept. No scale or enter icon is applied
     * here.
     */
    private fun switchToEmoji() {
        if (currentMode == KeyboardMode.EMOJI) return
        
        val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_emoji, mainContainer, false)
        currentMode = KeyboardMode.EMOJI
        
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            // Replace keyboard view child
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            currentKeyboardView = newView
            
            // Setup the Emoji Picker view if present
            val emojiPicker = newView.findViewById<EmojiPickerView>(R.id.emoji_picker)
            // Picked emoji go straight to onKey, without the debounce or suggestion refresh that
            // keys use.
            emojiPicker?.setOnEmojiPickedListener { emojiItem ->
                logicProcessor.onKey(emojiItem.emoji)
            }
            
            // Handle the Search Bar Click
            newView.findViewById<View>(R.id.emoji_search_bar)?.setOnClickListener {
                // Starting search mode leaves this layout for the letter keyboard, where key
                // presses build the query.
                startEmojiSearchMode()
            }
            
            // Touch-target expansion skips the picker's own subtree, so gap redirection covers
            // only the other keys.
            attachListeners(newView)
            enableTouchTargetExpansion(newView)
        }
    }

    /**
     * Shows the settings panel in the keyboard slot but keeps currentMode, so the next mode key
     * acts as if the previous layout were still shown. The panel's buttons get their own listeners
     * instead of attachListeners.
     */
    fun switchToQuickSettings() {
        val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_quick_settings, null)
        
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            // Replace keyboard view child
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            currentKeyboardView = newView
            
            // Setup Quick Settings Listeners
            setupQuickSettingsListeners(newView)
            
            applyKeyboardScale(newView)
        }
    }

    /**
     * Binds the toolbar on the main container once; it stays wired across layout swaps because
     * only the keyboard child is replaced.
     */
    private fun setupToolbarListeners(container: View) {
        val btnToggle = container.findViewById<android.widget.Button>(R.id.btnToggleToolbar)
        val toolbarIcons = container.findViewById<android.widget.LinearLayout>(R.id.toolbarIcons)

        btnToggle?.setOnClickListener {
            performHapticFeedback(it)
        }

        // AI Assistant Listeners
        container.findViewById<Button>(R.id.btnFix)?.setOnClickListener {
            performHapticFeedback(it)
            // Each AI button reads the whole current input and does nothing when it is blank, so
            // an empty field sends no request.
            val text = logicProcessor.getCurrentInputText()
            if (text.isNotBlank()) {
                triggerSmartAction(container, text, "fix_grammar", "standard")
            }
        }

        container.findViewById<Button>(R.id.btnEnhance)?.setOnClickListener {
            performHapticFeedback(it)
            val text = logicProcessor.getCurrentInputText()
            if (text.isNotBlank()) {
                triggerSmartAction(container, text, "rewrite", "professional")
            }
        }

        container.findViewById<Button>(R.id.btnSmart)?.setOnClickListener {
            performHapticFeedback(it)
            val text = logicProcessor.getCurrentInputText()
            if (text.isNotBlank()) {
                triggerMultiOptionAction(container, text)
            }
        }

        // With an empty field, the first clipboard item becomes the reply context. A clipboard
        // read that throws is logged and leaves the context blank, so nothing is sent.
        container.findViewById<Button>(R.id.btnSmartReply)?.setOnClickListener {
            performHapticFeedback(it)
            var replyContext = logicProcessor.getCurrentInputText()
            if (replyContext.isBlank()) {
                // If text field is empty, read from clipboard
                try {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val cd = cm.primaryClip
                    if (cd != null && cd.itemCount > 0) {
                        replyContext = cd.getItemAt(0).coerceToText(context)?.toString() ?: ""
                    }
                } catch (e: Exception) {
                    android.util.Log.e("KeyboardLayoutManager", "Clipboard read error for reply", e)
                }
            }
            if (replyContext.isNotBlank()) {
                triggerSmartReplyStream(container, replyContext)
            }
        }

        container.findViewById<Button>(R.id.btnImgGen)?.setOnClickListener {
            performHapticFeedback(it)
            showToolbarMessage(container, "Image Generation will be available soon!", 3000)
        }

        container.findViewById<View>(R.id.btnClipboardManager)?.setOnClickListener {
            performHapticFeedback(it)
            // Acts as a toggle. If the panel is visible, it closes and the keyboard reappears;
            // otherwise the keyboard hides and the list is rebuilt from the current history.
            val clipboardContainer = container.findViewById<View>(R.id.clipboardHistoryContainer)
            val mainKeyboard = currentKeyboardView

            if (clipboardContainer?.visibility == View.VISIBLE) {
                clipboardContainer.visibility = View.GONE
                mainKeyboard?.visibility = View.VISIBLE
            } else {
                mainKeyboard?.visibility = View.GONE
                clipboardContainer?.visibility = View.VISIBLE
                
                val listLayout = container.findViewById<android.widget.LinearLayout>(R.id.clipboardItemsList)
                // Cleared first so reopening does not duplicate rows.
                listLayout?.removeAllViews()
                
                // An empty history shows a gray placeholder instead of rows.
                val history = TypePilotService.getClipboardHistory()
                if (history.isEmpty()) {
                    val emptyText = android.widget.TextView(this@KeyboardLayoutManager.context).apply {
                        text = "Clipboard is empty"
                        setTextColor(Color.GRAY)
                        setPadding(16, 32, 16, 0)
                        gravity = android.view.Gravity.CENTER
                    }
                    listLayout?.addView(emptyText)
                } else {
                    // Each row holds the clip text as a weighted button that fills the spare
                    // width, followed by fixed-width reply and delete buttons.
                    history.forEach { clipItem ->
                        val itemLayout = android.widget.LinearLayout(this@KeyboardLayoutManager.context).apply {
                            orientation = android.widget.LinearLayout.HORIZONTAL
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.key_background) // classic elevated look
                            val layoutParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                setMargins(0, 0, 0, 16)
                            }
                            this.layoutParams = layoutParams
                            setPadding(16, 16, 16, 16)
                        }

                        val textView = android.widget.Button(this@KeyboardLayoutManager.context).apply {
                            text = clipItem
                            isAllCaps = false
                            gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                            maxLines = 2
                            ellipsize = android.text.TextUtils.TruncateAt.END
                            setTextColor(Color.WHITE)
                            setBackgroundColor(Color.TRANSPARENT)
                            val textParams = android.widget.LinearLayout.LayoutParams(
                                0,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f
                            )
                            layoutParams = textParams
                            setPadding(16, 16, 16, 16)
                            // Inserting a clip types it through onKey and brings back the keyboard
                            // captured when the panel opened.
                            setOnClickListener {
                                performHapticFeedback(it)
                                logicProcessor.onKey(clipItem)
                                clipboardContainer?.visibility = View.GONE
                                mainKeyboard?.visibility = View.VISIBLE
                            }
                        }

                        val replyBtn = android.widget.Button(this@KeyboardLayoutManager.context).apply {
                            text = "💬"
                            setTextColor(Color.WHITE)
                            setBackgroundColor(Color.TRANSPARENT)
                            val rParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
                            )
                            layoutParams = rParams
                            setPadding(16, 16, 16, 16)
                            // Reply closes the panel and streams a reply using this clip as
                            // context.
                            setOnClickListener {
                                performHapticFeedback(it)
                                clipboardContainer?.visibility = View.GONE
                                mainKeyboard?.visibility = View.VISIBLE
                                triggerSmartReplyStream(container, clipItem)
                            }
                        }
                        
                        val deleteBtn = android.widget.Button(this@KeyboardLayoutManager.context).apply {
                            text = "❌"
                            setTextColor(Color.WHITE)
                            setBackgroundColor(Color.TRANSPARENT)
                            val dParams = android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT
                            )
                            layoutParams = dParams
                            setPadding(16, 16, 16, 16)
                            // Removes the clip from the stored history and drops just this row;
                            // the empty placeholder appears only when the panel is next opened.
                            setOnClickListener {
                                performHapticFeedback(it)
                                TypePilotService.removeClipboardItem(clipItem)
                                listLayout?.removeView(itemLayout)
                            }
                        }
                        
                        itemLayout.addView(textView)
                        itemLayout.addView(replyBtn)
                        itemLayout.addView(deleteBtn)
                        listLayout?.addView(itemLayout)
                    }
                }
            }
        }
        
        // Closes the panel and shows whatever layout is current now.
        container.findViewById<View>(R.id.btnCloseClipboard)?.setOnClickListener {
            performHapticFeedback(it)
            val clipboardContainer = container.findViewById<View>(R.id.clipboardHistoryContainer)
            val mainKeyboard = currentKeyboardView
            clipboardContainer?.visibility = View.GONE
            mainKeyboard?.visibility = View.VISIBLE
        }

        // Translation Listeners
        container.findViewById<Button>(R.id.btnTranslate)?.setOnClickListener {
            performHapticFeedback(it)
            toggleTranslationInput(container, true)
        }

        container.findViewById<View>(R.id.btnCloseInput)?.setOnClickListener {
            toggleTranslationInput(container, false)
        }

        // The target language is the field's text as typed; English is used only when the field
        // view is not found. The input row closes before the request starts.
        container.findViewById<View>(R.id.btnGoTranslate)?.setOnClickListener {
            val langInput = container.findViewById<EditText>(R.id.tvTargetLang)
            val targetLang = langInput?.text?.toString() ?: "English"
            val text = logicProcessor.getCurrentInputText()
            if (text.isNotBlank()) {
                toggleTranslationInput(container, false)
                triggerSmartAction(container, text, "translate", "standard", targetLang)
            }
        }
    }

    /**
     * Hides the AI buttons behind a progress bar, awaits callAi on the main dispatcher, then
     * restores both. On success it clears the field and types the result one character at a time.
     * A 100-character answer takes 150 ms + 100 × 22 ms, about 2.35 s. extra is sent as the
     * language, and failures show a status message.
     */
    private fun triggerSmartAction(container: View, text: String, action: String, tone: String, extra: String = "") {
        val progress = container.findViewById<ProgressBar>(R.id.toolbarProgress)
        val buttons = container.findViewById<LinearLayout>(R.id.aiButtonsContainer)
        
        progress?.visibility = View.VISIBLE
        buttons?.visibility = View.GONE
        
        CoroutineScope(Dispatchers.Main).launch {
            val result = AiAssistantManager.callAi(
                text = text,
                action = action,
                language = extra,
                tone = tone
            )
            
            progress?.visibility = View.GONE
            buttons?.visibility = View.VISIBLE
            
            // The field is cleared only when the response carries a result, so a reply without one
            // leaves the user's text in place.
            result.onSuccess { response ->
                // Sequential Typing for Smooth Effect
                if (response.result != null) logicProcessor.replaceCurrentText("")
                kotlinx.coroutines.delay(150)
                
                response.result?.let { resultText ->
                    resultText.forEach { char ->
                        logicProcessor.onKeyRaw(char)
                        // The 22 ms gap paces the typing effect.
                        kotlinx.coroutines.delay(22L)
                    }
                }
            }.onFailure {
                showToolbarMessage(container, "Error: ${it.message}")
            }
        }
    }

    /**
     * While true, updateSuggestionUI hides each word slot so the paste and reply buttons own the
     * strip. Typing, clearSuggestions, a non-empty Suggestions event or the end of a stream set it
     * back to false.
     */
    var isShowingClipboardAction = false

    /**
     * Turns the paste button into a disabled status label, clears the field and collects the reply
     * stream on the main dispatcher. Phases change the label and progress bar, chunks are
     * committed as they arrive, suggestions fill the strip, and Done restores the toolbar.
     */
    fun triggerSmartReplyStream(container: View, replyContext: String) {
        val progress = container.findViewById<ProgressBar>(R.id.toolbarProgress)
        val buttons = container.findViewById<LinearLayout>(R.id.aiButtonsContainer)
        val btnStreamAction = container.findViewById<Button>(R.id.btnSmartPaste)
        val btnSmartReply = container.findViewById<Button>(R.id.btnSmartReply)
        
        isShowingClipboardAction = true
        progress?.visibility = View.GONE
        buttons?.visibility = View.GONE
        
        btnStreamAction?.visibility = View.VISIBLE
        btnStreamAction?.text = "⏳ Generating Reply..."
        btnStreamAction?.isEnabled = false
        btnStreamAction?.setBackgroundResource(R.drawable.key_background)
        btnStreamAction?.setTextColor(Color.parseColor("#BBAAFF"))
        
        btnSmartReply?.visibility = View.GONE
        
        // Clearing first means streamed chunks take the place of the field's text instead of being
        // added to it.
        if (logicProcessor.getCurrentInputText().isNotBlank()) {
            logicProcessor.replaceCurrentText("")
        }
        
        CoroutineScope(Dispatchers.Main).launch {
            val flow = AiAssistantManager.getSmartReplyStreamFlow(replyContext, "")
            // Local to this stream, so the label switches to streaming only on the first non-empty
            // chunk.
            var isFirstChunk = true
            
            flow.collect { event ->
                when (event) {
                    is AiAssistantManager.StreamEvent.Processing -> {
                        // Start with full animation visible
                        progress?.visibility = View.VISIBLE
                        btnStreamAction?.text = "🧠 Analyzing..."
                    }
                    is AiAssistantManager.StreamEvent.Phase -> {
                        // Unknown phase values leave the label and progress bar as they are.
                        when (event.value) {
                            "pre_fetched" -> {
                                btnStreamAction?.text = "⚡ Fast Reply..."
                                progress?.visibility = View.GONE // Hide animation for cached
                            }
                            "generating" -> {
                                btnStreamAction?.text = "✨ Generating..."
                                progress?.visibility = View.VISIBLE
                            }
                            "refining" -> {
                                btnStreamAction?.text = "🔧 Refining..."
                                progress?.visibility = View.VISIBLE
                            }
                        }
                    }
                    is AiAssistantManager.StreamEvent.Chunk -> {
                        // On the first non-empty chunk the progress bar hides and the label turns
                        // white.
                        if (isFirstChunk && event.text.isNotEmpty()) {
                            progress?.visibility = View.GONE // Hide animation immediately on first text
                            btnStreamAction?.text = "✨ Streaming..."
                            btnStreamAction?.setTextColor(Color.WHITE)
                            isFirstChunk = false
                        }
                        // Empty chunks are ignored for both the label switch and the commit.
                        if (event.text.isNotEmpty()) {
                            logicProcessor.commitText(event.text)
                        }
                    }
                    is AiAssistantManager.StreamEvent.Suggestions -> {
                        // Show reply suggestions immediately
                        val suggestions = event.options
                        // The flag is cleared before updateSuggestionUI, so the options are shown
                        // instead of being hidden by the clipboard-action branch.
                        if (suggestions.isNotEmpty()) {
                            isShowingClipboardAction = false
                            updateSuggestionUI(suggestions, null)
                        }
                    }
                    is AiAssistantManager.StreamEvent.Error -> {
                        progress?.visibility = View.GONE
                        btnStreamAction?.visibility = View.GONE
                        clearSuggestions()
                        val statusContainer = mainContainer
                        if (statusContainer != null) {
                            // Messages mentioning AuthenticationFailed, JWT or 401 show a Pro
                            // lock, and any other message is shown as an error. Both appear for
                            // 1.5 s on mainContainer, not on the passed container.
                            if (event.message.contains("AuthenticationFailed") || event.message.contains("JWT") || event.message.contains("401")) {
                                showToolbarMessage(statusContainer, "🔒 Reply requires Pro", 1500)
                            } else {
                                showToolbarMessage(statusContainer, "Error: ${event.message}", 1500)
                            }
                        }
                    }
                    is AiAssistantManager.StreamEvent.Done -> {
                        // Restores the status button's look and enabled state and brings back the
                        // AI buttons for the next request.
                        isShowingClipboardAction = false
                        btnStreamAction?.visibility = View.GONE
                        btnStreamAction?.setBackgroundResource(R.drawable.key_background) // Reset
                        btnStreamAction?.setTextColor(Color.WHITE) // Reset
                        btnStreamAction?.isEnabled = true
                        progress?.visibility = View.GONE
                        buttons?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
    
    /**
     * Requests a 256x256 image and reports the outcome only as toolbar messages, swapping the
     * progress bar and AI buttons the same way as triggerSmartAction.
     */
    private fun triggerImageGeneration(container: View, prompt: String) {
        val progress = container.findViewById<ProgressBar>(R.id.toolbarProgress)
        val buttons = container.findViewById<LinearLayout>(R.id.aiButtonsContainer)
        
        progress?.visibility = View.VISIBLE
        buttons?.visibility = View.GONE
        showToolbarMessage(container, "Generating art...", 3000)
        
        CoroutineScope(Dispatchers.Main).launch {
            val result: Result<com.lantator.typepilot.api.models.ImageGenerationResponse> = com.lantator.typepilot.auth.AiService.generateImage(context, prompt = prompt, size = "256x256")
            
            progress?.visibility = View.GONE
            buttons?.visibility = View.VISIBLE
            
            result.onSuccess { response ->
                if (response.success && response.data != null) {
                    showToolbarMessage(container, "Image generated")
                } else {
                    showToolbarMessage(container, "Failed: ${response.error}")
                }
            }.onFailure {
                showToolbarMessage(container, "Error: ${it.message}")
            }
        }
    }

    /**
     * Types the message word by word. For example, "Error: timeout occurred" shows "Error:" at
     * once, adds "timeout" at 250 ms and "occurred" at 350 ms, holds for duration, then resets to
     * AI Assistant. Runs of spaces collapse to one, and a container without the status view shows
     * nothing.
     */
    fun showToolbarMessage(container: View, message: String, duration: Long = 2000) {
        val statusMessage = container.findViewById<TextView>(R.id.tvStatusMessage) ?: return
        
        CoroutineScope(Dispatchers.Main).launch {
            // First word shown immediately
            val words = message.split(" ").filter { it.isNotEmpty() }
            statusMessage.text = words.firstOrNull() ?: ""
            
            // A one-word message skips the typing delays and goes straight to the hold.
            if (words.size > 1) {
                kotlinx.coroutines.delay(150) // "Type" the first word
                
                var fullText = statusMessage.text.toString()
                for (i in 1 until words.size) {
                    kotlinx.coroutines.delay(100)
                    fullText = "$fullText ${words[i]}"
                    statusMessage.text = fullText
                }
            }
            
            kotlinx.coroutines.delay(duration)
            statusMessage.text = "AI Assistant"
        }
    }

    /**
     * Asks callAi for several rewrites and offers up to three of them in the suggestion slots. An
     * empty or missing options list only restores the buttons.
     */
    private fun triggerMultiOptionAction(container: View, text: String) {
        val progress = container.findViewById<ProgressBar>(R.id.toolbarProgress)
        val buttons = container.findViewById<LinearLayout>(R.id.aiButtonsContainer)
        
        progress?.visibility = View.VISIBLE
        buttons?.visibility = View.GONE
        
        CoroutineScope(Dispatchers.Main).launch {
            val result = AiAssistantManager.callAi(
                text = text,
                action = "multi_option"
            )
            
            progress?.visibility = View.GONE
            buttons?.visibility = View.VISIBLE
            
            result.onSuccess { response ->
                response.options?.let { options ->
                    if (options.isNotEmpty()) {
                        showSuggestions(container, options)
                    }
                }
            }.onFailure {
                showToolbarMessage(container, "Error: ${it.message}")
            }
        }
    }

    /**
     * Fills the first three slots with options and hides the paste and reply buttons. Choosing one
     * replaces the whole input text unless it already matches, then clears the strip. With two
     * options, the third slot stays hidden.
     */
    fun showSuggestions(container: View, options: List<String>) {
        val buttons = listOf<Button?>(
            container.findViewById(R.id.btnSuggestionWord1),
            container.findViewById(R.id.btnSuggestionWord2),
            container.findViewById(R.id.btnSuggestionWord3)
        )
        
        // Hide all first
        buttons.forEach { it?.visibility = View.GONE }
        
        val btnStreamAction = container.findViewById<Button>(R.id.btnSmartPaste)
        val btnReply = container.findViewById<Button>(R.id.btnSmartReply)
        btnStreamAction?.visibility = View.GONE
        btnReply?.visibility = View.GONE
        
        // Only show the first 3 options
        options.take(3).forEachIndexed { index, text ->
            val btn = buttons[index]
            btn?.visibility = View.VISIBLE
            btn?.text = text
            btn?.setOnClickListener {
                performHapticFeedback(btn)
                if (text != logicProcessor.getCurrentInputText()) {
                    logicProcessor.replaceCurrentText(text)
                }
                clearSuggestions()
            }
        }
    }

    /**
     * The flag is set before updateSuggestionUI, so that call hides each word slot and the paste
     * and reply buttons take the strip.
     */
    fun showClipboardSuggestion(container: View, text: String) {
        isShowingClipboardAction = true
        updateSuggestionUI(emptyList(), null)
        val btnStreamAction = container.findViewById<Button>(R.id.btnSmartPaste)
        val btnReply = container.findViewById<Button>(R.id.btnSmartReply)

        // 1. Standard Paste Button
        btnStreamAction?.apply {
            visibility = View.VISIBLE
            isEnabled = true

            // Format: "Paste: [Snippet]"
            val prefix = "📋 Paste: "
            // Newlines become spaces before measuring. prefix.length counts UTF-16 units, which
            // leaves 20 here. A 25-character clip shows its first 17 characters plus "...", while
            // a clip of 20 or fewer is shown whole.
            val cleanText = text.replace("\n", " ").trim()
            val maxTotalLength = 30
            val availableSpace = maxTotalLength - prefix.length

            val displayText = if (cleanText.length > availableSpace) {
                "${cleanText.substring(0, availableSpace - 3)}..."
            } else {
                cleanText
            }

            this.text = "$prefix$displayText"

            setOnClickListener {
                performHapticFeedback(it)
                // Pasting commits the full original text, not the shortened label.
                logicProcessor.commitText(text)
                clearSuggestions()
            }
        }

        // 2. Smart Reply Button
        btnReply?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                performHapticFeedback(it)
                // The reply button streams a reply using the clipboard text as context.
                triggerSmartReplyStream(container, text)
            }
        }
    }

    /**
     * Swaps the toolbar icon row and the translation input row; when both views exist, exactly one
     * is visible after each call.
     */
    private fun toggleTranslationInput(container: View, show: Boolean) {
        val toolbarIcons = container.findViewById<View>(R.id.toolbarIcons)
        val toolbarInput = container.findViewById<View>(R.id.toolbarInput)
        if (show) {
            toolbarIcons?.visibility = View.GONE
            toolbarInput?.visibility = View.VISIBLE
        } else {
            toolbarInput?.visibility = View.GONE
            toolbarIcons?.visibility = View.VISIBLE
        }
    }

    /**
     * Like switchToAlpha, but forces ONE_UPPER instead of asking auto-caps, and returns the new
     * view. It leaves isEmojiSearchMode alone, which lets emoji search type on the letter keys.
     * With no mainContainer it returns a detached view and leaves mode and shift unchanged.
     */
    fun switchToAlphabetic(): View {
        val newView = LayoutInflater.from(context).inflate(R.layout.keyboard_view, null)
        mainContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE
            currentKeyboardView?.let { oldView ->
                val index = container.indexOfChild(oldView)
                if (index >= 0) {
                    container.removeViewAt(index)
                    container.addView(newView, index)
                } else {
                    container.addView(newView)
                }
            } ?: container.addView(newView)
            
            currentKeyboardView = newView
            currentMode = KeyboardMode.ALPHA
            shiftState = ShiftState.ONE_UPPER
            
            attachListeners(newView)
            enableTouchTargetExpansion(newView)
            updateKeyCase(newView)
            updateShiftIcon(newView)
            applyKeyboardScale(newView)
            updateEnterButton(lastEditorInfo)
        }
        return newView
    }

    /**
     * Runs each time quick settings open, because each opening inflates a fresh panel view.
     */
    private fun setupQuickSettingsListeners(view: View) {
        // Add-language button
        val addLanguageButton = view.findViewById<android.widget.Button>(R.id.btnAddLanguage)
        
        // Navigate to Settings
        addLanguageButton?.setOnClickListener {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            val intent = android.content.Intent(context, SettingsActivity::class.java).apply {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)

        val selectLanguageButton = view.findViewById<android.widget.Button>(R.id.btnSelectLanguage)

        // Build language list: user's selected languages first, then the rest of the supported list
        val myLangs = prefs.getStringSet("custom_languages", emptySet())?.toList() ?: emptyList()
        // Saved languages come first, in the set's own iteration order, then the fixed list minus
        // those, so no name appears twice. With Tamil saved, the list reads Tamil, English, Hindi
        // and so on, with no second Tamil.
        val allAvailable = listOf(
            "English", "Hindi", "German", "Spanish", "French", "Portuguese", "Italian", "Russian",
            "Japanese", "Korean", "Chinese", "Arabic", "Bengali", "Tamil", "Telugu",
            "Marathi", "Gujarati", "Kannada", "Malayalam", "Punjabi", "Urdu"
        ).filter { it !in myLangs }
        
        val availableLangs = (myLangs + allAvailable).toTypedArray()
        
        // The button starts with the saved translation default, or English if none is saved.
        val selected = prefs.getString("default_translate_language", "English") ?: "English"

        selectLanguageButton?.text = selected

        selectLanguageButton?.setOnClickListener {
            val dialogView = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_language_select, null)
            // 600 px tall and as wide as the button; focusable, so a touch outside dismisses it.
            val popupWindow = PopupWindow(
                dialogView,
                it.width,
                600,
                true
            )
            
            val listView = dialogView.findViewById<android.widget.ListView>(android.R.id.list)
            val adapter = android.widget.ArrayAdapter(context, R.layout.spinner_dropdown_item_white, availableLangs)
            listView.setAdapter(adapter)
            
            listView.setOnItemClickListener { _, _, position, _ ->
                val lang = availableLangs[position]
                selectLanguageButton.text = lang
                setDefaultLanguage(lang, view)
                popupWindow.dismiss()
            }
            
            // A drop-down normally sits below its anchor; shifting it up by the button's height
            // plus the popup's 600 px puts it directly above the button.
            popupWindow.showAsDropDown(it, 0, -it.height - 600)
        }

        // Sound Toggle
        val soundSwitch = view.findViewById<android.widget.Switch>(R.id.switchQuickSound)
        // Sound defaults to on and haptics to off. Each switch updates its engine immediately and
        // saves the choice.
        soundSwitch?.isChecked = prefs.getBoolean("sound_enabled", true)
        soundSwitch?.setOnCheckedChangeListener { _, isChecked ->
            SoundEngine.setEnabled(isChecked)
            prefs.edit().putBoolean("sound_enabled", isChecked).apply()
        }

        // Haptics Toggle
        val hapticsSwitch = view.findViewById<android.widget.Switch>(R.id.switchQuickHaptics)
        hapticsSwitch?.isChecked = prefs.getBoolean("haptics_enabled", false)
        hapticsSwitch?.setOnCheckedChangeListener { _, isChecked ->
            HapticEngine.isKeyboardHapticsEnabled = isChecked
            prefs.edit().putBoolean("haptics_enabled", isChecked).apply()
        }

        // Usage & Credits Section (Manual Load)
        val btnReload = view.findViewById<TextView>(R.id.btnReloadCredits)
        val spinner = view.findViewById<ProgressBar>(R.id.creditsLoading)
        val quickText = view.findViewById<TextView>(R.id.tvQuickCredits)
        val advancedText = view.findViewById<TextView>(R.id.tvAdvancedCredits)

        // Shows a spinner, then blocks on a background thread for two canPerform calls, quick then
        // advanced, and posts the results to the main thread. An exception shows Error in both
        // fields.
        btnReload?.setOnClickListener {
            spinner?.visibility = View.VISIBLE
            btnReload.visibility = View.INVISIBLE
            quickText?.text = "..."
            advancedText?.text = "..."

            val handler = Handler(Looper.getMainLooper())
            Thread {
                try {
                    val (quick, advanced) = runBlocking {
                        Pair(
                            HandshakeManager.canPerform("quick"),
                            HandshakeManager.canPerform("advanced")
                        )
                    }
                    handler.post {
                        // For example, usage 3 of 20 shows 3/20, a limit of -1 shows ∞, and a null
                        // response or usage shows -- / --.
                        fun format(res: CanPerformResponse?): String {
                            val u = res?.usage ?: return "-- / --"
                            return if (u.limit == -1) "∞" else "${u.current}/${u.limit}"
                        }

                        quickText?.text = format(quick)
                        // Advanced credits: usage if known, lock if authentication is required
                        if (advanced?.usage != null) {
                            advancedText?.text = format(advanced)
                        } else if (advanced?.requiresAuth == true) {
                            advancedText?.text = "🔒"
                        } else {
                            advancedText?.text = "-- / --"
                        }

                        spinner?.visibility = View.GONE
                        btnReload.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    handler.post {
                        quickText?.text = "Error"
                        advancedText?.text = "Error"
                        spinner?.visibility = View.GONE
                        btnReload.visibility = View.VISIBLE
                    }
                }
            }.start()
        }

        // Auto-load on start
        btnReload?.performClick()

        // Resize button
        setupResizeButton(view)

    }

    /**
     * The label shows the stored scale. The button opens the resize overlay only when the context
     * is a TypePilotService; otherwise the click just gives feedback.
     */
    private fun setupResizeButton(view: View) {
        val resizeButton = view.findViewById<Button>(R.id.btnResizeKeyboard)
        val heightLabel = view.findViewById<TextView>(R.id.tvCurrentHeight)

        android.util.Log.d("ResizeButton", "Setting up resize button - btnResize: $resizeButton, tvCurrentHeight: $heightLabel")

        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        val savedScale = prefs.getFloat("keyboard_height_scale", 1.0f)

        heightLabel?.text = getHeightLabel(savedScale)

        resizeButton?.setOnClickListener {
            android.util.Log.d("ResizeButton", "Resize button clicked!")
            performHapticFeedback(view)
            // Launch resize overlay through service
            (context as? TypePilotService)?.showResizeOverlay()
        }

        android.util.Log.d("ResizeButton", "Resize button setup complete")
    }

    /**
     * Truncates: 1.25 gives 125% and 1.159 gives 115%.
     */
    private fun getHeightLabel(scale: Float): String {
        return "${(scale * 100).toInt()}%"
    }

    /**
     * Feedback uses the panel root, which getKeyTypeFromView maps to LETTER unless that root is a
     * Button.
     */
    private fun setDefaultLanguage(lang: String, view: View) {
        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("default_translate_language", lang).apply()
        performHapticFeedback(view)
    }

    /**
     * Stops a backspace repeat that is still pending and forgets the debounce stamps.
     */
    fun cleanup() {
        deleteHandler.removeCallbacks(deleteRunnable)
        lastKeyPressTime.clear()
    }

    /**
     * The EditorInfo is stored before any early return, so later layout swaps can re-apply it even
     * if no enter key exists now. GO and SEND show the send icon, SEARCH the search icon and DONE
     * a check. Anything else, or the no-enter-action flag, shows the return icon.
     */
    fun updateEnterButton(editorInfo: android.view.inputmethod.EditorInfo?) {
        lastEditorInfo = editorInfo // Save for later

        val view = currentKeyboardView ?: return
        val enterButton = view.findViewById<ImageButton>(R.id.key_enter)
        
        if (enterButton != null) {
            if (editorInfo == null) {
                enterButton.setImageResource(R.drawable.ic_return)
                return
            }
            
            val options = editorInfo.imeOptions
            // IME_MASK_ACTION strips flag bits, so IME_ACTION_SEARCH combined with
            // IME_FLAG_NO_EXTRACT_UI still reads as SEARCH.
            val action = options and android.view.inputmethod.EditorInfo.IME_MASK_ACTION
            val isNoEnter = (options and android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
            
            if (isNoEnter) {
                enterButton.setImageResource(R.drawable.ic_return)
                return
            }
            
            when (action) {
                android.view.inputmethod.EditorInfo.IME_ACTION_GO -> enterButton.setImageResource(R.drawable.ic_send) 
                android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH -> enterButton.setImageResource(R.drawable.ic_search)
                android.view.inputmethod.EditorInfo.IME_ACTION_SEND -> enterButton.setImageResource(R.drawable.ic_send)
                android.view.inputmethod.EditorInfo.IME_ACTION_DONE -> enterButton.setImageResource(R.drawable.ic_check)
                android.view.inputmethod.EditorInfo.IME_ACTION_NEXT -> enterButton.setImageResource(R.drawable.ic_return)
                android.view.inputmethod.EditorInfo.IME_ACTION_PREVIOUS -> enterButton.setImageResource(R.drawable.ic_return)
                else -> enterButton.setImageResource(R.drawable.ic_return)
            }
        }
    }

    /**
     * Portrait height is 240 dp times scale: density 2.75 and scale 1.2 give 792 px. Landscape
     * uses 55% of the screen height in pixels times scale: 1080 px and scale 1.0 give 594 px. A
     * view without layout params is left unchanged, and the swap methods call this after addView,
     * once params exist.
     */
    fun applyKeyboardScale(view: View, scaleFactor: Float? = null) {
        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        val scale = scaleFactor ?: prefs.getFloat("keyboard_height_scale", 1.0f)
        
        // Reused in landscape to hold a pixel height, so the product below is in pixels in both
        // orientations.
        var density = context.resources.displayMetrics.density
        val isLandscape = context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        
        // Portrait: 240dp; landscape: 55% of the screen height in pixels
        val factor = if (isLandscape) {
            density = context.resources.displayMetrics.heightPixels.toFloat()
            0.55f
        } else {
            240f // Standard portrait height
        }
        
        // Convert to pixels and apply scale
        val targetHeightPx = (density * factor * scale).toInt()
        
        val lp = view.layoutParams
        if (lp != null) {
            lp.height = targetHeightPx
            view.layoutParams = lp
            view.requestLayout()
            android.util.Log.d("KeyboardLayout", "Applied height: ${targetHeightPx}px (scale=$scale, landscape=$isLandscape)")
        }
    }

    /**
     * Without mainContainer nothing changes, not even the flag. After hiding paste and reply it
     * redraws with no suggestions, but outside search mode slot 1 still shows a non-blank current
     * word.
     */
    fun clearSuggestions() {
        val container = mainContainer ?: return
        isShowingClipboardAction = false
        
        val btnStreamAction = container.findViewById<Button>(R.id.btnSmartPaste)
        btnStreamAction?.visibility = View.GONE
        
        val btnSmartReply = container.findViewById<Button>(R.id.btnSmartReply)
        btnSmartReply?.visibility = View.GONE
        
        updateSuggestionUI(emptyList(), null)
    }

    // --- Emoji Search Helper ---
    private fun getEmojiSearchResults(query: String): List<String> {
        // A key matches if it contains the query or the query contains it: "ca" matches cat, car
        // and scared, and "snow" matches no. Results follow the map's order and stop at eight, so
        // the first matching key usually fills them all.
        val q = query.lowercase().trim()
        if (q.isEmpty()) return emptyList()

        val emojiMap = mapOf(
            "happy" to listOf("😊", "😄", "😁", "😃", "👦", "🎉", "😀", "🤩"),
            "sad" to listOf("😢", "😭", "😞", "😔", "💔", "🥺", "😿", "😓"),
            "laugh" to listOf("😂", "🤣", "😹", "😅", "😆", "🙈"),
            "love" to listOf("❤️", "😍", "😘", "🥰", "💕", "🤍", "💖", "💗"),
            "fire" to listOf("🔥", "💥", "🚒", "🌋", "⚡", "🕯️", "♨️", "🎆"),
            "cool" to listOf("😎", "🧊", "🥶", "❄️", "🆒", "🌊", "🏔️", "💎"),
            "ok" to listOf("👍", "👌", "✅", "🆗", "🤙", "💯", "☑️", "🙌"),
            "no" to listOf("👎", "❌", "🚫", "🙅‍♂️", "🙅", "⛔", "🚷", "🛑"),
            "animal" to listOf("🐶", "🐱", "🦊", "🦁", "🐵", "🦓", "🦄", "🐻"),
            "cat" to listOf("🐱", "🐈", "🙀", "😻", "🐯", "🐈‍⬛", "🦁", "😸"),
            "dog" to listOf("🐶", "🐕", "🦮", "🐩", "🐺", "🦴", "🐾", "🐕‍🦺"),
            "food" to listOf("🍔", "🍕", "🍟", "🌮", "🍎", "🧁", "🍩", "🍗"),
            "drink" to listOf("🍺", "🥂", "☕", "🍷", "🥤", "🧋", "🍹", "🫖"),
            "music" to listOf("🎵", "🎶", "🎧", "🎸", "🎹", "🎺", "🥁", "🎼"),
            "game" to listOf("🎮", "🎲", "👾", "🏆", "🕹️", "🎯", "🃏", "🎰"),
            "sport" to listOf("⚽", "🏀", "🏈", "🎾", "🥊", "🏋️‍♂️", "🏊", "🚴"),
            "money" to listOf("💰", "💸", "💵", "🤑", "🪙", "💳", "🏦", "📈"),
            "time" to listOf("⏰", "⏳", "⌚", "⏲️", "📅", "🕐", "🗓️", "⌛"),
            "car" to listOf("🚗", "🏎️", "🚕", "🚓", "🚙", "🚛", "🚌", "🏍️"),
            "star" to listOf("⭐", "🌟", "✨", "💫", "🌠", "🔆", "🌃", "🎇"),
            "heart" to listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "🤎", "🖤"),
            "think" to listOf("🤔", "💭", "🧠", "💡", "📝", "🔍", "🧐", "💬"),
            "party" to listOf("🎉", "🎊", "🥳", "🎈", "🎁", "🍾", "🎂", "🎆"),
            "weather" to listOf("☀️", "🌧️", "❄️", "🌈", "⛈️", "🌪️", "🌊", "🌤️"),
            "travel" to listOf("✈️", "🚀", "🏖️", "🗺️", "🧳", "🏔️", "⛵", "🚂"),
            "work" to listOf("💼", "📊", "💻", "📧", "🖨️", "📁", "🗂️", "📌"),
            "sleep" to listOf("😴", "💤", "🌙", "🛌", "🌛", "🌜", "😪", "🛏️"),
            "sick" to listOf("🤒", "😷", "🤧", "🤮", "💊", "🏥", "🩺", "🩹"),
            "strong" to listOf("💪", "🦾", "🏋️", "⚡", "🔥", "🗡️", "🏅", "🦸"),
            "scared" to listOf("😱", "😨", "😰", "🙈", "👻", "🎃", "🫣", "😬"),
            "flower" to listOf("🌸", "🌺", "🌻", "🌹", "💐", "🪷", "🌼", "🍀"),
            "angry" to listOf("😠", "🤬", "💢", "😤", "😡", "👿", "🗯️", "😾"),
            "wave" to listOf("👋", "🌊", "🏄", "🤚", "🖐️", "🙋", "🫱", "🫳"),
            "sun" to listOf("☀️", "🌞", "🌤️", "😎", "🌻", "🔆", "🏜️", "🧴"),
            "moon" to listOf("🌙", "🌛", "🌜", "🌚", "🌕", "🌑", "🌟", "🪐"),
            "cry" to listOf("😢", "😭", "😿", "😥", "🥲", "💧", "😓", "🤧")
        )

        // An insertion-ordered set, so an emoji shared by two matching keys appears once, at its
        // first position.
        val results = mutableSetOf<String>()
        
        // 1. Matches starting with query or containing it
        for ((key, values) in emojiMap) {
            if (key.startsWith(q) || key.contains(q) || q.contains(key)) {
                results.addAll(values)
            }
        }

        return results.distinct().take(8)
    }

    /**
     * Swaps the standard toolbar for the search header while searching, and binds the close button
     * to leave search mode.
     */
    private fun updateSearchHeaderUI() {
        val container = mainContainer ?: return
        val standardToolbar = container.findViewById<View>(R.id.keyboard_toolbar)
        val searchHeader = container.findViewById<View>(R.id.keyboard_emoji_search_header)
        val closeBtn = container.findViewById<View>(R.id.btn_emoji_search_close)

        if (isEmojiSearchMode) {
            standardToolbar?.visibility = View.GONE
            searchHeader?.visibility = View.VISIBLE
            closeBtn?.setOnClickListener {
                resetEmojiSearchState()
            }
        } else {
            standardToolbar?.visibility = View.VISIBLE
            searchHeader?.visibility = View.GONE
        }
    }

    /**
     * The flag is set before switching to letters, so later key presses go to the query;
     * switchToAlphabetic leaves the flag alone. The header and placeholder words then appear.
     */
    private fun startEmojiSearchMode() {
        isEmojiSearchMode = true
        currentEmojiSearchQuery = ""
        switchToAlphabetic() // Go back to alphabetic for searching
        updateSearchHeaderUI()
        updateSuggestionUI(listOf("Search", "for", "emojis"), null)
    }

    /**
     * Does nothing outside search mode, so mode keys can call it without checking.
     */
    fun resetEmojiSearchState() {
        if (isEmojiSearchMode) {
            isEmojiSearchMode = false
            currentEmojiSearchQuery = ""
            updateSearchHeaderUI()
            clearSuggestions()
        }
    }

    /**
     * Outside search mode, the engine gets the current and previous word, and its answer reaches
     * the strip through the init callback. In search mode, results are computed here: a blank
     * query, for example only spaces, shows the placeholder words, and a query with no match shows
     * a no-result message.
     */
    fun requestSuggestions() {
        // Reset clipboard action state if user starts typing
        if (isShowingClipboardAction) {
            // Typing ends a pending paste or reply offer, so its buttons are hidden and the word
            // slots can return.
            isShowingClipboardAction = false
            mainContainer?.findViewById<Button>(R.id.btnSmartPaste)?.visibility = View.GONE
            mainContainer?.findViewById<Button>(R.id.btnSmartReply)?.visibility = View.GONE
        }

        if (isEmojiSearchMode) {
            // Update Search Display
            mainContainer?.findViewById<TextView>(R.id.tv_emoji_search_input)?.let {
                it.text = if (currentEmojiSearchQuery.isEmpty()) "" else currentEmojiSearchQuery
            }
            
            if (currentEmojiSearchQuery.isBlank()) {
                updateSuggestionUI(listOf("Search", "for", "emojis"), null)
            } else {
                val results = getEmojiSearchResults(currentEmojiSearchQuery)
                if (results.isNotEmpty()) {
                    updateSuggestionUI(results, null)
                } else {
                    updateSuggestionUI(listOf("No", "emoji", "found"), null)
                }
            }
            return
        }
        val word = logicProcessor.getCurrentWord()
        val previous = logicProcessor.getPreviousWord()
        
        suggestionEngine?.getSuggestions(word, previous)
    }

    /**
     * Picks one of three arrangements for the strip: everything hidden while a paste or reply
     * offer is up, up to eight tappable emoji during search, or three word slots otherwise.
     */
    private fun updateSuggestionUI(suggestions: List<String>, smartEmoji: String?) {
        val container = mainContainer ?: return
        val sug1 = container.findViewById<Button>(R.id.btnSuggestionWord1)
        val sug2 = container.findViewById<Button>(R.id.btnSuggestionWord2)
        val sug3 = container.findViewById<Button>(R.id.btnSuggestionWord3)
        val sug4 = container.findViewById<Button>(R.id.btnSuggestionWord4)
        val sug5 = container.findViewById<Button>(R.id.btnSuggestionWord5)
        val sug6 = container.findViewById<Button>(R.id.btnSuggestionWord6)
        val sug7 = container.findViewById<Button>(R.id.btnSuggestionWord7)
        val sug8 = container.findViewById<Button>(R.id.btnSuggestionWord8)
        
        val sep1 = container.findViewById<View>(R.id.separator1)
        val sep2 = container.findViewById<View>(R.id.separator2)
        val sep3 = container.findViewById<View>(R.id.separator3)
        val sep4 = container.findViewById<View>(R.id.separator4)
        val sep5 = container.findViewById<View>(R.id.separator5)
        val sep6 = container.findViewById<View>(R.id.separator6)
        val sep7 = container.findViewById<View>(R.id.separator7)

        // The passed suggestions are ignored here, so nothing competes with the paste and reply
        // buttons.
        if (isShowingClipboardAction) {
            listOf(sug1, sug2, sug3, sug4, sug5, sug6, sug7, sug8).forEach { it?.visibility = View.GONE }
            listOf(sep1, sep2, sep3, sep4, sep5, sep6, sep7).forEach { it?.visibility = View.GONE }
        } else if (isEmojiSearchMode) {
            listOf(sug1, sug2, sug3, sug4, sug5, sug6, sug7, sug8).forEach { it?.visibility = View.GONE }
            listOf(sep1, sep2, sep3, sep4, sep5, sep6, sep7).forEach { it?.visibility = View.GONE }

            // Results fill the slots in order; a ninth or later result is dropped by take(8).
            suggestions.take(8).forEachIndexed { index, text ->
                val btn = when(index) {
                    0 -> sug1; 1 -> sug2; 2 -> sug3; 3 -> sug4;
                    4 -> sug5; 5 -> sug6; 6 -> sug7; 7 -> sug8;
                    else -> null
                }
                if (btn != null) {
                    btn.apply {
                        this.text = text
                        visibility = View.VISIBLE
                        // Tapping a result types it and leaves search mode directly, without
                        // resetEmojiSearchState, then clears the strip.
                        setOnClickListener {
                            performHapticFeedback(it)
                            logicProcessor.onKey(text)
                            isEmojiSearchMode = false
                            currentEmojiSearchQuery = ""
                            updateSearchHeaderUI()
                            clearSuggestions()
                        }
                    }
                    // Show the separator before each visible result
                    val sepIndex = index - 1
                    // Separator k sits before slot k+1, so three results show slots 1 to 3 with
                    // separators 1 and 2.
                    if (sepIndex >= 0) {
                        val sep = listOf(sep1, sep2, sep3, sep4, sep5, sep6, sep7).getOrNull(sepIndex)
                        sep?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // 1. Reset visibility for the extra buttons (4-8) and their separators
            listOf(sug4, sug5, sug6, sug7, sug8).forEach { it?.visibility = View.GONE }
            listOf(sep3, sep4, sep5, sep6, sep7).forEach { it?.visibility = View.GONE }

            // Strictly limit to first 3 suggestions + emoji if available
            val mainSuggestions = suggestions.take(3)
            val currentWord = logicProcessor.getCurrentWord()
            val isEmptyWord = currentWord.isBlank()

            var sug1Visible = false
            var sug2Visible = false
            var sug3Visible = false

            // Slot 1: emoji, the typed word, or the first suggestion
            if (smartEmoji != null && !isEmptyWord) {
                // The emoji appears only while a word is being typed, and tapping it replaces that
                // word.
                sug1?.apply {
                    text = smartEmoji
                    visibility = View.VISIBLE
                    setOnClickListener {
                        logicProcessor.replaceCurrentWord(smartEmoji)
                        clearSuggestions()
                    }
                }
                sug1Visible = true
            } else if (!isEmptyWord) {
                // Show the word typed by the user; clicking it just commits it with a space
                sug1?.apply {
                    text = currentWord
                    visibility = View.VISIBLE
                    setOnClickListener {
                        logicProcessor.onKey(" ")
                        clearSuggestions()
                    }
                }
                sug1Visible = true
            } else {
                // Word is blank: show the first suggestion if there is one
                if (mainSuggestions.isNotEmpty()) {
                    sug1?.apply {
                        text = mainSuggestions[0]
                        visibility = View.VISIBLE
                        setOnClickListener {
                            logicProcessor.replaceCurrentWord(mainSuggestions[0])
                            clearSuggestions()
                        }
                    }
                    sug1Visible = true
                } else {
                    sug1?.visibility = View.GONE
                    sug1Visible = false
                }
            }

            // Slot 2 Logic
            // If Sug1 is user word, Sug2 is pos 0 suggestion.
            // If Sug1 is suggestion (empty word case), Sug2 is pos 1 suggestion.
            val sug2Index = if (isEmptyWord) 1 else 0
            
            // For example, word helo with suggestions hello, help, hero gives slot 1 helo, slot 2
            // hello and slot 3 help, and hero is dropped. A blank word with suggestions the, I, a
            // shows the, I, a.
            if (mainSuggestions.size > sug2Index) {
                sug2?.apply {
                    text = mainSuggestions[sug2Index]
                    visibility = View.VISIBLE
                    setOnClickListener {
                        logicProcessor.replaceCurrentWord(mainSuggestions[sug2Index])
                        clearSuggestions()
                    }
                }
                sug2Visible = true
            } else {
                sug2?.visibility = View.GONE
                sug2Visible = false
            }

            val sug3Index = if (isEmptyWord) 2 else 1
            if (mainSuggestions.size > sug3Index) {
                sug3?.apply {
                    text = mainSuggestions[sug3Index]
                    visibility = View.VISIBLE
                    setOnClickListener {
                        logicProcessor.replaceCurrentWord(mainSuggestions[sug3Index])
                        clearSuggestions()
                    }
                }
                sug3Visible = true
            } else {
                sug3?.visibility = View.GONE
                sug3Visible = false
            }

            // Separators logic based on visible buttons
            // (Visible if both neighbors are visible)
            sep1?.visibility = if (sug1Visible && sug2Visible) View.VISIBLE else View.GONE
            // If slots 1 and 2 are visible but slot 3 is hidden, only the first separator shows.
            sep2?.visibility = if (sug2Visible && sug3Visible) View.VISIBLE else View.GONE
        }
    }
}
