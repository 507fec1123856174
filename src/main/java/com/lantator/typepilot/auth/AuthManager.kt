package com.lantator.typepilot.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Securely manages authentication session using EncryptedSharedPreferences.
 * Handles token storage, user profile data, and provides utility methods.
 */
object AuthManager {
    private const val PREFS_NAME = "auth_prefs_encrypted"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_USER_PLAN = "user_plan"
    private const val KEY_PROFILE_PIC_URL = "profile_pic_url"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_TOKEN_EXPIRY = "token_expiry"
    
    lateinit var encryptedPrefs: SharedPreferences
    var isInitialized = false
    
    /**
     * Initialize the AuthManager with encrypted shared preferences.
     * Must be called before any other methods.
     */
    fun initialize(context: Context) {
        // Repeat calls are no-ops, so the first context passed decides where the prefs live.
        if (isInitialized) return
        
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        
        encryptedPrefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        
        // Set only after create succeeds, so if create throws, the manager stays uninitialized and
        // a later call tries again.
        isInitialized = true
    }
    
    // Save token after login
    fun saveToken(token: String) {
        checkInitialized()
        encryptedPrefs.edit().putString(KEY_TOKEN, token).apply()
    }
    
    // Get token for authenticated requests
    fun getToken(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_TOKEN, null)
    }
    
    // Alias for getToken
    fun getAccessToken(): String? = getToken()
    
    // Save user profile data
    fun saveUserProfile(userId: String, name: String, email: String, plan: String, profilePicUrl: String?) {
        checkInitialized()
        encryptedPrefs.edit().apply {
            putString(KEY_USER_ID, userId)
            putString(KEY_USER_NAME, name)
            putString(KEY_USER_EMAIL, email)
            putString(KEY_USER_PLAN, plan)
            // Passing a null profilePicUrl removes that key instead of storing a value.
            putString(KEY_PROFILE_PIC_URL, profilePicUrl)
            apply()
        }
    }
    
    fun getUserId(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_USER_ID, null)
    }
    
    fun getUserName(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_USER_NAME, null)
    }
    
    fun getUserEmail(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_USER_EMAIL, null)
    }
    
    fun getUserPlan(): String? {
        checkInitialized()
        // Unlike the other getters, this returns "free" when no plan was saved.
        return encryptedPrefs.getString(KEY_USER_PLAN, "free")
    }
    
    fun getProfilePicUrl(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_PROFILE_PIC_URL, null)
    }
    
    
    // Check if user is logged in
    fun isLoggedIn(): Boolean {
        checkInitialized()
        // Logged in only means an access token is stored. Expiry is not considered here.
        return getToken() != null
    }
    
    // Save tokens and expiry
    fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Long = 3600) {
        checkInitialized()
        // expiresIn is in seconds. The default 3600 gives now + 3,600,000 ms.
        val expiryTime = System.currentTimeMillis() + (expiresIn * 1000)
        encryptedPrefs.edit().apply {
            putString(KEY_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            putLong(KEY_TOKEN_EXPIRY, expiryTime)
            apply()
        }
    }
    
    fun getRefreshToken(): String? {
        checkInitialized()
        return encryptedPrefs.getString(KEY_REFRESH_TOKEN, null)
    }
    
    /**
     * Check if the current token is expired or expiring soon (within 5 min)
     */
    fun isTokenExpired(): Boolean {
        checkInitialized()
        // With no stored expiry, the default 0 makes the token count as expired.
        val expiryTime = encryptedPrefs.getLong(KEY_TOKEN_EXPIRY, 0)
        val currentTime = System.currentTimeMillis()
        // Consider expired if less than 5 minutes remaining
        return currentTime > (expiryTime - 5 * 60 * 1000)
    }
    
    /**
     * Check if token needs refresh (logged in, expired, and a refresh token exists)
     */
    fun needsTokenRefresh(): Boolean {
        return isLoggedIn() && isTokenExpired() && getRefreshToken() != null
    }
    
    // Clear all auth data on logout
    fun logout() {
        checkInitialized()
        // Removes every key in this file, so tokens, expiry and profile data all go.
        encryptedPrefs.edit().clear().apply()
    }

    /**
     * Refreshes the access token when it is expired or when forced.
     * Returns true if the session is still valid or was refreshed.
     */
    suspend fun refreshSession(force: Boolean = false): Boolean {
        checkInitialized()
        if (!isLoggedIn()) return false
        
        // Don't call the API while the token is still valid (unless forced)
        if (!force && !isTokenExpired()) {
            return true
        }
        
        val refreshToken = getRefreshToken() ?: return false
        
        try {
            Log.d("AuthManager", "Token expired, attempting proactive refresh...")
            val response = APIClient.api.refreshToken(RefreshTokenRequest(refreshToken))
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // Replaces both tokens and restarts the expiry from the response's expiresIn.
                saveTokens(body.accessToken, body.refreshToken, body.expiresIn)
                Log.d("AuthManager", "Token refreshed successfully!")
                return true
            }
            // Server explicitly rejected — but don't clear session unless it's a real auth error
            Log.w("AuthManager", "Server rejected refresh: ${response.code()}")
            // Only a 401 wipes the session. Other codes and thrown exceptions return false but
            // keep the tokens, so a later call can retry.
            if (response.code() == 401) {
                Log.e("AuthManager", "Refresh token rejected (401). User must re-login.")
                logout()
            }
        } catch (e: Exception) {
            // Network error — do NOT clear session, just log it
            Log.e("AuthManager", "Refresh network error (user stays logged in): ${e.message}")
        }
        return false
    }
    
    fun checkInitialized() {
        if (!isInitialized) {
            // Every public accessor calls this, so use before initialize throws here rather than
            // touching the unset lateinit encryptedPrefs.
            throw IllegalStateException("AuthManager must be initialized before use")
        }
    }
}
