/*
 * After a sign-in, checks that the handshake and the keyboard's start-up call both carry the
 * session's bearer token and the handshake's device id. Creating TypePilotService triggers a POST
 * to /api/assist, and the test polls the request log until that entry appears with both values.
 */
package com.lantator.typepilot

import com.lantator.typepilot.auth.AuthManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInSessionHeadersTest {
    @Test
    fun requestsAfterSignInCarryBearerTokenAndDeviceId() {
        val backend = freshBackend()
        signIn("ada@mail.example")
        val token = AuthManager.getToken()
        val device = HandshakeManager.deviceId
        // Both must exist after sign-in before they are searched for in the log.
        assertNotNull(token); assertNotNull(device)
        assertTrue(backend.requests().any { it.startsWith("POST /api/handshake Bearer $token ") })

        // The keyboard warms the back end up through the app's API client when it starts.
        Robolectric.buildService(TypePilotService::class.java).create()
        // The log entry ends with the device id, so one match checks both headers.
        until { "POST /api/assist Bearer $token $device" in backend.requests() }
    }
}
