/*
 * Passes the text to AiAssistantManager.performAction for a professional, concise rewrite.
 */
package com.lantator.typepilot

suspend fun performProfessionalRewrite(aiAssistant: AiAssistantManager, text: String): String? {
    return aiAssistant.performAction(text, "rewrite", "professional", "concise")
}
