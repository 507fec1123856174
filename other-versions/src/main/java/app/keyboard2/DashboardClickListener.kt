/*
 * Routes taps on dashboard controls by a variant code fixed when the listener is built, so one
 * class can serve many buttons with one instance per code. Depending on the code it opens an email
 * compose screen, asks for logout confirmation through a dialog that hands the actual logout to
 * LogoutConfirmListener, or opens the login screen. Other codes show placeholder toasts or switch
 * the activity's tabs. Any code not listed opens a web page.
 */
package app.keyboard2

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.core.SuspendActionRunner
import com.lantator.typepilot.DashboardActivity
import com.lantator.typepilot.LoginActivity
import kotlinx.coroutines.launch

class DashboardClickListener(
    val activity: DashboardActivity,
    val variant: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The code never changes after construction. Codes 2 and 8 behave the same, and every
        // value outside 0–9, negatives included, reaches the else branch.
        when (this.variant) {
            0 -> {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@keyboard-app.example")
                    putExtra(Intent.EXTRA_SUBJECT, "TypePilot Android Support")
                }
                // startActivity throws when no installed app handles the SENDTO intent, so
                // catching here turns that case into a short toast instead of a crash.
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "No email app found",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            1 -> {
                // Nothing is cleared at this point; logout runs only when the positive button
                // fires. Cancel has a null listener, so it just dismisses the dialog.
                AlertDialog.Builder(activity)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Logout", LogoutConfirmListener(activity))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            2 -> {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            }
            3 -> {
                Toast.makeText(activity, "Personal Dictionary coming soon!", Toast.LENGTH_SHORT)
                    .show()
            }
            4 -> {
                Toast.makeText(activity, "Keyboard Themes coming soon!", Toast.LENGTH_SHORT).show()
            }
            5 -> {
                activity.showTab(0)
                // The user info is refreshed on every tap of this control, not only the first time
                // the tab is shown.
                activity.refreshUserInfo()
            }
            6 -> {
                activity.showTab(1)
                // Show loading state before updating
                activity.layoutUsageLoading.visibility = View.VISIBLE
                // Showing the loading layout and hiding the stats layout leaves only the loading
                // view visible. The coroutine runs in the activity's lifecycleScope, so it is
                // cancelled when the activity is destroyed.
                activity.layoutUsageStats.visibility = View.GONE
                activity.lifecycleScope.launch(block = SuspendActionRunner(activity, null, 3))
            }
            7 -> {
                activity.showTab(2)
            }
            8 -> {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
            }
            9 -> {
                Toast.makeText(activity, "Google Play Billing coming in next update!", Toast.LENGTH_LONG).show()
            }
            else -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://keyboard-app.example/privacy"))
                activity.startActivity(intent)
            }
        }
    }
}
