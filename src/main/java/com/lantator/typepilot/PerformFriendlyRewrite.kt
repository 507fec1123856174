/*
 * Passes the text to AiAssistantManager.performAction for a friendly, casual rewrite.
 */
package com.lantator.typepilot

suspend fun performFriendlyRewrite(aiAssistant: AiAssistantManager, text: String): String? {
    return aiAssistant.performAction(text, "rewrite", "friendly", "casual")
}
