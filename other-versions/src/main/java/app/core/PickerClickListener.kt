/*
 * Routes a click to one of six actions chosen by kind, casting first and second to the types that
 * action expects. The actions are picking an emoji variant from a popup, opening a dialog to add a
 * custom language, pressing or committing text through a KeyboardController, and resetting a
 * stored keyboard height scale. A kind paired with objects of other types fails with a
 * ClassCastException at click time, so each constructor call must match kind with the right first
 * and second.
 */
package app.core

import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.text.InputType
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow

import com.lantator.typepilot.DashboardActivity

import app.keyboard2.DialogClickListener
import app.keyboard2.CancelClickListener
import app.keyboard2.KeyboardController

import kotlin.jvm.internal.Ref

/**
 * Click listener shared by several views; [kind] selects what a click does and
 * [first] and [second] carry the objects that action works on.
 */
class PickerClickListener(private val first: Any, private val kind: Int, private val second: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        // Kinds 0 to 4 are matched explicitly; any other value falls through to the height-reset
        // branch.
        when (kind) {
            0 -> {
                (first as EmojiViewHolder).run {
                    val popup = second as PopupWindow
                    // The clicked view must be an EmojiView; its emoji text is the variant chosen.
                    val emojiPickedInPopup = (v as EmojiView).emoji.toString()
                    // Both listeners hear about the picked emoji before the stored sticky choice
                    // is updated.
                    onEmojiPickedFromPopupListener.invoke(this, emojiPickedInPopup)
                    onEmojiPickedListener.invoke(this, EmojiViewHolder.makeEmojiViewItem(emojiPickedInPopup))
                    // variants[0] serves as the base emoji and is the key into the sticky map.
                    val baseEmoji = emojiViewItem.variants[0] as String
                    val stickyMap = (stickyVariantProvider.m as Lazy<*>).value as MutableMap<String, String>
                    // Picking the base emoji itself removes any sticky entry instead of storing
                    // base mapped to base; picking another variant V for base B stores B to V.
                    if (baseEmoji == emojiPickedInPopup) {
                        stickyMap.remove(baseEmoji)
                    } else {
                        stickyMap[baseEmoji] = emojiPickedInPopup
                    }
                    (stickyVariantProvider.l as SharedPreferences).edit()
                        .putString("pref_key_sticky_variant", stickyMap.entries.joinToString("|"))
                        .commit()
                    // The stored string joins the map's entries with '|' and is written with
                    // commit, so it is saved synchronously before the popup is dismissed.
                    popup.dismiss()
                    // Tells accessibility services that hovering over the anchor view has ended.
                    anchorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
                }
            }
            1 -> {
                val activity = first as DashboardActivity
                val prefs = second as SharedPreferences
                // The input field is styled in code, with 40 px padding on each side and word
                // capitalization so each word of a language name starts upper case.
                val editText = EditText(activity).apply {
                    hint = "e.g., Portuguese, Italian"
                    setHintTextColor(Color.parseColor("#A1A1AA"))
                    setTextColor(Color.parseColor("#FFFFFF"))
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    setPadding(40, 40, 40, 40)
                    setBackgroundColor(Color.parseColor("#09090B"))
                }

                val themeResId = android.R.style.Theme_DeviceDefault_Dialog

                // ADD passes the field, prefs and activity to DialogClickListener with kind 0,
                // which acts on the entered text; CANCEL uses CancelClickListener.
                val dialog = AlertDialog.Builder(activity, themeResId)
                    .setTitle("Add Custom Language")
                    .setView(editText)
                    .setPositiveButton("ADD", DialogClickListener(editText, prefs, activity, 0))
                    .setNegativeButton("CANCEL", CancelClickListener(0))
                    .create()

                // The window exists only once create() has built the dialog and may be null, hence
                // the safe call before show().
                dialog.window?.setBackgroundDrawableResource(android.R.drawable.screen_background_dark_transparent)
                dialog.show()
            }
            2 -> {
                (first as KeyboardController).run {
                    val smartBtn = second as Button
                    onKeyPressed(smartBtn)
                }
            }
            3 -> {
                (first as KeyboardController).run {
                    val text = second as String
                    // The text is committed first and the smart buttons are reset afterwards.
                    logicProcessor.commitText(text)
                    resetSmartButtons()
                }
            }
            4 -> {
                (first as KeyboardController).run {
                    val suggestions = second as List<Any>
                    // Only the first suggestion is committed; an empty list throws
                    // IndexOutOfBoundsException here.
                    val suggestion = suggestions[0] as String
                    logicProcessor.commitText(suggestion)
                    resetSmartButtons()
                }
            }
            else -> {
                (first as Ref.FloatRef).run {
                    val prefs = second as SharedPreferences
                    Log.d("ResizeOverlay", "Reset button clicked")
                    // first is a shared FloatRef, so setting element to 1.0 changes the scale seen
                    // by every holder of that same reference, not only the stored preference.
                    element = 1.0f
                    // apply writes asynchronously, unlike the synchronous commit used in branch 0.
                    prefs.edit().putFloat("keyboard_height_scale", 1.0f).apply()
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
            }
        }
    }
}
