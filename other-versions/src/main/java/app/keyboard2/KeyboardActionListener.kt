/*
 * Handles toolbar clicks of the keyboard service, picking one of nine actions by the index fixed
 * at construction, all reading and changing state kept on the shared service. Undo and redo swap
 * the text before the cursor between the service's last original and last suggestion. Fix, enhance
 * and smart requests go through one service call with different settings, while translate checks
 * network and text and then launches a coroutine task. The last branch uses the service's
 * processing flag to toggle between the letter keyboard and a quick settings panel whose controls
 * it wires up.
 */
package app.keyboard2

import android.content.Context
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.lantator.typepilot.R
import com.lantator.typepilot.TypePilotService
import kotlinx.coroutines.launch

/**
 * Handles toolbar button clicks; the action is chosen by [actionIndex].
 */
class KeyboardActionListener(val service: TypePilotService, val actionIndex: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (actionIndex) {
            0 -> { // Redo

                // Redo assumes the text before the cursor is lastOriginal, so with original "teh"
                // and suggestion "the" it deletes 3 characters and commits "the".
                if (service.lastSuggestion != null && service.lastOriginal != null) {
                    // Without an input connection the click does nothing, not even the haptic tap.
                    val ic = service.currentInputConnection ?: return
                    ic.deleteSurroundingText(service.lastOriginal!!.length, 0)
                    ic.commitText(service.lastSuggestion, 1)
                    service.toolbarIcons?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    service.redoButton?.visibility = View.GONE
                    // Any pending hide is removed before a new one is posted, so an earlier timer
                    // cannot hide the undo button early.
                    service.mainHandler.removeCallbacks(service.hideStatusRunnable)
                    service.undoButton?.visibility = View.VISIBLE
                    // Starting at alpha 0 and animating to 1 over 300 ms fades the undo button in.
                    service.undoButton?.alpha = 0f
                    service.undoButton?.animate()?.alpha(1f)?.setDuration(300)?.start()
                    service.mainHandler.postDelayed(service.hideStatusRunnable, service.autoHideDelayMillis)
                }
            }

            1 -> {  // Undo

                if (service.lastSuggestion != null && service.lastOriginal != null) {
                    val ic = service.currentInputConnection ?: return
                    // After previous replacement, the current text before cursor is lastSuggestion.
                    // To return to original, delete length of lastSuggestion and insert lastOriginal.
                    ic.deleteSurroundingText(service.lastSuggestion!!.length, 0)
                    // With suggestion "the" and original "teh", 3 characters are deleted and "teh"
                    // is committed.
                    ic.commitText(service.lastOriginal, 1)
                    service.toolbarIcons?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    // Hide redo.
                    service.redoButton?.visibility = View.GONE
                    service.showUndoRedo()
                }

            }

            // Fix, enhance and smart differ only in the strings, the boolean and the button id
            // they pass.
            2 -> {
                service.writeOrFixTextService("quick_action", "balanced", "clear", false, R.id.btnFix)


            }

            3 -> {
                service.writeOrFixTextService("quick_action", "professional", "polished", false, R.id.btnEnhance)
            }

            4 -> {

                // The language falls back to "English" both when the key is absent and when the
                // stored value is null.
                val targetLanguage = service.getSharedPreferences("keyboard_prefs", android.content.Context.MODE_PRIVATE)
                    .getString("default_translate_language", "English") ?: "English"
                val ic = service.currentInputConnection ?: return
                service.promptFeedbackIfDue()
                service.toolbarIcons?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // The network check runs before any text is read, so offline taps only report the
                // error, vibrate and collapse an expanded toolbar.
                if (service.hasNetwork().not()) {
                    service.showStatus(duration = 2000, isError = true,service.getString(R.string.error_no_internet))
                    service.vibrateError()
                    if (service.toolbarExpanded) service.toggleToolbar()
                    return
                }
                // Prefer selected text; fallback to text before cursor
                var selectedText = ic.getSelectedText(0)?.toString()
                // The selection flag is taken before the fallback, so it stays false when the text
                // comes from up to 500 characters before the cursor.
                var isSelectionMode =  !selectedText.isNullOrEmpty()
                if (selectedText.isNullOrEmpty()) selectedText = ic.getTextBeforeCursor(500, 0)?.toString() ?: ""
                // Empty text after both sources reports an error and sends no request.
                if (selectedText.isEmpty()) {
                    service.showStatus(duration = 2000, isError = true,service.getString(R.string.error_type_something))
                    if (service.toolbarExpanded) service.toggleToolbar()
                    return
                }
                // The loading state is set before the task is launched; the task gets the input
                // connection and the selection flag along with the text.
                service.setLoadingState(true, R.id.btnTranslate)
                service.scope.launch(block = TranslateTask(selectedText, targetLanguage, service, isSelectionMode, ic))

            }

            5 -> {

                service.writeOrFixTextService("advanced_request", "creative", "detailed", true, R.id.btnSmart)

            }

            6 -> {
                service.toolbarIcons?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

                service.showStatus(duration = 2000, isError = false,"Coming soon!!")
                if (service.toolbarExpanded) service.toggleToolbar()
            }

            7 -> {
                service.toggleToolbar()
            }

            else -> { // Settings button
                // Toggle between keyboard and settings view
                if (service.processing) {
                    // Show keyboard again
                    service.layoutManager.inflateLetterKeyboard()
                    service.processing = false
                } else {
                    // Show settings view
                    val layoutManager = service.layoutManager
                    val context = layoutManager.context
                    val inflater = LayoutInflater.from(context)
                    val settingsView = inflater.inflate(R.layout.keyboard_quick_settings, null)

                    val container = layoutManager.keyboardContainer
                    if (container != null) {
                        val clipboardHistoryView = container.findViewById<View>(R.id.clipboardHistoryContainer)
                        if (clipboardHistoryView != null) clipboardHistoryView.visibility = View.GONE

                        val oldChild = layoutManager.currentKeyboardView
                        // Putting the panel at the old view's index keeps its place among
                        // siblings; when no old view is a child of the container, it is appended
                        // at the end.
                        val oldIndex = if (oldChild != null) container.indexOfChild(oldChild) else -1
                        if (oldChild != null && oldIndex >= 0) {
                            container.removeViewAt(oldIndex)
                            container.addView(settingsView, oldIndex)
                        } else {
                            container.addView(settingsView)
                        }

                        // Recording the panel as the current keyboard view lets the next swap
                        // replace the panel rather than a stale view.
                        layoutManager.currentKeyboardView = settingsView

                        val prefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)

                        val btnAdd = settingsView.findViewById<Button>(R.id.btnAddLanguage)
                        btnAdd?.setOnClickListener(ClickHandler(layoutManager, 4))
                        // Language selector
                        val languageSelectButton = settingsView.findViewById<Button>(R.id.btnSelectLanguage)
                        val customList = prefs.getStringSet("custom_languages", emptySet())?.toList() ?: emptyList()
                        val baseLanguages = arrayOf(
                            "English", "Hindi", "German", "Spanish", "French", "Portuguese", "Italian",
                            "Russian", "Japanese", "Korean", "Chinese", "Arabic", "Bengali", "Tamil", "Telugu",
                            "Marathi", "Gujarati", "Kannada", "Malayalam", "Punjabi", "Urdu"
                        )
                        // Custom languages come first and base languages already among them are
                        // skipped, so custom ["Dutch", "Hindi"] gives Dutch, Hindi, English,
                        // German and so on without a second Hindi.
                        val languages = (customList + baseLanguages.filter { it !in customList }).toTypedArray()

                        val defaultLang = prefs.getString("default_translate_language", "English") ?: "English"
                        languageSelectButton?.text = defaultLang
                        languageSelectButton?.setOnClickListener(MultiClickListener(layoutManager, languages, languageSelectButton, settingsView))

                        // Sound toggle
                        val soundToggle = settingsView.findViewById<Switch>(R.id.switchQuickSound)
                        // Sound defaults to on and haptics to off when nothing is stored.
                        soundToggle?.isChecked = prefs.getBoolean("sound_enabled", true)
                        soundToggle?.setOnCheckedChangeListener(PrefToggleListener(prefs, 2))

                        // Haptics toggle
                        val hapticsToggle = settingsView.findViewById<Switch>(R.id.switchQuickHaptics)
                        hapticsToggle?.isChecked = prefs.getBoolean("haptics_enabled", false)
                        hapticsToggle?.setOnCheckedChangeListener(PrefToggleListener(prefs, 3))

                        // Credits info
                        val btnReloadCredits = settingsView.findViewById<TextView>(R.id.btnReloadCredits)
                        val progress = settingsView.findViewById<ProgressBar>(R.id.creditsLoading)
                        val tvQuick = settingsView.findViewById<TextView>(R.id.tvQuickCredits)
                        val tvAdvanced = settingsView.findViewById<TextView>(R.id.tvAdvancedCredits)
                        if (btnReloadCredits != null) btnReloadCredits.setOnClickListener(
                            ButtonClickListener(progress, btnReloadCredits, tvQuick, tvAdvanced, layoutManager)
                        )
                        // Runs the reload listener just attached once, as if the user had tapped
                        // it when the panel opens.
                        btnReloadCredits?.performClick()



                        // Keyboard resize button
                        val resizeBtn: Button? = settingsView.findViewById(R.id.btnResizeKeyboard)
                        val currentHeightLabel: TextView? = settingsView.findViewById(R.id.tvCurrentHeight)

                        Log.d("ResizeButton", "Setting up resize button - btnResize: $resizeBtn, tvCurrentHeight: $currentHeightLabel")


                        var heightPrefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
                        var heightScale = heightPrefs.getFloat("keyboard_height_scale", 1f)
                        // The stored scale is shown as a whole percent, so 1.25 becomes "125%" and
                        // the default 1 becomes "100%".
                        var currentHeight = (heightScale * 100).toInt().toString()+ "%"

                        currentHeightLabel?.text = "$currentHeight"

                        resizeBtn?.setOnClickListener(KeyboardClickListener(layoutManager, settingsView, 1))
                        Log.d("ResizeButton", "Resize button setup complete")

                        // The stored height is applied only after every control on the panel has
                        // been set up.
                        KeyboardController.applyKeyboardHeight(layoutManager, settingsView)
                    }
                    service.processing = true
                }
            }
        }
    }
}
