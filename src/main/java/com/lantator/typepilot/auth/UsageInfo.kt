package com.lantator.typepilot.auth

/**
 * A limit of -1 means unlimited.
 */
data class UsageInfo(
    val current: Int,
    val limit: Int
)
