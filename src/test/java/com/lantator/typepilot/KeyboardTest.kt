/*
 * Checks the keyboard's own behaviour apart from the AI back end: typing and shift, backspace, the
 * enter key, layout switching, emoji, word suggestions, clipboard history, quick settings,
 * resizing, and touches between keys. Each test builds a fresh KeyboardHarness. clean wipes
 * keyboard_prefs and the service's class-level clip history first, since both outlive a single
 * test, and the main looper is drained after each test. press sends raw down and up events with
 * the looper advanced in between, for keys that act on touch and on hold rather than on click.
 */
package com.lantator.typepilot

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.emoji2.emojipicker.EmojiViewItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * The same preference file the keyboard uses, so tests can preset values and check stored
     * choices.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)

    @Before
    fun clean() {
        prefs.edit().clear().commit()
        // clipHistory is reached through the class, not an instance, so entries would carry over
        // between tests without this.
        TypePilotService.clipHistory.clear()
    }

    @After
    fun stopService() = ShadowLooper.idleMainLooper()

    /**
     * True only when the view exists in the current layout and it and all its ancestors are shown;
     * a missing id counts as not visible.
     */
    private fun visible(k: KeyboardHarness, id: Int) = k.inputView.findViewById<View>(id)?.isShown == true

    /**
     * Advances the looper by holdMs between down and up, so timed handlers such as key repeat fire
     * as they would during a real hold; holdMs 0 is a plain tap. Both events land at (1, 1) in the
     * view's own coordinates.
     */
    private fun press(view: View, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun typingCapitalisesSentenceStartsAndShiftCycles() {
        val k = KeyboardHarness()
        // With the default cap-sentences input type, the keyboard starts a field in one-shot
        // shift, so the q key shows Q.
        assertEquals("Q", k.key("q").text.toString())
        k.type("hi. yo")
        // The first letter and the letter after ". " are capitalised automatically.
        assertEquals("Hi. Yo", k.text())

        k.tap(R.id.key_shift) // lower -> one-shot
        k.type("ab")
        k.tap(R.id.key_shift)
        k.tap(R.id.key_shift) // quick second tap locks
        k.type("cd")
        // "ab" under one-shot shift gives "Ab", and "cd" under lock gives "CD"; both are appended
        // to "Hi. Yo".
        assertEquals("Hi. YoAbCD", k.text())
        k.tap(R.id.key_shift) // lock -> lower
        k.type("e ")
        // After the lock is released, "e" stays lower case and the space is committed.
        assertEquals("Hi. YoAbCDe ", k.text())
    }

    @Test
    fun backspaceDeletesACharacterTheSelectionAndRepeatsWhenHeld() {
        val k = KeyboardHarness()
        k.type("abcdef")
        press(k.view(R.id.key_backspace))
        // Sentence capitalisation made the typed text "Abcdef", and one press removes the last
        // character.
        assertEquals("Abcde", k.text())
        k.field.setSelection(1, 3)
        // Selection 1..3 covers "bc" of "Abcde", so a single backspace removes the whole
        // selection, leaving "Ade".
        press(k.view(R.id.key_backspace))
        assertEquals("Ade", k.text())
        k.field.setSelection(3)
        press(k.view(R.id.key_backspace), holdMs = 400 + 40) // one delete at once, one repeat
        // The caret is at the end of "Ade": the first delete removes e and the repeat removes d.
        assertEquals("A", k.text())
    }

    @Test
    fun enterFollowsTheFieldsAction() {
        val search = KeyboardHarness(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        search.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        // The enter key's icon follows imeOptions; it is checked by the drawable resource it was
        // created from.
        assertEquals(R.drawable.ic_search, shadowOf((search.view<ImageButton>(R.id.key_enter)).drawable).createdFromResId)
        search.tap(R.id.key_enter)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        // With a search action, enter sends the action to the field's listener and inserts
        // nothing.
        assertEquals("", search.text())

        // A multi-line field with no action gets the return icon, and enter inserts a newline
        // after the typed "a".
        val note = KeyboardHarness(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        assertEquals(R.drawable.ic_return, shadowOf((note.view<ImageButton>(R.id.key_enter)).drawable).createdFromResId)
        note.type("a")
        note.tap(R.id.key_enter)
        assertEquals("a\n", note.text())
    }

    @Test
    fun layoutKeysSwitchBetweenLettersNumbersSymbolsAndNumpad() {
        val k = KeyboardHarness()
        // From letters, mode switch shows a layout with a symbols key, and key_symbols then shows
        // the symbol keys, checked through the tilde.
        k.tap(R.id.key_mode_switch)
        assertTrue(visible(k, R.id.key_symbols))
        k.tap(R.id.key_symbols)
        assertTrue(visible(k, R.id.key_tilde))
        k.tap(R.id.key_numbers)
        k.tap(R.id.key_numpad)
        // The numpad shows a numbers key but no symbols key.
        assertTrue(visible(k, R.id.key_numbers) && !visible(k, R.id.key_symbols))
        // Mode switch from the numpad returns to letters.
        k.tap(R.id.key_mode_switch)
        assertTrue(visible(k, R.id.key_shift))
        k.tap(R.id.key_mode_switch) // the numpad was chosen last
        assertTrue(visible(k, R.id.key_numbers) && !visible(k, R.id.key_symbols))

        // A phone field opens on the number layout with no shift key. Switching the field to text
        // and calling startInput again brings the letters back.
        val phone = KeyboardHarness(inputType = InputType.TYPE_CLASS_PHONE)
        assertTrue(visible(phone, R.id.key_numbers) && !visible(phone, R.id.key_shift))
        phone.field.inputType = InputType.TYPE_CLASS_TEXT
        phone.startInput()
        assertTrue(visible(phone, R.id.key_shift))
    }

    @Test
    fun emojiPickerAndEmojiSearchCommitEmoji() {
        val k = KeyboardHarness()
        k.tap(R.id.key_emoji)
        val picker = k.view<EmojiPickerView>(R.id.emoji_picker)
        // The picker's listener is read from its private field by reflection and called directly,
        // as picking an emoji would call it.
        val listener = EmojiPickerView::class.java.getDeclaredField("onEmojiPickedListener").apply { isAccessible = true }.get(picker)
        @Suppress("UNCHECKED_CAST")
        (listener as androidx.core.util.Consumer<EmojiViewItem>).accept(EmojiViewItem("🎉", emptyList()))
        assertEquals("🎉", k.text())

        // Emoji search shows its own header, and the letter keys then type into the search box
        // instead of the field.
        k.click(k.view(R.id.emoji_search_bar))
        assertTrue(visible(k, R.id.keyboard_emoji_search_header))
        k.type("zzz")
        assertEquals("zzz", k.view<TextView>(R.id.tv_emoji_search_input).text.toString().lowercase())
        // A query with no matches puts "No" in the first suggestion slot.
        assertEquals("No", k.view<Button>(R.id.btnSuggestionWord1).text.toString())
        // Three backspaces clear "zzz" from the search box; the field still holds only 🎉.
        repeat(3) { press(k.view(R.id.key_backspace)) }
        k.type("smile")
        val first = k.view<Button>(R.id.btnSuggestionWord1).text.toString()
        k.tap(R.id.btnSuggestionWord1)
        // The chosen emoji is appended after the 🎉 already in the field, and choosing it closes
        // the search.
        assertEquals("🎉$first", k.text())
        assertFalse(visible(k, R.id.keyboard_emoji_search_header))

        k.click(k.view(R.id.key_emoji))
        k.click(k.view(R.id.emoji_search_bar))
        // The close button also leaves the search.
        k.tap(R.id.btn_emoji_search_close)
        assertFalse(visible(k, R.id.keyboard_emoji_search_header))

        k.click(k.view(R.id.key_emoji))
        k.click(k.view(R.id.emoji_search_bar))
        // Mode switch from the search closes it and brings the toolbar back.
        k.tap(R.id.key_mode_switch)
        assertFalse(visible(k, R.id.keyboard_emoji_search_header))
        assertTrue(visible(k, R.id.keyboard_toolbar))
    }

    @Test
    fun suggestionsCompleteReplaceAndPredict() {
        // Plain text without cap-sentences, so typed letters stay lower case and the first slot
        // can be compared with "hel".
        val k = KeyboardHarness(inputType = InputType.TYPE_CLASS_TEXT)
        k.type("hel")
        until { k.view<Button>(R.id.btnSuggestionWord2).isShown }
        // Slot 1 holds the typed word itself and slot 2 a longer completion. Tapping the
        // completion replaces "hel" and adds a space.
        assertEquals("hel", k.view<Button>(R.id.btnSuggestionWord1).text.toString())
        val completion = k.view<Button>(R.id.btnSuggestionWord2).text.toString()
        assertTrue(completion.startsWith("hel") && completion.length > 3)
        k.tap(R.id.btnSuggestionWord2)
        assertEquals("$completion ", k.text())

        k.field.setText("")
        k.type("thank ")
        // After a finished word and a space, the first slot predicts the next word.
        until { k.view<Button>(R.id.btnSuggestionWord1).text.toString() == "you" }

        k.type("love")
        // For "love", the first slot changes from the typed word to another entry; tapping it
        // replaces "love" and adds a space.
        until { k.view<Button>(R.id.btnSuggestionWord1).text.toString() != "love" }
        val emoji = k.view<Button>(R.id.btnSuggestionWord1).text.toString()
        k.tap(R.id.btnSuggestionWord1)
        assertEquals("thank $emoji ", k.text())
    }

    @Test
    fun clipboardHistoryOffersPastesAndRemoves() {
        val k = KeyboardHarness()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("a", "first copy"))
        clipboard.setPrimaryClip(ClipData.newPlainText("b", "second copy"))
        // The third copy repeats the first, so the history holds two entries, newest first, with
        // no duplicate.
        clipboard.setPrimaryClip(ClipData.newPlainText("c", "first copy"))
        k.idle()
        assertEquals(listOf("first copy", "second copy"), TypePilotService.getClipboardHistory())
        // The smart-paste label shows the newest clip after a fixed prefix.
        assertEquals("📋 Paste: first copy", k.view<Button>(R.id.btnSmartPaste).text.toString())
        assertTrue(visible(k, R.id.btnSmartReply))
        k.tap(R.id.btnSmartPaste)
        assertEquals("first copy", k.text())

        k.tap(R.id.btnClipboardManager)
        val list = k.view<LinearLayout>(R.id.clipboardItemsList)
        assertEquals(2, list.childCount)
        k.click((list.getChildAt(1) as LinearLayout).getChildAt(2)) // ❌ on "second copy"
        // Removing a row updates both the class-level history and the shown list at once.
        assertEquals(listOf("first copy"), TypePilotService.getClipboardHistory())
        assertEquals(1, list.childCount)
        k.click((list.getChildAt(0) as LinearLayout).getChildAt(0))
        // Pasting from the panel inserts at the caret, after the "first copy" already there, and
        // closes the panel.
        assertEquals("first copyfirst copy", k.text())
        assertFalse(visible(k, R.id.clipboardHistoryContainer))

        k.tap(R.id.btnClipboardManager)
        k.tap(R.id.btnCloseClipboard)
        assertFalse(visible(k, R.id.clipboardHistoryContainer))
        // Closing the panel with its own button returns to the letter keys.
        assertTrue(visible(k, R.id.key_shift))
    }

    @Test
    fun quickSettingsStoreChoicesAndShowCreditsFailure() {
        // The back end is stopped and the handshake cache cleared before the harness starts, so no
        // credits can be fetched and both credit labels fall back to "-- / --".
        TestBackend.stop()
        HandshakeManager.clearCache()
        val k = KeyboardHarness()
        k.tap(R.id.btnQuickSettings)
        assertTrue(visible(k, R.id.switchQuickSound))
        until { k.view<TextView>(R.id.tvQuickCredits).text.toString() == "-- / --" }
        assertEquals("-- / --", k.view<TextView>(R.id.tvAdvancedCredits).text.toString())

        k.click(k.view(R.id.btnSelectLanguage))
        // The language list opens in a popup window. Clicking item 2 must store that adapter item
        // as the default translate language.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(android.R.id.list)
        list.performItemClick(null, 2, 2)
        assertEquals(list.adapter.getItem(2), prefs.getString("default_translate_language", null))

        // Setting the switches directly fires their change listeners, which write the prefs and
        // HapticEngine's flag at once.
        k.view<Switch>(R.id.switchQuickSound).isChecked = false
        k.view<Switch>(R.id.switchQuickHaptics).isChecked = true
        assertFalse(prefs.getBoolean("sound_enabled", true))
        assertTrue(prefs.getBoolean("haptics_enabled", false) && HapticEngine.isKeyboardHapticsEnabled)

        // A second tap on quick settings closes the panel.
        k.tap(R.id.btnQuickSettings)
        assertTrue(visible(k, R.id.key_shift))
    }

    @Test
    fun resizeOverlayDragResetAndDoneSetTheKeyboardHeight() {
        val k = KeyboardHarness()
        k.tap(R.id.btnQuickSettings)
        k.tap(R.id.btnResizeKeyboard)
        val handle = k.view<View>(R.id.dragHandleTop)
        val density = k.activity.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        // A drag from y 1000 to y -1000 moves the top handle 2000 px upward, and the stored scale
        // is expected to end at 450/240, about 1.875, not to grow with the full drag.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 1000f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0f, 1000f - 2000f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 1000f - 2000f, 0))
        assertEquals(450f / 240f, prefs.getFloat("keyboard_height_scale", 0f), 0.01f)
        // Reset stores exactly 1.0.
        k.tap(R.id.btnResetHeight)
        assertEquals(1.0f, prefs.getFloat("keyboard_height_scale", 0f))

        // A scale written straight into prefs is applied by Done, which also removes the overlay.
        prefs.edit().putFloat("keyboard_height_scale", 1.25f).commit()
        k.tap(R.id.btnDoneHeight)
        assertNull(k.inputView.findViewById<View>(R.id.dragHandleTop))
        // After Done, views are looked up from the service's private mInputFrame, read by
        // reflection, instead of the old inputView.
        k.inputView = InputMethodService::class.java.getDeclaredField("mInputFrame").apply { isAccessible = true }.get(k.service) as View
        // The expected height is 240 × density × 1.25, truncated to an int; with density 1 that is
        // 300 px.
        assertEquals((240 * density * 1.25f).toInt(), k.view<View>(R.id.keyboard_letters_container).layoutParams.height)
    }

    @Test
    fun aPressBetweenKeysGoesToTheNearestKey() {
        val k = KeyboardHarness(inputType = InputType.TYPE_CLASS_TEXT)
        val q = k.key("q")
        val at = IntArray(2).also { q.getLocationOnScreen(it) }
        val w = IntArray(2).also { k.key("w").getLocationOnScreen(it) }
        // The test needs a gap between q and w. x is 1 px past q's right edge, inside that gap, at
        // q's vertical centre.
        assertTrue("keys are apart", w[0] > at[0] + q.width + 1)
        val x = at[0] + q.width + 1f
        val y = at[1] + q.height / 2f
        val t = SystemClock.uptimeMillis()
        // The touch goes to the window's decor view, not to a key, so the keyboard must map the
        // point to the nearest key. A down event alone is enough to commit "q" here.
        k.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        k.idle()
        assertEquals("q", k.text())
    }
}
