/*
 * Declares the back end's four calls for Retrofit, with paths relative to the client's base URL.
 * Each returns the raw Response, so an HTTP error arrives as a status to check instead of as an
 * exception. getUser takes the whole Authorization value, prefix included.
 */
package com.lantator.typepilot.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import session.User

interface ToneGenieAPI {
    @POST("api/handshake")
    suspend fun handshake(@Body request: HandshakeRequest): Response<HandshakeResponse>

    @POST("api/can-perform")
    suspend fun canPerformAction(@Body request: CanPerformRequest): Response<CanPerformResponse>

    @POST("api/auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<RefreshTokenResponse>

    @GET("api/user")
    suspend fun getUser(@Header("Authorization") authorization: String): Response<User>
}
