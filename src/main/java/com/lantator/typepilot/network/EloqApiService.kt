/*
 * Retrofit endpoints. Handshake and feedback return the raw Response so callers can check status
 * codes, while assist returns the parsed body and throws on a non-success status.
 */
package com.lantator.typepilot.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface EloqApiService {
    @POST("/api/handshake")
    suspend fun handshake(@Body request: HandshakeRequest): Response<HandshakeResponse>

    @POST("/api/assist")
    suspend fun assist(@Body request: AssistRequest): AssistResponse

    @POST("/api/feedback")
    suspend fun submitFeedback(@Body request: FeedbackRequest): Response<FeedbackResponse>
}
