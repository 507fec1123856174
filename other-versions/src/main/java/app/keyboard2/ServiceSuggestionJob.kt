/*
 * Runs one AI assist request on typed text and applies the result to the editor. Two Ref holders
 * are passed to a TranslationCallback, and this job reads them back afterwards. One flag records
 * whether streamed output has already reached the editor. The other holds text whose length sets
 * how much to remove on rollback. On success the result and original are stored on the service and
 * committed only if nothing streamed. On failure any streamed text is replaced by the original.
 * Both paths clear the loading state for requestId.
 */
package app.keyboard2

import android.view.inputmethod.InputConnection
import com.lantator.typepilot.TypePilotService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ServiceSuggestionJob(
    val scope: CoroutineScope,
    val text: String,
    val context: String,
    val language: String,
    val style: String,
    val service: TypePilotService,
    val keepExisting: Boolean,
    val inputConnection: InputConnection,
    val requestId: Int,
) {
    internal suspend fun run() {
        // It starts as "" rather than null, so the later !! length read does not fail when nothing
        // streamed.
        val accumulatedText = Ref.ObjectRef<String?>()
        accumulatedText.element = ""
        val streamingStarted = Ref.BooleanRef()
        
        val streamCallback = TranslationCallback(
            this.scope,
            streamingStarted,
            this.keepExisting,
            this.inputConnection,
            this.text,
            accumulatedText,
            0
        )
        
        val result = AiAssistantManager.performAssist(
            text,
            context,
            language,
            style,
            streamCallback
        )
        
        if (result != null) {
            service.lastSuggestion = result
            service.lastOriginal = text
            
            // If streaming already wrote into the editor, committing result again would duplicate
            // it.
            if (!streamingStarted.element) {
                val charCount = text.length
                val ic = service.currentInputConnection
                if (ic != null) {
                    // The batch groups the delete and the commit so the editor applies them as one
                    // change.
                    ic.beginBatchEdit()
                    if (!this.keepExisting) {
                        // This removes the text.length characters before the cursor. For example,
                        // with "helo" it deletes 4 characters, then the result is committed in
                        // their place.
                        ic.deleteSurroundingText(charCount, 0)
                    }
                    ic.commitText(result, 1)
                    ic.endBatchEdit()
                }
            }
            
            TypePilotService.vibrateNotify(service)
            if (service.toolbarExpanded) {
                service.toggleToolbar()
            }
            service.showUndoRedo()
        } else {
            // Undo the streamed text and restore the original
            if (streamingStarted.element) {
                val totalChars = accumulatedText.element!!.length
                // Rollback deletes exactly the accumulated length, for example 12 streamed
                // characters, then commits the original text back.
                inputConnection.deleteSurroundingText(totalChars, 0)
                inputConnection.commitText(text, 1)
            }
            service.vibrateError()
            if (service.toolbarExpanded) {
                service.toggleToolbar()
            }
        }
        service.setLoadingState(false, requestId)
    }
}
