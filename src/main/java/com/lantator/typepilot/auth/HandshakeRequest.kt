/*
 * Wraps a single required deviceId string, with no other fields or defaults.
 */
package com.lantator.typepilot.auth

data class HandshakeRequest(
    val deviceId: String
)
