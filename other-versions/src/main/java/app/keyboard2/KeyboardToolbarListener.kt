/*
 * Handles taps on the keyboard toolbar, with the constructor's mode number choosing which action
 * an instance performs. Most actions read the text around the cursor from the controller's logic
 * processor and call onKeyPressed for the tapped view. They then pass that text to a controller
 * request, or to a coroutine launched on the main dispatcher. Views are looked up by id in the
 * shared layout on every click, and null checks make each branch tolerate a missing view. The
 * clipboard branches swap the current keyboard view with a history panel whose rows are rebuilt
 * from the service's clip history each time it opens.
 */
package app.keyboard2

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.core.SuspendActionRunner
import app.core.assistBlock
import com.lantator.typepilot.R
import com.lantator.typepilot.TypePilotService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Mode 0 leaves toolbar mode, 1 requests translate, 2 fix_grammar, 3 a professional rewrite, 4
 * runs assistBlock, 5 a reply, 6 runs SuspendActionRunner, 7 toggles clipboard history, 8 closes
 * it, and any other value enters toolbar mode.
 */
class KeyboardToolbarListener(val handler: KeyboardController, val layout: LinearLayout, val mode: Int) : View.OnClickListener {

    /**
     * The form with layout first always builds the translate listener, mode 1.
     */
    constructor(layout: LinearLayout, handler: KeyboardController) : this(handler, layout, 1)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Along with mode 1, this is the only branch that skips onKeyPressed; it passes
                // false, while the fallback branch passes true.
                KeyboardController.toggleToolbarMode(layout, false)
            }
            1 -> {
                // Translate into the language typed in the target field
                val tvTargetLang = layout.findViewById<EditText>(R.id.tvTargetLang)
                // Falls back to "English" only when the field is not found or has no text object;
                // an empty field gives an empty target string.
                val target = tvTargetLang?.text?.toString() ?: "English"
                val context = handler.logicProcessor.getTextAroundCursor()
                // Text around the cursor that is blank, such as only spaces, makes the tap do
                // nothing and leaves toolbar mode as it is.
                if (!context.isBlank()) {
                    // Toolbar mode is turned off before the translate request, whereas modes 2 and
                    // 3 send their request without changing it.
                    KeyboardController.toggleToolbarMode(layout, false)
                    handler.requestAiAction(layout, context, "translate", "standard", target)
                }
            }
            2 -> {
                handler.onKeyPressed(view)
                val context = handler.logicProcessor.getTextAroundCursor()
                if (!context.isBlank()) {
                    // Modes 2 and 3 differ only in the action and style strings passed, and both
                    // leave the target argument empty.
                    handler.requestAiAction(layout, context, "fix_grammar", "standard", "")
                }
            }
            3 -> {
                handler.onKeyPressed(view)
                val context = handler.logicProcessor.getTextAroundCursor()
                if (!context.isBlank()) {
                    handler.requestAiAction(layout, context, "rewrite", "professional", "")
                }
            }
            4 -> {
                handler.onKeyPressed(view)
                val context = handler.logicProcessor.getTextAroundCursor()
                if (!context.isBlank()) {
                    val progress = layout.findViewById<ProgressBar>(R.id.toolbarProgress)
                    val buttons = layout.findViewById<LinearLayout>(R.id.aiButtonsContainer)
                    // The spinner shows and the AI buttons hide before assistBlock runs.
                    progress?.setVisibility(View.VISIBLE)
                    buttons?.setVisibility(View.GONE)
                    // A fresh scope on the main dispatcher is built per click; the block receives
                    // the spinner and the buttons, either of which is null if its id is absent
                    // from layout.
                    CoroutineScope(Dispatchers.Main).launch(block = assistBlock(progress, buttons, handler, layout, context))
                }
            }
            5 -> {
                // Reply to the current text, falling back to the clipboard when it is blank
                handler.onKeyPressed(view)
                val svc = handler.service
                var context = handler.logicProcessor.getTextAroundCursor()
                if (context.isBlank()) {
                    // Any exception while reading the clipboard is logged and leaves context
                    // blank, which then skips the reply.
                    try {
                        val cm = svc.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = cm.primaryClip
                        if (clip != null && clip.itemCount > 0) {
                            // Only the first clip item is used; coerceToText turns non-text items
                            // such as URIs into text, and a null result becomes "".
                            context = clip.getItemAt(0).coerceToText(svc)?.toString() ?: ""
                        }
                    } catch (e: Exception) {
                        Log.e("KeyboardLayoutManager", "Clipboard read error for reply", e)
                    }
                }
                if (!context.isBlank()) {
                    // Nothing is shown when both the cursor text and the clipboard are blank.
                    handler.showGeneratingReply(layout, context)
                }
            }
            6 -> {
                handler.onKeyPressed(view)
                val summaryOutput = layout.findViewById<TextView?>(R.id.tvStatusMessage)
                if (summaryOutput != null) {
                    // Launched only when the status TextView exists, which is passed as the
                    // runner's first argument.
                    CoroutineScope(Dispatchers.Main).launch(block = SuspendActionRunner(summaryOutput, null, 4))
                }
            }
            7 -> {
                // Toggle the clipboard history in place of the keyboard
                handler.onKeyPressed(view)
                val clipContainer = layout.findViewById<View>(R.id.clipboardHistoryContainer)
                val activeKeyboard = handler.currentKeyboardView
                val svc = handler.service
                // Visibility decides the toggle: a visible container closes and the keyboard
                // returns, and any other state, including a missing container, opens the history.
                if (clipContainer != null && clipContainer.visibility == View.VISIBLE) {
                    clipContainer.setVisibility(View.GONE)
                    activeKeyboard?.setVisibility(View.VISIBLE)
                } else {
                    activeKeyboard?.setVisibility(View.GONE)
                    clipContainer?.setVisibility(View.VISIBLE)
                    
                    val listContainer = layout.findViewById<LinearLayout>(R.id.clipboardItemsList)
                    // The list is cleared and rebuilt on each opening, so it matches the current
                    // history and rows from earlier openings do not pile up.
                    listContainer?.removeAllViews()
                    
                    val history = TypePilotService.clipHistory
                    // An empty history shows a single grey placeholder instead of rows.
                    if (history.isEmpty()) {
                        val tvEmpty = TextView(svc).apply {
                            text = "Clipboard is empty"
                            setTextColor(Color.GRAY)
                            setPadding(16, 32, 16, 0)
                            gravity = Gravity.CENTER
                        }
                        listContainer?.addView(tvEmpty)
                    } else {
                        // Each entry becomes one horizontal row holding the item text, share and
                        // delete buttons, in that order.
                        for (item in history) {
                            val itemLayout = LinearLayout(svc).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                setBackgroundResource(R.drawable.key_background)
                                // The 16-pixel bottom margin separates consecutive rows.
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply { setMargins(0, 0, 0, 16) }
                                setPadding(16, 16, 16, 16)
                            }
                            val btnItem = Button(svc).apply {
                                text = item
                                isAllCaps = false
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                // Long entries are cut to two lines with an ellipsis at the end,
                                // while the full item string still goes to the listener.
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                                setTextColor(Color.WHITE)
                                setBackgroundColor(Color.TRANSPARENT)
                                // Width 0 with weight 1 makes the text button fill the space left
                                // after the two wrap-content buttons.
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                                setPadding(16, 16, 16, 16)
                                // The mode 0 listener gets the item plus the history container and
                                // keyboard view, the same pair this branch swaps.
                                setOnClickListener(ButtonClickListener(handler, this, item, clipContainer, activeKeyboard, 0))
                            }
                            val btnShare = Button(svc).apply {
                                text = "💬"
                                setTextColor(Color.WHITE)
                                setBackgroundColor(Color.TRANSPARENT)
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                                )
                                setPadding(16, 16, 16, 16)
                                // Share receives the item, both panels and the toolbar layout.
                                setOnClickListener(ViewSwitchClickListener(handler, this, clipContainer, activeKeyboard, layout, item))
                            }
                            val btnDelete = Button(svc).apply {
                                text = "❌"
                                setTextColor(Color.WHITE)
                                setBackgroundColor(Color.TRANSPARENT)
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                                )
                                setPadding(16, 16, 16, 16)
                                // The mode 1 listener receives the list and this row itself,
                                // instead of the two panels.
                                setOnClickListener(ButtonClickListener(handler, this, item, listContainer, itemLayout, 1))
                            }
                            itemLayout.addView(btnItem)
                            itemLayout.addView(btnShare)
                            itemLayout.addView(btnDelete)
                            listContainer?.addView(itemLayout)
                        }
                    }
                }
            }
            8 -> {
                // Close the clipboard history and show the keyboard again
                handler.onKeyPressed(view)
                val clipContainer = layout.findViewById<View>(R.id.clipboardHistoryContainer)
                // This matches the closing case of mode 7 but runs unconditionally, so repeated
                // taps leave the keyboard shown.
                clipContainer?.setVisibility(View.GONE)
                val activeKeyboard = handler.currentKeyboardView
                activeKeyboard?.setVisibility(View.VISIBLE)
            }
            else -> {
                handler.onKeyPressed(view)
                // Reached by any mode outside 0 to 8.
                KeyboardController.toggleToolbarMode(layout, true)
            }
        }
    }
}
