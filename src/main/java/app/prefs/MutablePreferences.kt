/*
 * Keeps preference values by key in insertion order, with a frozen flag that makes every write
 * throw IllegalStateException once it is set. Assigning null removes the key. Equality and hashing
 * use only the map, so the frozen state is ignored.
 */
package app.prefs

import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

class MutablePreferences(
    val map: LinkedHashMap<PreferenceKey, Any?>,
    initialFrozen: Boolean,
) {
    // Once set, any further mutation throws
    val frozen = AtomicBoolean(initialFrozen)

    constructor(initialFrozen: Boolean) : this(LinkedHashMap(), initialFrozen)

    operator fun get(key: PreferenceKey): Any? = map[key]

    operator fun set(key: PreferenceKey, value: Any?) {
        check(!frozen.get()) { "Do mutate preferences once returned to DataStore." }
        when (value) {
            null -> {
                check(!frozen.get()) { "Do mutate preferences once returned to DataStore." }
                map.remove(key)
            }
            is Set<*> -> {
                // Sets are copied and wrapped read-only, so later changes to the caller's set do
                // not show here.
                map[key] = Collections.unmodifiableSet(value.toSet())
            }
            else -> map[key] = value
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other is MutablePreferences -> map == other.map
            else -> false
        }
    }

    override fun hashCode(): Int {
        return map.hashCode()
    }

    override fun toString() =
        map.entries.joinToString(",\n", "{\n", "\n}", transform = EntryFormatter)
}
