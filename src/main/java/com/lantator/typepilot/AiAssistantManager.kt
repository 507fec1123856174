/*
 * Runs the keyboard's AI requests against one assist back end and reports progress through two
 * shared flows: isLoading, which each suspend request sets on entry and clears in its finally
 * block, and errorMessage, which carries user-facing failure text. Text actions and translation
 * stream Server-Sent Events through OkHttp, collecting the text pieces and resuming a suspended
 * coroutine once when the stream closes or fails. Image generation and warmup instead make a
 * single call through ApiClient.eloqApi. The smart reply is exposed as a cold Flow of StreamEvent
 * values, and failureMessage turns a rejected response into the text shown to the user.
 */
package com.lantator.typepilot

import android.util.Log
import com.lantator.typepilot.network.ApiClient
import com.lantator.typepilot.network.AssistContext
import com.lantator.typepilot.network.AssistRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

object AiAssistantManager {

    private const val TAG = "AiAssistantManager"

    /**
     * A single flag rather than a counter: every request that gets past its early returns writes
     * true on entry and false when it finishes.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Built with no replay and no buffer, so emit suspends until current collectors take the
     * message, and a message sent while nobody is collecting is dropped.
     */
    private val _errorMessage = MutableSharedFlow<String>()
    val errorMessage: SharedFlow<String> = _errorMessage.asSharedFlow()

    /**
     * Strips Markdown code fences (```) from AI output.
     * Handles cases where AI starts with plain text and ends with ```.
     */
    internal fun sanitizeAiOutput(text: String): String {
        // For example, "```markdown\nHello\n```" loses its first line and then its closing fence,
        // giving "Hello"; a lone "```" with no newline skips step 1 and becomes "".
        var clean = text.trim()
        
        // 1. Remove starting code blocks with language identifiers (e.g. ```markdown)
        if (clean.startsWith("```")) {
            val firstNewline = clean.indexOf('\n')
            if (firstNewline != -1) {
                clean = clean.substring(firstNewline + 1)
            }
        }
        
        // 2. Remove trailing code blocks
        if (clean.endsWith("```")) {
            // Only the last three characters are cut, so "Hi ```" becomes "Hi" after the second
            // trim.
            clean = clean.substring(0, clean.length - 3).trim()
        }
        
        return clean
    }

    /**
     * Resolves to the sanitized streamed text, to null on any failure, or to whatever text had
     * arrived if the connection drops after some pieces. onToken gets each piece on the thread
     * that delivers EventSource callbacks, not on the caller's dispatcher.
     */
    suspend fun performAction(
        input: String, 
        actionType: String = "quick_action",
        tone: String = "balanced",
        style: String = "clear",
        onToken: ((String) -> Unit)? = null
    ): String? {
        // These early returns happen before isLoading is set, so a blank input or a missing
        // deviceId leaves the flag untouched.
        if (input.isBlank()) return null

        val deviceId = HandshakeManager.deviceId
        if (deviceId == null) {
            emitError("Device not registered. Please restart the app.")
            return null
        }

        _isLoading.value = true
        return try {
            withContext(Dispatchers.IO) {
                Log.d(TAG, "Starting SSE Request for: ${input.take(20)}...")

                // Bridge the Callback-based EventSource to a Suspend Function
                suspendCancellableCoroutine<String?> { continuation ->
                    val jsonBody = JSONObject().apply {
                        put("deviceId", deviceId)
                        put("actionType", actionType)
                        // The server sees at most the first 500 characters of the trimmed input.
                        put("input", input.trim().take(500))
                        put("context", JSONObject().apply {
                            put("tone", tone)
                            put("style", style)
                        })
                    }.toString()

                    // Maps the action to the x-action-type header: "quick_action" gives "quick",
                    // "advanced_request" gives "advanced", and any other value gives "image".
                    val requestType = when(actionType) {
                        "quick_action" -> "quick"
                        "advanced_request" -> "advanced"
                        else -> "image"
                    }

                    // The base URL comes from the system property typepilot.server when it is set,
                    // otherwise the built-in default, with "api/assist" appended.
                    val request = Request.Builder()
                        .url(System.getProperty("typepilot.server", "https://assist-backend.example/") + "api/assist")
                        .header("x-device-id", deviceId)
                        .header("x-action-type", requestType)
                        .post(jsonBody.toRequestBody("application/json".toMediaType()))
                        .build()

                    // Shared by the listener callbacks and the cancellation handler. streamClosed
                    // makes sure the continuation is resumed only once, because a second resume
                    // would throw.
                    var currentStream = ""
                    var streamClosed = false

                    val eventSourceListener = object : EventSourceListener() {
                        override fun onEvent(
                            eventSource: EventSource,
                            id: String?,
                            type: String?,
                            data: String
                        ) {
                            // A payload that does not parse, or has no candidate text, is ignored
                            // silently, so that event adds nothing and the stream keeps going.
                            try {
                                // Each event is expected as { candidates: [{ content: { parts: [{ text }] } }] }
                                val json = JSONObject(data)
                                val candidates = json.optJSONArray("candidates")
                                if (candidates != null && candidates.length() > 0) {
                                    val firstCandidate = candidates.optJSONObject(0)
                                    val parts = firstCandidate?.optJSONObject("content")?.optJSONArray("parts")
                                    if (parts != null && parts.length() > 0) {
                                        // Only the first part of the first candidate is read. The
                                        // pieces are appended in arrival order, so the result is
                                        // the plain concatenation of all event texts.
                                        val text = parts.optJSONObject(0)?.optString("text") ?: ""
                                        if (text.isNotEmpty()) {
                                            currentStream += text
                                            onToken?.invoke(text)
                                        }
                                    }
                                }
                            } catch (e: Exception) {}
                        }

                        // Sanitization runs once on the whole text rather than on each piece,
                        // since a fence can be split across events.
                        override fun onClosed(eventSource: EventSource) {
                            if (!streamClosed) {
                                streamClosed = true
                                // Apply sanitization on the finalized stream
                                continuation.resume(sanitizeAiOutput(currentStream))
                            }
                        }

                        override fun onFailure(
                            eventSource: EventSource,
                            t: Throwable?,
                            response: Response?
                        ) {
                            if (!streamClosed) {
                                streamClosed = true
                                Log.e(TAG, "SSE Failure: ${t?.message} / ${response?.code}")
                                
                                // Handle explicit backend errors
                                if (response != null && !response.isSuccessful) {
                                    // failureMessage reads the response body, which can only be
                                    // consumed once, so the message is computed here before the
                                    // coroutine is launched.
                                    val message = failureMessage(response)
                                    // Listener callbacks are not suspend functions, so the
                                    // suspend emitError is launched on a new Main-dispatched
                                    // scope. The continuation is resumed without waiting for that
                                    // emit, and the return skips the generic fallback below.
                                    CoroutineScope(Dispatchers.Main).launch { emitError(message) }
                                    continuation.resume(null)
                                    return
                                }
                                
                                // A failure after text has arrived, such as a drop mid-stream
                                // after "Hello wor", still returns that partial text and emits no
                                // error.
                                if (currentStream.isNotEmpty()) {
                                    continuation.resume(sanitizeAiOutput(currentStream))
                                } else {
                                    CoroutineScope(Dispatchers.Main).launch { emitError("Check internet connection") }
                                    continuation.resume(null)
                                }
                            }
                        }
                    }

                    // newEventSource starts the request straight away, so the listener must
                    // already exist when this line runs.
                    val factory = EventSources.createFactory(ApiClient.okHttpClient)
                    val eventSource = factory.newEventSource(request, eventSourceListener)

                    // Cancelling the caller's coroutine cancels the HTTP stream. Setting
                    // streamClosed stops any callback that arrives later from resuming the
                    // cancelled continuation.
                    continuation.invokeOnCancellation {
                        eventSource.cancel()
                        streamClosed = true
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so structured concurrency still works; the finally block
            // clears isLoading anyway.
            throw e
        } catch (e: Exception) {
            // Reached when something outside the listener throws, for example while building the
            // request or switching dispatchers.
            Log.e(TAG, "AI request outer error", e)
            emitError("Check internet connection")
            null
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Returns the result's image field when the back end reports success, otherwise null after
     * emitting a message.
     */
    suspend fun performImageGeneration(prompt: String): String? {
        _isLoading.value = true
        return try {
            // This check sits inside the try, so the early return still runs the finally block
            // that resets isLoading.
            val deviceId = HandshakeManager.deviceId
            if (deviceId.isNullOrEmpty()) {
                emitError("Device not registered")
                return null
            }

            // 1. Build the request
            val request = AssistRequest(
                deviceId = deviceId,
                actionType = "image",
                input = prompt.trim().take(300),
                context = null
            )

            Log.d(TAG, "Sending image generation request: ${request.input.take(30)}...")

            // 2. Perform request
            val response = withContext(Dispatchers.IO) {
                // A non-2xx status arrives here as an HttpException from the Retrofit call and is
                // handled by the first catch below.
                ApiClient.eloqApi.assist(request)
            }

            if (response.success && response.result?.image != null) {
                Log.d(TAG, "Image generation successful")
                response.result.image
            } else {
                // Prefers the server's suggestion, then its reason, and only then the fixed text.
                val errorMsg = response.suggestion ?: response.reason ?: "Image generation failed"
                Log.w(TAG, "Image generation failed: $errorMsg")
                emitError(errorMsg)
                null
            }
        } catch (e: HttpException) {
            // Mirrors failureMessage but with image wording for the login case, and it reads the
            // error body from the Retrofit exception instead of an OkHttp response.
            Log.e(TAG, "Image generation HTTP error: ${e.code()}", e)
            
            // Try to parse structured error from body
            var handled = false
            try {
                val errorBody = e.response()?.errorBody()?.string()
                if (errorBody != null) {
                    val json = JSONObject(errorBody)
                    val reason = json.optString("reason", "API Error")
                    val suggestion = json.optString("suggestion", null)
                    val requiresAuth = json.optBoolean("requiresAuth", false)
                    
                    // requiresAuth takes precedence over everything. Next comes an
                    // upgrade_required reason or a suggestion that mentions "limit". Otherwise the
                    // suggestion is used, or the reason, which defaults to "API Error".
                    val message = when {
                        requiresAuth -> "🔒 Login to generate images"
                        reason == "upgrade_required" || suggestion?.contains("limit") == true -> "⚡ Credits used up! Upgrade to continue."
                        else -> suggestion ?: reason
                    }
                    emitError(message)
                    handled = true
                }
            } catch (parseErr: Exception) {
                Log.e(TAG, "Failed to parse error body", parseErr)
            }

            // Used when the body is missing or is not JSON. For example, a 429 with an HTML body
            // fails to parse, is logged, and ends as "⚡ Quota exceeded".
            if (!handled) {
                val fallback = if (e.code() == 429) "⚡ Quota exceeded" else "Server error: ${e.code()}"
                emitError(fallback)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Image generation error", e)
            emitError("Check internet connection")
            null
        } finally {
            _isLoading.value = false
        }
    }

    // Delegates to performAction with the default tone and style
    suspend fun processText(text: String, actionType: String = "quick_action"): String? {
        return performAction(text, actionType)
    }

    /**
     * Specialized translation call using SSE for real-time feedback.
     */
    suspend fun performTranslation(
        input: String,
        targetLanguage: String,
        onToken: ((String) -> Unit)? = null
    ): String? {
        // Follows the same flow as performAction, but it wraps the input in a fixed translation
        // prompt and reports errors differently.
        if (input.isBlank()) return null

        val deviceId = HandshakeManager.deviceId
        if (deviceId == null) {
            emitError("Device not registered. Please restart the app.")
            return null
        }

        _isLoading.value = true
        return try {
            withContext(Dispatchers.IO) {
                // Translation uses quick_action path on the proxy
                val fullPrompt = "Translate the following text to $targetLanguage. " +
                        "Only return the translated text, nothing else:\n\n$input"

                // The body is a hand-written template. JSONObject.quote turns the prompt into a
                // quoted JSON string with its escapes, while the other values are inserted as they
                // are.
                suspendCancellableCoroutine<String?> { continuation ->
                    val jsonBody = """
                    {
                        "deviceId": "$deviceId",
                        "actionType": "quick_action",
                        "input": ${JSONObject.quote(fullPrompt)},
                        "context": {
                            "tone": "neutral",
                            "style": "Translate"
                        }
                    }
                    """.trimIndent()

                    // Unlike performAction, no x-device-id or x-action-type headers are sent; the
                    // device id travels only in the body.
                    val request = Request.Builder()
                        .url(System.getProperty("typepilot.server", "https://assist-backend.example/") + "api/assist")
                        .post(jsonBody.toRequestBody("application/json".toMediaType()))
                        .build()

                    var currentStream = ""
                    var streamClosed = false

                    val eventSourceListener = object : EventSourceListener() {
                        override fun onEvent(
                            eventSource: EventSource,
                            id: String?,
                            type: String?,
                            data: String
                        ) {
                            try {
                                val json = JSONObject(data)
                                val candidates = json.optJSONArray("candidates")
                                if (candidates != null && candidates.length() > 0) {
                                    val firstCandidate = candidates.optJSONObject(0)
                                    val parts = firstCandidate?.optJSONObject("content")?.optJSONArray("parts")
                                    if (parts != null && parts.length() > 0) {
                                        val text = parts.optJSONObject(0)?.optString("text") ?: ""
                                        if (text.isNotEmpty()) {
                                            currentStream += text
                                            onToken?.invoke(text)
                                        }
                                    }
                                }
                            } catch (e: Exception) {}
                        }

                        override fun onClosed(eventSource: EventSource) {
                            if (!streamClosed) {
                                streamClosed = true
                                continuation.resume(sanitizeAiOutput(currentStream))
                            }
                        }

                        override fun onFailure(
                            eventSource: EventSource,
                            t: Throwable?,
                            response: Response?
                        ) {
                            if (!streamClosed) {
                                streamClosed = true
                                Log.e(TAG, "SSE Translation Failure: ${t?.message} / ${response?.code}")
                                
                                // The error body is not read here, so any rejected status shows
                                // only as "Server error: " followed by the code.
                                if (response != null && !response.isSuccessful) {
                                    CoroutineScope(Dispatchers.Main).launch { 
                                        emitError("Server error: ${response.code}") 
                                    }
                                    continuation.resume(null)
                                } else if (currentStream.isNotEmpty()) {
                                    continuation.resume(sanitizeAiOutput(currentStream))
                                } else {
                                    CoroutineScope(Dispatchers.Main).launch { emitError("Translation stream failed") }
                                    continuation.resume(null)
                                }
                            }
                        }
                    }

                    // The listener and cancellation handling work exactly as in performAction,
                    // including the one-time resume guarded by streamClosed.
                    val factory = EventSources.createFactory(ApiClient.okHttpClient)
                    val eventSource = factory.newEventSource(request, eventSourceListener)

                    continuation.invokeOnCancellation {
                        eventSource.cancel()
                        streamClosed = true
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Translation error", e)
            emitError("Check internet connection")
            null
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Pings the backend to ensure the network connection is warm and ready.
     */
    suspend fun warmup() {
        // Never throws and returns nothing. Both a missing deviceId and a failed ping end quietly,
        // with only a log line.
        try {
            Log.d(TAG, "Warming up AI backend...")
            val deviceId = HandshakeManager.deviceId ?: return
            
            val request = AssistRequest(
                deviceId = deviceId,
                actionType = "quick_action",
                input = "ping",
                context = AssistContext("neutral", "clear")
            )
            
            withContext(Dispatchers.IO) {
                // Network errors are swallowed here so that an offline start does not reach the
                // outer catch.
                try {
                    ApiClient.eloqApi.assist(request)
                    Log.d(TAG, "Warmup successful")
                } catch (e: Exception) {
                    Log.d(TAG, "Warmup ping failed (expected if offline): ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Warmup error", e)
        }
    }

    /**
     * Suspends until the shared flow's current collectors receive the message, as described on
     * _errorMessage.
     */
    internal suspend fun emitError(message: String) {
        _errorMessage.emit(message)
    }

    /**
     * Holds a single text result for smart actions, or a list of options for multi_option; the
     * other field is null.
     */
    class AiResult(val result: String?, val options: List<String>?)

    /**
     * multi_option asks for the three rewrites at once; any other action is one smart action.
     * A refused or failed request gives a null result, its message going out on errorMessage.
     */
    suspend fun callAi(text: String, action: String, language: String = "", tone: String = "balanced"): Result<AiResult> =
        try {
            /**
             * Three values are destructured from the result and passed through listOfNotNull and
             * distinct, so the list drops nulls and repeated texts and can hold fewer than three
             * options.
             */
            if (action == "multi_option") {
                val (fix, professional, friendly) = fetchMultiOptionSuggestions(this, text)
                Result.success(AiResult(null, listOfNotNull(fix, professional, friendly).distinct()))
            } else {
                Result.success(AiResult(fetchSmartActionResult(this, text, action, language, tone), null))
            }
        } catch (e: Exception) {
            // Any exception thrown by either fetch call becomes Result.failure instead of
            // propagating.
            Result.failure(e)
        }

    /**
     * The event types that getSmartReplyStreamFlow sends to its collector, ending with Done on
     * every path.
     */
    sealed class StreamEvent {
        object Processing : StreamEvent()
        data class Phase(val value: String) : StreamEvent()
        data class Chunk(val text: String) : StreamEvent()
        data class Suggestions(val options: List<String>) : StreamEvent()
        data class Error(val message: String) : StreamEvent()
        object Done : StreamEvent()
    }

    /**
     * The smart reply as a stream: Processing, then the server's phases, text chunks and reply
     * suggestions as they come, then Done (after an Error when the request fails).
     */
    fun getSmartReplyStreamFlow(context: String, extra: String): Flow<StreamEvent> = callbackFlow {
        // trySend does not suspend, which lets the listener callbacks below use it too; it returns
        // a failed result rather than throwing when the channel cannot take the event.
        trySend(StreamEvent.Processing)
        // Each collection runs this block again, so every collector triggers its own request.
        val deviceId = HandshakeManager.deviceId
        if (deviceId == null) {
            trySend(StreamEvent.Error("Device not registered. Please restart the app."))
            trySend(StreamEvent.Done)
            close()
            return@callbackFlow
        }
        val jsonBody = JSONObject().apply {
            put("deviceId", deviceId)
            put("actionType", "smart_reply")
            put("input", context.trim().take(500))
            put("context", JSONObject().apply {
                put("tone", "friendly")
                // An empty extra is sent as the style "natural"; the tone is always "friendly".
                put("style", extra.ifEmpty { "natural" })
            })
        }.toString()
        // Uses the same server URL as the other requests, and the action header is "advanced".
        val request = Request.Builder()
            .url(System.getProperty("typepilot.server", "https://assist-backend.example/") + "api/assist")
            .header("x-device-id", deviceId)
            .header("x-action-type", "advanced")
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()
        val listener = object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                try {
                    // Events are routed by SSE type: "phase" carries plain text, "suggestions" a
                    // JSON array of strings, and every other type, including none, a candidate
                    // payload like the ones in performAction.
                    when (type) {
                        "phase" -> trySend(StreamEvent.Phase(data.trim()))
                        "suggestions" -> {
                            // getString throws on a missing index; that exception, like a
                            // malformed array, is caught below and drops the whole suggestions
                            // event.
                            val options = JSONArray(data)
                            trySend(StreamEvent.Suggestions((0 until options.length()).map { options.getString(it) }))
                        }
                        else -> {
                            val text = JSONObject(data).optJSONArray("candidates")?.optJSONObject(0)
                                ?.optJSONObject("content")?.optJSONArray("parts")?.optJSONObject(0)?.optString("text") ?: ""
                            if (text.isNotEmpty()) trySend(StreamEvent.Chunk(text))
                        }
                    }
                } catch (e: Exception) {}
            }

            // A normal end closes the channel after Done, which releases awaitClose below.
            override fun onClosed(eventSource: EventSource) {
                trySend(StreamEvent.Done)
                close()
            }

            // Always sends Error and then Done before closing, so a collector that waits for Done
            // also sees the failure.
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                Log.e(TAG, "SSE Reply Failure: ${t?.message} / ${response?.code}")
                trySend(StreamEvent.Error(failureMessage(response)))
                trySend(StreamEvent.Done)
                close()
            }
        }
        val eventSource = EventSources.createFactory(ApiClient.okHttpClient).newEventSource(request, listener)
        // Keeps the flow open until close() is called or the collector stops, and then cancels the
        // HTTP stream in either case.
        awaitClose { eventSource.cancel() }
    }

    /**
     * The message for a failed assist stream: the back end's refusal read from an unsuccessful
     * response, else its status, or a connection error when there was no such response.
     */
    private fun failureMessage(response: Response?): String {
        // A successful response can still reach onFailure, for instance when the stream breaks
        // after a 200; that case also counts as a connection problem.
        if (response == null || response.isSuccessful) return "Check internet connection"
        try {
            // This consumes the body; a second read of the same response would find it already
            // used.
            val errorBody = response.body?.string()
            if (errorBody != null) {
                val json = JSONObject(errorBody)
                val reason = json.optString("reason", "API Error")
                val suggestion = json.optString("suggestion", null)
                // For example, a 403 whose body is {"requiresAuth":true} gives the login message,
                // while {"reason":"upgrade_required"} gives the credits message.
                return when {
                    json.optBoolean("requiresAuth", false) -> "🔒 Login to unlock AI features"
                    reason == "upgrade_required" || suggestion?.contains("limit") == true -> "⚡ Credits used up! Upgrade to continue."
                    else -> suggestion ?: reason
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse error body", e)
        }
        // Used when the body is missing or is not JSON: 429 becomes the quota message, and any
        // other code appears as "Server error: " followed by that code.
        return if (response.code == 429) "⚡ Quota exceeded" else "Server error: ${response.code}"
    }
}
