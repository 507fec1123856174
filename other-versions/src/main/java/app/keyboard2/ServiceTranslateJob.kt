/*
 * Translates the typed text and writes the translation into the editor. A TranslationCallback
 * shares a streaming-started flag and an accumulated-text holder with this job. After
 * translateText returns, the job either commits the whole translation, if nothing streamed, or
 * leaves the streamed output in place. On failure it deletes streamed output and restores the
 * original. The loading state is cleared against the translate button's id.
 */
package app.keyboard2

import android.view.inputmethod.InputConnection
import com.lantator.typepilot.R
import com.lantator.typepilot.TypePilotService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ServiceTranslateJob(
    val scope: CoroutineScope,
    val text: String,
    val context: String,
    val service: TypePilotService,
    val keepExisting: Boolean,
    val inputConnection: InputConnection,
) {
    internal suspend fun run() {
        val accumulatedText = Ref.ObjectRef<String?>()
        // Starting from "" keeps the !! in the failure branch from throwing.
        accumulatedText.element = ""
        val streamingStarted = Ref.BooleanRef()
        
        val streamCallback = TranslationCallback(
            this.scope,
            streamingStarted,
            this.keepExisting,
            this.inputConnection,
            this.text,
            accumulatedText,
            1
        )
        
        val translatedText = AiAssistantManager.translateText(
            text,
            context,
            streamCallback
        )
        
        if (translatedText != null) {
            service.lastSuggestion = translatedText
            service.lastOriginal = text
            
            // The translation is only inserted here when the callback never wrote streamed text,
            // so it never appears twice.
            if (!streamingStarted.element) {
                val charCount = text.length
                val ic = service.currentInputConnection
                if (ic != null) {
                    ic.beginBatchEdit()
                    if (!this.keepExisting) {
                        // With keepExisting the original stays, and the translation is inserted
                        // right after it at the cursor.
                        ic.deleteSurroundingText(charCount, 0)
                    }
                    ic.commitText(translatedText, 1)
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
                // Deleting the accumulated length takes out only streamed characters, then the
                // untranslated text is committed back.
                inputConnection.deleteSurroundingText(totalChars, 0)
                inputConnection.commitText(text, 1)
            }
            service.vibrateError()
            if (service.toolbarExpanded) {
                service.toggleToolbar()
            }
        }
        // This runs on both the success and failure paths, so the translate button leaves its
        // loading state either way.
        service.setLoadingState(false, R.id.btnTranslate)
    }
}
