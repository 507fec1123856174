/*
 * Tags every request with an X-Device-Id header from HandshakeManager, using "unknown" until a
 * device id exists, and declares a JSON content type.
 */
package com.lantator.typepilot.network

import com.lantator.typepilot.HandshakeManager
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val context = HandshakeManager.appContext
        val deviceId = HandshakeManager.deviceId ?: "unknown"

        val request = chain.request().newBuilder()
            .addHeader("X-Device-Id", deviceId)
            .addHeader("Content-Type", "application/json")
            .build()
        
        return chain.proceed(request)
    }
}
