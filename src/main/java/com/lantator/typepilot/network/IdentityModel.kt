/*
 * Identity section of the handshake reply; mode, userId and deviceId are nullable strings.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IdentityModel(
    @Json(name = "mode") val mode: String?,
    @Json(name = "userId") val userId: String?,
    @Json(name = "deviceId") val deviceId: String?
)
