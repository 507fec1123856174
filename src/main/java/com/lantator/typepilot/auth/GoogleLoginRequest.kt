/*
 * Carries a required idToken string and an optional deviceId that defaults to null.
 */
package com.lantator.typepilot.auth

data class GoogleLoginRequest(
    val idToken: String,
    val deviceId: String? = null
)
