/*
 * Runs one of several unrelated two-argument operations, chosen by the kind fixed at construction,
 * after casting the stored target and both arguments to the types that operation needs. Kinds 0 to
 * 2 forward to a keyboard controller or library helpers. Kinds 3 and 4 look for the first
 * delimiter at or after a start index. Every other kind updates a count of matching context
 * elements and checks that emissions come from the collector's own job.
 */
package app.keyboard2

import io.ktor.client.engine.android.AndroidClientEngine
import io.ktor.http.URLBuilder
import io.ktor.http.URLParserKt
import java.net.HttpURLConnection

/**
 * Two-argument callback working on [target]; the behaviour is chosen by [kind].
 */
class Function2Adapter(val target: Any?, val kind: Int) : (Any?, Any?) -> Any? {

    /**
     * Each branch casts with as, so a value of the wrong type throws ClassCastException instead of
     * returning; any kind outside 0 to 4, negative ones included, falls to the last branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val layout = target as KeyboardController
                val suggestions = p1 as List<String>
                val text = p2 as String
                // The controller takes the text first and the suggestion list second, the reverse
                // of the argument order.
                layout.showSuggestions(text, suggestions)
                return Unit
            }

            // Kinds 1 and 2 pass target and both arguments on unchanged and return whatever those
            // helpers return.
            1 -> return AndroidClientEngine.g(target as HttpURLConnection, p1 as String, p2 as String)

            2 -> return URLParserKt.a(target as URLBuilder, p1 as String, p2 as List<String>)

            3 -> {
                val delimiters = target as CharArray
                val sequence = p1 as CharSequence
                val startIndex = p2 as Int
                val index = r8.q_2.e1(sequence, delimiters, startIndex, false)
                // A negative search result gives null; otherwise the result is built from the
                // index and width 1, the size of one char delimiter.
                return if (index < 0) null else s7.j_2(index, 1)
            }

            4 -> {
                val delimiters = target as List<*>
                val sequence = p1 as CharSequence
                var startIndex = p2 as Int
                var foundIndex = -1
                var foundDelimiter: String? = null
                if (delimiters.size == 1) {
                    val delimiter = t7.l_2.P0(delimiters) as String
                    val index = r8.q_2.d1(sequence, delimiter, startIndex, 4)
                    if (index >= 0) {
                        foundIndex = index
                        foundDelimiter = delimiter
                    }
                } else {
                    // A negative start is clamped to 0, and the scan runs only when the range is
                    // non-empty in its step direction.
                    if (startIndex < 0) startIndex = 0
                    val indices: m8.d_2 = m8.f_2(startIndex, sequence.length, 1)
                    val step = indices.m
                    val last = indices.l
                    if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                        // Scan each position for the first delimiter that matches there
                        while (true) {
                            var matched: String? = null
                            // Delimiters are tried in list order and the first match at a position
                            // wins, so ["a", "ab"] on "xab" from 0 gives index 1 with length 1,
                            // not 2.
                            for (candidate in delimiters) {
                                val delimiter = candidate as String
                                val matches = if (sequence is String) {
                                    r8.y_2.O0(0, startIndex, delimiter.length, delimiter, sequence, false)
                                } else {
                                    r8.q_2.k1(delimiter, 0, sequence, startIndex, delimiter.length, false)
                                }
                                if (matches) {
                                    matched = delimiter
                                    break
                                }
                            }
                            if (matched != null) {
                                foundIndex = startIndex
                                foundDelimiter = matched
                                break
                            }
                            if (startIndex == last) break
                            startIndex += step
                        }
                    }
                }
                return if (foundDelimiter != null) s7.j_2(foundIndex, foundDelimiter.length) else null
            }

            else -> {
                val collector = target as z8.g_2
                var count = p1 as Int
                val element = p2 as w7.f_2
                val key = element.key
                val collectElement = collector.l.get(key)
                // For the job key, parents of the emitting element are followed until the
                // collector's job or a parent of another type is reached; stopping anywhere but
                // the collector's job throws.
                if (key === v8.d1_2.c) {
                    val collectJob = collectElement as v8.e1_2?
                    var emissionParent: v8.e1_2? = element as v8.e1_2
                    // Walk up the parents of the emitting job until the collecting job is reached
                    while (true) {
                        if (emissionParent == null) break
                        if (emissionParent === collectJob || emissionParent !is a9.q_2) break
                        val handle = v8.m1_2.l.get(emissionParent) as v8.n_2?
                        emissionParent = handle?.parent
                    }
                    if (emissionParent !== collectJob) {
                        throw IllegalStateException(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $emissionParent, expected child of $collectJob.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                        )
                    }
                    if (collectJob != null) count++
                } else if (element !== collectElement) {
                    // An element that is not the very instance the collector holds under the same
                    // key turns the count into Int.MIN_VALUE instead of adding one.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                return count
            }
        }
    }
}
