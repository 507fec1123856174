package com.lantator.typepilot

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun fetchMultiOptionSuggestions(
    aiAssistant: AiAssistantManager,
    text: String
) = coroutineScope {
    // The three requests run concurrently, so the wait is the slowest one; if any throws, the
    // scope cancels the others.
    val fActionAsync  = async { aiAssistant.performAction(text, "fix",          "neutral",  "natural") }
    val fProAsync     = async { aiAssistant.performAction(text, "professional", "neutral",  "natural") }
    val fFriendlyAsync = async { aiAssistant.performAction(text, "friendly",    "friendly", "natural") }

    Triple(fActionAsync.await(), fProAsync.await(), fFriendlyAsync.await())
}
