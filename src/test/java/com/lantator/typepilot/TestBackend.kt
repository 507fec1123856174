package com.lantator.typepilot

import com.lantator.typepilot.stubs.BackendServer
import java.net.URI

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
