/*
 * Runnable that makes one UI change on the service, chosen by action: 1 resets the smart buttons,
 * 2 hides undo, 3 hides redo, and any other value fades out both.
 */
package app.keyboard2

import android.view.View
import com.lantator.typepilot.TypePilotService

class UiTaskRunnable(
    val service: TypePilotService,
    val action: Int
) : Runnable {

    override fun run() {
        when (this.action) {
            1 -> {
                this.service.layoutManager.resetSmartButtons()
            }

            2 -> {
                this.service.undoButton?.visibility = View.GONE
            }

            3 -> {
                this.service.redoButton?.visibility = View.GONE
            }

            else -> {
                this.service.fadeOutUndoRedo()
            }
        }
    }
}
