/*
 * Sends text to a remote assist endpoint, streams the reply back as server-sent events, and
 * exposes a loading flag and an error stream for the UI. performAssist and translateText follow
 * the same path: reject blank input, require SessionManager.deviceId, set loadingState, post a
 * JSON body, collect data chunks on an event source, and resume the suspended coroutine with
 * fence-stripped text on "[DONE]" or on close. A failure becomes an exception with a short
 * message, which is caught, emitted on errorFlow and turned into a null result; loadingState is
 * cleared in finally. assist is performAssist without streaming updates, and warmUpBackend sends a
 * throwaway request whose errors are only logged.
 */
package app.keyboard2

import android.util.Log
import com.lantator.typepilot.network.ApiClient
import com.lantator.typepilot.network.AssistContext
import com.lantator.typepilot.network.AssistRequest
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

object AiAssistantManager {

    /**
     * Created with no replay and no buffer, so emit suspends until every current subscriber has
     * taken the message, and a message sent while nobody collects is dropped.
     */
    val mutableErrorFlow = MutableSharedFlow<String>()
    val errorFlow = mutableErrorFlow.asSharedFlow()
    /**
     * True while performAssist or translateText has a request in flight; as a StateFlow, setting
     * the same value again does not re-emit.
     */
    val loadingState = MutableStateFlow(false)



    suspend fun emitErrorMessage(message: String) {
        mutableErrorFlow.emit(message)
    }

    /**
     * Passes no stream callback, so only the final text comes back; null means blank input, no
     * device id, or a failure already reported on errorFlow.
     */
    suspend fun assist(text: String, actionType: String, tone: String, style: String): String? {
        return performAssist(text, actionType, tone, style, null)
    }

    /**
     * Example: "```json\n{\"a\":1}\n```" is trimmed, loses everything through the first newline,
     * then loses the closing fence and is trimmed again, giving "{\"a\":1}"; a one-line
     * "```abc```" has no newline, so only the closing fence goes and "```abc" remains.
     */
    fun stripCodeFences(raw: String): String {
        var out = raw.trim()
        if (out.startsWith("```")) {
            val newline = out.indexOf('\n')
            if (newline != -1) out = out.substring(newline + 1)
        }
        if (out.endsWith("```")) out = out.substring(0, out.length - 3).trim()
        return out
    }

    suspend fun performAssist(
        text: String,
        actionType: String,
        tone: String,
        style: String,
        onStreamUpdate: ((String) -> Unit)?
    ): String? {
        // Checked before loadingState is touched, so blank input neither flickers the flag nor
        // emits an error.
        if (text.isBlank()) return null

        val deviceId = SessionManager.deviceId
        if (deviceId == null) {
            emitErrorMessage("Device not registered. Please restart the app.")
            return null
        }

        // Set only after both early returns; from here the finally block is what clears it.
        loadingState.value = true

        return try {
            withContext(Dispatchers.IO) {
                Log.d("AiAssistantManager", "Starting SSE Request for: ${text.take(20)}...")
                // The coroutine stays suspended until a listener callback resumes it; the isActive
                // checks let only the first of [DONE], failure or close resume it, since a second
                // resume would throw.
                suspendCancellableCoroutine { continuation ->
                    val safeInput = text.trim().take(500)

                    // The input is trimmed and capped at 500 characters before it goes into the
                    // body, and JSONObject escapes every value.
                    val requestBodyJson = JSONObject().apply {
                        put("deviceId", deviceId)
                        put("actionType", actionType)
                        put("input", safeInput)
                        put("context", JSONObject().apply {
                            put("tone", tone)
                            put("style", style)
                        })
                    }

                    // Any actionType other than the two named ones, including an unknown value, is
                    // sent as "image".
                    val typeHeader = when (actionType) {
                        "quick_action" -> "quick"
                        "advanced_request" -> "advanced"
                        else -> "image"
                    }

                    val request = Request.Builder()
                        .url("https://assist-api.example/api/assist")
                        .header("x-device-id", deviceId)
                        .header("x-action-type", typeHeader)
                        .post(requestBodyJson.toString().toRequestBody("application/json".toMediaType()))
                        .build()

                    // Mutable holders shared between the listener callbacks and the cancellation
                    // handler below.
                    val fullResponse = Ref.ObjectRef<String>().apply { element = "" }
                    // Set only when "[DONE]" arrives; it ignores a repeated sentinel and tells the
                    // cancellation handler the stream already finished.
                    val isDone = Ref.BooleanRef()

                    val eventListener = object : EventSourceListener() {
                        // Called on an OkHttp worker thread, so onStreamUpdate runs off the main
                        // thread and callers do their own switch to the UI.
                        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                            // The sentinel is matched exactly; any other data, even blank, is
                            // appended as text.
                            if (data == "[DONE]") {
                                if (isDone.element) return
                                isDone.element = true

                                // Clean markdown fences if present
                                val clean = stripCodeFences(fullResponse.element)
                                if (continuation.isActive) {
                                    continuation.resume(clean, null)
                                }
                                return
                            }

                            // Plain text chunks are appended as they arrive
                            fullResponse.element += data
                            // The callback always receives the whole text so far, not the new
                            // chunk: chunks "Hel" and "lo" give "Hel", then "Hello".
                            onStreamUpdate?.invoke(fullResponse.element)
                        }

                        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                            // Only 401 and 403 map to the limit message; any other code, or a null
                            // response when no HTTP reply came, maps to the connection message.
                            val errMsg = when (response?.code) {
                                401, 403 -> "Daily limit reached"
                                else -> "Check internet connection"
                            }

                            // 🔥 Force UI update on error
                            loadingState.value = false
                            // The exception leaves withContext and reaches the generic catch
                            // below, which emits errMsg on errorFlow.
                            if (continuation.isActive) continuation.resumeWithException(Exception(errMsg))
                        }

                        // A stream closed without [DONE] returns the text received so far.
                        override fun onClosed(eventSource: EventSource) {
                            // The same fence stripping is applied here as on "[DONE]".
                            if (continuation.isActive) continuation.resume(stripCodeFences(fullResponse.element), null)
                        }
                    }

                    // Creating the event source starts the request at once, so it runs while the
                    // coroutine is suspended.
                    val call = EventSources.createFactory(ApiClient.okHttpClient)
                        .newEventSource(request, eventListener)

                    // Cancel the stream if the coroutine is cancelled before it finished
                    continuation.invokeOnCancellation {
                        // Once "[DONE]" has been handled the continuation has resumed and the
                        // stream is left alone.
                        if (!isDone.element) {
                            call.cancel()
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the caller and is not reported as a user-facing
            // error.
            throw e
        } catch (e: Exception) {
            Log.e("AiAssistantManager", "AI request outer error", e)
            // Suspends until every current errorFlow subscriber has received the message, then the
            // method returns null.
            emitErrorMessage(e.message ?: "Check internet connection")
            null
        } finally {
            // Runs on success, failure and cancellation alike.
            loadingState.value = false
        }
    }



    /**
     * Follows the same stream handling as performAssist, with these differences: tone and style
     * are fixed, the target language goes into the context, there are no custom headers and no
     * 500-character cap, and each update goes to a TranslationCallback.
     */
    suspend fun translateText(text: String, targetLanguage: String, onStreamUpdate: TranslationCallback?): String? {
        if (text.isBlank()) return null

        val deviceId = SessionManager.deviceId
        if (deviceId == null) {
            emitErrorMessage("Device not registered. Please restart the app.")
            return null
        }

        loadingState.value = true

        return try {
            withContext(Dispatchers.IO) {
                suspendCancellableCoroutine { continuation ->
                    // Text and language are JSON-escaped before being placed into the body
                    val quotedText = JSONObject.quote(text)
                    // quote adds the surrounding double quotes itself, which is why the template
                    // leaves these two placeholders unquoted.
                    val quotedLanguage = JSONObject.quote(targetLanguage)
                    // trimIndent only strips the common leading indentation; the server receives
                    // the same JSON either way.
                    val requestBodyJson = """
                    {
                        "deviceId": "$deviceId",
                        "actionType": "quick_action",
                        "input": $quotedText,
                        "context": {
                            "tone": "neutral",
                            "style": "Translate",
                            "targetLanguage": $quotedLanguage
                        }
                    }
                    """.trimIndent()

                    // The same endpoint as performAssist, but without the device-id and
                    // action-type headers.
                    val request = Request.Builder()
                        .url("https://assist-api.example/api/assist")
                        .post(requestBodyJson.toRequestBody("application/json".toMediaType()))
                        .build()

                    val fullResponse = Ref.ObjectRef<String>().apply { element = "" }
                    val isDone = Ref.BooleanRef()

                    val eventListener = object : EventSourceListener() {
                        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                            if (data == "[DONE]") {
                                if (isDone.element) return
                                isDone.element = true

                                // Clean any markdown fences
                                val clean = stripCodeFences(fullResponse.element)

                                if (continuation.isActive) continuation.resume(clean, null)
                                return
                            }

                            fullResponse.element += data
                            // Gives the TranslationCallback the whole translation so far, from the
                            // network thread.
                            onStreamUpdate?.invoke(fullResponse.element)
                        }

                        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                            // Same status mapping as performAssist: 401 or 403 means the limit,
                            // anything else the connection.
                            val errMsg = when (response?.code) {
                                401, 403 -> "Daily limit reached"
                                else -> "Check internet connection"
                            }

                            // 🔥 Force UI update on error
                            loadingState.value = false
                            if (continuation.isActive) continuation.resumeWithException(Exception(errMsg))
                        }

                        // A stream closed without [DONE] returns the text received so far.
                        override fun onClosed(eventSource: EventSource) {
                            // Returns the partial translation when the stream ends without the
                            // sentinel.
                            if (continuation.isActive) continuation.resume(stripCodeFences(fullResponse.element), null)
                        }
                    }

                    val call = EventSources.createFactory(ApiClient.okHttpClient)
                        .newEventSource(request, eventListener)

                    continuation.invokeOnCancellation {
                        // A finished stream is not cancelled again.
                        if (!isDone.element) call.cancel()
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("AiAssistantManager", "Translation error", e)
            // A thrown message is used as is; only an exception without one falls back to the
            // connection text.
            emitErrorMessage(e.message ?: "Check internet connection")
            null
        } finally {
            loadingState.value = false
        }
    }

    /**
     * Sends a small "ping" request to the AI backend.
     */
    suspend fun warmUpBackend() {
        // Never touches loadingState or errorFlow, and returns without a request when no device id
        // exists.
        try {
            android.util.Log.d("AiAssistantManager", "Warming up AI backend...")
            val deviceId = SessionManager.deviceId ?: return

            val request = AssistRequest(
                deviceId = deviceId,
                actionType = "quick_action",
                input = "ping",
                context = AssistContext(tone = "neutral", style = "clear")
            )

            // We use withContext to ensure we don't block the caller
            withContext(Dispatchers.IO) {
                // The result is discarded; only the round trip matters here.
                ApiClient.executeAssistAction(deviceId, request, "text")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("AiAssistantManager", "Warmup error", e)
        }
    }
}
