/*
 * Runs one smart action on the IO dispatcher, then hides the spinner, restores the AI buttons, and
 * shows the single result.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KeyboardLayoutManager.triggerSmartAction(
    progressBar: ProgressBar?,
    aiButtons: LinearLayout?,
    container: View,
    action: String,
    extra: String,
    aiAssistant: AiAssistantManager,
    text: String,
    tone: String
) {
    val result = withContext(Dispatchers.IO) {
        fetchSmartActionResult(aiAssistant, text, action, extra, tone)
    }
    progressBar?.visibility = View.GONE
    aiButtons?.visibility = View.VISIBLE
    // When the result is null, the suggestions are left unchanged, but the buttons are still
    // restored.
    result?.let {
        showSuggestions(container, listOf(it))
    }
}
