package app.keyboard

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import input.EditCallback

/**
 * connection is stored as Any and cast on each use. A null connection makes most methods return
 * early; sendEnter takes its own connection instead.
 */
class InputHelper {
    var connection: Any? = null
    var start: Int = 0
    var end: Int = 0
    var callback: EditCallback? = null

    /**
     * Get text around cursor
     */
    fun getTextAroundCursor(): String {
        val connection = connection as InputConnection? ?: return ""
        // Reads at most 1000 characters on each side, so 3000 characters around the cursor yield
        // at most 2000, with outer whitespace trimmed.
        val before = connection.getTextBeforeCursor(1000, 0)?.toString() ?: ""
        val after = connection.getTextAfterCursor(1000, 0)?.toString() ?: ""
        return "$before$after".trim() // Combine text before and after cursor
    }

    /**
     * Get current word being typed
     */
    fun getCurrentWord(): String {
        val connection = connection as InputConnection? ?: return ""
        // Only the last 50 characters are scanned, and only ASCII letters count. For example,
        // "hello wor" gives "wor", "it's" gives "s", and a trailing space gives "".
        val text = connection.getTextBeforeCursor(50, 0)?.toString() ?: return ""

        // Extract word before cursor
        val wordPattern = "[a-zA-Z]+$"
        return Regex(wordPattern).find(text)?.value ?: ""
    }

    /**
     * Delete text backward (backspace)
     */
    fun deleteBackward() {
        val connection = connection as InputConnection? ?: return
        val selectedText = connection.getSelectedText(0)
        // Committing empty text replaces the selection, removing it in one step without a key
        // event.
        if (!selectedText.isNullOrEmpty()) {
            // Delete selection
            connection.commitText("", 1)
            return
        }
        // No selection, delete one character
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Commit text at cursor position
     */
    fun commitText(text: String) {
        if (text.isEmpty()) return
        // callback still fires when connection is null.
        val connection = connection as InputConnection?
        connection?.commitText(text, 1)
        callback?.onEdited()
    }

    /**
     * Replace entire text content with new text
     */
    fun replaceSurroundingText(newText: String) {
        val connection = connection as InputConnection? ?: return
        // Use batch edit for atomic operation
        connection.beginBatchEdit()

        // Length of the text before and after the cursor
        val beforeLength = connection.getTextBeforeCursor(10000, 0)?.length ?: 0
        val afterLength = connection.getTextAfterCursor(10000, 0)?.length ?: 0
        // Each side is capped at 10000 characters, so text beyond that cap remains in the field.
        connection.deleteSurroundingText(beforeLength, afterLength)

        // Commit new text
        connection.commitText(newText, 1)

        // End batch edit
        connection.endBatchEdit();callback?.onEdited()
    }

    /**
     * Replace current word with suggestion
     */
    fun replaceCurrentWord(newWord: String) {
        val connection = connection as InputConnection? ?: return
        val currentWord = getCurrentWord()
        if (currentWord.isEmpty()) {
            // No word to replace, just insert
            connection.commitText("$newWord ", 1)
        } else {
            // Replace current word
            connection.beginBatchEdit()
            // Deletes exactly the matched letters before the cursor; a space is always appended
            // after newWord.
            connection.deleteSurroundingText(currentWord.length, 0)
            connection.commitText("$newWord ", 1)
            connection.endBatchEdit()
        }
    }

    /**
     * Send Enter key
     */
    fun sendEnter(connection: InputConnection) {
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        callback?.onEdited()
    }
}
