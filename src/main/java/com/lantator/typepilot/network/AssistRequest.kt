/*
 * Assist body holding the device id, the action type, the input text and an optional styling
 * context.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistRequest(
    @Json(name = "deviceId")
    val deviceId: String,
    @Json(name = "actionType")
    val actionType: String,
    @Json(name = "input")
    val input: String,
    @Json(name = "context")
    val context: AssistContext? = null
)
