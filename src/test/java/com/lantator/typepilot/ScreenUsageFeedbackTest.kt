/*
 * Covers UsageActivity and FeedbackActivity. The usage test records one AI action on a freshly
 * reset back end, opens the screen, sees the loading section and then the plan and usage rows, and
 * checks the upgrade and back buttons. The feedback helper sets a rating and a comment, taps
 * submit and drains the looper. A rating of zero is refused with a toast, and four stars copies
 * the trimmed comment to the clipboard, thanks the user and closes. Lower ratings open a dialog
 * that either opens the form link and closes, or just dismisses and leaves the screen open.
 */
package com.lantator.typepilot

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenUsageFeedbackTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun usageLoadsThenShowsStats() {
        freshBackend()
        // One quick action is recorded first, so the quick usage later reads "1 / 20".
        runBlocking { AiAssistantManager.performAction("hello", "fix") }
        // Holding the stand-in's lock keeps it from answering while the screen opens.
        val activity = synchronized(TestBackend.ensure()) {
            Robolectric.buildActivity(UsageActivity::class.java).setup().get().also {
                assertEquals(View.VISIBLE, it.layoutLoading.visibility)
                assertEquals(View.GONE, it.layoutUsageStats.visibility)
            }
        }
        // until() both runs the main looper and waits in real time, so the background load and the
        // UI update it posts can both finish.
        until { activity.layoutLoading.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.layoutUsageStats.visibility)
        // A guest has no advanced usage: the row reads as the keyboard's quick settings show it.
        val texts = listOf(R.id.tv_plan_type, R.id.tv_quick_usage, R.id.tv_advanced_usage)
        assertEquals(listOf("GUEST", "1 / 20", "-- / --"), texts.map { activity.findViewById<TextView>(it).text.toString() })

        activity.btnUpgrade.performClick()
        // Upgrade only shows a toast and leaves the screen open.
        assertEquals("Upgrade feature coming soon!", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each call builds a new activity, so a screen finished by an earlier call does not affect the
     * next one.
     */
    private fun feedback(stars: Float, comments: String = ""): FeedbackActivity {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        activity.findViewById<EditText>(R.id.etComments).setText(comments)
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        // Drains posted work so the toast, the clipboard write or the dialog exists before the
        // caller looks at it.
        idle()
        return activity
    }

    @Test
    fun feedbackFollowsTheRating() {
        val none = feedback(0f)
        assertEquals("Please select a star rating.", ShadowToast.getTextOfLatestToast())
        assertFalse(none.isFinishing)

        // Surrounding spaces are trimmed before the copy: " Great keys " becomes "Great keys".
        val happy = feedback(4f, " Great keys ")
        val clip = (happy.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Great keys", clip.getItemAt(0).text.toString())
        // Only the start is checked, since the toast text may go on after the thanks.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your feedback!"))
        assertTrue(happy.isFinishing)

        // Three stars gets the form dialog instead of the direct thanks, and so does one star in
        // the next test; confirming opens the form with ACTION_VIEW and closes the screen.
        val unhappy = feedback(3f)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val form = shadowOf(unhappy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, form.action)
        assertEquals("https://forms.example/feedback", form.dataString)
        assertTrue(unhappy.isFinishing)

        val later = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // "Later" closes the screen without any rating being submitted.
        later.findViewById<View>(R.id.btnLater).performClick()
        assertTrue(later.isFinishing)
    }

    /** "Maybe Later" in the form dialog only closes the dialog; the screen stays for another try. */
    @Test
    fun feedbackFormDeclinedKeepsScreen() {
        val activity = feedback(1f)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
