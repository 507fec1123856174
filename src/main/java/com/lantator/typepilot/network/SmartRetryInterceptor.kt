package com.lantator.typepilot.network

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class SmartRetryInterceptor : Interceptor {

    private val maxAttempts = 3

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var lastException: IOException? = null
        var response: Response? = null

        // Three attempts in total, waiting 1s then 2s between them and blocking the calling
        // thread.
        for (attempt in 0 until maxAttempts) {
            try {
                // The previous response must be closed before calling proceed again.
                response?.close()

                response = chain.proceed(request)

                // Success and 4xx return at once; 5xx and other non-2xx codes are retried.
                if (response.isSuccessful || response.code in 400..499) {
                    return response
                }

                // Retry on any other unsuccessful response
                if (attempt < maxAttempts - 1) {
                    Thread.sleep(1000L * (attempt + 1))
                }
            } catch (e: IOException) {
                lastException = e
                // The earlier response is closed, so the error is what this attempt leaves.
                response = null
                if (attempt < maxAttempts - 1) {
                    Thread.sleep(1000L * (attempt + 1))
                }
            }
        }

        // Returns the last attempt's response if it got one, otherwise rethrows its IOException.
        return response ?: throw lastException ?: IOException("Unknown error")
    }
}
