/*
 * Assist reply in which only success is required; result, reason, suggestion and requiresAuth may
 * be absent and need null checks.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistResponse(
    @Json(name = "success")
    val success: Boolean,
    @Json(name = "result")
    val result: AssistResult?,
    @Json(name = "reason")
    val reason: String?,
    @Json(name = "suggestion")
    val suggestion: String?,
    @Json(name = "requiresAuth")
    val requiresAuth: Boolean?
)
