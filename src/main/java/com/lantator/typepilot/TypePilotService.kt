/*
 * Connects the keyboard's view and text handling to the host app's editor and to background work.
 * onCreate registers the clipboard listener and starts two coroutines: one forwards assistant
 * error messages to the toolbar, and the other warms the assistant and syncs the handshake on the
 * IO dispatcher. Each onCreateInputView builds a fresh processor and layout, which the start,
 * commit, action and finish callbacks then drive. Every instance shares clipHistory through the
 * companion object.
 */
package com.lantator.typepilot

import android.content.ClipboardManager
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import app.keyboard2.ClipboardChangeListener
import app.keyboard2.ResizeTouchListener
import com.lantator.typepilot.auth.AuthManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The keyboard itself: Android binds this input method service, which builds its view through
 * KeyboardLayoutManager and types through InputLogicProcessor.
 */
class TypePilotService : InputMethodService(), InputLogicProcessor.InputEventListener {

    /**
     * The history lives as long as the process, beyond any one service instance, and nothing here
     * saves it.
     */
    companion object {
        /** Newest first, without duplicates. */
        @JvmField
        val clipHistory = ArrayList<String>()

        /**
         * toList returns a copy, so callers cannot change the history through it.
         */
        fun getClipboardHistory(): List<String> = clipHistory.toList()

        /**
         * Removes the first equal entry; since duplicates are never kept, that is the only one.
         */
        fun removeClipboardItem(item: String) {
            clipHistory.remove(item)
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; onDestroy cancels them all
     * at once.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var clipboardManager: ClipboardManager? = null
    private var clipListener: ClipboardChangeListener? = null
    private var logicProcessor: InputLogicProcessor? = null
    private var layoutManager: KeyboardLayoutManager? = null
    private var keyboardRootView: View? = null
    /**
     * Tracks which panel the quick-settings button last switched to, and starts over with every
     * new keyboard view.
     */
    private var showingQuickSettings = false

    override fun onCreate() {
        super.onCreate()
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The listener is kept so that onDestroy can unregister this same instance.
        clipListener = ClipboardChangeListener(this).also { clipboardManager?.addPrimaryClipChangedListener(it) }

        // Collects on the main dispatcher, so toolbar views are touched on the main thread.
        // Messages that arrive before a layout or container exists are dropped.
        serviceScope.launch {
            AiAssistantManager.errorMessage.collect { message ->
                layoutManager?.let { manager ->
                    manager.mainContainer?.let { manager.showToolbarMessage(it, message) }
                }
            }
        }
        // The handshake sync starts only after warmup returns, and both run off the main thread.
        serviceScope.launch(Dispatchers.IO) {
            AiAssistantManager.warmup()
            HandshakeManager.sync()
        }
    }

    /**
     * Puts new clipboard text at the front of the history and offers it on the strip.
     */
    fun readClipboard() {
        // Only the first clip item is used, coerced to text; a missing or empty clip gives null,
        // which the next check stops.
        val text = clipboardManager?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        // Example: with history [b, a], copying b again changes nothing, and copying a moves it to
        // the front, giving [a, b]. Removing the old entry first is what keeps the list free of
        // duplicates.
        if (text.isNullOrBlank() || clipHistory.firstOrNull() == text) return
        clipHistory.remove(text)
        clipHistory.add(0, text)
        // The history is updated even before a keyboard view exists; only the offer on the strip
        // is skipped.
        val manager = layoutManager ?: return
        manager.mainContainer?.let { manager.showClipboardSuggestion(it, text) }
    }

    override fun onCreateInputView(): View {
        // A new processor and layout on every call, including the rebuild after resizing; the
        // fields always point at the newest pair.
        val processor = InputLogicProcessor().also { it.setListener(this) }
        val manager = KeyboardLayoutManager(this, processor)
        logicProcessor = processor
        layoutManager = manager
        showingQuickSettings = false
        val root = FrameLayout(this)
        val keyboard = manager.createKeyboardLayout()
        root.addView(keyboard)
        // The first tap shows quick settings and the next returns to letters; the flag flips after
        // each switch.
        keyboard.findViewById<View>(R.id.btnQuickSettings)?.setOnClickListener {
            if (showingQuickSettings) manager.switchToAlpha() else manager.switchToQuickSettings()
            showingQuickSettings = !showingQuickSettings
        }
        keyboardRootView = root
        return root
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Each new editor brings its own input connection, so it is handed to the processor on
        // every start.
        logicProcessor?.setInputConnection(currentInputConnection)
        logicProcessor?.updateInputInfos(info)
        layoutManager?.handleInputType(info)
        layoutManager?.updateEnterButton(info)
        layoutManager?.updateAutoCaps()
        // isInitialized is checked first so that a start before AuthManager is set up leaves it
        // alone. The refresh runs in the background and does not hold up the keyboard.
        if (AuthManager.isInitialized && AuthManager.needsTokenRefresh()) {
            serviceScope.launch(Dispatchers.IO) { AuthManager.refreshSession() }
        }
    }

    override fun onTextCommitted() {
        layoutManager?.updateAutoCaps()
    }

    /**
     * Any editor action clears the strip, whatever its id.
     */
    override fun onAction(actionId: Int) {
        layoutManager?.clearSuggestions()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Runs each time the keyboard hides; onDestroy runs cleanup again.
        layoutManager?.cleanup()
    }

    override fun onDestroy() {
        layoutManager?.cleanup()
        clipListener?.let { clipboardManager?.removePrimaryClipChangedListener(it) }
        // Ends the error collector and any sync job still running, before the service itself is
        // torn down.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Lays the resize overlay over the keyboard: its handle drags the height between 150 and
     * 450 dp, Reset stores the normal height and Done rebuilds the keyboard at the new height.
     */
    fun showResizeOverlay() {
        // There is nothing to cover before onCreateInputView has stored a root.
        val root = keyboardRootView as? FrameLayout ?: return
        // Inflated against root only for its layout params, then added by hand with params that
        // cover the whole keyboard.
        val overlay = LayoutInflater.from(this).inflate(R.layout.keyboard_resize_overlay, root, false)
        overlay.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(overlay)

        val prefs = getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        // One shared box: Reset writes into the same box the touch listener is given, and it
        // starts from the stored scale.
        val scale = Ref.FloatRef().apply { element = prefs.getFloat("keyboard_height_scale", 1.0f) }
        val density = resources.displayMetrics.density
        // Height bounds in pixels: at density 2.0 they are 300 and 900.
        overlay.findViewById<View>(R.id.dragHandleTop)?.setOnTouchListener(
            ResizeTouchListener(Ref.FloatRef(), Ref.IntRef(), root, (150 * density).toInt(), (450 * density).toInt(), density, scale, prefs)
        )
        // Reset stores the scale but changes no view itself.
        overlay.findViewById<Button>(R.id.btnResetHeight)?.setOnClickListener {
            scale.element = 1.0f
            prefs.edit().putFloat("keyboard_height_scale", 1.0f).apply()
        }
        overlay.findViewById<Button>(R.id.btnDoneHeight)?.setOnClickListener {
            root.removeView(overlay)
            Log.d("ResizeOverlay", "Overlay removed, reloading keyboard...")
            // A new view with a new processor and layout replaces the old keyboard, so
            // showingQuickSettings starts over too.
            setInputView(onCreateInputView())
        }
    }
}
