/*
 * Writes a switch's checked state into a boolean preference, or forwards the change to a chip's
 * listener, depending on the mode fixed at construction. Modes 0 and 1 store sound_enabled or
 * haptics_enabled in the given preferences only. Modes 2 and 3 first write the same key into
 * keyboard_prefs, through the context last stored in SoundFeedback or HapticFeedback, and then
 * into the given preferences, so both stores hold the same value. When no usable context is
 * stored, only the given preferences change.
 */
package app.keyboard2;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.lantator.typepilot.DashboardActivity;
import com.google.android.material.chip.Chip;

import java.lang.ref.Reference;

import sound.SoundFeedback;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    /**
     * Holds SharedPreferences for modes 0 to 3 and a Chip for any other mode. The cast in
     * onCheckedChanged fails if the stored type does not match the mode.
     */
    public final Object preferences;

    public PrefToggleListener(Object preferences, int mode) {
        this.mode = mode;
        this.preferences = preferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
                int i = DashboardActivity.DEFAULT_TAB;
                // apply writes asynchronously, so the toggle handler returns without waiting for
                // the disk write.
                sharedPreferences.edit().putBoolean("sound_enabled", isChecked).apply();
                break;
            case 1:
                SharedPreferences sharedPreferences2 = (SharedPreferences) this.preferences;
                int i2 = DashboardActivity.DEFAULT_TAB;
                sharedPreferences2.edit().putBoolean("haptics_enabled", isChecked).apply();
                break;
            case 2:
                SharedPreferences sharedPreferences3 = (SharedPreferences) this.preferences;
                // Mirror the setting into the keyboard's own preferences
                Reference soundContextRef = SoundFeedback.contextRef;
                // A null reference or a collected context skips the mirror write, but the given
                // preferences below are still updated.
                if (soundContextRef != null) {
                    Context context = (Context) soundContextRef.get();
                    if (context != null) {
                        SharedPreferences keyboardPrefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
                        if (keyboardPrefs != null) {
                            SharedPreferences.Editor editor = keyboardPrefs.edit();
                            if (editor != null) {
                                SharedPreferences.Editor updatedEditor = editor.putBoolean("sound_enabled", isChecked);
                                if (updatedEditor != null) {
                                    updatedEditor.apply();
                                }
                            }
                        }
                    }
                }
                sharedPreferences3.edit().putBoolean("sound_enabled", isChecked).apply();
                break;
            case 3:
                SharedPreferences sharedPreferences4 = (SharedPreferences) this.preferences;
                // Mirror the setting into the keyboard's own preferences
                Reference hapticContextRef = HapticFeedback.contextRef;
                // Works like mode 2 but for haptics_enabled, using the context that
                // HapticFeedback.vibrate last stored. Until vibrate has run once, only the given
                // preferences change.
                if (hapticContextRef != null) {
                    Context context = (Context) hapticContextRef.get();
                    if (context != null) {
                        SharedPreferences keyboardPrefs = context.getSharedPreferences("keyboard_prefs", Context.MODE_PRIVATE);
                        if (keyboardPrefs != null) {
                            SharedPreferences.Editor editor = keyboardPrefs.edit();
                            if (editor != null) {
                                SharedPreferences.Editor updatedEditor = editor.putBoolean("haptics_enabled", isChecked);
                                if (updatedEditor != null) {
                                    updatedEditor.apply();
                                }
                            }
                        }
                    }
                }
                sharedPreferences4.edit().putBoolean("haptics_enabled", isChecked).apply();
                break;
            default:
                Chip chip = (Chip) this.preferences;
                // If chip.s is non-null, the event goes to it unchanged, with the original button
                // and checked state. Otherwise nothing happens.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.s;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    break;
                }
                break;
        }
    }
}
