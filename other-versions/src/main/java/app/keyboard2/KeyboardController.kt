/*
 * Builds the keyboard views inside a host container, wires their keys to listeners, turns the word
 * being typed into suggestions and draws them in a strip of up to eight buttons. Each of the three
 * keyboard switchers follows the same path: inflate a layout, put it where the old view was in
 * keyboardContainer, attach listeners, then apply font, shift icon, height and enter icon.
 * refreshSuggestions reads the current word and the text before the cursor, builds candidates and
 * posts them through SuggestionEngine's handler to showSuggestions. The aiReplyActive and
 * emojiSearchActive flags decide which of three modes showSuggestions draws. keyboardContainer
 * must be set before any of this, or most methods return early.
 */
package app.keyboard2

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.textservice.TextInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.core.ReplyCoroutine
import app.keyboard.InputHelper
import app.keyboard.KeyTouchListener
import app.sound.KeySound
import androidx.lifecycle.y_2
import com.lantator.typepilot.R
import com.lantator.typepilot.TypePilotService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Owns the view state of one keyboard instance; service supplies context, preferences and
 * resources, and logicProcessor supplies the input connection and the word being typed.
 */
class KeyboardController(
    private val service: TypePilotService,
    val logicProcessor: InputHelper
) {
    /**
     * Case mode for letter keys, read by applyKeyFont and updateShiftIcon; each keyboard switcher
     * resets it before those two run.
     */
    var shiftState = ShiftState.ONE_UPPER
    /**
     * Which layout is showing; showNumpadKeyboard checks it so it does not inflate the numpad
     * again when the numpad is already up.
     */
    var layoutMode = KeyboardMode.ALPHA

    /**
     * Fills KeySound's shared holder, which onKeyPressed reads to find the preferences and play
     * the click. The WeakReference does not keep the service from being collected, so the holder
     * can later yield null.
     */
    init {
        service.getSystemService(Context.VIBRATOR_SERVICE)
        VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)
        // Shared state for the key click sound
        KeySound.contextRef = WeakReference(service)
        // The safe cast leaves audioManager null if the service is not an AudioManager, and
        // onKeyPressed then plays no click.
        KeySound.audioManager = service.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * The keyboard view now in keyboardContainer; the switchers use it to find the slot to
     * replace, and updateEnterKeyIcon searches inside it.
     */
    private var currentKeyboardView: View? = null
    var initialized = false
    /**
     * When true, refreshSuggestions treats the typed word as an emoji query and showSuggestions
     * draws up to eight emoji buttons; toggleEmojiSearch reads this flag but does not change it.
     */
    var emojiSearchActive = false

    /**
     * Set by showGeneratingReply and cleared by resetSmartButtons and refreshSuggestions; while it
     * is true, showSuggestions hides all eight word buttons and seven separators.
     */
    private var aiReplyActive = false

    /**
     * Returns before clearing the flag if there is no container. The flag is cleared before
     * showSuggestions runs, so the strip is redrawn in normal mode; with an empty list only slot 1
     * can show, holding the typed word if one exists.
     */
    fun resetSmartButtons() {
        val container = keyboardContainer ?: return
        aiReplyActive = false
        container.findViewById<Button>(R.id.btnSmartPaste)?.visibility = View.GONE
        container.findViewById<Button>(R.id.btnSmartReply)?.visibility = View.GONE
        showSuggestions(null, emptyList())
    }

    val debounceThresholdMs = 15L
    val doubleTapWindowMs = 300L
    /**
     * Handler bound to the main looper, so anything posted to it runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val swipeThreshold = 45L
    val deleteRunnable = y_2(this, 7)

    /**
     * Last EditorInfo passed to updateEnterKeyIcon, kept so each newly inflated keyboard shows the
     * same enter icon for the current field.
     */
    private var editorInfo: EditorInfo? = null

    /**
     * Parent layout that holds the toolbar, the suggestion strip and the current keyboard view.
     * While it is null, the switchers attach nothing and the strip methods return.
     */
    var keyboardContainer: LinearLayout? = null

    /**
     * Walks the view tree depth first. Every Button gets the same touch and click pair. An
     * ImageButton is not a Button, so it falls to the last branch, where only the backspace, shift
     * and enter ids get listeners.
     */
    private fun attachKeyListeners(view: View) {
        when (view) {
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    attachKeyListeners(view.getChildAt(i))
                }
            }

            is Button -> {
                view.setOnTouchListener(KeyTouchListener(this, 1))

                view.setOnClickListener(
                    KeyboardClickListener(this, view, 0)
                )
            }

            is ImageButton -> {
                // ImageButtons with any other id are left without listeners here.
                when (view.id) {
                    R.id.key_backspace -> view.setOnTouchListener(
                        TouchHandler(this, view, 0)
                    )

                    R.id.key_shift -> {
                        view.setOnTouchListener(
                            TouchHandler(this, view, 1)
                        )
                        view.setOnClickListener(
                            ClickHandler(this, 0)
                        )
                    }

                    R.id.key_enter -> {
                        view.setOnTouchListener(
                            TouchHandler(this, view, 2)
                        )
                        view.setOnClickListener(
                            ClickHandler(this, 1)
                        )
                    }
                }
            }
        }
    }

    /**
     * Sorts the pressed view into a KeyType for the haptic pulse, then plays the click. The id
     * checks come before the text checks, so special keys are matched by id whatever their label.
     * Examples: label "5" gives NUMBER, "," gives COMMA_PERIOD, "?" gives SYMBOL, and an empty
     * label gives SYMBOL because firstOrNull is null.
     */
    fun onKeyPressed(view: View?) {
        val keyType: KeyType = when {
            view == null -> KeyType.LETTER
            view.id == R.id.key_backspace -> KeyType.BACKSPACE
            view.id == R.id.key_enter -> KeyType.ENTER
            view.id == R.id.key_shift -> KeyType.SHIFT
            view.id == R.id.key_space -> KeyType.SPACE
            view is Button -> {
                val text: String =
                    view.text.toString()
                when {
                    text == ",", text == "." -> KeyType.COMMA_PERIOD
                    text.firstOrNull()?.isLetter() == true -> KeyType.LETTER
                    text.firstOrNull()?.isDigit() == true -> KeyType.NUMBER
                    else -> KeyType.SYMBOL
                }
            }
            else -> KeyType.LETTER
        }

        HapticFeedback.vibrate(service, keyType)

        // Defaults to true when the context reference is missing or cleared, so the click still
        // plays as long as an AudioManager was found.
        val soundEnabled = KeySound.contextRef?.get()
            ?.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
            ?.getBoolean("sound_enabled", true) ?: true
        if (soundEnabled) {
            KeySound.audioManager?.playSoundEffect(
                AudioManager.FX_KEY_CLICK,
                1.0f
            )
        }
    }

    /**
     * Installs OutsideTouchListener on the view's parent, or on the view itself if its parent is
     * not a View. The key list is taken only once, here, so keys made visible later are not in it.
     */
    private fun attachSwipeListener(view: View) {
        val collected = mutableListOf<View>()
        collectClickableViews(collected, view)

        val root = (view.parent as? View) ?: view
        root.setOnTouchListener(null)

        root.setOnTouchListener(
            OutsideTouchListener(
                collected,
                view,
                this
            )
        )
    }

    val lastKeyPressTime = mutableMapOf<String, List<String>>()

    var lastShiftTapTime = 0L

    /**
     * The updateUI callback sends the engine's results to showSuggestions; refreshSuggestions
     * posts that call through engine.handler.
     */
    private val suggestionEngine = SuggestionEngine(
        service = service,
        updateUI = { correction, words ->
            showSuggestions(correction, words)
        }
    )

    /**
     * Read only by the emoji search branch of refreshSuggestions; the normal branch uses
     * logicProcessor.currentWord.
     */
    var currentWord = ""

    /**
     * Chooses one of four outputs: emoji matches while emoji search is on, next-word predictions
     * for a blank word, prefix completions, or near spellings by edit distance. Except in emoji
     * mode, the result is posted to the engine's handler, so the strip updates later rather than
     * during this call.
     */
    fun refreshSuggestions() {
        if (aiReplyActive) {
            aiReplyActive = false
            keyboardContainer?.findViewById<Button>(R.id.btnSmartPaste)?.visibility = View.GONE
            keyboardContainer?.findViewById<Button>(R.id.btnSmartReply)?.visibility = View.GONE
        }

        if (emojiSearchActive) {
            val searchInput = keyboardContainer
                ?.findViewById<TextView>(R.id.tv_emoji_search_input)

            val queryText = if (currentWord.isNotEmpty()) currentWord else ""
            searchInput?.text = queryText

            // A blank query shows three placeholder words rather than emojis.
            if (currentWord.isBlank()) {
                showSuggestions(null, listOf("Search", "for", "emojis"))
                return
            }

            // The query is lowercased with Locale.ROOT so that category matching does not depend
            // on the device locale.
            val query = currentWord.lowercase(Locale.ROOT).trim()

            val matches = if (query.isEmpty()) {
                emptyList()
            } else {
                // Built again on every call. mapOf keeps insertion order, and that order sets the
                // order of the results.
                val emojiCategories = mapOf(
                    "happy" to listOf("\ud83d\ude0a", "\ud83d\ude04", "\ud83d\ude01", "\ud83d\ude03", "\ud83d\udc66", "\ud83c\udf89", "\ud83d\ude00", "\ud83e\udd29"),
                    "sad" to listOf("\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude1e", "\ud83d\ude14", "\ud83d\udc94", "\ud83e\udd7a", "\ud83d\ude3f", "\ud83d\ude13"),
                    "laugh" to listOf("\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude39", "\ud83d\ude05", "\ud83d\ude06", "\ud83d\ude48"),
                    "love" to listOf("\u2764\ufe0f", "\ud83d\ude0d", "\ud83d\ude18", "\ud83e\udd70", "\ud83d\udc95", "\ud83e\udd0d", "\ud83d\udc96", "\ud83d\udc97"),
                    "fire" to listOf("\ud83d\udd25", "\ud83d\udca5", "\ud83d\ude92", "\ud83c\udf0b", "\u26a1", "\ud83d\udd6f\ufe0f", "\u2668\ufe0f", "\ud83c\udf86"),
                    "cool" to listOf("\ud83d\ude0e", "\ud83e\uddca", "\ud83e\udd76", "\u2744\ufe0f", "\ud83c\udd92", "\ud83c\udf0a", "\ud83c\udfd4\ufe0f", "\ud83d\udc8e"),
                    "ok" to listOf("\ud83d\udc4d", "\ud83d\udc4c", "\u2705", "\ud83c\udd97", "\ud83e\udd19", "\ud83d\udcaf", "\u2611\ufe0f", "\ud83d\ude4c"),
                    "no" to listOf("\ud83d\udc4e", "\u274c", "\ud83d\udeab", "\ud83d\ude45\u200d\u2642\ufe0f", "\ud83d\ude45", "\u26d4", "\ud83d\udeb7", "\ud83d\uded1"),
                    "animal" to listOf("\ud83d\udc36", "\ud83d\udc31", "\ud83e\udd8a", "\ud83e\udd81", "\ud83d\udc35", "\ud83e\udd93", "\ud83e\udd84", "\ud83d\udc3b"),
                    "cat" to listOf("\ud83d\udc31", "\ud83d\udc08", "\ud83d\ude40", "\ud83d\ude3b", "\ud83d\udc2f", "\ud83d\udc08\u200d\u2b1b", "\ud83e\udd81", "\ud83d\ude38"),
                    "dog" to listOf("\ud83d\udc36", "\ud83d\udc15", "\ud83e\uddae", "\ud83d\udc29", "\ud83d\udc3a", "\ud83e\uddb4", "\ud83d\udc3e", "\ud83d\udc15\u200d\ud83e\uddba"),
                    "food" to listOf("\ud83c\udf54", "\ud83c\udf55", "\ud83c\udf5f", "\ud83c\udf2e", "\ud83c\udf4e", "\ud83e\uddc1", "\ud83c\udf69", "\ud83c\udf57"),
                    "drink" to listOf("\ud83c\udf7a", "\ud83e\udd42", "\u2615", "\ud83c\udf77", "\ud83e\udd64", "\ud83e\uddcb", "\ud83c\udf79", "\ud83e\uded6"),
                    "music" to listOf("\ud83c\udfb5", "\ud83c\udfb6", "\ud83c\udfa7", "\ud83c\udfb8", "\ud83c\udfb9", "\ud83c\udfba", "\ud83e\udd41", "\ud83c\udfbc"),
                    "game" to listOf("\ud83c\udfae", "\ud83c\udfb2", "\ud83d\udc7e", "\ud83c\udfc6", "\ud83d\udd79\ufe0f", "\ud83c\udfaf", "\ud83c\udccf", "\ud83c\udfb0"),
                    "sport" to listOf("\u26bd", "\ud83c\udfc0", "\ud83c\udfc8", "\ud83c\udfbe", "\ud83e\udd4a", "\ud83c\udfcb\ufe0f\u200d\u2642\ufe0f", "\ud83c\udfca", "\ud83d\udeb4"),
                    "money" to listOf("\ud83d\udcb0", "\ud83d\udcb8", "\ud83d\udcb5", "\ud83e\udd11", "\ud83e\ude99", "\ud83d\udcb3", "\ud83c\udfe6", "\ud83d\udcc8"),
                    "time" to listOf("\u23f0", "\u23f3", "\u231a", "\u23f2\ufe0f", "\ud83d\udcc5", "\ud83d\udd50", "\ud83d\uddd3\ufe0f", "\u231b"),
                    "car" to listOf("\ud83d\ude97", "\ud83c\udfce\ufe0f", "\ud83d\ude95", "\ud83d\ude93", "\ud83d\ude99", "\ud83d\ude9b", "\ud83d\ude8c", "\ud83c\udfcd\ufe0f"),
                    "star" to listOf("\u2b50", "\ud83c\udf1f", "\u2728", "\ud83d\udcab", "\ud83c\udf20", "\ud83d\udd06", "\ud83c\udf03", "\ud83c\udf87"),
                    "heart" to listOf("\u2764\ufe0f", "\ud83e\udde1", "\ud83d\udc9b", "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c", "\ud83e\udd0e", "\ud83d\udda4"),
                    "think" to listOf("\ud83e\udd14", "\ud83d\udcad", "\ud83e\udde0", "\ud83d\udca1", "\ud83d\udcdd", "\ud83d\udd0d", "\ud83e\uddd0", "\ud83d\udcac"),
                    "party" to listOf("\ud83c\udf89", "\ud83c\udf8a", "\ud83e\udd73", "\ud83c\udf88", "\ud83c\udf81", "\ud83c\udf7e", "\ud83c\udf82", "\ud83c\udf86"),
                    "weather" to listOf("\u2600\ufe0f", "\ud83c\udf27\ufe0f", "\u2744\ufe0f", "\ud83c\udf08", "\u26c8\ufe0f", "\ud83c\udf2a\ufe0f", "\ud83c\udf0a", "\ud83c\udf24\ufe0f"),
                    "travel" to listOf("\u2708\ufe0f", "\ud83d\ude80", "\ud83c\udfd6\ufe0f", "\ud83d\uddfa\ufe0f", "\ud83e\uddf3", "\ud83c\udfd4\ufe0f", "\u26f5", "\ud83d\ude82"),
                    "work" to listOf("\ud83d\udcbc", "\ud83d\udcca", "\ud83d\udcbb", "\ud83d\udce7", "\ud83d\udda8\ufe0f", "\ud83d\udcc1", "\ud83d\uddc2\ufe0f", "\ud83d\udccc"),
                    "sleep" to listOf("\ud83d\ude34", "\ud83d\udca4", "\ud83c\udf19", "\ud83d\udecc", "\ud83c\udf1b", "\ud83c\udf1c", "\ud83d\ude2a", "\ud83d\udecf\ufe0f"),
                    "sick" to listOf("\ud83e\udd12", "\ud83d\ude37", "\ud83e\udd27", "\ud83e\udd2e", "\ud83d\udc8a", "\ud83c\udfe5", "\ud83e\ude7a", "\ud83e\ude79"),
                    "strong" to listOf("\ud83d\udcaa", "\ud83e\uddbe", "\ud83c\udfcb\ufe0f", "\u26a1", "\ud83d\udd25", "\ud83d\udde1\ufe0f", "\ud83c\udfc5", "\ud83e\uddb8"),
                    "scared" to listOf("\ud83d\ude31", "\ud83d\ude28", "\ud83d\ude30", "\ud83d\ude48", "\ud83d\udc7b", "\ud83c\udf83", "\ud83e\udee3", "\ud83d\ude2c"),
                    "flower" to listOf("\ud83c\udf38", "\ud83c\udf3a", "\ud83c\udf3b", "\ud83c\udf39", "\ud83d\udc90", "\ud83e\udeb7", "\ud83c\udf3c", "\ud83c\udf40"),
                    "angry" to listOf("\ud83d\ude20", "\ud83e\udd2c", "\ud83d\udca2", "\ud83d\ude24", "\ud83d\ude21", "\ud83d\udc7f", "\ud83d\uddef\ufe0f", "\ud83d\ude3e"),
                    "wave" to listOf("\ud83d\udc4b", "\ud83c\udf0a", "\ud83c\udfc4", "\ud83e\udd1a", "\ud83d\udd90\ufe0f", "\ud83d\ude4b", "\ud83e\udef1", "\ud83e\udef3"),
                    "sun" to listOf("\u2600\ufe0f", "\ud83c\udf1e", "\ud83c\udf24\ufe0f", "\ud83d\ude0e", "\ud83c\udf3b", "\ud83d\udd06", "\ud83c\udfdc\ufe0f", "\ud83e\uddf4"),
                    "moon" to listOf("\ud83c\udf19", "\ud83c\udf1b", "\ud83c\udf1c", "\ud83c\udf1a", "\ud83c\udf15", "\ud83c\udf11", "\ud83c\udf1f", "\ud83e\ude90"),
                    "cry" to listOf("\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude3f", "\ud83d\ude25", "\ud83e\udd72", "\ud83d\udca7", "\ud83d\ude13", "\ud83e\udd27"),
                )

                // A key matches if it starts with the query, contains it, or is contained in it.
                // For example "cats" matches only "cat", because "cat" is inside "cats". A short
                // query such as "o" matches every key that contains an o.
                val matchingCategories = emojiCategories.filterKeys {
                    it.startsWith(query) || query in it || it in query
                }

                // Emojis are merged in category order, duplicates shared between categories are
                // dropped, and the list is capped at the eight buttons of the strip.
                matchingCategories.flatMap { it.value }.distinct().take(8)
            }

            if (matches.isNotEmpty()) {
                showSuggestions(null, matches)
            } else {
                showSuggestions(null, listOf("No", "emoji", "found"))
            }
            return
        }

        // This local shadows the field of the same name; from here on, the typed word comes from
        // logicProcessor.
        val currentWord = logicProcessor.currentWord

        // Reads at most 100 characters; with no connection, or a null result, the text is empty.
        val fullTextBeforeCursor = (logicProcessor.connection as? InputConnection)
            ?.getTextBeforeCursor(100, 0)
            ?.toString().orEmpty()

        // Finds the last run of ASCII letters that is followed only by non-letters up to the end.
        // "hello world " gives "world", but "hello world" gives "" because the lookahead needs at
        // least one non-letter after the match.
        val lastWord = Regex("[a-zA-Z]+(?=[^a-zA-Z]+$)")
            .findAll(fullTextBeforeCursor)
            .lastOrNull()
            ?.value.orEmpty()

        val engine = suggestionEngine
        engine.lastInput = currentWord

        // With nothing typed, the strip shows predictions keyed by the lowercased previous word.
        // If there is no previous word or no entry for it, it shows the three fixed starters
        // instead.
        if (currentWord.isBlank()) {
            val predicted = if (lastWord.isNotBlank()) {
                engine.nextWordPredictions[lastWord.lowercase(Locale.ROOT)]
            } else {
                null
            }
            val nextWords = predicted ?: listOf("I", "The", "What")
            engine.handler.post { engine.updateUI(null, nextWords) }
            return
        }

        // Passed as the correction to updateUI. showSuggestions shows it in the first slot only while
        // the current word is not blank.
        val correction = engine.autoCorrections[currentWord.lowercase(Locale.ROOT)]

        // Case-insensitive prefix matches that are strictly longer than the typed word, first
        // three in dictionary order. For example "hel" can give "hello" and "help", but never
        // "hel" itself.
        var suggestions = engine.dictionary
            .filter { it.startsWith(currentWord, ignoreCase = true) && it.length > currentWord.length }
            .take(3)

        // An expansion for the word goes first; distinct then take(3) can push the third prefix
        // match out, and drop the expansion's duplicate if it was already listed.
        engine.expansions[currentWord.lowercase(Locale.ROOT)]?.let { expansion ->
            val merged = suggestions.toMutableList()
            merged.add(0, expansion)
            suggestions = merged.distinct().take(3)
        }

        // Runs only when no prefix matched and at least 3 characters are typed.
        if (suggestions.isEmpty() && currentWord.length >= 3) {
            val lowerWord = currentWord.lowercase(Locale.ROOT)
            suggestions = engine.dictionary
                .map { word ->
                    val candidate = word.lowercase(Locale.ROOT)
                    // Levenshtein distance using two rolling rows
                    val distance = if (lowerWord == candidate) {
                        0
                    } else if (lowerWord.isEmpty()) {
                        candidate.length
                    } else if (candidate.isEmpty()) {
                        lowerWord.length
                    } else {
                        // Two rows over lowerWord, advanced one candidate character per column.
                        // After each swap, previous holds the latest column, so previous[length]
                        // is the full distance. For example "teh" against "the" gives 2, since
                        // this counts substitutions, insertions and deletions but not
                        // transpositions.
                        val length = lowerWord.length
                        val rowSize = length + 1
                        val columns = candidate.length + 1
                        var previous = IntArray(rowSize) { it }
                        var current = IntArray(rowSize)
                        for (column in 1 until columns) {
                            current[0] = column
                            for (row in 1 until rowSize) {
                                val cost = if (lowerWord[row - 1] == candidate[column - 1]) 0 else 1
                                current[row] = min(min(previous[row] + 1, current[row - 1] + 1), previous[row - 1] + cost)
                            }
                            val swap = current
                            current = previous
                            previous = swap
                        }
                        previous[length]
                    }
                    Pair(word, distance)
                }
                .filter { (word, distance) -> distance <= 2 && abs(word.length - lowerWord.length) <= 2 }
                .sortedBy { it.second }
                .map { it.first }
                .take(3)
        }

        // Stored on the engine before the UI post, so the engine sees the same list the strip is
        // about to show.
        engine.lastSuggestions = suggestions
        engine.handler.post { engine.updateUI(correction, suggestions) }

        // Requests up to 3 suggestions from the spell checker session if one exists; any exception
        // from the call is caught and ignored so the refresh still completes.
        try {
            engine.spellCheckerSession?.getSuggestions(TextInfo(currentWord), 3)
        } catch (e: Exception) {
        }
    }

    /**
     * Height is 240dp in portrait or 55% of screen height in landscape, times the saved scale. For
     * example, density 2.75 and scale 1.2 give 240 × 2.75 × 1.2 = 792px; a 1080px-high landscape
     * screen at scale 1.0 gives 594px. Nothing is changed if the view has no layout params.
     */
    private fun applyKeyboardHeight(view: View) {
        val prefs = service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        val scale = prefs.getFloat("keyboard_height_scale", 1.0f)

        val displayMetrics = service.resources.displayMetrics
        val density = displayMetrics.density
        val orientation = service.resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

        val baseHeightPx = if (isLandscape) {
            val screenHeight = displayMetrics.heightPixels.toFloat()
            (screenHeight * 0.55f)
        } else {
            240f * density
        }

        val newHeight = (baseHeightPx * scale).toInt()

        view.layoutParams?.let { lp ->
            lp.height = newHeight
            view.layoutParams = lp
            view.requestLayout()

            Log.d("KeyboardLayout", "Applied height: ${newHeight}px (scale=$scale, landscape=$isLandscape)")
        }
    }

    /**
     * Unlike showLetterKeyboard, always starts in ONE_UPPER and returns the new view. With no
     * container, the view is returned without being attached or wired.
     */
    fun inflateLetterKeyboard(): View {
        val newView = LayoutInflater.from(service).inflate(R.layout.keyboard_view, null)

        keyboardContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)?.visibility = View.GONE

            val oldView = currentKeyboardView
            // Putting the new view at the old view's index keeps its position among the
            // container's other children. An index of -1 means the old view is not a child, so the
            // new one is appended.
            val index = if (oldView != null) container.indexOfChild(oldView) else -1

            if (oldView != null && index >= 0) {
                container.removeViewAt(index)
                container.addView(newView, index)
            } else {
                container.addView(newView)
            }

            currentKeyboardView = newView
            // Mode and shift are set before applyKeyFont and updateShiftIcon, which read
            // shiftState.
            layoutMode = KeyboardMode.ALPHA
            shiftState = ShiftState.ONE_UPPER
            attachKeyListeners(newView)
            attachSwipeListener(newView)
            applyKeyFont(newView)
            updateShiftIcon(newView)

            applyKeyboardHeight(newView)

            // Must follow the assignment to currentKeyboardView, because updateEnterKeyIcon looks
            // for the enter key inside that view.
            updateEnterKeyIcon(editorInfo)
        }

        return newView
    }

    /**
     * Picks the starting shift from the cursor's caps mode: a nonzero result from
     * getCursorCapsMode gives ONE_UPPER, otherwise LOWERCASE. logicProcessor.end is passed as the
     * requested modes, and when it is 0 the lookup is skipped, so the keyboard starts lowercase.
     */
    fun showLetterKeyboard() {
        val letterView = LayoutInflater.from(service).inflate(R.layout.keyboard_view, null)
        layoutMode = KeyboardMode.ALPHA

        val connection = logicProcessor.connection as? InputConnection
        var capsMode = 0
        if (connection != null) {
            val reqModes = logicProcessor.end
            if (reqModes != 0) {
                capsMode = connection.getCursorCapsMode(reqModes)
            }
        }
        // Mode and shift are set even when there is no container.
        shiftState = if (capsMode > 0) ShiftState.ONE_UPPER else ShiftState.LOWERCASE

        keyboardContainer?.let { container ->
            container.findViewById<View>(R.id.clipboardHistoryContainer)
                ?.visibility = View.GONE

            val oldView = currentKeyboardView
            val index = if (oldView != null) container.indexOfChild(oldView) else -1

            if (oldView != null && index >= 0) {
                container.removeViewAt(index)
                container.addView(letterView, index)
            } else {
                container.addView(letterView)
            }
            currentKeyboardView = letterView

            attachKeyListeners(letterView)
            attachSwipeListener(letterView)

            applyKeyFont(letterView)
            updateShiftIcon(letterView)
            applyKeyboardHeight(letterView)
            updateEnterKeyIcon(editorInfo)
        }
    }

    /**
     * Does nothing when the numpad is already up. Each real switch saves use_numpad_as_default as
     * true. Unlike the letter keyboards, it applies no key font, shift icon or enter icon.
     */
    fun showNumpadKeyboard() {
        if (layoutMode != KeyboardMode.NUMPAD_4X4) {
            val prefs = service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("use_numpad_as_default", true).apply()

            val numpadView = LayoutInflater.from(service).inflate(R.layout.keyboard_numpad_4x4, null)
            // layoutMode changes before the container check, so with no container a repeat call
            // also does nothing.
            layoutMode = KeyboardMode.NUMPAD_4X4

            keyboardContainer?.let { container ->
                container.findViewById<View>(R.id.clipboardHistoryContainer)
                    ?.visibility = View.GONE

                val oldView = currentKeyboardView
                val index = if (oldView != null) container.indexOfChild(oldView) else -1

                if (oldView != null && index >= 0) {
                    container.removeViewAt(index)
                    container.addView(numpadView, index)
                } else {
                    container.addView(numpadView)
                }
                currentKeyboardView = numpadView

                attachKeyListeners(numpadView)
                attachSwipeListener(numpadView)

                applyKeyboardHeight(numpadView)
            }
        }
    }

    /**
     * Does nothing for views without a shift key, such as the numpad.
     */
    private fun updateShiftIcon(target: View) {
        target.findViewById<ImageButton>(R.id.key_shift)?.apply {
            when (shiftState) {
                ShiftState.LOWERCASE -> setImageResource(R.drawable.ic_shift_outline)
                ShiftState.ONE_UPPER -> setImageResource(R.drawable.ic_shift_filled)
                ShiftState.CAPS_LOCK -> setImageResource(R.drawable.ic_shift_caps)
            }
        }
    }

    /**
     * Recurses through the tree and reads the preference again at each level. Only buttons whose
     * label is one letter are changed. For example "a" becomes "A" under ONE_UPPER or CAPS_LOCK,
     * and its typeface follows font_weight.
     */
    private fun applyKeyFont(view: View) {
        val prefs = service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
        val fontWeight = prefs.getString("font_weight", "REGULAR") ?: "REGULAR"
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyKeyFont(view.getChildAt(i))
            }
        } else if (view is Button) {
            val text = view.text.toString()
            if (text.length == 1 && text[0].isLetter()) {
                val newText = if (shiftState == ShiftState.ONE_UPPER || shiftState == ShiftState.CAPS_LOCK) {
                    text.uppercase()
                } else {
                    text.lowercase()
                }
                view.text = newText
                // An unknown font_weight value falls back to plain sans-serif, the same as
                // REGULAR.
                view.typeface = when (fontWeight) {
                    "REGULAR" -> Typeface.create("sans-serif", Typeface.NORMAL)
                    "MEDIUM"  -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    "BOLD"    -> Typeface.create("sans-serif-black", Typeface.BOLD)
                    "LIGHT"   -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                    else       -> Typeface.create("sans-serif", Typeface.NORMAL)
                }
            }
        }
    }

    /**
     * Stores editorInfo before any early return, so a keyboard inflated later still gets the right
     * icon.
     */
    fun updateEnterKeyIcon(editorInfo: EditorInfo?) {
        this.editorInfo = editorInfo
        val container = currentKeyboardView ?: return
        val enterButton = container.findViewById<ImageButton>(R.id.key_enter) ?: return

        if (editorInfo == null) {
            enterButton.setImageResource(R.drawable.ic_return)
            return
        }

        val imeOptions = editorInfo.imeOptions
        val enterAction = imeOptions and EditorInfo.IME_MASK_ACTION
        // The no-enter-action flag takes priority over any action in the mask.
        if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) {
            enterButton.setImageResource(R.drawable.ic_return)
            return
        }

        // GO and SEND share the send icon. Actions not listed here, such as NEXT, get the plain
        // return icon.
        when (enterAction) {
            EditorInfo.IME_ACTION_GO -> enterButton.setImageResource(R.drawable.ic_send)
            EditorInfo.IME_ACTION_SEARCH -> enterButton.setImageResource(R.drawable.ic_search)
            EditorInfo.IME_ACTION_SEND -> enterButton.setImageResource(R.drawable.ic_send)
            EditorInfo.IME_ACTION_DONE -> enterButton.setImageResource(R.drawable.ic_check)
            else -> enterButton.setImageResource(R.drawable.ic_return)
        }
    }

    /**
     * Switches the toolbar and the search header to match emojiSearchActive, which the caller must
     * set first. The close button listener is installed only when search opens.
     */
    fun toggleEmojiSearch() {
        val container = keyboardContainer ?: return

        val toolbar = container.findViewById<View>(R.id.keyboard_toolbar)
        val searchHeader = container.findViewById<View>(R.id.keyboard_emoji_search_header)

        val searchCloseBtn = container.findViewById<View>(R.id.btn_emoji_search_close)

        if (emojiSearchActive) {
            toolbar?.visibility = View.GONE
            searchHeader?.visibility = View.VISIBLE

            searchCloseBtn?.setOnClickListener(ClickHandler(this, 3))
        } else {
            toolbar?.visibility = View.VISIBLE
            searchHeader?.visibility = View.GONE
        }
    }

    /**
     * Draws the strip in one of three modes, in order of priority: AI reply hides everything,
     * emoji search uses all eight slots, and normal uses slots 1 to 3. Missing buttons are skipped
     * through the safe calls.
     */
    fun showSuggestions(correction: String?, words: List<String>) {
        val container = keyboardContainer ?: return
        val btn1 = container.findViewById<Button>(R.id.btnSuggestionWord1)
        val btn2 = container.findViewById<Button>(R.id.btnSuggestionWord2)
        val btn3 = container.findViewById<Button>(R.id.btnSuggestionWord3)
        val btn4 = container.findViewById<Button>(R.id.btnSuggestionWord4)
        val btn5 = container.findViewById<Button>(R.id.btnSuggestionWord5)
        val btn6 = container.findViewById<Button>(R.id.btnSuggestionWord6)
        val btn7 = container.findViewById<Button>(R.id.btnSuggestionWord7)
        val btn8 = container.findViewById<Button>(R.id.btnSuggestionWord8)
        val sep1 = container.findViewById<View>(R.id.separator1)
        val sep2 = container.findViewById<View>(R.id.separator2)
        val sep3 = container.findViewById<View>(R.id.separator3)
        val sep4 = container.findViewById<View>(R.id.separator4)
        val sep5 = container.findViewById<View>(R.id.separator5)
        val sep6 = container.findViewById<View>(R.id.separator6)
        val sep7 = container.findViewById<View>(R.id.separator7)

        if (aiReplyActive) {
            listOf(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8).forEach { it?.visibility = View.GONE }
            listOf(sep1, sep2, sep3, sep4, sep5, sep6, sep7).forEach { it?.visibility = View.GONE }
        } else if (emojiSearchActive) {
            val emojiButtons = listOf(btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8)
            val emojiSeparators = listOf(sep1, sep2, sep3, sep4, sep5, sep6, sep7)

            emojiButtons.forEach { it?.visibility = View.GONE }
            emojiSeparators.forEach { it?.visibility = View.GONE }

            // Separator i-1 sits before button i, so a separator is shown only for buttons after
            // the first.
            words.take(8).forEachIndexed { index, emoji ->
                val btn = emojiButtons.getOrNull(index)
                btn?.apply {
                    text = emoji
                    visibility = View.VISIBLE
                    // The committed emoji does not clear logicProcessor.currentWord.
                    setOnClickListener {
                        (logicProcessor.connection as? InputConnection)?.commitText(emoji, 1)
                    }
                    if (index > 0) {
                        emojiSeparators.getOrNull(index - 1)?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // Normal mode uses only the first three buttons and the first two separators, so
            // leftovers from emoji mode are hidden first.
            btn4?.visibility = View.GONE
            btn5?.visibility = View.GONE
            btn6?.visibility = View.GONE
            btn7?.visibility = View.GONE
            btn8?.visibility = View.GONE
            sep3?.visibility = View.GONE
            sep4?.visibility = View.GONE
            sep5?.visibility = View.GONE
            sep6?.visibility = View.GONE
            sep7?.visibility = View.GONE

            val suggestions = words.take(3)
            // Read when the strip is drawn, and captured by the correction lambda below, so a tap
            // deletes the length the word had at that moment.
            val currentWord = logicProcessor.currentWord
            val isCurrentWordBlank = currentWord.isBlank()

            var show1 = false
            var show2 = false
            var show3 = false

            // Tapping the correction deletes the typed word before the cursor and commits the
            // correction with a trailing space. The batch edit applies the delete and
            // the commit as one change.
            if (correction != null && !isCurrentWordBlank) {
                btn1?.text = correction
                btn1?.visibility = View.VISIBLE
                show1 = true
                btn1?.setOnClickListener {
                    val conn = (logicProcessor.connection as? InputConnection) ?: return@setOnClickListener
                    conn.beginBatchEdit()
                    conn.deleteSurroundingText(currentWord.length, 0)
                    conn.commitText("$correction ", 1)
                    logicProcessor.currentWord = ""
                    conn.endBatchEdit()
                    refreshSuggestions()
                }
            } else if (!isCurrentWordBlank) {
                btn1?.text = currentWord
                btn1?.visibility = View.VISIBLE
                show1 = true
                btn1?.setOnClickListener(ClickHandler(this, 2))
            } else if (suggestions.isNotEmpty()) {
                btn1?.text = suggestions[0]
                btn1?.visibility = View.VISIBLE
                show1 = true
                // Commits the suggestion with no trailing space, unlike the correction tap above.
                btn1?.setOnClickListener {
                    val conn = (logicProcessor.connection as? InputConnection) ?: return@setOnClickListener
                    conn.commitText(suggestions[0], 1)
                    logicProcessor.currentWord = ""
                    refreshSuggestions()
                }
            } else {
                btn1?.visibility = View.GONE
            }

            // When a word is typed, slot 1 holds the correction or the word itself, so slots 2 and
            // 3 shift back to suggestions 0 and 1.
            val index2 = if (isCurrentWordBlank) 1 else 0
            if (suggestions.size > index2) {
                btn2?.text = suggestions[index2]
                btn2?.visibility = View.VISIBLE
                show2 = true
                btn2?.setOnClickListener {
                    val conn = (logicProcessor.connection as? InputConnection) ?: return@setOnClickListener
                    conn.commitText(suggestions[index2], 1)
                    logicProcessor.currentWord = ""
                    refreshSuggestions()
                }
            } else {
                btn2?.visibility = View.GONE
                show2 = false
            }

            val index3 = if (isCurrentWordBlank) 2 else 1
            if (suggestions.size > index3) {
                btn3?.text = suggestions[index3]
                btn3?.visibility = View.VISIBLE
                show3 = true
                btn3?.setOnClickListener {
                    val conn = (logicProcessor.connection as? InputConnection) ?: return@setOnClickListener
                    conn.commitText(suggestions[index3], 1)
                    logicProcessor.currentWord = ""
                    refreshSuggestions()
                }
            } else {
                btn3?.visibility = View.GONE
                show3 = false
            }

            // A separator shows only when both buttons beside it are visible.
            sep1?.visibility = if (show1 && show2) View.VISIBLE else View.GONE
            sep2?.visibility = if (show2 && show3) View.VISIBLE else View.GONE
        }
    }

    /**
     * Works on the layout that is passed in rather than keyboardContainer, and does not change
     * aiReplyActive. Replies beyond three are dropped. A tap commits the reply as it is.
     */
    fun showReplySuggestions(layout: LinearLayout, replies: List<String>) {
        val buttons = listOf(
            layout.findViewById<Button>(R.id.btnSuggestionWord1),
            layout.findViewById<Button>(R.id.btnSuggestionWord2),
            layout.findViewById<Button>(R.id.btnSuggestionWord3)
        )
        buttons.forEach { it?.visibility = View.GONE }

        val smartPaste = layout.findViewById<Button>(R.id.btnSmartPaste)
        val smartReply = layout.findViewById<Button>(R.id.btnSmartReply)
        smartPaste?.visibility = View.GONE
        smartReply?.visibility = View.GONE

        replies.take(3).forEachIndexed { index, reply ->
            val button = buttons[index]
            button?.visibility = View.VISIBLE
            button?.text = reply
            button?.setOnClickListener {
                (logicProcessor.connection as? InputConnection)?.commitText(reply, 1)
            }
        }
    }

    /**
     * Shows exactly one of the toolbar icons or the toolbar input, depending on showInput.
     */
    fun showToolbarInput(layout: LinearLayout, showInput: Boolean) {
        val icons = layout.findViewById<View>(R.id.toolbarIcons)
        val input = layout.findViewById<View>(R.id.toolbarInput)
        if (showInput) {
            icons?.visibility = View.GONE
            input?.visibility = View.VISIBLE
        } else {
            input?.visibility = View.GONE
            icons?.visibility = View.VISIBLE
        }
    }

    /**
     * Skips any subtree whose class name contains "EmojiPickerView". Only Button and ImageButton
     * leaves that are clickable and visible themselves are added; the visibility of their parents
     * is not checked.
     */
    private fun collectClickableViews(out: MutableList<View>, root: View) {
        if (root is ViewGroup) {
            if (root.javaClass.name.contains("EmojiPickerView")) {
                return
            }
            for (i in 0 until root.childCount) {
                collectClickableViews(out, root.getChildAt(i))
            }
        } else if ((root is Button || root is ImageButton) && root.isClickable && root.visibility == View.VISIBLE) {
            out.add(root)
        }
    }

    /**
     * Shows the spinner and hides the AI buttons before launching, then runs AiActionCoroutine in
     * a new CoroutineScope on the main dispatcher with the given text, action, tone and language.
     */
    fun requestAiAction(keyboardView: LinearLayout, text: String?, action: String,
                        tone: String, language: String) {
        val spinner = keyboardView.findViewById<ProgressBar>(R.id.toolbarProgress)
        val aiButtons = keyboardView.findViewById<LinearLayout>(R.id.aiButtonsContainer)

        spinner?.visibility = View.VISIBLE
        aiButtons?.visibility = View.GONE

        CoroutineScope(Dispatchers.Main).launch {
            AiActionCoroutine(
                spinner,
                aiButtons,
                this@KeyboardController,
                keyboardView,
                action,
                language,
                text,
                tone
            ).invoke()
        }
    }

    /**
     * Sets aiReplyActive so showSuggestions keeps the word buttons hidden, and turns the smart
     * paste button into a disabled placeholder label while the reply is generated.
     */
    fun showGeneratingReply(container: View, replyContext: String) {
        val spinner = container.findViewById<ProgressBar>(R.id.toolbarProgress)
        val aiButtons = container.findViewById<LinearLayout>(R.id.aiButtonsContainer)

        val smartPaste = container.findViewById<Button>(R.id.btnSmartPaste)
        val smartReply = container.findViewById<Button>(R.id.btnSmartReply)

        aiReplyActive = true

        spinner?.visibility = View.GONE
        aiButtons?.visibility = View.GONE
        smartPaste?.visibility = View.VISIBLE
        smartPaste?.text = "\u23f3 Generating Reply..."
        smartPaste?.isEnabled = false

        smartPaste?.setBackgroundResource(R.drawable.key_background)
        smartPaste?.setTextColor(Color.parseColor("#BBAAFF"))

        smartReply?.visibility = View.GONE

        // The text around the cursor is removed before the coroutine starts; the reply is built
        // from replyContext, not from the text removed here.
        val currentText = logicProcessor.getTextAroundCursor()
        if (currentText.isNotBlank()) {
            logicProcessor.replaceSurroundingText("")
        }

        CoroutineScope(Dispatchers.Main).launch {
            ReplyCoroutine(
                aiButtons = aiButtons,
                smartReply = smartReply,
                smartPaste = smartPaste,
                controller = this@KeyboardController,
                text = replyContext,
                spinner = spinner
            ).invoke()
        }
    }

}
