/*
 * Follows DashboardActivity between its signed-in and guest states. upgrade() switches to the
 * Usage tab, waits for the loading section to give way to the stats, and taps the button that
 * offers plans when signed in and opens LoginActivity for a guest. One test signs in, checks the
 * profile, plan and usage fields, picks a plan, then logs out and expects the guest strings and
 * the login route. The other starts as a guest, signs in while the dashboard is stopped, and
 * expects the restarted screen to show the account.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lantator.typepilot.auth.AuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInDashboardTest {
    @Before
    fun setUp() { freshBackend() }

    /**
     * Reads a TextView's text by view id.
     */
    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the Usage tab (its loading section shows until the counts are in) and taps the upgrade button. */
    private fun DashboardActivity.upgrade(): Button {
        findViewById<View>(R.id.nav_usage).performClick()
        // Loading must show and the stats be hidden right after the tab switch, before the counts
        // arrive.
        val (loading, stats) = listOf(R.id.layout_usage_loading, R.id.layout_usage_stats).map { findViewById<View>(it) }
        assertEquals(View.VISIBLE to View.GONE, loading.visibility to stats.visibility)
        // The counts load in the background; until() keeps the main looper running until the stats
        // are shown.
        until { stats.visibility == View.VISIBLE }
        assertEquals(View.GONE, loading.visibility)
        return findViewById<Button>(R.id.btn_upgrade_or_login).apply { performClick() }
    }

    private fun pickFirstPlan() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Exactly three plans are offered; tapping the first only shows the coming-soon toast.
        assertEquals(3, dialog.listView.adapter.count)
        // A null view and position 0 fire the list's item listener as a tap on the first row
        // would.
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals("Upgrade feature coming soon!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountShowsSignedInUserLogoutReturnsToGuest() {
        signIn("ada@mail.example")
        // One recorded action, so the quick usage reads "1 / 20" once the Usage tab has loaded.
        runBlocking { AiAssistantManager.performAction("hello", "fix") }
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals("ada", dashboard.text(R.id.tvUserName))
        assertEquals("ada@mail.example", dashboard.text(R.id.tvUserEmail))
        // The plan is shown in upper case.
        assertEquals("FREE", dashboard.text(R.id.tv_plan_type))
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.btn_logout).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.btn_login).visibility)
        dashboard.upgrade()
        pickFirstPlan()
        assertEquals("1 / 20", dashboard.text(R.id.tv_quick_usage))

        // The logout button is tapped from the Home tab, so the test switches back to it first.
        dashboard.findViewById<View>(R.id.nav_home).performClick()
        dashboard.findViewById<View>(R.id.btn_logout).performClick()
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.getUserEmail())
        assertEquals(dashboard.getString(R.string.user_guest), dashboard.text(R.id.tvUserName))
        assertEquals(dashboard.getString(R.string.user_login_sync), dashboard.text(R.id.tvUserEmail))
        assertEquals(dashboard.getString(R.string.user_guest_plan), dashboard.text(R.id.tv_plan_type))
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.btn_logout).visibility)
        // As a guest, the same button now leads to LoginActivity instead of the plan list.
        dashboard.upgrade()
        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun returningFromSignInShowsTheAccount() {
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val dashboard = controller.get()
        dashboard.upgrade()
        assertEquals(LoginActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        // The dashboard is paused and stopped during sign-in, as it is while LoginActivity covers
        // it.
        controller.pause().stop()

        signIn("ada@mail.example")
        // The restart is the only signal the screen gets, so it must re-read the account as it
        // comes back.
        controller.restart().start().resume()
        assertEquals("ada", dashboard.text(R.id.tvUserName))
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.btn_logout).visibility)
        dashboard.findViewById<Button>(R.id.btn_upgrade_or_login).performClick()
        pickFirstPlan()
    }
}
