/*
 * Assist output that may hold text, an image string, both or neither.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistResult(
    @Json(name = "text")
    val text: String?,
    @Json(name = "image")
    val image: String?
)
