/*
 * Holds a feedback reply whose single message may be absent or null.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedbackResponse(
    val message: String?
)
