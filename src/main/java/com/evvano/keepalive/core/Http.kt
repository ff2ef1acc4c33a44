package com.evvano.keepalive.core

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Builds one shared client lazily on first access. Other clients derive from it with newBuilder.
 */
object Http {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
