/*
 * Checks how the signed-in client handles its tokens against a local test server, with a signed-in
 * user set up before each test. An access token that has expired locally is refreshed. A 401 from
 * the server leads to one refresh and one retry. Server errors are retried, while client errors
 * and connection failures are not.
 */
package com.lantator.typepilot

import com.lantator.typepilot.TestBackend.count
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.network.ApiClient
import java.io.IOException
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session refresh, the 401 authenticator and the retry interceptor against the back end's stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendTokenTest {
    private val server get() = TestBackend.ensure()

    @Before
    fun setUp() {
        freshBackend()
        TestBackend.signIn()
    }

    /**
     * Saves the same tokens with expiry 0, so only the client thinks they have run out; the server
     * still accepts them.
     */
    private fun expireLocally() = AuthManager.saveTokens(AuthManager.getToken()!!, AuthManager.getRefreshToken()!!, 0)

    @Test
    fun refreshSessionReplacesExpiredTokensKeepsThemOnNetworkErrorAndLogsOutOn401() {
        val old = AuthManager.getToken()
        expireLocally()
        // The refresh succeeds and yields a new, unexpired token, and a forced sync with it is
        // answered as a user.
        assertTrue(runBlocking { AuthManager.refreshSession() })
        assertNotEquals(old, AuthManager.getToken())
        assertFalse(AuthManager.isTokenExpired())
        assertEquals("user", runBlocking { HandshakeManager.sync(true) }!!.identity.mode)

        expireLocally()
        // With no server, the refresh fails, but the tokens and the login are kept.
        TestBackend.stop()
        assertFalse(runBlocking { AuthManager.refreshSession() })
        assertTrue(AuthManager.isLoggedIn())

        TestBackend.ensure()   // a new stand-in: the refresh token is unknown, 401
        assertFalse(runBlocking { AuthManager.refreshSession() })
        // A 401 on refresh clears the login.
        assertFalse(AuthManager.isLoggedIn())
    }

    @Test
    fun apiCallAnswered401IsRetriedOnceWithTheRefreshedToken() {
        val old = AuthManager.getToken()
        // The server now refuses the current access token while the client still treats it as
        // valid.
        server.expireAccessTokens()
        assertEquals("user", runBlocking { HandshakeManager.sync(true) }!!.identity.mode)
        val fresh = AuthManager.getToken()!!
        assertNotEquals(old, fresh)
        // The old token is refused, a refresh goes out without an Authorization header, and the
        // handshake is repeated with the new token. Each logged line loses its last field before
        // the comparison.
        assertEquals(
            listOf("POST /api/handshake Bearer $old", "POST /api/auth/refresh -", "POST /api/handshake Bearer $fresh"),
            server.requests().filter { it.contains(" /api/") }.map { it.substringBeforeLast(' ') })

        // This sync adds two handshakes and one refresh, so the second 401 comes back as a failure
        // and is not retried again.
        server.failNext(401, 2)
        assertNull(runBlocking { HandshakeManager.sync(true) })
        assertEquals(4, count("POST /api/handshake"))
        assertEquals(2, count("POST /api/auth/refresh"))
    }

    @Test
    fun smartRetryRetriesServerErrorsTwiceAndReturnsClientErrorsAtOnce() {
        // Two 503s and then success: the third attempt is answered, for three assist requests in
        // all.
        server.failNext(503, 2)
        assertEquals("Hello there.", runBlocking { AiAssistantManager.performAction("hello there", "fix") })
        assertEquals(3, count("POST /api/assist"))

        // A 404 is not retried: it costs one more request and gives a null result.
        server.failNext(404, 1)
        assertNull(runBlocking { AiAssistantManager.performAction("hello again", "fix") })
        assertEquals(4, count("POST /api/assist"))

        // A server error, then no server at all: the call fails instead of handing back the closed 503.
        val once = ServerSocket(0)
        // Port 0 lets the system pick a free port. The thread answers one request: it reads header
        // lines up to the blank one, sends a 503 that closes the connection, then closes the
        // listening socket so that a retry finds nothing there.
        thread {
            once.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (!r.readLine().isNullOrEmpty()) Unit }
                s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
            once.close()
        }
        // The app's shared client, so the same retry handling applies to this call.
        val call = ApiClient.okHttpClient.newCall(Request.Builder().url("http://127.0.0.1:${once.localPort}/api/assist").build())
        assertThrows(IOException::class.java) { call.execute() }
    }
}
