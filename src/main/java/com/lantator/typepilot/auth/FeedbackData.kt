/*
 * Serializable feedback payload in which only rating is required.
 */
package com.lantator.typepilot.auth

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackData(
    val user_email: String?,
    val rating: Int,
    val comments: String?
)
