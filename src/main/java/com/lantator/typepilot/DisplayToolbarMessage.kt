package com.lantator.typepilot

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.delay

suspend fun displayToolbarMessage(tvStatus: TextView, message: String, durationMs: Long) {
    tvStatus.text = message
    tvStatus.visibility = View.VISIBLE
    // Cancelling the calling coroutine here skips the hide, leaving the message visible.
    delay(durationMs)
    // Only hide if no newer message has replaced this one in the meantime
    if (tvStatus.text == message) {
        tvStatus.visibility = View.GONE
    }
}
