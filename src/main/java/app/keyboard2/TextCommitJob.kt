package app.keyboard2

import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.Ref

internal class TextCommitJob(
    val ic: InputConnection,
    val suggestionMode: Boolean,
    val text: String,
    val variant: Int,
    val firstChunkSeen: Ref.BooleanRef,
    val receivedText: Ref.ObjectRef<String?>,
    val chunk: String,
) {
    fun run() {
        // On the first chunk, remove the original text unless in suggestion mode
        if (!firstChunkSeen.element) {
            // Flipped on the first chunk, so only that chunk deletes the original text; later
            // chunks of the stream just append.
            firstChunkSeen.element = true
            if (!suggestionMode) {
                this.ic.deleteSurroundingText(this.text.length, 0)
            }
        }

        // Append the streamed chunk and commit it
        receivedText.element = receivedText.element + chunk
        this.ic.commitText(chunk, 1)
    }
}
