/*
 * Holds a validatedAt string; refreshToken is null and expiresIn is 3600 when the constructor gets
 * no value for them.
 */
package com.lantator.typepilot.auth

data class Session(
    val validatedAt: String,
    val refreshToken: String? = null,
    val expiresIn: Long = 3600L
)
