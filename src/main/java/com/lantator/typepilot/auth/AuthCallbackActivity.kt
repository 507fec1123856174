/*
 * Completes sign-in from a deep link. It reads the token, refresh_token and user_id query
 * parameters and stores the token through AuthManager. It then fetches the user's profile in a
 * coroutine and saves it to encrypted preferences. On success it returns to the keyboard helper or
 * the main screen, and any missing data or failed lookup ends in a toast and finish.
 * AuthManager.initialize must run before any encryptedPrefs access, so it comes first.
 */
package com.lantator.typepilot.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AppCompatActivity
import com.lantator.typepilot.ImeInputHelperActivity
import com.lantator.typepilot.MainActivity
import kotlinx.coroutines.launch

class AuthCallbackActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Extract auth data from deep link
        val uri: Uri? = intent.data
        val token = uri?.getQueryParameter("token")
        val refreshToken = uri?.getQueryParameter("refresh_token")
        val userId = uri?.getQueryParameter("user_id")
        
        // Both token and user_id must be present, while refresh_token only decides how the token
        // is stored; the saved user_id comes from the fetched profile, not from this parameter.
        if (token != null && userId != null) {
            // Initialize AuthManager with application context
            AuthManager.initialize(applicationContext)
            
            // Save tokens - check if we have a refresh token
            if (refreshToken != null) {
                AuthManager.saveTokens(token, refreshToken, 3600L) // 1 hour
            } else {
                // If no refresh token, use checkInitialized pattern
                AuthManager.checkInitialized()

                // Fallback to direct storage
                AuthManager.encryptedPrefs.edit()
                    .putString("auth_token", token)
                    .apply()
            }
            
            // Fetch user info
            lifecycleScope.launch {
                // lifecycleScope cancels this coroutine if the activity is destroyed before the
                // lookup completes.
                val userInfo = getUserInfo(token)
                if (userInfo != null) {
                    // Save user info to encrypted preferences
                    AuthManager.encryptedPrefs.edit()
                        .putString("user_id", userInfo.id)
                        .putString("user_name", userInfo.name)
                        .putString("user_email", userInfo.email)
                        .putString("user_picture", userInfo.picture)
                        .apply()
                    
                    // Return to IME if launched from keyboard context; otherwise return to MainActivity
                    val origin = intent.getStringExtra("origin") ?: "main"
                    // Any origin other than "ime", including a missing extra that defaults to
                    // "main", goes to MainActivity.
                    val destName = if (origin == "ime") ImeInputHelperActivity::class.java.name else MainActivity::class.java.name
                    val intent = Intent(this@AuthCallbackActivity, Class.forName(destName)).apply {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing target instance in the task
                        // and removes activities above it, instead of stacking a new copy.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@AuthCallbackActivity, "Failed to get user info", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        } else {
            Toast.makeText(this, "Invalid authentication data", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
