package com.lantator.typepilot

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.storage.SecureStorage

/**
 * ToneGenie Application entry point.
 *
 * Applies the night theme, initializes the SecureStorage (encrypted SharedPreferences),
 * the AuthManager prefs and the HandshakeManager.
 * This runs once per process, before any Activity or IME Service is created.
 */
class TypePilotApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set before any activity starts, so every screen opens in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // Initialize EncryptedSharedPrefs for the device prefs
        if (!SecureStorage.isInitialized) {
            // The initialized flag is set on both the success and fallback paths, so no later
            // caller retries the encrypted store in this process.
            try {
                val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

                SecureStorage.prefs = EncryptedSharedPreferences.create(
                    this,
                    "tonegenie_secure",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                // Seed a Device ID into local cache if missing
                if (SecureStorage.prefs.getString("device_id", null) == null) {
                    val newId = java.util.UUID.randomUUID().toString()
                    SecureStorage.prefs.edit().putString("device_id", newId).apply()
                }
                SecureStorage.isInitialized = true
            } catch (e: Exception) {
                // Fallback to unencrypted prefs if encrypted prefs cannot be opened
                SecureStorage.prefs = getSharedPreferences("tonegenie_fallback", MODE_PRIVATE)
                if (SecureStorage.prefs.getString("device_id", null) == null) {
                    val newId = java.util.UUID.randomUUID().toString()
                    SecureStorage.prefs.edit().putString("device_id", newId).apply()
                }
                SecureStorage.isInitialized = true
            }
        }

        // Initialize EncryptedSharedPrefs for AuthManager
        if (!AuthManager.isInitialized) {
            // Unlike the device prefs, this block has no fallback; an exception here leaves the
            // flag false.
            val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            AuthManager.encryptedPrefs = EncryptedSharedPreferences.create(
                this,
                "auth_prefs_encrypted",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            AuthManager.isInitialized = true
        }

        // Initialize the HandshakeManager.
        HandshakeManager.initialize(this)
    }
}
