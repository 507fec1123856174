/*
 * Exercises the dashboard screen: tab switching and its label colours, cards and buttons that
 * start other screens, settings stored in keyboard_prefs, the language picker activity, and the
 * Usage tab's button under different plans. Started activities are not actually launched. Their
 * intents are popped from the shadow's queue, and the picker is then built by hand from that
 * intent. Every click idles the main looper, so handlers and dialogs have run before the checks.
 */
package com.lantator.typepilot

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lantator.typepilot.auth.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenDashboardTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles after the click, so posted work and newly shown dialogs are in place before the next
     * assertion.
     */
    private fun DashboardActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    /** Waits for the Usage tab's counts, so no load is left running past the test. */
    private fun DashboardActivity.usageLoaded() = until { findViewById<View>(R.id.layout_usage_stats).visibility == View.VISIBLE }

    /**
     * Pops the next intent from Robolectric's queue of started activities, so each call consumes
     * one intent.
     */
    private fun DashboardActivity.started(): Intent = shadowOf(this).nextStartedActivity

    private fun DashboardActivity.opens(id: Int, screen: Class<*>) {
        click(id)
        assertEquals(screen.name, started().component?.className)
    }

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun pickInLatestDialog(position: Int) {
        // The latest dialog must be an AppCompat AlertDialog with a list, and position is passed
        // as both the position and the id.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, position, position.toLong())
        idle()
    }

    /** Opens the language picker from the dashboard's add-language button, as Android would. */
    private fun DashboardActivity.languagePicker(): TranslatePickerActivity {
        click(R.id.btn_add_custom_language)
        // Built from the exact intent the dashboard started, so any extras it set reach the
        // picker.
        return Robolectric.buildActivity(TranslatePickerActivity::class.java, started()).setup().get()
    }

    /** The picker's page: the language list, then the Save button. */
    private fun TranslatePickerActivity.page() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    @Test
    fun dashboardTabsCardsAndSettings() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.user_guest), activity.text(R.id.tvUserName))
        assertEquals(app.getString(R.string.user_login_sync), activity.text(R.id.tvUserEmail))
        assertEquals(app.getString(R.string.user_guest_plan), activity.text(R.id.tv_plan_type))

        val tabs = listOf(R.id.layout_home, R.id.layout_usage, R.id.layout_settings)
        val navs = listOf(R.id.nav_home, R.id.nav_usage, R.id.nav_settings)
        // Visits Usage, Settings, then Home. Each time only the chosen tab's layout is VISIBLE and
        // only its nav label is white (#FFFFFF); the other labels are grey (#666666).
        for (tab in listOf(1, 2, 0)) {
            activity.click(navs[tab])
            for (i in 0..2) {
                assertEquals(if (i == tab) View.VISIBLE else View.GONE, activity.findViewById<View>(tabs[i]).visibility)
                val label = activity.findViewById<LinearLayout>(navs[i]).getChildAt(1) as TextView
                assertEquals(Color.parseColor(if (i == tab) "#FFFFFF" else "#666666"), label.currentTextColor)
            }
            if (tab == 1) {
                // Signed out, the Usage button offers login, and tapping it starts LoginActivity.
                activity.usageLoaded()
                assertEquals("🔑 Login to Save Progress", activity.text(R.id.btn_upgrade_or_login))
                activity.opens(R.id.btn_upgrade_or_login, LoginActivity::class.java)
            }
        }

        activity.opens(R.id.card_dictionary, DictionaryActivity::class.java)
        activity.opens(R.id.card_themes, ThemesActivity::class.java)

        activity.click(R.id.nav_settings)
        activity.click(R.id.btnSelectLanguage)
        // Item 2 of the language dialog is stored as "German" and also shown as the button's text.
        pickInLatestDialog(2)
        assertEquals("German", prefs.getString("default_translate_language", null))
        assertEquals("German", activity.text(R.id.btnSelectLanguage))

        val picker = activity.languagePicker()
        (picker.page().getChildAt(0) as ListView).performItemClick(null, 1, 1)
        picker.page().getChildAt(1).performClick()
        assertEquals(setOf("Hindi"), prefs.getStringSet("enabled_languages", null))
        assertTrue(picker.isFinishing)
        val again = activity.languagePicker().page().getChildAt(0) as ListView
        assertEquals(listOf(1), (0 until again.count).filter { again.isItemChecked(it) })

        // After one click each, sound must be stored as off and haptics as on.
        activity.click(R.id.switch_sound)
        activity.click(R.id.switch_haptics)
        assertEquals(false, prefs.getBoolean("sound_enabled", true))
        assertEquals(true, prefs.getBoolean("haptics_enabled", false))
        // Each radio button writes its weight name to font_weight as soon as it is clicked, with
        // no separate save.
        for ((id, weight) in listOf(R.id.radio_bold to "BOLD", R.id.radio_light to "LIGHT", R.id.radio_medium to "MEDIUM", R.id.radio_regular to "REGULAR")) {
            activity.click(id)
            assertEquals(weight, prefs.getString("font_weight", null))
        }

        activity.opens(R.id.btn_privacy_policy, PrivacyPolicyActivity::class.java)
        // Contact support starts a SENDTO intent with a bare mailto: URI and exactly one
        // recipient.
        activity.click(R.id.btn_contact_support)
        val mail = activity.started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // With checkActivities(true), a started intent must resolve. No mail app is registered, so
        // the second attempt fails and the dashboard shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)   // no email app
        activity.click(R.id.btn_contact_support)
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast())
    }

    /** Signed in on the free plan the Usage tab offers the plans; on a paid plan it hides the button. */
    @Test
    fun upgradeButtonFollowsThePlan() {
        // The plan type is read from handshake_prefs, and a saved token makes the user count as
        // signed in. logout runs in finally so the token does not reach other tests.
        val plan = app.getSharedPreferences("handshake_prefs", Context.MODE_PRIVATE)
        AuthManager.saveToken("token")
        try {
            plan.edit().putString("plan_type", "Free").commit()
            val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
            activity.click(R.id.nav_usage)
            activity.usageLoaded()
            assertEquals("⚡ Upgrade Plan", activity.text(R.id.btn_upgrade_or_login))
            activity.click(R.id.btn_upgrade_or_login)
            // Option 0 of the plans dialog only shows a toast.
            pickInLatestDialog(0)
            assertEquals("Upgrade feature coming soon!", ShadowToast.getTextOfLatestToast())

            plan.edit().putString("plan_type", "pro").commit()
            activity.click(R.id.nav_home)
            activity.click(R.id.nav_usage)
            // After switching to "pro" and re-entering Usage, the button is already hidden.
            // usageLoaded is still awaited so the load does not run past the test.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_upgrade_or_login).visibility)
            activity.usageLoaded()
        } finally {
            AuthManager.logout()
        }
    }
}
