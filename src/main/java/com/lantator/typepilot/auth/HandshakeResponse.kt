/*
 * Groups an Identity, a PlanInfo and a serverTime that is kept as a raw String, not parsed.
 */
package com.lantator.typepilot.auth

data class HandshakeResponse(
    val identity: Identity,
    val plan: PlanInfo,
    val serverTime: String
)
