/*
 * Keeps the app's identity and plan values in a key-value store that is encrypted when possible.
 * If the encrypted setup throws, it falls back to plain private SharedPreferences. init must run
 * before any getter or setter, because every accessor reads the lateinit prefs and throws until it
 * is assigned. Setters write with apply, so a read straight after one sees the new value.
 */
package com.lantator.typepilot.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

object SecureStorage {
    var isInitialized = false
    lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Repeat calls are ignored once either path has finished, so the store and the device ID
        // are chosen only once per process.
        if (isInitialized) return
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // SIV encrypts key names deterministically, so the same key can be found again; values
            // use GCM.
            prefs = EncryptedSharedPreferences.create(
                context,
                "tonegenie_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // A device ID is created only when none is stored yet, so it stays the same across
            // launches.
            if (getDeviceId() == null) {
                setDeviceId(UUID.randomUUID().toString())
            }
            isInitialized = true
        } catch (e: Exception) {
            // If encrypted storage can't be set up, fall back to standard SharedPreferences
            prefs = context.getSharedPreferences("tonegenie_fallback", Context.MODE_PRIVATE)
            if (getDeviceId() == null) {
                setDeviceId(UUID.randomUUID().toString())
            }
            isInitialized = true
        }
    }

    fun getDeviceId(): String? = prefs.getString("device_id", null)

    fun setDeviceId(value: String?) {
        prefs.edit().putString("device_id", value).apply()
    }

    fun getUserId(): String? = prefs.getString("user_id", null)

    fun setUserId(value: String?) {
        prefs.edit().putString("user_id", value).apply()
    }

    fun getIdentityMode(): String? = prefs.getString("identity_mode", null)

    fun setIdentityMode(value: String?) {
        prefs.edit().putString("identity_mode", value).apply()
    }

    fun getPlanType(): String? = prefs.getString("plan_type", null)

    fun setPlanType(value: String?) {
        prefs.edit().putString("plan_type", value).apply()
    }

    /**
     * A missing flag reads as false, and a missing sync time reads as 0.
     */
    fun getPlanIsVirtual(): Boolean = prefs.getBoolean("plan_is_virtual", false)

    fun setPlanIsVirtual(value: Boolean) {
        prefs.edit().putBoolean("plan_is_virtual", value).apply()
    }

    fun getPlanStatus(): String? = prefs.getString("plan_status", null)

    fun setPlanStatus(value: String?) {
        prefs.edit().putString("plan_status", value).apply()
    }

    fun getLastSyncedAt(): Long = prefs.getLong("last_synced_at", 0L)

    fun setLastSyncedAt(value: Long) {
        prefs.edit().putLong("last_synced_at", value).apply()
    }

    /**
     * Removes every key, the device ID included. Since init returns early once initialized, no new
     * device ID is made until init runs in a fresh process.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
