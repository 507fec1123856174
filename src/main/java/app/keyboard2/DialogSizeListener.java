package app.keyboard2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

import com.lantator.typepilot.DashboardActivity;
import com.lantator.typepilot.SettingsActivity;

/**
 * Resizes a dialog once it is on screen; mode 0 expects an AlertDialog with DashboardActivity, any
 * other mode an androidx.appcompat.app.AlertDialog with SettingsActivity.
 */
public final class DialogSizeListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Dialog dialog;
    public final androidx.appcompat.app.AppCompatActivity activity;

    public DialogSizeListener(Dialog dialog, androidx.appcompat.app.AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                DashboardActivity dashboardActivity = (DashboardActivity) this.activity;
                Window window = alertDialog.getWindow();
                if (window != null) {
                    // Width MATCH_PARENT fills the screen width; height is 60% of the display, e.g.
                    // 2400 px gives 1440 px. Without a window the default size stays.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (dashboardActivity.getResources().getDisplayMetrics().heightPixels * 0.6d));
                    break;
                }
                break;
            default:
                androidx.appcompat.app.AlertDialog settingsDialog = (androidx.appcompat.app.AlertDialog) this.dialog;
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                Window settingsWindow = settingsDialog.getWindow();
                if (settingsWindow != null) {
                    settingsWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (settingsActivity.getResources().getDisplayMetrics().heightPixels * 0.6d));
                    break;
                }
                break;
        }
    }
}
