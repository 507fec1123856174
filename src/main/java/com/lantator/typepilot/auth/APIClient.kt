/*
 * Builds one shared OkHttp client and a Retrofit instance on it, with Gson conversion. The client
 * uses an auth cookie interceptor, basic logging, a token refresh authenticator and 30-second
 * timeouts. api is created once, when the object is first used. createApiForBaseUrl reuses that
 * client for another host.
 */
package com.lantator.typepilot.auth

import com.lantator.typepilot.network.AuthCookieInterceptor
import com.lantator.typepilot.network.TokenRefreshAuthenticator
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    /**
     * Comes from the JVM system property typepilot.server, else the default; Retrofit rejects a
     * base URL not ending in "/".
     */
    private val BASE_URL = System.getProperty("typepilot.server", "https://api.example/")
    
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }
    
    private val authInterceptor = AuthCookieInterceptor()
    private val tokenRefreshAuthenticator = TokenRefreshAuthenticator()
    /**
     * Interceptors run in the order added, so logging sees requests after the auth interceptor has
     * changed them. OkHttp calls the authenticator on 401 responses.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(tokenRefreshAuthenticator)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    val api: ToneGenieAPI = retrofit.create(ToneGenieAPI::class.java)
    
    /**
     * Builds a new Retrofit on each call, sharing the same interceptors, authenticator and
     * timeouts.
     */
    fun createApiForBaseUrl(newBaseUrl: String): ToneGenieAPI {
        val newRetrofit = Retrofit.Builder()
            .baseUrl(newBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return newRetrofit.create(ToneGenieAPI::class.java)
    }
}
