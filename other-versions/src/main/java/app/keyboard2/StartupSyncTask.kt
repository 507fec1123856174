/*
 * Suspend helpers wrap handshake, token refresh and backend warm-up calls so their exceptions are
 * logged instead of thrown, plus two helpers that emit fixed error messages through
 * AiAssistantManager. Token refresh runs only when a session exists, the token is expiring and a
 * refresh token is present.
 */
package app.keyboard2

import android.util.Log
import app.auth.AuthManager

internal suspend fun prepareQuickActions(): Pair<Any?, Any?> {
    // The cache is cleared first so both permission checks below query fresh state; their results
    // are discarded and a pair of nulls is returned.
    HandshakeManager.clearCache()

    HandshakeManager.canPerform("quick_action")

    HandshakeManager.canPerform("advanced_request")
    return Pair(null, null)
}

internal suspend fun syncHandshakeOrLog(): Any? {
    try {
        return HandshakeManager.performHandshake(force = true)
    } catch (e: Exception) {
        // Log.e returns an int, so on failure the caller receives that number instead of a
        // handshake result.
        return Log.e("LoginActivity", "Sync failed", e)
    }
}

internal suspend fun promptLoginForAskAi() {
    AiAssistantManager.emitErrorMessage("Login to access Ask Ai")
}

internal suspend fun promptTranslationStreamFailed() {
    AiAssistantManager.emitErrorMessage("Translation stream failed")
}

internal suspend fun warmUpBackend() {
    try {
        AiAssistantManager.warmUpBackend()
    } catch (e: Exception) {
        Log.e("TypePilotService", "Warmup failed", e)
    }
}

internal suspend fun refreshTokenIfNeeded() {
    try {
        if (AuthManager.hasSession() && AuthManager.isTokenExpiring() && AuthManager.getRefreshToken() != null) {
            Log.d("TypePilotService", "Token expired, refreshing proactively...")
            AuthManager.refreshTokenIfExpiring()
        }
    } catch (e: Exception) {
        // Failures here are logged at warning level, whereas refreshTokenOnKeyboardOpen logs them
        // as errors.
        Log.w("TypePilotService", "Token refresh failed (non-fatal)", e)
    }
}

internal suspend fun startupSync() {
    try {
        HandshakeManager.performHandshake(force = false)
    } catch (e: Exception) {
        Log.e("TypePilotService", "Startup sync failed", e)
        // Returning here skips the plan log when the handshake fails.
        return
    }
    try {
        Log.d("TypePilotService", "Startup Handshake Complete. Current Plan: ${HandshakeManager.getPlanType()}")
    } catch (e: Exception) {
        Log.e("TypePilotService", "Startup sync failed", e)
    }
}

internal suspend fun refreshTokenOnKeyboardOpen() {
    try {
        if (AuthManager.hasSession() && AuthManager.isTokenExpiring() && AuthManager.getRefreshToken() != null) {
            Log.d("TypePilotService", "Token expired on keyboard open, refreshing...")
            AuthManager.refreshTokenIfExpiring()
        }
    } catch (e: Exception) {
        Log.e("TypePilotService", "Token refresh failed", e)
    }
}
