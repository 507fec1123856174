/*
 * Feedback body in which every field except rating may be null.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedbackRequest(
    val rating: Int,
    val comments: String?,
    val email: String?,
    val deviceId: String?
)
