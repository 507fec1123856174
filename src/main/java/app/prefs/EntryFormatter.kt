/*
 * Formats one preference entry as an indented "name = value" line.
 */
package app.prefs

object EntryFormatter : (Map.Entry<PreferenceKey, Any?>) -> String {
    override fun invoke(entry: Map.Entry<PreferenceKey, Any?>): String =
        "  ${entry.key.name} = ${entry.value}"
}
