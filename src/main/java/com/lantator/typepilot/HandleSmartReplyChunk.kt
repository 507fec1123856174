/*
 * Applies one streamed reply chunk by hiding a visible spinner and paste button, then typing the
 * chunk through logicProcessor.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

fun KeyboardLayoutManager.handleSmartReplyChunk(
    progressBar: ProgressBar?,
    btnPaste: Button?,
    chunk: String
) {
    if (progressBar?.visibility == View.VISIBLE) progressBar.visibility = View.GONE
    
    if (btnPaste?.visibility == View.VISIBLE) {
        btnPaste.visibility = View.GONE
        // Reset only when the paste button was still visible, so later chunks leave the flag
        // alone.
        isShowingClipboardAction = false
    }

    logicProcessor.onKey(chunk)
}
