/*
 * Shares type, status and nullable expiresAt with Plan, but has an isVirtual flag where Plan has
 * isActive.
 */
package com.lantator.typepilot.auth

data class PlanInfo(
    val type: String,
    val isVirtual: Boolean,
    val expiresAt: String?,
    val status: String
)
