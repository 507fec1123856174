package app.emoji.support

import android.text.TextUtils

import parsing.Expectation

class LiteralMatcher(val expected: String, kind: Int) : MatchCallback, Expectation {
    override fun result(): Any = this

    override fun handleMatch(sequence: CharSequence, startOffset: Int, endOffset: Int, glyph: EmojiGlyph): Boolean {

        // A match requires the span to equal expected exactly.
        return if (TextUtils.equals(sequence.subSequence(startOffset, endOffset), expected)) {
            // Keeps the two low state bits and sets bit 4. For example, state 11 becomes 7.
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
