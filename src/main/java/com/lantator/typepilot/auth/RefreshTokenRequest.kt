/*
 * Body of the refresh call, carrying the refresh token as its only field.
 */
package com.lantator.typepilot.auth

data class RefreshTokenRequest(
    val refreshToken: String
)
