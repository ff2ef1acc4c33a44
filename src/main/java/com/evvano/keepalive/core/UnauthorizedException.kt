package com.evvano.keepalive.core

/** 鉴权失败时抛出的异常。 */
class UnauthorizedException(message: String) : Exception(message)
