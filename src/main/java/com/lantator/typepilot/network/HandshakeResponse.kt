/*
 * Handshake reply with identity, plan and server time; each is nullable, so absent fields become
 * null.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HandshakeResponse(
    @Json(name = "identity") val identity: IdentityModel?,
    @Json(name = "plan") val plan: PlanModel?,
    @Json(name = "serverTime") val serverTime: String?
)
