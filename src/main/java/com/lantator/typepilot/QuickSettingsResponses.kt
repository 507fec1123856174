/*
 * Clears the handshake cache, then asks whether quick and advanced actions may run, returning both
 * results as a pair.
 */
package com.lantator.typepilot

import com.lantator.typepilot.auth.CanPerformResponse

suspend fun quickSettingsResponses(): Pair<CanPerformResponse?, CanPerformResponse?> {
    HandshakeManager.clearCache()
    val quick = HandshakeManager.canPerform("quick_action")
    val advanced = HandshakeManager.canPerform("advanced_request")
    return Pair(quick, advanced)
}
