/*
 * Runs one of several click actions, chosen by the integer kind and applied to target after
 * casting it to the type that action needs. Kind 0 clears a text field, kind 2 toggles password
 * masking, kind 3 announces the click for accessibility and then forwards an emoji pick, and the
 * other kinds close a panel or finish an activity. If the target does not match its kind, the cast
 * throws ClassCastException only when the click happens, so each kind must be paired with its
 * target type at construction.
 */
package app.keyboard

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.lantator.typepilot.FeedbackActivity
import app.core.EmojiViewHolder
import com.google.android.material.datepicker.o_2
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.PasswordToggleEndIconDelegate

/**
 * Shared click listener; [kind] selects the action performed on [target].
 */
class ClickActionListener(val target: Any?, val kind: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> with(target as ClearTextEndIconDelegate) {
                editText?.run {
                    text?.clear()
                    refreshIconState()
                }
            }
            1 -> (target as PanelController).close()
            2 -> with(target as PasswordToggleEndIconDelegate) {
                editText?.run {
                    // The selection end is read before the transformation method is swapped so
                    // that the caret can be put back afterwards; it is -1 when there is no
                    // selection, which the check below skips.
                    val selection = this.selectionEnd
                    editText?.run {
                        // A masked field is unmasked by setting null, and any other state,
                        // including null, becomes masked.
                        if (transformationMethod is PasswordTransformationMethod) {
                            transformationMethod = null
                        } else {
                            transformationMethod = PasswordTransformationMethod.getInstance()
                        }
                        if (selection >= 0) {
                            setSelection(selection)
                        }
                        refreshIconState()
                    }
                }
            }
            3 -> {
                val emojiViewHolder = target as EmojiViewHolder
                // The announcement is sent before the emoji-picked callback runs.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                emojiViewHolder.onEmojiPickedListener(emojiViewHolder, emojiViewHolder.emojiViewItem)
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
