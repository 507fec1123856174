/*
 * Forwards one action; the last argument carries extra only when action is translate, otherwise
 * clear.
 */
package com.lantator.typepilot

suspend fun fetchSmartActionResult(
    aiAssistant: AiAssistantManager,
    text: String,
    action: String,
    extra: String,
    tone: String
): String? = aiAssistant.performAction(
    text,
    action,
    tone,
    if (action == "translate") extra else "clear"
)
