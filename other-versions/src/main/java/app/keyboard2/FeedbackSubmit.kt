/*
 * Sends a star rating and optional text as feedback, tagged with the stored user email and the
 * device's ANDROID_ID. On success it records that feedback was sent in "keyboard_prefs" and closes
 * the activity. Any exception, including an uninitialised AuthManager, shows an error toast and
 * restores the submit button so the user can retry.
 */
package app.keyboard2

import android.app.Activity
import android.provider.Settings
import android.widget.Toast
import app.auth.AuthManager
import com.lantator.typepilot.FeedbackActivity
import com.lantator.typepilot.network.ApiClient
import com.lantator.typepilot.network.FeedbackRequest
import com.google.android.material.button.MaterialButton

suspend fun submitFeedback(
    activity: FeedbackActivity,
    rating: Int,
    feedbackText: String,
    submitBtn: MaterialButton
) {
    try {
        if (!AuthManager.initialized) {
            throw IllegalStateException("AuthManager must be initialized before use")
        }
        val email = AuthManager.encryptedPrefs.getString("user_email", null)
        val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)

        // An empty feedbackText is sent as null, so a rating alone is a complete submission.
        val request = FeedbackRequest(
            rating = rating,
            feedbackText = feedbackText.ifEmpty { null },
            userEmail = email,
            deviceId = deviceId
        )
        ApiClient.eloqApi.submitFeedback(request)

        // The flag is written only after the API call returns without throwing, so a failed
        // request leaves it unset.
        activity.getSharedPreferences("keyboard_prefs", Activity.MODE_PRIVATE)
            .edit().putBoolean("feedback_submitted", true).apply()

        Toast.makeText(activity, "Thank you for your feedback!", Toast.LENGTH_SHORT).show()
        activity.finish()
    } catch (e: Exception) {
        Toast.makeText(activity, "Failed to submit. Try again.", Toast.LENGTH_SHORT).show()
        submitBtn.isEnabled = true
        submitBtn.text = "Submit"
    }
}
