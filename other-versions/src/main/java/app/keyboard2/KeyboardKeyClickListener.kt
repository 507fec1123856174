package app.keyboard2

import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.lantator.typepilot.TypePilotService

/**
 * mode fixes what host, view and data hold, as each branch notes; a mismatch throws
 * ClassCastException.
 */
class KeyboardKeyClickListener(val host: Any, val view: View, val data: Any, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // host = KeyboardController handler, view = Button key, data = String text to commit
                val handler = host as KeyboardController
                val button = view as Button
                val key = data as String
                handler.onKeyPressed(button)
                val logicProcessor = handler.logicProcessor
                // An empty key commits nothing but still resets the smart buttons. A cursor
                // position of 1 puts the cursor after the committed text.
                if (key.length != 0) {
                    logicProcessor.inputConnection?.commitText(key, 1)
                    logicProcessor.textListener?.onTextCommitted()
                }
                handler.resetSmartButtons()
            }
            1 -> {
                // host = KeyboardController handler, view = Button key, data = String emoji
                val handler = host as KeyboardController
                val button = view as Button
                val emoji = data as String
                handler.onKeyPressed(button)
                handler.logicProcessor.commitText(emoji)
                // Emoji search state is cleared before toggleEmojiSearch is called.
                handler.isEmojiSearchActive = false
                handler.currentWord = ""
                handler.toggleEmojiSearch()
                handler.resetSmartButtons()
            }
            2 -> {
                // host = KeyboardController handler, view = Button key, data = String suggestion text
                val handler = host as KeyboardController
                val button = view as Button
                val suggestion = data as String
                handler.onKeyPressed(button)
                val logicProcessor = handler.logicProcessor
                // The text is replaced only when the suggestion differs from the text around the
                // cursor.
                if (suggestion != logicProcessor.getTextAroundCursor()) {
                    logicProcessor.replaceSurroundingText(suggestion)
                }
                handler.resetSmartButtons()
            }
            else -> {
                // host = FrameLayout root, view = resize overlay, data = TypePilotService instance
                val root = host as FrameLayout
                val service = data as TypePilotService
                
                android.util.Log.d("ResizeOverlay", "Done button clicked - closing overlay")
                // v must be non-null here or this throws.
                v!!.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                root.removeView(view)
                
                android.util.Log.d("ResizeOverlay", "Overlay removed, reloading keyboard...")
                // A fresh input view is built and installed after the overlay view is removed.
                val newView = service.onCreateInputView()
                service.setInputView(newView)
            }
        }
    }
}
