/*
 * Holds mode and deviceId strings, with userId nullable when there is none.
 */
package com.lantator.typepilot.auth

data class Identity(
    val mode: String,
    val userId: String?,
    val deviceId: String
)
