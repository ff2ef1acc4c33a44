/*
 * Carries a numeric code with the message, such as the reply's envelope code.
 */
package com.evvano.keepalive.core

class ApiException(val code: Int, message: String) : Exception(message)
