/*
 * Optional styling hints for an assist call; omitted fields default to a balanced tone, a clear
 * style and no target language.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistContext(
    @Json(name = "tone")
    val tone: String = "balanced",
    @Json(name = "style")
    val style: String = "clear",
    @Json(name = "targetLanguage")
    val targetLanguage: String? = null
)
