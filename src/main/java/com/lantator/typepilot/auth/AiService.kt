/*
 * Wraps the assistant's image call in the Result form that callers take. The Result is always a
 * success. A null image becomes success false with the fixed error text, and an image becomes
 * success true with a null error.
 */
package com.lantator.typepilot.auth

import android.content.Context
import com.lantator.typepilot.AiAssistantManager
import com.lantator.typepilot.api.models.ImageGenerationResponse

object AiService {
    /**
     * The image comes back base64-encoded in data; a refusal has already been reported on
     * AiAssistantManager.errorMessage.
     */
    suspend fun generateImage(context: Context, prompt: String, size: String): Result<ImageGenerationResponse> {
        val image = AiAssistantManager.performImageGeneration(prompt)
        return Result.success(ImageGenerationResponse(image != null, image, if (image == null) "Image generation failed" else null))
    }
}
