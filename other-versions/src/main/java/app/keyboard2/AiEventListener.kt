/*
 * Turns a server-sent event stream into one suspended result. Each event's JSON chunk is appended
 * to a shared text holder and, if given, passed to onChunk, and the stream's end resumes the
 * caller's continuation. onFailure and onClosed share the same finished flag, so only the first
 * terminal callback resumes and the other returns without touching the continuation. A failed HTTP
 * response resumes with null once an error message has been launched on the main dispatcher. A
 * dropped stream that already produced text resumes with that partial text.
 */
package app.keyboard2

import android.util.Log
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

// Collects streamed text chunks and resumes the continuation exactly once.
internal class AiEventListener(
    private val responseText: Ref.ObjectRef<String>,
    private val onChunk: ((String) -> Unit)?,
    private val finished: Ref.BooleanRef,
    private val continuation: CancellableContinuation<String?>
) : EventSourceListener() {
    /**
     * Only the first candidate's first part is read. Any event whose data isn't JSON or lacks that
     * path is dropped by the empty catch, so the stream keeps going.
     */
    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        try {
            val json = JSONObject(data)
            val candidates = json.optJSONArray("candidates")
            if (candidates != null && candidates.length() > 0) {
                val candidate = candidates.optJSONObject(0)
                val content = candidate?.optJSONObject("content")
                val parts = content?.optJSONArray("parts")
                if (parts != null && parts.length() > 0) {
                    val part = parts.optJSONObject(0)
                    val chunk = part?.optString("text")
                    // optString returns an empty string when "text" is absent, so this test skips
                    // such parts instead of emitting empty chunks.
                    if (chunk != null && chunk.isNotEmpty()) {
                        responseText.element += chunk
                        onChunk?.invoke(chunk)
                    }
                }
            }
        } catch (_: Exception) { }
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        // A CancellableContinuation may be resumed only once, so this flag, which onClosed also
        // checks, guards against a second terminal callback.
        if (finished.element) return
        finished.element = true

        Log.e("AiAssistantManager", "SSE Failure: ${t?.message} / ${response?.code}")

        if (response != null && !response.isSuccessful) {
            try {
                // Reading the body as a string consumes it. A JSON parse error here jumps to the
                // catch and then to the generic status message below.
                val resBody = response.body?.string()
                if (resBody != null) {
                    val json = JSONObject(resBody)
                    val backendReason = json.optString("reason", "API Error")
                    val suggestion = json.optString("suggestion", null)
                    val requiresAuth = json.optBoolean("requiresAuth", false)

                    // Checked in order: requiresAuth wins, then a reason of "upgrade_required" or
                    // a suggestion mentioning "limit", then any suggestion, then the reason, which
                    // defaults to "API Error". For example, reason "bad_input" with suggestion
                    // "Try shorter text" shows that suggestion.
                    val msg = when {
                        requiresAuth -> "🔒 Login to unlock AI features"
                        backendReason == "upgrade_required" || suggestion?.contains("limit") == true -> "⚡ Credits used up! Upgrade to continue."
                        suggestion != null -> suggestion
                        else -> backendReason
                    }

                    // The message is emitted asynchronously while the caller is resumed with null
                    // straight away, and the return keeps the default message below from also
                    // being sent.
                    CoroutineScope(Dispatchers.Main).launch { AiAssistantManager.emitErrorMessage(msg) }
                    continuation.resume(null)
                    return
                }
            } catch (e: Exception) {
                Log.e("AiAssistantManager", "Failed to parse error body", e)
            }

            // Reached when the body is missing or can't be parsed; e.g. 429 gives the quota text
            // and 503 gives "Server error: 503".
            val defaultMsg = if (response.code == 429) "⚡ Quota exceeded" else "Server error: ${response.code}"
            CoroutineScope(Dispatchers.Main).launch { AiAssistantManager.emitErrorMessage(defaultMsg) }
            continuation.resume(null)
        } else {
            // No response, or a successful one, means the stream broke mid-way; text already
            // received is still returned with code fences stripped.
            if (responseText.element.isNotEmpty()) {
                continuation.resume(AiAssistantManager.stripCodeFences(responseText.element))
            } else {
                CoroutineScope(Dispatchers.Main).launch { promptLoginForAskAi() }
                continuation.resume(null)
            }
        }
    }

    override fun onClosed(eventSource: EventSource) {
        if (!finished.element) {
            finished.element = true
            // A normal close returns whatever was accumulated, which may be an empty string rather
            // than null.
            continuation.resume(AiAssistantManager.stripCodeFences(responseText.element))
        }
    }
}

// Collects streamed translation chunks and resumes the continuation exactly once.
internal class TranslationEventListener(
    private val responseText: Ref.ObjectRef<String>,
    private val onChunk: ((String) -> Unit)?,
    private val finished: Ref.BooleanRef,
    private val continuation: CancellableContinuation<String?>
) : EventSourceListener() {
    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        // Each event's data is a JSON chunk; the text sits at candidates[0].content.parts[0]
        try {
            val json = JSONObject(data)
            val candidates = json.optJSONArray("candidates")
            if (candidates != null && candidates.length() > 0) {
                val candidate = candidates.optJSONObject(0)
                val content = candidate?.optJSONObject("content")
                val parts = content?.optJSONArray("parts")
                if (parts != null && parts.length() > 0) {
                    val part = parts.optJSONObject(0)
                    val chunk = part?.optString("text")
                    if (chunk != null && chunk.isNotEmpty()) {
                        responseText.element += chunk
                        onChunk?.invoke(chunk)
                    }
                }
            }
        } catch (_: Exception) {
            // Ignore parse errors or other types
        }
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        if (finished.element) return
        finished.element = true
        
        Log.e("AiAssistantManager", "SSE Translation Failure: ${t?.message} / ${response?.code}")
        
        if (response != null && !response.isSuccessful) {
            // The failed response is handed to a SuspendActionRunner on the main dispatcher
            // instead of being parsed here, and the caller gets null without waiting for it.
            CoroutineScope(Dispatchers.Main).launch(block = SuspendActionRunner(response, null, 1))
            continuation.resume(null)
        } else {
            if (responseText.element.isNotEmpty()) {
                continuation.resume(AiAssistantManager.stripCodeFences(responseText.element))
            } else {
                CoroutineScope(Dispatchers.Main).launch { promptTranslationStreamFailed() }
                continuation.resume(null)
            }
        }
    }

    override fun onClosed(eventSource: EventSource) {
        if (!finished.element) {
            finished.element = true
            continuation.resume(AiAssistantManager.stripCodeFences(responseText.element))
        }
    }
}
