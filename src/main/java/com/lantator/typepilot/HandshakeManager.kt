package com.lantator.typepilot

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.lantator.typepilot.auth.APIClient
import com.lantator.typepilot.auth.AuthManager
import com.lantator.typepilot.auth.CanPerformRequest
import com.lantator.typepilot.auth.CanPerformResponse
import com.lantator.typepilot.auth.HandshakeRequest
import com.lantator.typepilot.auth.HandshakeResponse
import com.lantator.typepilot.auth.PlanInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HandshakeManager
 * Handles server-side plan verification and quota checking
 * 
 * Features:
 * - 30-minute in-app cache with millisecond TTL
 * - Hourly handshake sync, skipped when recent unless forced
 */
object HandshakeManager {
    private const val TAG = "HandshakeManager"
    private const val PREFS_NAME = "handshake_prefs"
    private const val KEY_PLAN_TYPE = "plan_type"
    private const val KEY_IS_VIRTUAL = "is_virtual"
    private const val KEY_LAST_SYNC = "last_sync"
    
    // Cache TTL for millisecond-based expiry
    private const val CACHE_TTL_MS = 1800000L  // 30 minutes in milliseconds
    private const val SYNC_INTERVAL_MS = 3600000L // 1 hour - minimum interval between handshakes
    
    /**
     * initialize() must run first; sync() and canPerform() report the uninitialized access as
     * null, but getPlanType() and isVirtualPlan() throw.
     */
    lateinit var appContext: Context
    var deviceId: String? = null
        private set
    
    // Millisecond-based cache: key -> (response, timestamp in ms)
    private val quotaCache = ConcurrentHashMap<String, Pair<CanPerformResponse, Long>>()
    /**
     * Zero makes the first sync() after process start always contact the server. clearCache()
     * resets it to zero.
     */
    private var lastSyncTime = 0L
    
    /**
     * Initialize the handshake manager
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        deviceId = getOrCreateDeviceId()
    }
    
    /**
     * Get unique device ID
     */
    private fun getOrCreateDeviceId(): String {
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Falls back to "unknown", so deviceId is non-null after initialize().
        return androidId ?: "unknown"
    }
    
    /**
     * Perform handshake with server
     * @param forceRefresh If true, bypass hourly sync check
     */
    suspend fun sync(forceRefresh: Boolean = false): HandshakeResponse? = withContext(Dispatchers.IO) {
        try {
            // Before initialize(), this returns null without any network call.
            val id = deviceId ?: return@withContext null
            val now = System.currentTimeMillis()
            
            // Check if 1-hour sync window has passed
            val needsSync = forceRefresh || (now - lastSyncTime) >= SYNC_INTERVAL_MS
            
            if (!needsSync) {
                Log.d(TAG, "Skipping handshake - last sync was ${(now - lastSyncTime) / 1000}s ago")
                // A skipped sync returns null, the same as a failed one.
                return@withContext null
            }
            
            // Refresh the session if logged in
            if (com.lantator.typepilot.auth.AuthManager.isLoggedIn()) {
                com.lantator.typepilot.auth.AuthManager.refreshSession()
            }
            
            Log.d(TAG, "Performing handshake for device: $id")
            
            val response = APIClient.api.handshake(HandshakeRequest(id))
            
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!
                
                // Save plan info
                savePlanInfo(data.plan)
                // Set only on success, so after a failed or thrown handshake the next call retries
                // at once.
                lastSyncTime = now
                
                Log.d(TAG, "Handshake successful - Plan: ${data.plan.type}, Virtual: ${data.plan.isVirtual}")
                data
            } else {
                Log.e(TAG, "Handshake failed: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Handshake error: ${e.message}", e)
            null
        }
    }
    
    /**
     * Check if user can perform specific action (with millisecond-based cache)
     */
    suspend fun canPerform(actionType: String): CanPerformResponse? = withContext(Dispatchers.IO) {
        try {
            val id = deviceId
            if (id == null) {
                Log.e(TAG, "canPerform: deviceId is null!")
                return@withContext null
            }
            
            val now = System.currentTimeMillis()
            
            // Check millisecond-based cache
            val cached = quotaCache[actionType]
            if (cached != null) {
                val (response, cacheTime) = cached
                val ageMs = now - cacheTime
                // An entry stored at time t is served until t + 1,799,999 ms. Entries are per
                // actionType.
                if (ageMs < CACHE_TTL_MS) {
                    Log.d(TAG, "canPerform: Cache HIT for $actionType")
                    return@withContext response
                }
            }
            
            Log.d(TAG, "canPerform: Cache MISS. Requesting for deviceId=$id, actionType=$actionType")
            
            // Refresh the session if logged in
            if (com.lantator.typepilot.auth.AuthManager.isLoggedIn()) {
                com.lantator.typepilot.auth.AuthManager.refreshSession()
            }
            
            val request = CanPerformRequest(id, actionType)
            val response = APIClient.api.canPerformAction(request)
            
            Log.d(TAG, "canPerform response: code=${response.code()}")
            
            if (response.isSuccessful && response.body() != null) {
                val data = response.body()!!
                Log.d(TAG, "canPerform success: allowed=${data.allowed}")
                
                // If server says auth is required but we ARE logged in,
                // try a forced refresh.
                if (data.requiresAuth && AuthManager.isLoggedIn()) {
                    Log.e(TAG, "Server returned requiresAuth despite login! Attempting forced token refresh...")
                    
                    // Try to refresh forcefully
                    val refreshed = AuthManager.refreshSession(true)
                    if (!refreshed) {
                        Log.e(TAG, "Forced refresh failed. (Network issue or 500). Not logging out.")
                        // Clear cache, but stay logged in.
                        clearCache()
                    } else {
                        Log.d(TAG, "Forced refresh succeeded! Clearing cache for next attempt.")
                        clearCache()
                    }
                }
                
                // Store in millisecond-based cache
                quotaCache[actionType] = Pair(data, now)
                data
            } else {
                Log.e(TAG, "Can perform check failed: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Can perform error: ${e.message}", e)
            null
        }
    }
    
    /**
     * Fresh plan and usage from the server, bypassing every cache.
     */
    suspend fun fetchUsage(): Result<HandshakeResponse> {
        clearCache()
        val response = sync(true) ?: return Result.failure(IllegalStateException("Could not fetch usage"))
        return Result.success(response)
    }

    /**
     * Forced handshake right after sign-in, so the new account's plan is saved at once.
     */
    suspend fun startupHandshake(context: Context) {
        if (!::appContext.isInitialized) initialize(context)
        sync(true)
    }

    /**
     * Save plan info to SharedPreferences
     */
    private fun savePlanInfo(plan: PlanInfo) {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(KEY_PLAN_TYPE, plan.type)
            putBoolean(KEY_IS_VIRTUAL, plan.isVirtual)
            // This wall-clock time is only persisted. The hourly check uses the in-memory
            // lastSyncTime, which starts at zero in each process.
            putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            apply()
        }
    }
    
    /**
     * Get cached plan type
     */
    fun getPlanType(): String {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reads "Guest" until a handshake has succeeded.
        return prefs.getString(KEY_PLAN_TYPE, "Guest") ?: "Guest"
    }
    
    /**
     * Check if user is on virtual plan
     */
    fun isVirtualPlan(): Boolean {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Reads true until a handshake has succeeded.
        return prefs.getBoolean(KEY_IS_VIRTUAL, true)
    }
    
    /**
     * Clear all caches
     */
    fun clearCache() {
        quotaCache.clear()
        // Forces the next sync() to contact the server even without forceRefresh.
        lastSyncTime = 0
        Log.d(TAG, "Cache cleared. Next sync/action will be fresh.")
    }
}
