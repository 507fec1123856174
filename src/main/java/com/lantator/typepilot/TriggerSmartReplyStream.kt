/*
 * Streams a smart reply with chunks typed as they arrive, then resets the reply and paste buttons
 * and clears suggestions.
 */
package com.lantator.typepilot

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KeyboardLayoutManager.triggerSmartReplyStream(
    aiButtons: LinearLayout?,
    btnReply: Button?,
    btnPaste: Button?,
    replyContext: String,
    progressBar: ProgressBar?
) {
    // Suspends until fetchSmartReply returns; its returned text is not used.
    withContext(Dispatchers.IO) {
        fetchSmartReply(replyContext, progressBar, btnPaste)
    }

    aiButtons?.visibility = View.VISIBLE
    btnReply?.text = "💬 Reply"
    btnReply?.isEnabled = true
    btnPaste?.setBackgroundResource(R.drawable.key_background)
    btnPaste?.setTextColor(Color.WHITE)
    // Cleared here as well because the chunk handler clears it only when the paste button was
    // visible.
    isShowingClipboardAction = false

    clearSuggestions()
}
