/*
 * Lets the user tick languages from the settings list and stores the ticked set. The incoming
 * extra only decides the first ticks. Save reads the checked rows back, writes them to the
 * preferences and closes the screen. Leaving without Save stores nothing.
 */
package com.lantator.typepilot

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class TranslatePickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val languages = SettingsActivity.LANGUAGES

        // The dashboard passes the saved set; a missing or foreign extra starts with nothing checked.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val enabled = (intent.getSerializableExtra("enabled_languages_set") as? Set<String>) ?: emptySet()

        val listView = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@TranslatePickerActivity,
                android.R.layout.simple_list_item_multiple_choice, languages)
        }
        // Checks are set by list position after the adapter is attached, which is why the loop
        // walks the languages with their index.
        languages.forEachIndexed { i, lang -> listView.setItemChecked(i, lang in enabled) }

        val btnSave = Button(this).apply { text = "Save" }
        btnSave.setOnClickListener {
            // checkedItemPositions may be null, hence the safe call below; null reads as nothing
            // checked.
            val checked = listView.checkedItemPositions
            // The set is rebuilt from the list alone, so incoming names that are not in the list
            // are dropped, and saving with nothing ticked stores an empty set.
            val selected = HashSet<String>()
            languages.forEachIndexed { i, lang -> if (checked?.get(i) == true) selected.add(lang) }
            // Stored under "enabled_languages", not the extra's key. apply writes in the
            // background, so finish does not wait for the disk.
            getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE)
                .edit().putStringSet("enabled_languages", selected).apply()
            finish()
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the list all the space the button leaves.
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(btnSave, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        setContentView(root)
    }
}
