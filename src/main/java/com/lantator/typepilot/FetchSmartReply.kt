/*
 * Requests a streamed smart reply for the given context and hands each chunk to
 * handleSmartReplyChunk on the main thread, then returns whatever performAction finally returns.
 */
package com.lantator.typepilot

import android.widget.Button
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun KeyboardLayoutManager.fetchSmartReply(
    replyContext: String,
    progressBar: ProgressBar?,
    btnPaste: Button?
): String? {
    return AiAssistantManager.performAction(replyContext, "smart_reply", "friendly", "natural", 
        { chunk: String ->
            // Each streamed chunk is applied on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                handleSmartReplyChunk(progressBar, btnPaste, chunk)
            }
        })
}
