/*
 * Generates an image from a prompt off the main thread, restores the progress and button views,
 * then decodes the returned base64 PNG, saves it to the cache directory and opens a share chooser
 * for it. Failures in generation or decoding are reported through a toolbar message.
 */
package com.lantator.typepilot

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareGeneratedImage(
    progressBar: ProgressBar?,
    aiButtons: LinearLayout?,
    manager: KeyboardLayoutManager,
    container: View,
    prompt: String
) {
    val base64Image = withContext(Dispatchers.IO) {
        AiAssistantManager.performImageGeneration(prompt)
    }
    
    // The views are restored before the result is checked, so the UI resets on both success and
    // failure.
    progressBar?.visibility = View.GONE
    aiButtons?.visibility = View.VISIBLE
    
    if (base64Image != null) {
        try {
            // A data-URL header is stripped if present, and plain base64 passes through unchanged.
            val pureBase64 = base64Image.removePrefix("data:image/png;base64,")
            val imageBytes = Base64.decode(pureBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            
            // The timestamp in the name keeps each generated file distinct.
            val file = File(manager.context.cacheDir, "generated_image_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            
            // The authority must match the app's FileProvider declaration, which is built from the
            // package name.
            val uri = FileProvider.getUriForFile(
                manager.context, "${manager.context.packageName}.fileprovider", file
            )
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(shareIntent, "Share AI Image").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            manager.context.startActivity(chooser)
            manager.showToolbarMessage(container, "Image Ready!", 2000)
            SoundEngine.playClick(HapticEngine.KeyType.ENTER)
        } catch (e: Exception) {
            Log.e("KeyboardLayoutManager", "Image decode error", e)
            manager.showToolbarMessage(container, "Failed to decode image", 3000)
        }
    } else {
        manager.showToolbarMessage(container, "Failed to generate image", 3000)
    }
}
