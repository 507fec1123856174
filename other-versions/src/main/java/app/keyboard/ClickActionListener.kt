package app.keyboard

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.lantator.typepilot.FeedbackActivity
import com.google.android.material.datepicker.o_2
import core.EmojiCell

/**
 * Shared click listener; [kind] selects the action performed on [target].
 */
class ClickActionListener(val target: Any?, val kind: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Clears the text but keeps the field; nothing happens when editText is null.
            0 -> with(target as SearchBar) {
                editText?.run {
                    text?.clear()
                    notifyChanged()
                }
            }
            1 -> (target as PanelController).close()
            2 -> with(target as EmojiView) {
                passwordField?.run {
                    // The cursor end is read before the transformation is swapped and restored
                    // afterwards; a negative value means there is no selection, so restoring is
                    // skipped.
                    val start = this.selectionEnd
                    passwordField?.run {
                        // Each click toggles between masked and plain text.
                        if (transformationMethod is PasswordTransformationMethod) {
                            transformationMethod = null
                        } else {
                            transformationMethod = PasswordTransformationMethod.getInstance()
                        }
                        if (start >= 0) {
                            setSelection(start)
                        }
                        notifyChanged()
                    }
                }
            }
            3 -> {
                val emojiCell = target as EmojiCell
                // The announcement is sent before the suggestion callback runs.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                emojiCell.suggestionApi(emojiCell, emojiCell.emojiViewItem)
            }
            4 -> with(target as o_2) {
                N()
                // N() is not expected to return
                throw NullPointerException()
            }
            else -> with(target as FeedbackActivity) {
                finish()
            }
        }
    }
}
