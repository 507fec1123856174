/*
 * Adds the stored access token to each outgoing request as a Bearer Authorization header. The
 * token comes from AuthManager's encrypted preferences, and only after AuthManager reports it is
 * initialized. Before that, or if reading throws, the request goes out without the header instead
 * of failing.
 */
package com.lantator.typepilot.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import com.lantator.typepilot.auth.AuthManager

class AuthCookieInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()

        val accessToken = try {
            // Check if AuthManager is initialized before accessing encryptedPrefs
            if (AuthManager.isInitialized) {
                AuthManager.encryptedPrefs.getString("auth_token", null)
            } else {
                throw IllegalStateException("AuthManager must be initialized before use")
            }
        } catch (e: Exception) {
            Log.w("AuthInterceptor", "AuthManager not initialized yet")
            null
        }

        Log.d("AuthInterceptor", "Access token: ${if (accessToken != null) "present" else "NULL"}")

        // A null or empty token adds no header, so unauthenticated calls still proceed.
        accessToken?.let { token ->
            if (token.isNotEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
                Log.d("AuthInterceptor", "Added Authorization header")
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}
