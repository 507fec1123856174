/*
 * Runs one action on a stored view, chosen by a mode fixed at construction: mode 0 removes the
 * view from layout, and any other value asks the input method manager to show the soft keyboard
 * for it.
 */
package app.keyboard2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lantator.typepilot.TypePilotService;

import java.util.ArrayList;

public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final View target;

    public ViewActionRunnable(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override 
    public final void run() {
        View target = this.target;
        switch (this.mode) {
            // Mode 0 hides the target.
            case 0:
                ArrayList clipHistory = TypePilotService.clipHistory;
                target.setVisibility(View.GONE);
                return;
            // SHOW_IMPLICIT marks the keyboard request as not coming directly from the user.
            default:
                // Other modes request the soft keyboard for target.
                androidx.core.content.ContextCompat.getSystemService(target.getContext(), InputMethodManager.class).showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
