/*
 * One click handler whose behaviour depends on the action code: 0 types a clipboard entry and
 * swaps the clipboard panel back to the keyboard, 1 deletes an entry from the clipboard history
 * and from the list, and any other value reloads the credit counters on a background thread. The
 * two constructors fill the shared view and payload slots, and onClick casts each slot back to the
 * type its branch expects, so a slot of the wrong type fails with ClassCastException only when the
 * button is clicked.
 */
package app.keyboard2

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lantator.typepilot.TypePilotService

class ButtonClickListener : View.OnClickListener {

    /**
     * Selects the onClick branch: 0, 1, or anything else.
     */
    val action: Int
    /**
     * The slots mean different things per action: clip container or list container for 0 and 1,
     * and the quick-credits label for the reload branch.
     */
    val tertiaryView: View?
    val secondaryView: View?
    val primaryView: View?
    val payload: Any?
    val layoutManager: app.keyboard2.KeyboardController?

    constructor(
        progressBar: ProgressBar,
        reloadButton: TextView,
        quickCredits: TextView,
        advancedCredits: TextView,
        layoutManager: app.keyboard2.KeyboardController
    ) {
        // This constructor always sets action 2, so clicks take the else branch, with the reload
        // button kept in payload.
        this.action = 2
        this.tertiaryView = quickCredits
        this.secondaryView = advancedCredits
        this.primaryView = progressBar
        this.payload = reloadButton
        this.layoutManager = layoutManager
    }

    /**
     * Used for the clipboard actions 0 and 1, with the entry's text as payload.
     */
    constructor(
        layoutManager: app.keyboard2.KeyboardController,
        button: Button,
        text: String,
        tertiary: View?,
        secondary: View?,
        action: Int
    ) {
        this.action = action
        this.tertiaryView = tertiary
        this.secondaryView = secondary
        this.primaryView = button
        this.payload = text
        this.layoutManager = layoutManager
    }

    override fun onClick(view: View?) {
        when (this.action) {
            0 -> {
                val button = this.primaryView as Button
                val text = this.payload as String
                val clipContainer = this.tertiaryView
                val activeKeyboard = this.secondaryView
                // The non-null assertion throws at click time if no controller was given.
                layoutManager!!.onKeyPressed(button)
                layoutManager!!.logicProcessor.commitText(text)
                // A null container simply skips the hide step.
                if (clipContainer != null) {
                    // The clipboard history hides while the keyboard shows again.
                    clipContainer.visibility = View.GONE
                }
                if (activeKeyboard != null) {
                    activeKeyboard.visibility = View.VISIBLE
                    return
                }
                return
            }

            1 -> {
                val button = this.primaryView as Button
                val text = this.payload as String
                val listContainer = this.tertiaryView as LinearLayout?
                val itemLayout = this.secondaryView as LinearLayout?
                layoutManager!!.onKeyPressed(button)
                // History entries are matched by the trimmed text.
                TypePilotService.clipHistory.remove(text.trim())
                if (listContainer != null) {
                    listContainer.removeView(itemLayout)
                    return
                }
                return
            }

            else -> {
                val progressBar = this.primaryView as ProgressBar?
                val reloadButton = this.payload as TextView
                val quickCredits = this.tertiaryView as TextView?
                val advancedCredits = this.secondaryView as TextView?
                progressBar?.visibility = View.VISIBLE
                reloadButton.visibility = View.INVISIBLE
                quickCredits?.text = "..."
                advancedCredits?.text = "..."
                // The runnable gets a Handler bound to the main looper together with every view it
                // may update.
                Thread(
                    StatsLoadRunnable(Handler(Looper.getMainLooper()), layoutManager!!, advancedCredits, progressBar, reloadButton, quickCredits)
                ).start()
                return
            }
        }
    }
}
