package com.lantator.typepilot

import android.content.Intent
import android.net.Uri
import com.lantator.typepilot.auth.AuthCallbackActivity
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.stubs.BackendServer
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class SignInCallbackTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() { backend = freshBackend() }

    /** A session the sign-in service issued elsewhere (e.g. in the browser). */
    private fun session(email: String): JSONObject {
        // Requests a code, then verifies with the code the back end last issued to this address;
        // the verify reply is the session JSON.
        post("auth/v1/otp", """{"email":"$email"}""")
        return JSONObject(post("auth/v1/verify", """{"type":"email","email":"$email","token":"${backend.lastOtp(email)}"}"""))
    }

    /**
     * The optional "origin" extra names where sign-in started; the built activity is taken through
     * create, start and resume.
     */
    private fun open(query: String, origin: String? = null) = Robolectric.buildActivity(AuthCallbackActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("typepilot://auth-callback?$query")).apply { origin?.let { putExtra("origin", it) } }
    ).setup().get()

    @Test
    fun deepLinkStoresSessionAndUserThenOpensTheApp() {
        val s = session("ada@mail.example")
        val token = s.getString("access_token")
        val userId = s.getJSONObject("user").getString("id")
        val link = "token=$token&refresh_token=${s.getString("refresh_token")}&user_id=$userId"

        val callback = open(link)
        // Storing the session and loading the profile finish off the main thread, so the test
        // polls until the activity closes itself.
        until { callback.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(callback).nextStartedActivity.component!!.className)
        assertEquals(token, AuthManager.getToken())
        assertEquals(s.getString("refresh_token"), AuthManager.getRefreshToken())
        assertEquals(userId, AuthManager.getUserId())
        // With no name in the account, the user name is the part of the address before '@'.
        assertEquals("ada", AuthManager.getUserName())
        assertEquals("ada@mail.example", AuthManager.getUserEmail())
        // Each log entry reads "METHOD path Bearer token" plus a last field, which is "-" here and
        // the device id in the requests of SignInSessionHeadersTest.
        assertTrue(backend.requests().contains("GET /api/user Bearer $token -"))

        val fromKeyboard = open(link, origin = "ime")
        until { fromKeyboard.isFinishing }
        assertEquals(ImeInputHelperActivity::class.java.name, shadowOf(fromKeyboard).nextStartedActivity.component!!.className)
        // Only the app opens it: another app's link can't hand it a foreign session.
        assertFalse(callback.packageManager.getActivityInfo(callback.componentName, 0).exported)
    }

    @Test
    fun missingTokenOrUserIdIsRejected() {
        // One query lacks the token and the other lacks the user_id; each must be refused on its
        // own.
        for (query in listOf("refresh_token=r&user_id=u", "token=t&refresh_token=r")) {
            val callback = open(query)
            assertEquals("Invalid authentication data", ShadowToast.getTextOfLatestToast())
            assertTrue(callback.isFinishing)
            assertFalse(AuthManager.isLoggedIn())
        }
        // Both links are refused before any network call, so the request log stays empty.
        assertTrue(backend.requests().isEmpty())
    }
}
