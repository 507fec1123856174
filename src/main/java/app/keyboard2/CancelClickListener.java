/*
 * Cancels the dialog on any button press. Both branches of the mode switch do the same thing, so
 * the mode value does not change behavior.
 */
package app.keyboard2;

import android.content.DialogInterface;

import com.lantator.typepilot.DashboardActivity;
import com.lantator.typepilot.SettingsActivity;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public CancelClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                dialogInterface.cancel();
                break;
            default:
                dialogInterface.cancel();
                break;
        }
    }
}
