/*
 * Handshake request body that Moshi serializes with one required deviceId field.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HandshakeRequest(
    @Json(name = "deviceId") val deviceId: String
)
