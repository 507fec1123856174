/*
 * Builds one shared Retrofit stack: a Moshi converter with reflective Kotlin support, and an
 * OkHttp client. The client's interceptors run in order, adding the bearer token, then device
 * headers, then retry handling. OkHttp calls the refresh authenticator on 401 challenges.
 */
package com.lantator.typepilot.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * The typepilot.server system property can override the server, and Retrofit requires the base
     * URL to end with a slash.
     */
    private val BASE_URL = System.getProperty("typepilot.server", "https://writing-service.example/")

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthCookieInterceptor())
        .addInterceptor(DeviceIdInterceptor())
        .addInterceptor(SmartRetryInterceptor())
        .authenticator(TokenRefreshAuthenticator())
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val eloqApi: EloqApiService = retrofit.create(EloqApiService::class.java)
}
