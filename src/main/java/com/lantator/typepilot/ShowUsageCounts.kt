/*
 * Pairs each usage response with the ids of its text and its bar, so all three rows go through one
 * loop. Every response is fetched while the list is built, so no view changes until all three
 * requests have returned, and a null response affects only its own row. The calling activity's
 * layout must contain all six ids.
 */
package com.lantator.typepilot

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Fills the usage rows that UsageActivity and the dashboard's Usage tab share (same view ids) from the
 * back end's can-perform usage: quick and advanced through quickSettingsResponses(), images on their
 * own. Called on the main thread. A limit of -1 reads "∞", a missing response or usage "-- / --", as
 * the keyboard's quick settings show them; each bar (max 100) is filled to current out of limit.
 */
suspend fun Activity.showUsageCounts() {
    val (quick, advanced) = quickSettingsResponses()
    val rows = listOf(
        Triple(quick, R.id.tv_quick_usage, R.id.progress_quick),
        Triple(advanced, R.id.tv_advanced_usage, R.id.progress_advanced),
        Triple(HandshakeManager.canPerform("image"), R.id.tv_image_usage, R.id.progress_image)
    )
    for ((response, textId, barId) in rows) {
        val usage = response?.usage
        // Example: current 1 with limit 20 reads "1 / 20" and fills its bar to 1 * 100 / 20 = 5. A
        // limit of 0 still shows the numbers but leaves the bar empty.
        findViewById<TextView>(textId).text = when {
            usage == null -> "-- / --"
            usage.limit == -1 -> "∞"
            else -> "${usage.current} / ${usage.limit}"
        }
        // An unlimited or unknown count leaves its bar empty.
        findViewById<ProgressBar>(barId).progress = if (usage == null || usage.limit <= 0) 0 else usage.current * 100 / usage.limit
    }
}
