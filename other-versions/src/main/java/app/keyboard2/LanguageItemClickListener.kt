/*
 * Handles a choice in the language popup: the chosen name becomes the button label and is saved as
 * "default_translate_language" in the private "keyboard_prefs" preferences, then the popup closes.
 */
package app.keyboard2

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.PopupWindow

class LanguageItemClickListener(
    val languages: Array<String>,
    val languageButton: Button,
    val layoutManager: KeyboardController,
    val anchorView: View,
    val popupWindow: PopupWindow
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes languages directly, so the list adapter must be in the same order.
        val selectedLanguage = languages[position]
        languageButton.text = selectedLanguage
        // apply writes to disk in the background and does not report errors.
        layoutManager.service.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
            .edit().putString("default_translate_language", selectedLanguage).apply()
        layoutManager.onKeyPressed(anchorView)
        popupWindow.dismiss()
    }
}
