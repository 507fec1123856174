/*
 * Immutable value holding allowed and requiresAuth flags, an ActionInfo, and nullable UsageInfo
 * and MetaInfo.
 */
package com.lantator.typepilot.auth

data class CanPerformResponse(
    val allowed: Boolean,
    val requiresAuth: Boolean,
    val usage: UsageInfo?,
    val action: ActionInfo,
    val meta: MetaInfo?
)
