/*
 * Carries access and refresh token strings; expiresIn is 3600 when the constructor gets no value
 * for it.
 */
package com.lantator.typepilot.auth

data class RefreshTokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long = 3600L
)
