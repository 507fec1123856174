/*
 * A reply outside 200 to 299 gives null, and a 2xx reply with an empty body can too. Any thrown
 * error is logged under the callback tag and also gives null.
 */
package com.lantator.typepilot.auth

import android.util.Log
import session.User

/**
 * Asks the back end who holds this access token; null when it is refused or unreachable.
 */
suspend fun getUserInfo(token: String): User? = try {
    val response = APIClient.api.getUser("Bearer $token")
    if (response.isSuccessful) response.body() else null
} catch (e: Exception) {
    Log.e("AuthCallback", "User lookup failed: ${e.message}")
    null
}
