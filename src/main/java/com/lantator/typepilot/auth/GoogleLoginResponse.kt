/*
 * Moshi-mapped login reply with access and refresh tokens, the expires_in lifetime and the
 * signed-in user.
 */
package com.lantator.typepilot.auth

import com.squareup.moshi.Json
import session.User

data class GoogleLoginResponse(
    @Json(name = "access_token")
    val accessToken: String,
    @Json(name = "refresh_token")
    val refreshToken: String,
    @Json(name = "expires_in")
    val expiresIn: Long,
    val user: User
)
