/*
 * Runs three rewrites of the same text concurrently and returns them as a Triple in fix,
 * professional, friendly order.
 */
package com.lantator.typepilot

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun fetchMultiOptionSuggestions(
    aiAssistant: AiAssistantManager,
    text: String
) = coroutineScope {
    val fixAsync          = async { aiAssistant.performAction(text, "fix",          "neutral",  "natural") }
    val professionalAsync = async { aiAssistant.performAction(text, "professional", "neutral",  "natural") }
    val friendlyAsync     = async { aiAssistant.performAction(text, "friendly",    "friendly", "natural") }

    // Awaiting in sequence does not serialize the requests, and a failure in one cancels the
    // others within coroutineScope.
    Triple(fixAsync.await(), professionalAsync.await(), friendlyAsync.await())
}
