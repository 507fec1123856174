/*
 * Receives the growing translation text from translateText's stream. For each update it launches a
 * coroutine on the main dispatcher, which runs a TextCommitJob with the connection, the original
 * text and the shared flags.
 */
package app.keyboard2

import android.view.inputmethod.InputConnection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TranslationCallback(
    val scope: CoroutineScope,
    val firstChunkSeen: Ref.BooleanRef,
    val keepExisting: Boolean,
    val inputConnection: InputConnection,
    val originalText: String,
    val receivedText: Ref.ObjectRef<String?>,
    val kind: Int
) : (String) -> Unit {

    override fun invoke(chunk: String) {
        // Switches to Main because the stream calls in from a network thread.
        scope.launch(Dispatchers.Main) {
            TextCommitJob(
                inputConnection,
                keepExisting,
                originalText,
                kind,
                firstChunkSeen,
                receivedText,
                chunk
            ).run()
        }
    }
}
