/*
 * Holds the shared sign-in helpers and the LoginActivity tests. freshBackend resets the local
 * BackendServer and the app's singletons, signIn drives the email and code screen from start to
 * end, and post sends raw JSON the way an outside client would. The tests cover sending a code and
 * its 60-second resend countdown, and a successful verify that stores the session and profile in
 * AuthManager and runs the handshake. They also cover refusal of empty or wrong codes, and how the
 * display name is picked from account metadata.
 */
package com.lantator.typepilot

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.auth.SupabaseAuthClient
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.stubs.BackendServer
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A clean back end and no stored session (the app's singletons outlive each test). */
fun freshBackend(): BackendServer {
    // reset() is called on the one shared server, which stays running across tests.
    val backend = TestBackend.ensure().also { it.reset() }
    // The guard skips logout when AuthManager has not been set up yet in this process.
    if (AuthManager.isInitialized) AuthManager.logout()
    // Handshake results are kept in a singleton, so clearing them keeps one test's plan out of the
    // next.
    HandshakeManager.clearCache()
    return backend
}

/** Signs in through LoginActivity with the code the stand-in sent; returns once the screen closed. */
fun signIn(email: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.et_email).setText(email)
    login.findViewById<Button>(R.id.btn_otp_action).performClick()
    // The code field appears only after the send request finishes off the main thread, so the test
    // polls for it.
    until { login.findViewById<View>(R.id.et_otp).visibility == View.VISIBLE }
    // The back end reports the last code it issued to each address, so the test types it as a user
    // would type it from their mail.
    login.findViewById<EditText>(R.id.et_otp).setText(TestBackend.ensure().lastOtp(email))
    login.findViewById<Button>(R.id.btn_otp_action).performClick()
    // The screen closes only after verifying, so callers can read AuthManager once this returns.
    until { login.isFinishing }
    return login
}

/** A POST to the stand-in, as another client of the sign-in service would send it. */
fun post(path: String, json: String): String =
    (URL(System.getProperty("typepilot.server") + path).openConnection() as HttpURLConnection).run {
        // The base comes from the typepilot.server property, and paths are appended without a
        // slash, so the base must end with '/'.
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray()) }
        // Reading the input stream completes the request, and HttpURLConnection throws for error
        // statuses, so a failed call fails the test.
        inputStream.use { it.reader().readText() }
    }

@RunWith(RobolectricTestRunner::class)
class SignInLoginTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() { backend = freshBackend() }

    @Test
    fun sendCodeShowsCodeFieldAndStartsCountdown() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.btn_otp_action)
        val resend = login.findViewById<TextView>(R.id.tv_resend_code)

        button.performClick()
        // An empty email is checked on the main thread, so one drain is enough, and no code
        // request goes out.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests().none { it.startsWith("POST /auth/v1/otp") })

        login.findViewById<EditText>(R.id.et_email).setText("ada@mail.example")
        button.performClick()
        until { login.findViewById<View>(R.id.et_otp).visibility == View.VISIBLE }
        assertEquals("Login with verification code", button.text.toString())
        // Issued codes are six characters long, matching the code field's check.
        assertEquals(6, backend.lastOtp("ada@mail.example").length)
        // The timer's first tick is a message queued behind the frame that shows the code field.
        until { resend.text.isNotEmpty() }
        // The countdown starts at 60 s, and the link stays disabled while it runs.
        assertEquals("Re-send Code or Back to Email (60 s)", resend.text.toString())
        assertFalse(resend.isEnabled)
        // Moving the looper's clock 60 s runs every tick; after that the suffix is gone and the
        // link is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("Re-send Code or Back to Email", resend.text.toString())
        assertTrue(resend.isEnabled)

        // The link goes back to the email step: the code field is hidden and the button shows its
        // first label again.
        resend.performClick()
        assertEquals(View.GONE, login.findViewById<View>(R.id.et_otp).visibility)
        assertEquals("Continue with email", button.text.toString())
        button.performClick()
        until { login.findViewById<View>(R.id.et_otp).visibility == View.VISIBLE }
        // Two code requests in all: the first send and this one.
        assertEquals(2, backend.requests().count { it.startsWith("POST /auth/v1/otp") })
        assertEquals(View.VISIBLE, resend.visibility)
    }

    @Test
    fun verifyStoresSessionAndProfileRunsHandshakeAndCloses() {
        signIn("ada@mail.example")

        val session = SupabaseAuthClient.client.auth.currentSessionOrNull()!!
        assertEquals(session.accessToken, AuthManager.getToken())
        assertEquals(session.refreshToken, AuthManager.getRefreshToken())
        assertEquals(session.user!!.id, AuthManager.getUserId())
        assertEquals("ada", AuthManager.getUserName())
        assertEquals("ada@mail.example", AuthManager.getUserEmail())
        assertEquals("Free", AuthManager.getUserPlan())
        // The trailing space in the prefix stops it matching a token that merely starts with this
        // one.
        assertTrue(backend.requests().any { it.startsWith("POST /api/handshake Bearer ${session.accessToken} ") })
        // The handshake keeps the plan in lower case, while AuthManager's profile holds "Free".
        assertEquals("free", HandshakeManager.getPlanType())
    }

    @Test
    fun wrongOrEmptyCodeKeepsTheScreenAndStoresNothing() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.btn_otp_action)
        val code = login.findViewById<EditText>(R.id.et_otp)
        login.findViewById<EditText>(R.id.et_email).setText("bob@mail.example")
        button.performClick()
        until { code.visibility == View.VISIBLE }

        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty code is refused on the device, and no verify request is sent.
        assertEquals("Please enter the 6-digit verification code", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests().none { it.startsWith("POST /auth/v1/verify") })

        // Chooses a code that surely differs from the issued one: "000000", unless that was the
        // real code, in which case "111111".
        code.setText(if (backend.lastOtp("bob@mail.example") == "000000") "111111" else "000000")
        button.performClick()
        // The failure toast comes after the verify call returns; the button is enabled again
        // afterwards for another try.
        until { ShadowToast.getTextOfLatestToast().startsWith("Login Failed: ") }
        until { button.isEnabled }
        assertEquals("Login with verification code", button.text.toString())
        assertFalse(login.isFinishing)
        assertFalse(AuthManager.isLoggedIn())
    }

    @Test
    fun nameIsFullNameThenName() {
        // Each account is first created by a code request that carries its metadata; signIn then
        // signs into that account.
        post("auth/v1/otp", """{"email":"grace@mail.example","data":{"full_name":"Grace Hopper","name":"Grace"}}""")
        post("auth/v1/otp", """{"email":"alan@mail.example","data":{"name":"Alan"}}""")

        signIn("grace@mail.example")
        // With both full_name and name set, full_name wins; with only name, that is used.
        assertEquals("Grace Hopper", AuthManager.getUserName())
        signIn("alan@mail.example")
        assertEquals("Alan", AuthManager.getUserName())
    }
}
