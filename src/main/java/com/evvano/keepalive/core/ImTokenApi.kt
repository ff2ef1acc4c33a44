/*
 * Defines token refreshing, which takes an API base and refresh token and returns new tokens, a
 * rejection message, or a network error.
 */
package com.evvano.keepalive.core

/**
 * 刷 access token 的抽象。
 */
interface ImTokenApi {
    sealed class Result {
        /**
         * Both tokens come back, so a caller can store the new refresh token too.
         */
        data class Ok(val accessToken: String, val refreshToken: String) : Result()
        /** 刷新被拒绝，附带原因。 */
        data class Rejected(val message: String) : Result()
        /** 网络或传输错误。 */
        object NetError : Result()
    }

    fun refresh(apiBase: String, refreshToken: String): Result
}
