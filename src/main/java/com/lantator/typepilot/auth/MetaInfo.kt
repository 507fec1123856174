/*
 * Plain value with plan and period strings and an isGuest flag, none nullable.
 */
package com.lantator.typepilot.auth

data class MetaInfo(
    val plan: String,
    val period: String,
    val isGuest: Boolean
)
