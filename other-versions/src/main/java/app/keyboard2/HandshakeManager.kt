package app.keyboard2

import android.content.Context
import android.provider.Settings
import android.util.Log
import app.auth.ApiClient2
import app.auth.AuthManager
import app.auth.CanPerformActionRequest
import app.auth.CanPerformActionResponse
import app.auth.HandshakeRequest
import app.auth.HandshakeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide singleton. init must run before getPlanType, which otherwise throws on the unset
 * lateinit appContext. Before init, deviceId is null and both network calls return null.
 */
object HandshakeManager {

    private const val TAG = "HandshakeManager"
    private lateinit var appContext: Context
    private var deviceId: String? = null

    // Per action type: the last canPerform result and the time it was requested.
    private val cache = ConcurrentHashMap<String, Pair<CanPerformActionResponse?, Long>>()
    /**
     * 30 minutes = 1,800,000 ms.
     */
    private const val COOLDOWN_MS = 30 * 60 * 1000L

    // Time of the last successful handshake; zero until one succeeds in this process.
    private var lastSyncTime = 0L

    /**
     * Stores the application context and reads the device's ANDROID_ID.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // ANDROID_ID can be null; it is replaced with "unknown" so requests still carry an id.
        deviceId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"
    }

    /**
     * Asks the backend whether this device may perform [actionType].
     * A result cached less than 30 minutes ago is returned without a request.
     */
    suspend fun canPerform(actionType: String): CanPerformActionResponse? = withContext(Dispatchers.IO) {
        try {
            val id = deviceId ?: run {
                Log.e(TAG, "canPerform: deviceId is null!")
                return@withContext null
            }

            // Fast path: return cached result if fresh
            val now = System.currentTimeMillis()
            val cached = cache[actionType]
            // The comparison is strict: an entry 1,799,999 ms old is a hit, while one 1,800,000 ms
            // old triggers a new request.
            if (cached != null && (now - cached.second) < COOLDOWN_MS) {
                Log.d(TAG, "canPerform: Cache HIT for $actionType")
                return@withContext cached.first
            }

            // Ask backend: "can this device perform this action?"
            Log.d(TAG, "canPerform: Cache MISS. Requesting for deviceId=$id, actionType=$actionType")
            if (AuthManager.hasSession()) {
                // The token is refreshed only when a session exists; without one the request is
                // sent as is.
                AuthManager.refreshTokenIfExpiring()
            }
            val response = ApiClient2.api.canPerformAction(
                CanPerformActionRequest(
                    deviceId = id,
                    actionType = actionType
                )
            )

            Log.d(TAG, "canPerform response: code=${response.code()}")

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // Only successful non-null bodies are cached. Error codes and exceptions are not
                // stored, so the next call retries at once.
                cache[actionType] = Pair(body, now)
                return@withContext body
            }
            Log.e(TAG, "Can perform check failed: ${response.code()}")
            null
        } catch (e: Exception) {
            // Exceptions from the refresh or the request map to null, the same result as a missing
            // deviceId or a failed response.
            Log.e(TAG, "Can perform error: ${e.message}", e)
            null
        }
    }

    /**
     * Clears the internal cache.
     */
    fun clearCache() {
        // Clears every action type, so the next canPerform call for any type goes to the backend.
        cache.clear()
        lastSyncTime = 0
        Log.d(TAG, "Cache cleared. Next sync/action will be fresh.")
    }

    /**
     * Returns the plan type stored in "handshake_prefs", "Guest" when none is stored.
     */
    fun getPlanType(): String {
        val prefs = appContext.getSharedPreferences("handshake_prefs", Context.MODE_PRIVATE)
        // The elvis operator covers the nullable return of getString even though a default is
        // given.
        return prefs.getString("plan_type", "Guest") ?: "Guest"
    }

    /**
     * Sends a handshake for this device. Without [force] it is skipped when the
     * last sync was less than an hour ago.
     */
    suspend fun performHandshake(force: Boolean = false): HandshakeResponse? = withContext(Dispatchers.IO) {
        try {
            val id = deviceId ?: return@withContext null

            val now = System.currentTimeMillis()
            if (!force && now - lastSyncTime < 1000 * 60 * 60) {
                Log.d(TAG, "Skipping handshake - last sync was ${(now - lastSyncTime) / 1000}s ago")
                return@withContext null
            }

            if (AuthManager.hasSession()) {
                AuthManager.refreshTokenIfExpiring()
            }

            Log.d(TAG, "Performing handshake for device: $id")
            val response = ApiClient2.api.handshake(HandshakeRequest(deviceId = id))

            if (response.isSuccessful && response.body() != null) {
                lastSyncTime = now
                return@withContext response.body()!!
            }
            Log.e(TAG, "Handshake failed: ${response.code()}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Handshake error: ${e.message}", e)
            null
        }
    }
}
