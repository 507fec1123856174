package app.prefs

import java.util.Collections
import java.util.LinkedHashMap

/**
 * Kind 0 runs [block] on the given preferences and freezes the preferences it returns;
 * other kinds run [block] on a mutable copy and return that copy.
 */
class PreferenceEditLambda(
    val block: suspend MutablePreferences.() -> Any?,
    val kind: Int,
) {
    suspend operator fun invoke(prefs: MutablePreferences): MutablePreferences {
        return when (kind) {
            0 -> {
                // Kind 0 requires block to return a MutablePreferences; any other result throws
                // ClassCastException.
                val result = prefs.block() as MutablePreferences
                result.frozen.set(true)
                result
            }
            else -> {
                // The copy has its own map, so edits made by block never change prefs.
                val copy = MutablePreferences(
                    LinkedHashMap(Collections.unmodifiableMap(prefs.map)), false
                )

                copy.block()
                copy
            }
        }
    }
}
