/*
 * Outcome of one image request: AiService fills data on success and error otherwise.
 */
package com.lantator.typepilot.api.models

data class ImageGenerationResponse(
    val success: Boolean,
    val data: String?,
    val error: String?
)
