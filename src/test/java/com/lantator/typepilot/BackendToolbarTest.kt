/*
 * Drives the keyboard's AI toolbar end to end under Robolectric. Each test puts text in the
 * harness's field, taps toolbar buttons, then polls with until until the field, the suggestion
 * buttons or the status line show the back end's answer. setUp waits for the first handshake, so
 * start-up traffic is over before any request count is read. TestBackend.count is compared before
 * and after a tap to tell whether that tap reached the back end. One test calls AiAssistantManager
 * directly inside runBlocking to check cancellation.
 */
package com.lantator.typepilot

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lantator.typepilot.TestBackend.count
import org.junit.After
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The keyboard's AI toolbar against the back end's stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendToolbarTest {
    /**
     * A getter, not a stored value, so every use gets whatever TestBackend.ensure returns at that
     * moment rather than an instance captured when the test object was built.
     */
    private val server get() = TestBackend.ensure()
    private lateinit var keyboard: KeyboardHarness

    @Before
    fun setUp() {
        freshBackend()
        keyboard = KeyboardHarness()
        until { count("POST /api/handshake") == 1 }   // the start-up warm-up and sync are done
    }

    @After
    fun tearDown() {
        // The harness only ran create on the service, so nothing else destroys it; the looper is
        // drained afterwards.
        keyboard.service.onDestroy()
        keyboard.idle()   // lets the cancelled collector leave the error flow
    }

    /**
     * Sets the text and moves the caret to its end, as typing would, so actions read the whole
     * field with the cursor after the last character.
     */
    private fun field(text: String) = keyboard.field.run { setText(text); setSelection(text.length) }
    private fun shown(id: Int) = keyboard.view<View>(id).visibility == View.VISIBLE
    private fun label(id: Int) = keyboard.view<TextView>(id).text.toString()
    /**
     * Only visible slots count, in slot order 1 to 3. A hidden slot holding old text is ignored,
     * so the list size tells how many options are showing.
     */
    private fun suggestions() = listOf(R.id.btnSuggestionWord1, R.id.btnSuggestionWord2, R.id.btnSuggestionWord3).filter(::shown).map(::label)
    /**
     * Polls the status label until it equals message exactly. timeoutMs defaults to 5000 and is
     * raised only where retries take longer.
     */
    private fun status(message: String, timeoutMs: Long = 5000) = until(timeoutMs) { label(R.id.tvStatusMessage) == message }

    @Test
    fun fixAndEnhanceReplaceTheFieldWithTheAnswerAndAnEmptyFieldSendsNothing() {
        field("hello  world i am here")
        keyboard.tap(R.id.btnFix)
        until { keyboard.text() == "Hello world I am here." }
        field("hey i'm gonna be late")
        keyboard.tap(R.id.btnEnhance)
        until { keyboard.text() == "Hello, I am going to be late. Thank you." }
        assertTrue(shown(R.id.aiButtonsContainer) && !shown(R.id.toolbarProgress))

        field("")
        // With an empty field neither Fix nor Enhance may start work. The assist count is taken
        // before both taps and compared after a 200 ms pause, and the progress indicator must stay
        // hidden.
        val sent = count("POST /api/assist")
        keyboard.tap(R.id.btnFix)
        keyboard.tap(R.id.btnEnhance)
        // A fixed sleep is used here because until cannot wait for something that must not happen;
        // the pause gives any request from the taps time to be counted.
        Thread.sleep(200)
        assertTrue(!shown(R.id.toolbarProgress) && sent == count("POST /api/assist"))
    }

    @Test
    fun smartShowsThreeOptionsAndTappingOneReplacesTheField() {
        field("i think we should go")
        keyboard.tap(R.id.btnSmart)
        until { suggestions().size == 3 }
        // Checks both the option texts and their order across the three slots; tapping slot 3 must
        // put exactly that text in the field.
        assertEquals(listOf("I think we should go.", "I think we should go. Thank you.", "Hey! I think we should go. 😊"), suggestions())
        keyboard.tap(R.id.btnSuggestionWord3)
        assertEquals("Hey! I think we should go. 😊", keyboard.text())
    }

    @Test
    fun replyStreamsTheClipIntoTheFieldWithPhasesThenSuggestions() {
        val labels = mutableListOf<String>()
        // Records every label the smart-paste button shows, in order, so the phase messages can be
        // checked afterwards.
        keyboard.view<Button>(R.id.btnSmartPaste).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { labels += s.toString() }
        })
        TestBackend.signIn()
        field("my draft")
        val clipboard = keyboard.service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The idle call after setting the clip lets the service see the new clip before the reply
        // button is tapped.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", "can we meet tomorrow?"))
        keyboard.idle()
        keyboard.tap(R.id.btnSmartReply)
        val reply = "Hey! Good question about \"can we meet tomorrow\" – let me check and get back to you. 😊"
        until { keyboard.text() == reply && shown(R.id.aiButtonsContainer) && !shown(R.id.btnSmartPaste) }
        assertEquals(listOf("Yes, sure!", "Sorry, not this time.", "Let me check \"can we meet tomorrow\" and get back to you."), suggestions())
        // Only the last three labels are compared, because earlier label changes on the same
        // button are also recorded.
        assertEquals(listOf("🧠 Analyzing...", "✨ Generating...", "✨ Streaming..."), labels.takeLast(3))

        // The same clip again from the clipboard panel: the back end has the answer ready.
        labels.clear()
        keyboard.tap(R.id.btnClipboardManager)
        // Child 1 of the first clipboard row is clicked here; in KeyboardTest child 0 pastes and
        // child 2 removes.
        val row = keyboard.view<ViewGroup>(R.id.clipboardItemsList).getChildAt(0) as ViewGroup
        keyboard.click(row.getChildAt(1))
        // The second request for the same clip must show the fast-reply label, not the analysing
        // and generating phases, and must end with the same reply text.
        until { labels.contains("⚡ Fast Reply...") && !shown(R.id.btnSmartPaste) }
        assertEquals(reply, keyboard.text())
    }

    @Test
    fun translateSendsTheFieldWithTheTypedLanguageAndReplacesIt() {
        TestBackend.signIn()
        field("good morning friends")
        keyboard.tap(R.id.btnTranslate)
        // Translate swaps the toolbar icons for an input row. Go brings the icons back at once,
        // before the translated text arrives.
        assertTrue(shown(R.id.toolbarInput) && !shown(R.id.toolbarIcons))
        keyboard.view<EditText>(R.id.tvTargetLang).setText("French")
        keyboard.tap(R.id.btnGoTranslate)
        assertTrue(shown(R.id.toolbarIcons))
        until { keyboard.text() == "[French] good morning friends" }
    }

    @Test
    fun refusalsAndAnUnreachableBackEndShowTheirMessageAndKeepTheField() {
        field("hello there")
        // A limit of 0 for quick makes the next Fix be refused, and the status line must show the
        // credits message.
        server.setLimit("quick", 0)
        keyboard.tap(R.id.btnFix)
        status("⚡ Credits used up! Upgrade to continue.")

        keyboard.tap(R.id.btnTranslate)
        keyboard.view<EditText>(R.id.tvTargetLang).setText("German")
        keyboard.tap(R.id.btnGoTranslate)
        // This test never signs in, unlike the translate test, so the translation is refused with
        // the login message.
        status("🔒 Login to unlock AI features")

        TestBackend.stop()
        keyboard.tap(R.id.btnFix)
        // With the back end stopped the request fails to connect. The field must keep its original
        // text through the retries and the final message.
        status("Check internet connection", 10000)   // after the retries of a failed connection
        assertEquals("hello there", keyboard.text())
    }

    @Test
    fun cancelledRequestsStopWithoutAnError() = runBlocking {
        // Each request is a suspend lambda, so the same launch-and-cancel steps run for all three
        // manager calls.
        val requests = listOf<suspend () -> Any?>(
            { AiAssistantManager.performAction("hello there", "fix") },
            { AiAssistantManager.performTranslation("hello there", "French") },
            { AiAssistantManager.performImageGeneration("a red kite") })
        for (request in requests) {
            var returned = false
            // UNDISPATCHED runs the body at once up to its first suspension, so cancelAndJoin
            // cancels a request that is already in flight. returned stays false only if the call
            // does not return normally after the cancel.
            launch(start = CoroutineStart.UNDISPATCHED) { request(); returned = true }.cancelAndJoin()
            assertFalse(returned)
        }
        // Cancellation must not produce an ERROR log entry under the AiAssistantManager tag.
        assertTrue(ShadowLog.getLogsForTag("AiAssistantManager").none { it.type == Log.ERROR })
    }

    @Test
    fun imageButtonSaysComingSoon() {
        keyboard.tap(R.id.btnImgGen)
        status("Image Generation will be available soon!")
        // After the tap the assist request count must be exactly 1, so the coming-soon message
        // appears without the tap adding requests of its own.
        assertEquals(1, count("POST /api/assist"))
    }
}
