package com.lantator.typepilot

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import app.auth.AuthManager
import device.DevicePrefsHolder
import f0.d_2
import app.keyboard2.HandshakeManager
import y1.b_2

/**
 * ToneGenie Application entry point.
 *
 * Applies the night theme, initializes the DevicePrefsHolder (encrypted SharedPreferences),
 * the AuthManager prefs and the HandshakeManager.
 * This runs once per process, before any Activity or IME Service is created.
 */
class TypePilotApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set before any activity starts, so every screen opens in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // Initialize EncryptedSharedPrefs for the device prefs
        if (!DevicePrefsHolder.initialized) {
            // The initialized flag is set on both the success and fallback paths, so no later
            // caller retries the encrypted store in this process.
            try {
                val masterKeyAlias = d_2(this).apply {
                    g()
                }.b()

                DevicePrefsHolder.prefs = b_2.a(
                    this,
                    "tonegenie_secure",
                    masterKeyAlias
                )

                // Seed a Device ID into local cache if missing
                if (DevicePrefsHolder.prefs.getString("device_id", null) == null) {
                    val newId = java.util.UUID.randomUUID().toString()
                    DevicePrefsHolder.prefs.edit().putString("device_id", newId).apply()
                }
                DevicePrefsHolder.initialized = true
            } catch (e: Exception) {
                // Fallback to unencrypted prefs if encrypted prefs cannot be opened
                DevicePrefsHolder.prefs = getSharedPreferences("tonegenie_fallback", MODE_PRIVATE)
                if (DevicePrefsHolder.prefs.getString("device_id", null) == null) {
                    val newId = java.util.UUID.randomUUID().toString()
                    DevicePrefsHolder.prefs.edit().putString("device_id", newId).apply()
                }
                DevicePrefsHolder.initialized = true
            }
        }

        // Initialize EncryptedSharedPrefs for AuthManager
        if (!AuthManager.initialized) {
            // Unlike the device prefs, this block has no fallback; an exception here leaves the
            // flag false.
            val masterKey = d_2(this).apply { g() }.b()
            AuthManager.encryptedPrefs = b_2.a(
                this,
                "auth_prefs_encrypted",
                masterKey
            )
            AuthManager.initialized = true
        }

        // Initialize the HandshakeManager.
        HandshakeManager.init(this)
    }
}
