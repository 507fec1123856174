/*
 * Keys compare and hash by name alone, so keys with equal names are interchangeable.
 */
package app.prefs

class PreferenceKey(val name: String) {
    override fun equals(other: Any?) =
        when {
            other is PreferenceKey -> name == other.name
            else -> false
        }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString() = name
}
