package app.keyboard2

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.lantator.typepilot.TypePilotService

/**
 * mode fixes what context, view and data hold, as each branch notes; a mismatch throws
 * ClassCastException.
 */
class KeyboardKeyClickListener(val context: Any, val view: View, val data: Any, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // context = SuggestionLayout handler, view = Button key, data = String text to commit
                val handler = context as SuggestionLayout
                val button = view as Button
                val key = data as String
                handler.onKeyPressed(button)
                val inputLogic = handler.inputLogic
                // An empty key commits nothing but still resets the smart buttons. A cursor
                // position of 1 puts the cursor after the committed text.
                if (key.length != 0) {
                    inputLogic.inputConnection?.commitText(key, 1)
                    inputLogic.textListener?.onTextCommitted()
                }
                handler.resetSmartButtons()
            }
            1 -> {
                // context = SuggestionLayout handler, view = Button key, data = String emoji
                val handler = context as SuggestionLayout
                val button = view as Button
                val emoji = data as String
                handler.onKeyPressed(button)
                handler.inputLogic.commitText(emoji)
                // Emoji search state is cleared before toggleEmojiSearch is called.
                handler.isEmojiSearchActive = false
                handler.currentWord = ""
                handler.toggleEmojiSearch()
                handler.resetSmartButtons()
            }
            2 -> {
                // context = SuggestionLayout handler, view = Button key, data = String suggestion text
                val handler = context as SuggestionLayout
                val button = view as Button
                val suggestion = data as String
                handler.onKeyPressed(button)
                val inputLogic = handler.inputLogic
                // The text is replaced only when the suggestion differs from the text around the
                // cursor.
                if (suggestion != inputLogic.getTextAroundCursor()) {
                    inputLogic.replaceSurroundingText(suggestion)
                }
                handler.resetSmartButtons()
            }
            else -> {
                // context = FrameLayout overlay, view = done button, data = TypePilotService instance
                val overlay = context as FrameLayout
                val service = data as TypePilotService
                
                android.util.Log.d("ResizeOverlay", "Done button clicked - closing overlay")
                // 3 is HapticFeedbackConstants.KEYBOARD_TAP; v must be non-null here or this
                // throws.
                v!!.performHapticFeedback(3)
                overlay.removeView(view)
                
                android.util.Log.d("ResizeOverlay", "Overlay removed, reloading keyboard...")
                // A fresh input view is built and installed after the overlay view is removed.
                val newView = service.onCreateInputView()
                service.setInputView(newView)
            }
        }
    }
}
