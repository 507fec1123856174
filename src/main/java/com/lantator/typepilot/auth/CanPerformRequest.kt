/*
 * Request payload pairing a device ID with an action type string.
 */
package com.lantator.typepilot.auth

data class CanPerformRequest(
    val deviceId: String,
    val actionType: String
)
