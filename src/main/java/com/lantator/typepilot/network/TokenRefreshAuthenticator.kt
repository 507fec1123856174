/*
 * Handles a rejected request by refreshing the access token once and replaying the request.
 * authenticate skips requests already replayed or aimed at the refresh endpoint, and claims a
 * shared flag so only one thread refreshes at a time. It then posts the stored refresh token
 * through refreshTokenSync, saves the returned tokens with AuthManager, and returns a copy of the
 * request with the new bearer token and a retry marker.
 */
package com.lantator.typepilot.network

import android.util.Log

import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.auth.RefreshTokenResponse

import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

import org.json.JSONObject

class TokenRefreshAuthenticator : Authenticator {
    companion object {
        private const val TAG = "TokenRefreshAuth"
        /**
         * The refresh path is appended directly, so this value must end in a slash.
         */
        private val BASE_URL = System.getProperty("typepilot.server", "https://service.example/")
        private val refreshLock = Any()
        /**
         * Shared by every instance and read or written only under refreshLock.
         */
        private var isRefreshing = false
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        val originalRequest = response.request

        // Check if already retried with the new token
        if (originalRequest.header("X-Refresh-Retry") != null) {
            Log.w(TAG, "Already retried with refreshed token, giving up")
            // Returning null tells OkHttp not to retry, so the caller gets the failed response.
            return null
        }

        // Don't try to refresh on the refresh endpoint itself
        if (originalRequest.url.encodedPath.contains("auth/refresh")) {
            Log.w(TAG, "Refresh endpoint failed, giving up")
            return null
        }

        Log.d(TAG, "401 received, attempting token refresh")

        // Prevent multiple simultaneous refresh attempts
        synchronized(refreshLock) {
            if (isRefreshing) {
                Log.d(TAG, "Another thread is refreshing, waiting...")
                // Only the thread that set the flag refreshes; any other caller returns null at
                // once, and its request is not retried.
                return null
            }
            isRefreshing = true
        }

        // The finally block clears the flag on every exit, including early returns and exceptions.
        try {
            val refreshToken = AuthManager.getRefreshToken()
            if (refreshToken == null) {
                Log.w(TAG, "No refresh token available, user needs to re-login")
                return null
            }

            // Make refresh request synchronously
            val newTokens = refreshTokenSync(refreshToken)
            if (newTokens != null) {
                Log.d(TAG, "Token refreshed successfully!")
                AuthManager.saveTokens(newTokens.accessToken, newTokens.refreshToken, newTokens.expiresIn)

                // Retry original request with new token
                return originalRequest.newBuilder()
                    .header("Authorization", "Bearer ${newTokens.accessToken}")
                    .header("X-Refresh-Retry", "true")
                    .build()
            } else {
                Log.e(TAG, "Token refresh failed, user may need to re-login")
                return null
            }
        } finally {
            synchronized(refreshLock) {
                isRefreshing = false
            }
        }
    }

    private fun refreshTokenSync(refreshToken: String): RefreshTokenResponse? {
        return try {
            // The new client has no authenticator, so a failing refresh call cannot re-enter
            // authenticate.
            val client = OkHttpClient.Builder().build()
            val jsonBody = JSONObject().apply {
                put("refreshToken", refreshToken)
            }.toString()

            val request = Request.Builder()
                .url("${BASE_URL}api/auth/refresh")
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // string() reads the whole body and closes it.
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val json = JSONObject(responseBody)
                    // getString throws if either token is missing, and the catch turns that into
                    // null; a missing expiresIn becomes 3600.
                    RefreshTokenResponse(
                        accessToken = json.getString("accessToken"),
                        refreshToken = json.getString("refreshToken"),
                        expiresIn = json.optLong("expiresIn", 3600)
                    )
                } else null
            } else {
                Log.e(TAG, "Refresh failed: ${response.code}")
                response.close()
                null
            }
        } catch (e: Exception) {
            // Network and JSON errors both end here as a failed refresh.
            Log.e(TAG, "Refresh error", e)
            null
        }
    }
}
