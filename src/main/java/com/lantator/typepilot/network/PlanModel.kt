/*
 * Plan section of the handshake reply; type, expiresAt and status stay nullable strings, isVirtual
 * a nullable Boolean.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlanModel(
    @Json(name = "type") val type: String?,
    @Json(name = "isVirtual") val isVirtual: Boolean?,
    @Json(name = "expiresAt") val expiresAt: String?,
    @Json(name = "status") val status: String?
)
