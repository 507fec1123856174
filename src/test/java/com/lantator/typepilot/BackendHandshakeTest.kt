/*
 * Checks the device handshake, per-action quotas and both usage displays against a local test
 * server, where each test sets the plans, limits and failures it needs. freshBackend runs before
 * every test. count tallies how often a request line has reached the server, and until holds the
 * test until background work makes its condition true. Tests that build a keyboard destroy its
 * service at the end, which cancels its coroutines.
 */
package com.lantator.typepilot

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lantator.typepilot.TestBackend.count
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Handshake, quotas and the usage screen against the back end's stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendHandshakeTest {
    /**
     * A getter, so every use goes through ensure instead of keeping one server.
     */
    private val server get() = TestBackend.ensure()

    @Before
    fun setUp() {
        freshBackend()
    }

    @Test
    fun startupSyncSavesPlanAndSecondSyncWithinTheHourIsSkippedUnlessForced() {
        // Before sign-in, the plan is set against the device id.
        server.setPlan(HandshakeManager.deviceId!!, "business")
        // The startup sync comes from the keyboard's service being created, which launches warmup
        // and then sync.
        val keyboard = KeyboardHarness()
        // The log line follows the saved sync time.
        until { ShadowLog.getLogsForTag("HandshakeManager").any { it.msg.startsWith("Handshake successful") } }
        assertEquals("business", HandshakeManager.getPlanType())
        assertEquals(1, count("POST /api/handshake"))

        server.setPlan(HandshakeManager.deviceId!!, "starter")
        // An unforced sync this soon after a success returns null and sends nothing, so the
        // server's change to starter is not seen yet.
        assertNull(runBlocking { HandshakeManager.sync() })
        assertEquals(1, count("POST /api/handshake"))
        // sync(true) ignores the time rule, sends a second handshake and saves the new plan.
        assertEquals("starter", runBlocking { HandshakeManager.sync(true) }!!.plan.type)
        assertEquals("starter", HandshakeManager.getPlanType())
        assertEquals(2, count("POST /api/handshake"))
        keyboard.service.onDestroy()
        keyboard.idle()
    }

    @Test
    fun failedHandshakeKeepsThePlanAndTheNextSyncTriesAgain() {
        server.setPlan(HandshakeManager.deviceId!!, "pro")
        runBlocking { HandshakeManager.sync(true) }
        server.setPlan(HandshakeManager.deviceId!!, "starter")
        // clearCache lets the next unforced sync reach the server instead of being skipped.
        HandshakeManager.clearCache()
        server.failNext(500, 1)
        // The 500 makes sync return null and keeps the saved pro plan. A failure does not count as
        // a recent sync, so the next unforced call goes out again and picks up starter.
        assertNull(runBlocking { HandshakeManager.sync() })
        assertEquals("pro", HandshakeManager.getPlanType())
        assertEquals("starter", runBlocking { HandshakeManager.sync() }!!.plan.type)
    }

    @Test
    fun canPerformReturnsUsageAndCachesItPerAction() {
        // The 0 and 5 in the reply show that fix counts against the quick limit.
        server.setLimit("quick", 5)
        val fix = runBlocking { HandshakeManager.canPerform("fix") }!!
        assertTrue(fix.allowed)
        assertEquals(0 to 5, fix.usage!!.current to fix.usage!!.limit)
        // The server counts one unit used, but the cached answer for fix still reads 0, and no
        // second can-perform request is sent.
        runBlocking { AiAssistantManager.performAction("hello", "fix") }
        assertEquals(0, runBlocking { HandshakeManager.canPerform("fix") }!!.usage!!.current)
        assertEquals(1, count("POST /api/can-perform"))

        // translate has its own cache entry, so it costs a request. While signed out it comes back
        // as needing sign-in and not allowed.
        val translate = runBlocking { HandshakeManager.canPerform("translate") }!!
        assertTrue(translate.requiresAuth && !translate.allowed)
        assertEquals(2, count("POST /api/can-perform"))
        HandshakeManager.clearCache()
        // After clearCache, fix is fetched again and shows the one unit used.
        assertEquals(1, runBlocking { HandshakeManager.canPerform("fix") }!!.usage!!.current)
    }

    @Test
    fun quickSettingsCreditsShowUsageUnlimitedAndLock() {
        server.setLimit("quick", 5)
        // One fix is spent before the keyboard exists, so the first credits read 1 of 5.
        runBlocking { AiAssistantManager.performAction("hello", "fix") }
        val keyboard = KeyboardHarness()
        until { count("POST /api/handshake") == 1 }
        fun credits() = listOf(R.id.tvQuickCredits, R.id.tvAdvancedCredits).map { keyboard.view<TextView>(it).text.toString() }
        keyboard.tap(R.id.btnQuickSettings)
        // Quick settings show credits without spaces, unlike the usage screen, and lock the
        // advanced row while signed out.
        until { credits() == listOf("1/5", "🔒") }

        TestBackend.signIn()
        // After sign-in, the plan is set against the account, and a reload after clearCache
        // fetches afresh: both rows read as unlimited.
        server.setPlan("user@example.com", "pro")
        HandshakeManager.clearCache()
        keyboard.tap(R.id.btnReloadCredits)
        until { credits() == listOf("∞", "∞") }

        HandshakeManager.clearCache()
        // With the next two requests failing, both rows fall back to the unknown form.
        server.failNext(500, 2)
        keyboard.tap(R.id.btnReloadCredits)
        until { credits() == listOf("-- / --", "-- / --") }
        keyboard.service.onDestroy()
        keyboard.idle()
    }

    @Test
    fun usageScreenShowsStatsAfterFetchAndHidesThemOnFailure() {
        TestBackend.signIn()
        // -1 makes the image quota unlimited, which the screen shows as ∞.
        server.setLimit("image", -1)
        runBlocking { AiAssistantManager.performAction("hello", "fix") }
        val shown = Robolectric.buildActivity(UsageActivity::class.java).setup().get()
        // Loading hides whether the fetch succeeds or fails, so the visibility checks come after
        // it.
        until { shown.layoutLoading.visibility == View.GONE }
        assertEquals(View.VISIBLE, shown.layoutUsageStats.visibility)
        val texts = listOf(R.id.tv_plan_type, R.id.tv_plan_status, R.id.tv_quick_usage, R.id.tv_advanced_usage, R.id.tv_image_usage)
        // A signed-in free plan allows 20 of each; the one fix counts on quick and nothing on
        // advanced.
        assertEquals(listOf("FREE", "active", "1 / 20", "0 / 20", "∞"), texts.map { shown.findViewById<TextView>(it).text.toString() })
        // 1 * 100 / 20 = 5.
        assertEquals(5, shown.findViewById<ProgressBar>(R.id.progress_quick).progress)

        // A single failure is enough to hide the stats on a fresh screen.
        server.failNext(500, 1)
        val failed = Robolectric.buildActivity(UsageActivity::class.java).setup().get()
        until { failed.layoutLoading.visibility == View.GONE }
        assertEquals(View.GONE, failed.layoutUsageStats.visibility)
    }
}
