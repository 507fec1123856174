/*
 * An emoji-scan callback that stops at the first emoji whose text equals expected and sets a flag
 * on that glyph's state. It returns itself as the result and describes itself as an expectation.
 */
package app.emoji.support

import android.text.TextUtils

import androidx.emoji2.text.EmojiProcessor
import androidx.emoji2.text.TypefaceEmojiRasterizer

import parsing.Expectation

class LiteralMatcher(val expected: String, kind: Int) : EmojiProcessor.EmojiProcessCallback<Any>, Expectation {
    override fun getResult(): Any = this

    override fun handleEmoji(sequence: CharSequence, startOffset: Int, endOffset: Int, glyph: TypefaceEmojiRasterizer): Boolean {

        return if (TextUtils.equals(sequence.subSequence(startOffset, endOffset), expected)) {
            // Keeps the two low bits and sets the 4 bit, e.g. state 11 becomes 3 or 4 = 7;
            // returning false ends the scan, and true moves on.
            glyph.state = (glyph.state and 3) or 4
            false
        } else {
            true
        }
    }

    override fun describe(): String {
        return "expected '$expected'"
    }
}
