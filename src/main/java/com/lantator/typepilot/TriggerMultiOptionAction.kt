/*
 * Fetches three suggestion variants on the IO dispatcher, then hides the spinner, shows the AI
 * buttons, and displays the usable results.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KeyboardLayoutManager.triggerMultiOptionAction(
    progressBar: ProgressBar?,
    aiButtons: LinearLayout?,
    container: View,
    aiAssistant: AiAssistantManager,
    text: String
) {
    val (grammarFix, professional, friendly) = withContext(Dispatchers.IO) {
        fetchMultiOptionSuggestions(aiAssistant, text)
    }

    progressBar?.visibility = View.GONE
    aiButtons?.visibility = View.VISIBLE
    
    // Nulls are dropped and duplicates merged in first-seen order, so if fix and professional
    // return the same sentence plus a distinct friendly one, two entries remain.
    val results = listOfNotNull(grammarFix, professional, friendly).distinct()
    if (results.isNotEmpty()) {
        showSuggestions(container, results)
    }
}
