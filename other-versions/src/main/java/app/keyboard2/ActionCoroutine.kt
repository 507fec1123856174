package app.keyboard2

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.prefs.PreferencesRepository

/**
 * Hides a progress bar and an optional action button, resets the KeyboardController's
 * AI reply flag when the button was shown, then forwards [text] to the input logic.
 */
fun runActionCoroutine(
    progressBar: ProgressBar?,
    actionButton: Button?,
    controller: KeyboardController,
    text: String
) {
    // Each view is hidden only when it is non-null and currently VISIBLE, so a null argument skips
    // that step.
    if (progressBar != null && progressBar.visibility == View.VISIBLE) {
        progressBar.visibility = View.GONE
    }
    // The AI reply flag is reset only when the button was visible; a null or already hidden button
    // leaves the flag unchanged.
    if (actionButton != null && actionButton.visibility == View.VISIBLE) {
        actionButton.visibility = View.GONE
        controller.aiReplyActive = false
    }
    // The text is forwarded in every case, even when both views are null.
    controller.logicProcessor.handleText(text)
}

/**
 * Stores [value] under [key], or removes [key] when [value] is null, then hands the
 * edited preferences to [repository].
 */
fun <T> editPreference(
    prefs: MutablePreferences,
    key: Preferences.Key<T>,
    value: T?,
    repository: PreferencesRepository
) {
    if (value != null) {
        prefs[key] = value
    } else {
        prefs.remove(key)
    }
    // Runs after either branch, so a removal is passed on just like a stored value.
    PreferencesRepository.onPreferencesEdited(repository, prefs)
}
