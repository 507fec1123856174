/*
 * Builds the strip's suggestions from the fragment being typed and the word before it. An empty
 * fragment gets the previous word's predictions or fixed starters. Otherwise, prefix matches are
 * merged with the fragment's expansion, and if that leaves nothing a fuzzy pass by edit distance
 * takes over. Every lookup reads one SuggestionData, which is parsed once from the resource and
 * shared by all calls.
 */
package com.lantator.typepilot

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Word suggestions for the keyboard's strip. Each getSuggestions call computes its list and posts
 * it, with the emoji for the word (or null), to onResult on the main thread.
 *
 * The word list, next-word predictions, expansions and word-to-emoji map come from the plain
 * data file suggestions.txt on the class path.
 */
class SuggestionEngine(
    context: Context,
    private val onResult: (List<String>, String?) -> Unit
) {

    /**
     * Made from the main looper, so it works even when getSuggestions is called from a thread that
     * has no looper of its own.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Read once, on first use. The warm-up thread below usually gets there before the first key.
    private val data: SuggestionData by lazy { loadData() }

    /**
     * Reading data on a background thread starts the load early. Kotlin's lazy is synchronized by
     * default, so a getSuggestions call that arrives mid-load waits for that one load instead of
     * starting a second. As a daemon, the thread never keeps the process alive.
     */
    init {
        // The context is not needed: the data is a class path resource.
        Thread({ data }, "suggestion-data").apply { isDaemon = true }.start()
    }

    /**
     * The lookup runs on the calling thread; only delivery of the result moves to the main thread.
     */
    fun getSuggestions(word: String, previous: String) {
        val suggestions = computeSuggestions(word, previous)
        // The emoji key is the lowercased word, so "Pizza" and "pizza" find the same entry.
        val emoji = if (word.isBlank()) null else data.emoji[word.lowercase(Locale.ROOT)]
        // Posted, not called directly, so the strip updates after this method returns.
        handler.post { onResult(suggestions, emoji) }
    }

    private fun computeSuggestions(word: String, previous: String): List<String> {
        // No word in progress: predictions for the lowercased previous word, else three starters.
        if (word.isBlank()) {
            // A previous word with no entry falls back to the starters, just as a blank one does.
            // A prediction list is returned whole, not cut to three.
            val predicted = if (previous.isNotBlank()) data.next[previous.lowercase(Locale.ROOT)] else null
            return predicted ?: listOf("I", "The", "What")
        }

        // Case-insensitive prefix matches, strictly longer than the word, first three in list
        // order. Words are given as the list spells them.
        var suggestions = data.words
            .filter { it.startsWith(word, ignoreCase = true) && it.length > word.length }
            .take(3)

        // The expansion goes first; distinct() then take(3) can push the third match out.
        data.expansions[word.lowercase(Locale.ROOT)]?.let { expansion ->
            suggestions = (listOf(expansion) + suggestions).distinct().take(3)
        }

        // Nothing yet and 3+ letters: words within edit distance 2 whose length differs by at
        // most 2, closest first (sortedBy is stable, so ties keep list order).
        if (suggestions.isEmpty() && word.length >= 3) {
            // Example: for "helo", a listed "hello" is no prefix match but is one insertion away,
            // so this pass offers it. Candidates are lowercased only for the comparison and are
            // returned in their listed spelling. This pass computes a distance for every listed
            // word.
            val lowerWord = word.lowercase(Locale.ROOT)
            suggestions = data.words
                .map { it to editDistance(lowerWord, it.lowercase(Locale.ROOT)) }
                .filter { (candidate, distance) -> distance <= 2 && abs(candidate.length - lowerWord.length) <= 2 }
                .sortedBy { it.second }
                .map { it.first }
                .take(3)
        }
        return suggestions
    }

    // Levenshtein distance in two rolling rows. "teh" against "the" is 2: a swap is two steps.
    private fun editDistance(a: String, b: String): Int {
        // Equal strings return at once; an empty side costs one edit per character of the other.
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        // previousRow[i] starts as the cost of turning a's first i characters into an empty
        // string, which is i deletions.
        var previousRow = IntArray(a.length + 1) { it }
        var currentRow = IntArray(a.length + 1)
        for (j in 1..b.length) {
            // An empty prefix of a needs j insertions to become b's first j characters.
            currentRow[0] = j
            for (i in 1..a.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                // The first term comes from the row above, the second from the cell to the left,
                // and the third from the diagonal, where a match costs nothing and a substitution
                // costs one.
                currentRow[i] = min(min(previousRow[i] + 1, currentRow[i - 1] + 1), previousRow[i - 1] + cost)
            }
            val swap = currentRow
            currentRow = previousRow
            previousRow = swap
        }
        // The swap reuses the two arrays, so after the last pass the finished row sits in
        // previousRow, which is why that row is read. Example: "cat" against "cart" ends at 1, the
        // single inserted r.
        return previousRow[a.length]
    }

    /**
     * Read-only once built: nothing after loadData writes to these collections. Keys of next,
     * expansions and emoji are lowercase, while words keep their spelling.
     */
    private class SuggestionData(
        val words: List<String>,
        val next: Map<String, List<String>>,
        val expansions: Map<String, String>,
        val emoji: Map<String, String>
    )

    /**
     * Sections start with a line like `[words]`. Blank lines and lines starting with `#` are
     * skipped. `[words]` has one word a line; the others have `key: value` lines, and `[next]`
     * values are words separated by spaces. A missing file gives empty data.
     */
    private fun loadData(): SuggestionData {
        val words = mutableListOf<String>()
        val next = mutableMapOf<String, List<String>>()
        val expansions = mutableMapOf<String, String>()
        val emoji = mutableMapOf<String, String>()

        /**
         * The leading slash makes the path absolute from the class path root instead of relative
         * to this class's package.
         */
        val stream = SuggestionEngine::class.java.getResourceAsStream("/suggestions.txt")
            ?: return SuggestionData(words, next, expansions, emoji)
        /**
         * Lines before any header have an empty section name, so they match no section and are
         * dropped.
         */
        var section = ""
        /**
         * useLines closes the reader, and the stream with it, when the loop ends or throws.
         */
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Header names are trimmed and lowercased, so "[ Words ]" selects the words
                    // section.
                    section = line.substring(1, line.length - 1).trim().lowercase(Locale.ROOT)
                    continue
                }
                // Word lines are kept as written, case included, and a repeated word is added a
                // second time.
                if (section == "words") {
                    words.add(line)
                    continue
                }
                val colon = line.indexOf(':')
                // A line with no colon, or one that starts with the colon and so has an empty key,
                // is skipped.
                if (colon <= 0) continue
                // Keys are lowercased to match the lowercased lookups, while values keep their
                // case. A later line with the same key replaces the earlier one.
                val key = line.substring(0, colon).trim().lowercase(Locale.ROOT)
                val value = line.substring(colon + 1).trim()
                if (value.isEmpty()) continue
                // Unknown section names have no effect. Example: "good: morning night" under
                // [next] stores ["morning", "night"] for "good".
                when (section) {
                    "next" -> next[key] = value.split(Regex("\\s+"))
                    "expand" -> expansions[key] = value
                    "emoji" -> emoji[key] = value
                }
            }
        }
        return SuggestionData(words, next, expansions, emoji)
    }
}
