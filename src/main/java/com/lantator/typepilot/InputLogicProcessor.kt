package com.lantator.typepilot

import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

class InputLogicProcessor {

    private var inputConnection: InputConnection? = null
    private var imeOptions: Int = 0
    private var inputType: Int = 0

    interface InputEventListener {
        fun onTextCommitted()
        fun onAction(actionId: Int)
    }
    
    private var listener: InputEventListener? = null

    fun setListener(listener: InputEventListener) {
        this.listener = listener
    }

    fun setInputConnection(ic: InputConnection?) {
        inputConnection = ic
    }

    fun updateInputInfos(info: EditorInfo?) {
        // A null EditorInfo resets both values to 0, so onEnter sends a newline and
        // getAutoCapsMode returns 0.
        imeOptions = info?.imeOptions ?: 0
        inputType = info?.inputType ?: 0
        
        Log.d("InputLogic", "Updated Info - Type: $inputType, Options: $imeOptions")
    }

    fun onKey(text: String) {
        if (text.isEmpty()) return
        inputConnection?.commitText(text, 1)
        listener?.onTextCommitted()
    }

    fun onKeyRaw(c: Char) {
        commitText(c.toString())
    }

    fun commitText(text: String) {
        if (text.isEmpty()) return
        inputConnection?.commitText(text, 1)
        listener?.onTextCommitted()
    }

    fun onBackspace() {
        val ic = inputConnection ?: return
        
        // 1. Try to delete selected text if any
        val selected = ic.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            // Committing an empty string replaces the selection, deleting it in one step without a
            // DEL key event.
            ic.commitText("", 1)
            return
        }
        
        // 2. Default behavior: send DEL key down/up events.
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    fun onEnter() {
        val ic = inputConnection ?: return
        
        val optionRaw = imeOptions
        // Defined action ID from options
        val action = optionRaw and EditorInfo.IME_MASK_ACTION
        val flagNoEnterAction = (optionRaw and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0

        // 1. If IME_FLAG_NO_ENTER_ACTION is set, FORCE newline. 
        // This takes precedence over everything, even action buttons.
        if (flagNoEnterAction) {
            Log.d("InputLogic", "onEnter: IME_FLAG_NO_ENTER_ACTION set -> Sending Newline")
            sendNewline(ic)
            return
        }

        // 2. Defined Actions -> Perform Action
        // GO, SEARCH, SEND and DONE also notify the listener; NEXT only performs the action.
        when (action) {
            EditorInfo.IME_ACTION_GO,
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND,
            EditorInfo.IME_ACTION_DONE -> {
                Log.d("InputLogic", "onEnter: Action $action detected -> Performing EditorAction")
                ic.performEditorAction(action)
                listener?.onAction(action)
                return
            }
            EditorInfo.IME_ACTION_NEXT -> {
                ic.performEditorAction(action)
                return
            }
        }

        // 3. No defined action AND multiline is allowed -> Send Newline
        val isMultiLine = (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        if (isMultiLine) {
            Log.d("InputLogic", "onEnter: MultiLine (No Action) -> Sending Newline")
            sendNewline(ic)
            return
        }

        // Default Fallback: Send Newline
        Log.d("InputLogic", "onEnter: Default -> Sending Newline")
        sendNewline(ic)
    }

    private fun sendNewline(ic: InputConnection) {
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        listener?.onTextCommitted()
    }

    fun onEmoji() {
        // Send Emoji Picker key events directly
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EMOJI_PICKER))
        inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_EMOJI_PICKER))
    }

    fun getAutoCapsMode(): Int {
        val ic = inputConnection ?: return 0
        // An inputType of 0 means no field info, so no caps mode is requested.
        if (inputType == 0) return 0
        return ic.getCursorCapsMode(inputType)
    }

    fun getCurrentInputText(): String {
        val ic = inputConnection ?: return ""
        val before = ic.getTextBeforeCursor(1000, 0) ?: ""
        val after = ic.getTextAfterCursor(1000, 0) ?: ""
        // Reads up to 1000 characters on each side of the cursor, so longer text is truncated.
        return (before.toString() + after.toString()).trim()
    }

    fun replaceCurrentText(newText: String) {
        val ic = inputConnection ?: return
        // The batch wraps the delete and commit so the editor sees a single replacement; at most
        // 10000 characters on each side are removed.
        ic.beginBatchEdit()
        
        // Delete the text around the cursor (bounded to 10000 chars on each side)
        val before = ic.getTextBeforeCursor(10000, 0)?.length ?: 0
        val after = ic.getTextAfterCursor(10000, 0)?.length ?: 0
        
        ic.deleteSurroundingText(before, after)
        
        // Commit the new text
        ic.commitText(newText, 1)
        
        ic.endBatchEdit()
        listener?.onTextCommitted()
    }

    fun getCurrentWord(): String {
        val ic = inputConnection ?: return ""
        // Get relevant text before cursor (limited to 50 chars)
        val textBefore = ic.getTextBeforeCursor(50, 0)?.toString() ?: return ""
        
        // Use Regex to identify the last "word" boundary
        val match = "[a-zA-Z]+$".toRegex().find(textBefore)
        return match?.value ?: ""
    }

    fun getPreviousWord(): String {
        val ic = inputConnection ?: return ""
        // Get a larger window to find the word before the current one
        val textBefore = ic.getTextBeforeCursor(100, 0)?.toString() ?: return ""
        
        // Find the word before the last word
        // Pattern: any word followed by non-word characters at the end of the string
        val match = "[a-zA-Z]+(?=[^a-zA-Z]+$)".toRegex().findAll(textBefore).lastOrNull()
        return match?.value ?: ""
    }

    fun replaceCurrentWord(newWord: String) {
        val ic = inputConnection ?: return
        val current = getCurrentWord()
        if (current.isEmpty()) {
            // With no word before the cursor, the suggestion is inserted without a batch edit.
            ic.commitText("$newWord ", 1)
            return
        }
        
        ic.beginBatchEdit()
        // Delete the current word before the cursor
        ic.deleteSurroundingText(current.length, 0)
        ic.commitText("$newWord ", 1)
        ic.endBatchEdit()
    }
}
