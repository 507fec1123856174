/*
 * Carries out logout once the user confirms it. It wipes every entry in the encrypted preferences
 * and the handshake cache, then restarts at MainActivity in a fresh task so Back cannot return to
 * the dashboard.
 */
package app.keyboard2

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import app.auth.AuthManager
import com.lantator.typepilot.DashboardActivity
import com.lantator.typepilot.MainActivity

class LogoutConfirmListener(
    val activity: DashboardActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Clear all stored data
        check(AuthManager.isInitialized) { "AuthManager must be initialized before use" }
        val editor = AuthManager.encryptedPrefs.edit()
        editor.clear()
        editor.apply()
        HandshakeManager.clearCache()

        Toast.makeText(activity, "Logged out successfully", Toast.LENGTH_SHORT).show()

        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack before MainActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
    }
}
