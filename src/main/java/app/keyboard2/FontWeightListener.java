/*
 * Stores a font weight choice when one of four radio buttons becomes checked, and unchecks the
 * other three so only one stays selected. The mode picks the stored string: 0 stores LIGHT, 1
 * REGULAR, 2 MEDIUM, and any other value BOLD.
 */
package app.keyboard2;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lantator.typepilot.DashboardActivity;

public final class FontWeightListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The mode also tells which button owns this listener. The three RadioButton fields must be
     * the other buttons, never its own, or the button would uncheck itself right after saving.
     */
    public final int mode;
    public final RadioButton firstButton;
    public final SharedPreferences preferences;
    public final RadioButton secondButton;
    public final RadioButton thirdButton;

    public FontWeightListener(SharedPreferences preferences, RadioButton firstButton, RadioButton secondButton, RadioButton thirdButton, int mode) {
        this.mode = mode;
        this.preferences = preferences;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                // Unchecking the other buttons fires their listeners with isChecked false, and
                // those return without writing, so the chain stops after one step.
                if (isChecked) {
                    this.preferences.edit().putString("font_weight", "LIGHT").apply();
                    this.firstButton.setChecked(false);
                    this.secondButton.setChecked(false);
                    this.thirdButton.setChecked(false);
                    break;
                }
                break;
            case 1:
                if (isChecked) {
                    this.preferences.edit().putString("font_weight", "REGULAR").apply();
                    this.firstButton.setChecked(false);
                    this.secondButton.setChecked(false);
                    this.thirdButton.setChecked(false);
                    break;
                }
                break;
            case 2:
                if (isChecked) {
                    this.preferences.edit().putString("font_weight", "MEDIUM").apply();
                    this.firstButton.setChecked(false);
                    this.secondButton.setChecked(false);
                    this.thirdButton.setChecked(false);
                    break;
                }
                break;
            default:
                if (isChecked) {
                    this.preferences.edit().putString("font_weight", "BOLD").apply();
                    this.firstButton.setChecked(false);
                    this.secondButton.setChecked(false);
                    this.thirdButton.setChecked(false);
                    break;
                }
                break;
        }
    }
}
