package com.lantator.typepilot

import android.os.Looper
import com.lantator.typepilot.stubs.BackendServer
import java.net.URI
import org.robolectric.Shadows.shadowOf

/**
 * The back end's stand-in, on the port that the typepilot.server setting names.
 */
object TestBackend {
    private var server: BackendServer? = null

    fun ensure(): BackendServer =
        server ?: BackendServer.start(URI(System.getProperty("typepilot.server")).port).also { server = it }

    fun stop() {
        server?.stop()
        server = null
    }
}

/** Runs the main looper until cond holds (background work posts back to it); fails after 10 s. */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
}
