package app.keyboard2

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lantator.typepilot.TypePilotService

/**
 * One listener serves three click kinds picked by action, and which view each field holds depends
 * on the constructor used.
 */
class ButtonClickListener : View.OnClickListener {

    val action: Int
    val tertiaryView: View?
    val secondaryView: View?
    val primaryView: View?
    val payload: Any?
    val layoutManager: app.keyboard2.KeyboardController?

    constructor(
        progressBar: ProgressBar,
        statusView: TextView,
        countView: TextView,
        errorView: TextView,
        layoutManager: app.keyboard2.KeyboardController
    ) {
        // This constructor always sets action 2, so clicks take the else branch, with the status
        // TextView kept in payload.
        this.action = 2
        this.tertiaryView = countView
        this.secondaryView = errorView
        this.primaryView = progressBar
        this.payload = statusView
        this.layoutManager = layoutManager
    }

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
                val layout = this.tertiaryView
                val undo = this.secondaryView
                layoutManager!!.onKeyPressed(button)
                layoutManager!!.inputLogic.commitText(text)
                if (layout != null) {
                    // 8 is View.GONE and 0 below is View.VISIBLE: the options row hides while the
                    // undo row shows.
                    layout.visibility = 8
                }
                if (undo != null) {
                    undo.visibility = 0
                    return
                }
                return
            }

            1 -> {
                val button2 = this.primaryView as Button
                val text2 = this.payload as String
                val layout2 = this.tertiaryView as LinearLayout?
                val undo2 = this.secondaryView as LinearLayout?
                layoutManager!!.onKeyPressed(button2)
                // Only an entry equal to the trimmed text is removed; an untrimmed stored entry
                // would stay.
                TypePilotService.clipHistory.remove(text2.trim())
                if (layout2 != null) {
                    layout2.removeView(undo2)
                    return
                }
                return
            }

            else -> {
                val progressBar = this.primaryView as ProgressBar?
                val statsText = this.payload as TextView
                val wordStats = this.tertiaryView as TextView?
                val readingTime = this.secondaryView as TextView?
                progressBar?.visibility = View.VISIBLE
                // INVISIBLE keeps the view's space, so the layout does not shift while the
                // progress bar shows.
                statsText.visibility = View.INVISIBLE
                wordStats?.text = "..."
                readingTime?.text = "..."
                // Each click starts a new thread; the handler is bound to the main looper.
                Thread(
                    StatsLoadRunnable(Handler(Looper.getMainLooper()), layoutManager!!, readingTime, progressBar, statsText, wordStats)
                ).start()
                return
            }
        }
    }
}
