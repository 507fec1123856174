/*
 * Signs a user in with a one-time email code, using two taps of the same button. The first tap
 * sends a code to the entered address. The second verifies the typed code, then restoreSession
 * copies the resulting session into AuthManager before the screen closes. isCodeSent chooses which
 * step a tap runs, isVerifying drops taps while a request is in flight, and a 60-second
 * CountDownTimer keeps the resend/back link disabled after a code is sent.
 */
package com.lantator.typepilot

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.lantator.typepilot.auth.AuthManager
import app.auth.SupabaseAuthClient

import io.github.jan.supabase.auth.auth


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class LoginActivity : AppCompatActivity() {

    private lateinit var btnOtpAction: Button
    private lateinit var emailInput: EditText
    private lateinit var otpInput: EditText
    private lateinit var tvResendCode: TextView
    
    /**
     * Held so it can be cancelled before a new countdown starts and in onDestroy, so no timer
     * keeps updating the view after the activity is gone.
     */
    private var resendTimer: CountDownTimer? = null
    /**
     * When false the button sends a code; when true it verifies otpInput. Set after a successful
     * send and cleared only by the back link.
     */
    private var isCodeSent = false
    /**
     * Stays true for the whole send or verify coroutine.
     */
    private var isVerifying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        btnOtpAction = findViewById(R.id.btn_otp_action)
        emailInput = findViewById(R.id.et_email)
        otpInput = findViewById(R.id.et_otp)
        tvResendCode = findViewById(R.id.tv_resend_code)

        // Email / verification code login button
        btnOtpAction.setOnClickListener {
            val currentEmail = emailInput.text.toString().trim()
            val otpCode = otpInput.text.toString().trim()
            
            // Checked before any validation, so a tap during a running request is dropped
            // silently.
            if (isVerifying) return@setOnClickListener
            
            // In the verify step the email field is not re-checked, but its current trimmed text
            // is still sent with the code, so editing it after sending changes which address is
            // verified.
            if (!isCodeSent && currentEmail.isEmpty()) {
                Toast.makeText(this, "Please enter your email address", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (isCodeSent && otpCode.isEmpty()) {
                Toast.makeText(this, "Please enter the 6-digit verification code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            lifecycleScope.launch {
                isVerifying = true
                // originalText is put back only on failure; on success the send step sets a new
                // label and the verify step closes the screen.
                val originalText = btnOtpAction.text
                btnOtpAction.text = "Verifying..."
                btnOtpAction.isEnabled = false
                
                try {
                    // Disabled while the request runs; after a successful send, cycleResendTimer
                    // keeps it disabled for the countdown, and after a failure the catch enables
                    // it again.
                    tvResendCode.isEnabled = false
                    if (!isCodeSent) {
                        // Step 1: Requesting/Resending
                        SupabaseAuthClient.sendOtpToEmail(currentEmail)
                        isCodeSent = true
                        otpInput.isVisible = true
                        tvResendCode.isVisible = true
                        btnOtpAction.text = "Login with verification code"
                        
                        Toast.makeText(this@LoginActivity, "Verification code sent! Please check your inbox.", Toast.LENGTH_LONG).show()
                        cycleResendTimer()
                    } else {
                        // Step 2: Verifying
                        SupabaseAuthClient.verifyEmailOtp(currentEmail, otpCode)
                        
                        // Runs on the main coroutine; restoreSession moves only the handshake onto
                        // the IO dispatcher.
                        restoreSession(this@LoginActivity)
                        
                        // Close the login screen once authenticated
                        Toast.makeText(this@LoginActivity, "Login successful!", Toast.LENGTH_SHORT).show()
                        finish() 
                    }
                } catch (e: Exception) {
                    // Any exception from either step lands here with isCodeSent unchanged, so a
                    // failed verify lets the user retry the code and a failed send stays on email
                    // entry.
                    Toast.makeText(this@LoginActivity, "Login Failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                    btnOtpAction.text = originalText
                    tvResendCode.isEnabled = true
                } finally {
                    // Runs on success, failure and cancellation, so the button is enabled again in
                    // every case.
                    isVerifying = false
                    btnOtpAction.isEnabled = true
                }
            }
        }

        // Toggle to “Back to email” or resend timer cycle
        tvResendCode.setOnClickListener {
            if (isCodeSent) {
                // Go back to my email mode, where the button sends a new code
                isCodeSent = false
                otpInput.isVisible = false
                btnOtpAction.text = "Continue with email"
                // Clearing the field stops an old code from being submitted with the next address.
                otpInput.setText("")
                tvResendCode.isVisible = false
            } else {
                // Restart the resend countdown
                cycleResendTimer()
            }
        }
    }

    private fun cycleResendTimer() {
        resendTimer?.cancel()
        tvResendCode.isEnabled = false

        // 60000 ms counted in 1000 ms ticks; the seconds are truncated, so 59999 ms left shows "59
        // s".
        resendTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished / 1000).toInt()
                tvResendCode.text = "Re-send Code or Back to Email ($seconds s)"
            }

            override fun onFinish() {
                tvResendCode.text = "Re-send Code or Back to Email"
                tvResendCode.isEnabled = true
            }
        }.start()
    }

    override fun onDestroy() {
        resendTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Syncs the current Supabase session into AuthManager,
         * then runs the backend handshake.
         */
        suspend fun restoreSession(activity: LoginActivity) {
            // Returns without writing anything if the client holds no user or no session.
            val supabaseUser = SupabaseAuthClient.client.auth.currentUserOrNull()
            val session = SupabaseAuthClient.client.auth.currentSessionOrNull()

            if (supabaseUser == null || session == null) return

            val appCtx = activity.applicationContext

            // 1. Initialize AuthManager so the encrypted prefs are ready
            AuthManager.initialize(appCtx)

            // 2. Save tokens via AuthManager
            AuthManager.saveTokens(
                accessToken  = session.accessToken,
                refreshToken = session.refreshToken,
                expiresIn = 3600L
            )

            // 3. Save user metadata into the encrypted prefs
            val name  = supabaseUser.userMetadata
                ?.get("full_name")?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
                ?: supabaseUser.userMetadata
                    ?.get("name")?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
                ?: supabaseUser.email?.split("@")?.get(0)
                ?: "User"

            // A user without an email is stored with an empty string.
            val email = supabaseUser.email.orEmpty()
            // Null when the metadata has no avatar_url; putString with null removes that key.
            val avatarUrl = supabaseUser.userMetadata
                ?.get("avatar_url")?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
            // The name was taken from full_name, then name, then the part of the email before "@",
            // then "User". JSON string values are unquoted through contentOrNull, and other JSON
            // values are stored as their JSON text.
            AuthManager.checkInitialized()
            val editor = AuthManager.encryptedPrefs.edit()
            editor.putString("user_id", supabaseUser.id)
            editor.putString("user_name", name)
            editor.putString("user_email", email)
            // Written as "Free" on every sign-in, whatever the handshake reports afterward.
            editor.putString("user_plan", "Free")
            editor.putString("profile_pic_url", avatarUrl)
            // apply writes to disk in the background, but the new values are readable from the
            // prefs right away, for example by refreshUserInfo.
            editor.apply()

            // 4. Query backend off the UI thread
            withContext(Dispatchers.IO) {
                // Runs after the prefs are written and off the main thread; restoreSession does
                // not return until it finishes, so the caller's finish comes after it.
                HandshakeManager.startupHandshake(appCtx)
            }

            // 5. UI feedback
            withContext(Dispatchers.Main) {
                // Switches to Main explicitly because a Toast must be shown from the main thread.
                Toast.makeText(activity, "Logged in", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
