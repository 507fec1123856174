/*
 * Passes the text to AiAssistantManager.performAction for grammar fixing, with fixed arguments.
 */
package com.lantator.typepilot

suspend fun performFixGrammar(aiAssistant: AiAssistantManager, text: String): String? {
    return aiAssistant.performAction(text, "fix_grammar", "standard", "clear")
}
