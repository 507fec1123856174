/*
 * Handles a dialog choice in one of two modes. Mode 0 reads an EditText, adds its trimmed text to
 * the custom_languages set in the preferences and shows a toast on the dashboard activity. Any
 * other mode saves the picked entry of a language array as default_translate_language and shows it
 * on a button. payload and callback are cast per mode, so they must match the mode given.
 */
package app.keyboard2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lantator.typepilot.DashboardActivity;

import java.util.LinkedHashSet;
import java.util.Set;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object payload;
    public final KeyEvent.Callback callback;
    public final SharedPreferences prefs;

    public DialogClickListener(Object payload, SharedPreferences sharedPreferences, KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.prefs = sharedPreferences;
        this.callback = callback;
    }

    @Override 
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                EditText editText = (EditText) this.payload;
                DashboardActivity dashboardActivity = (DashboardActivity) this.callback;
                // Text that is empty after trimming saves nothing and shows no toast, but the
                // dialog is still dismissed.
                String input = editText.getText().toString().trim();
                if (input.length() > 0) {
                    Set<String> existing = prefs.getStringSet("custom_languages", new LinkedHashSet<>());

                    // The stored set is copied before adding, since a set from getStringSet must
                    // not be changed in place; the LinkedHashSet keeps insertion order and ignores
                    // a name already present.
                    Set<String> updated = existing != null ? new LinkedHashSet<>(existing) : new LinkedHashSet<>();

                    updated.add(input);
                    prefs.edit().putStringSet("custom_languages", updated).apply();

                    Toast.makeText(dashboardActivity, "✓ Added: " + input, Toast.LENGTH_SHORT).show();
                }
                dialogInterface.dismiss();
                return;
            default:
                String[] languages = (String[]) this.payload;
                Button button = (Button) this.callback;
                // which must be a list item index. Button codes are negative and would make
                // languages[which] throw.
                String selected = languages[which];
                // Saved with apply, so the write finishes in the background after the button text
                // changes.
                prefs.edit().putString("default_translate_language", selected).apply();
                button.setText(selected);
                dialogInterface.dismiss();
                return;
        }
    }
}
