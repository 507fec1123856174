/*
 * Keeps one BackendServer for the whole JVM, started lazily on the port from the typepilot.server
 * property and reused by every test. It also offers helpers over the server's request log and its
 * sign-in endpoints. until() is the shared polling loop: it alternates advancing the paused main
 * looper with real sleeps, so both background work and posted UI updates can finish.
 */
package com.lantator.typepilot

import android.os.Looper
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.stubs.BackendServer
import java.net.URI
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The back end's stand-in, on the port that the typepilot.server setting names.
 */
object TestBackend {
    /**
     * Null until the first ensure() call, and null again after stop().
     */
    private var server: BackendServer? = null

    fun ensure(): BackendServer =
        server ?: BackendServer.start(URI(System.getProperty("typepilot.server")).port).also { server = it }

    fun stop() {
        server?.stop()
        server = null
    }

    /** Requests to the stand-in whose "METHOD path" starts with the given text. */
    fun count(prefix: String) = ensure().requests().count { it.startsWith(prefix) }

    /** Signs in through the stand-in's sign-in service (code, verify) and stores the session as the app does. */
    fun signIn(email: String = "user@example.com") {
        val server = ensure()
        // Local helper; an empty reply body is read as {} so that a response without content still
        // parses.
        fun post(path: String, body: JSONObject) = OkHttpClient().newCall(
            Request.Builder().url(server.url() + path).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JSONObject(it.body!!.string().ifEmpty { "{}" }) }
        post("auth/v1/otp", JSONObject().put("email", email))
        val session = post("auth/v1/verify", JSONObject().put("email", email).put("token", server.lastOtp(email)).put("type", "email"))
        // Saves the tokens with a 3600-second lifetime directly in AuthManager, without going
        // through LoginActivity.
        AuthManager.saveTokens(session.getString("access_token"), session.getString("refresh_token"), 3600)
    }
}

/** Runs the main looper (10 ms of its clock a round) until cond() holds; fails after timeoutMs of real time. */
fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    // One round per 20 ms of sleep, so 10 000 ms gives 500 rounds. Each round advances the looper
    // clock by only 10 ms, so looper time moves at half the real rate.
    repeat((timeoutMs / 20).toInt()) {
        if (cond()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(20)
    }
    // One last check after the final round, before failing.
    if (!cond()) throw AssertionError("condition not met within $timeoutMs ms")
}
