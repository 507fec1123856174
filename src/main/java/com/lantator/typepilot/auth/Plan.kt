/*
 * Holds type and status strings, an isActive flag and an expiresAt that may be null.
 */
package com.lantator.typepilot.auth

data class Plan(
    val type: String,
    val expiresAt: String?,
    val isActive: Boolean,
    val status: String
)
