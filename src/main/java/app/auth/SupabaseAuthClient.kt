/*
 * Signs a user in with a code sent by email. sendOtpToEmail has Supabase mail a one-time code, and
 * verifyEmailOtp then exchanges that email and code for a session. Both calls go through one
 * client, built when the object is first used, whose server address comes from a JVM system
 * property with a fixed fallback. The session is held only in memory, so it ends with the process.
 */
package app.auth

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.createSupabaseClient

/**
 * Email one-time-code sign-in through Supabase auth.
 */
object SupabaseAuthClient {
    private val SUPABASE_URL = System.getProperty("typepilot.server", "https://auth.service.example/")
    private const val SUPABASE_ANON_KEY = "anon"

    val client = createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
        // The JVM default keeps the session in the machine user's java.util.prefs, outside the app
        // and shared by every process; the app stores its session through AuthManager instead.
        install(Auth) { sessionManager = MemorySessionManager() }
    }

    suspend fun sendOtpToEmail(email: String) {
        client.auth.signInWith(OTP) {
            this.email = email
        }
    }

    suspend fun verifyEmailOtp(email: String, code: String) {
        client.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email, token = code)
    }
}
