package app.keyboard2;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lantator.typepilot.DashboardActivity;

/**
 * Saves font_weight when its option becomes checked: mode 0 writes LIGHT, 1 REGULAR, 2 MEDIUM, any
 * other BOLD. The three passed buttons are then unchecked so only one option stays selected.
 */
public final class FontWeightListener implements CompoundButton.OnCheckedChangeListener {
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
                SharedPreferences sharedPreferences = this.preferences;
                RadioButton radioButton = this.firstButton;
                RadioButton radioButton2 = this.secondButton;
                RadioButton radioButton3 = this.thirdButton;
                // Acts only on becoming checked. If the buttons unchecked below carry listeners of
                // this class, they receive false and return at once, so they neither overwrite
                // font_weight nor uncheck this button in turn.
                if (isChecked) {
                    sharedPreferences.edit().putString("font_weight", "LIGHT").apply();
                    radioButton.setChecked(false);
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    break;
                }
                break;
            case 1:
                SharedPreferences sharedPreferences2 = this.preferences;
                RadioButton radioButton4 = this.firstButton;
                RadioButton radioButton5 = this.secondButton;
                RadioButton radioButton6 = this.thirdButton;
                if (isChecked) {
                    sharedPreferences2.edit().putString("font_weight", "REGULAR").apply();
                    radioButton4.setChecked(false);
                    radioButton5.setChecked(false);
                    radioButton6.setChecked(false);
                    break;
                }
                break;
            case 2:
                SharedPreferences sharedPreferences3 = this.preferences;
                RadioButton radioButton7 = this.firstButton;
                RadioButton radioButton8 = this.secondButton;
                RadioButton radioButton9 = this.thirdButton;
                if (isChecked) {
                    sharedPreferences3.edit().putString("font_weight", "MEDIUM").apply();
                    radioButton7.setChecked(false);
                    radioButton8.setChecked(false);
                    radioButton9.setChecked(false);
                    break;
                }
                break;
            default:
                SharedPreferences sharedPreferences4 = this.preferences;
                RadioButton radioButton10 = this.firstButton;
                RadioButton radioButton11 = this.secondButton;
                RadioButton radioButton12 = this.thirdButton;
                if (isChecked) {
                    sharedPreferences4.edit().putString("font_weight", "BOLD").apply();
                    radioButton10.setChecked(false);
                    radioButton11.setChecked(false);
                    radioButton12.setChecked(false);
                    break;
                }
                break;
        }
    }
}
