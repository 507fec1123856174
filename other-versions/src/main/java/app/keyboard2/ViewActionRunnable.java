package app.keyboard2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lantator.typepilot.TypePilotService;

import java.util.ArrayList;

public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final View target;

    public ViewActionRunnable(View view, int i) {
        this.mode = i;
        this.target = view;
    }

    @Override 
    public final void run() {
        int i = this.mode;
        View target = this.target;
        switch (i) {
            // Mode 0 hides the target.
            case 0:
                ArrayList clipHistory = TypePilotService.clipHistory;
                target.setVisibility(View.GONE);
                return;
            default:
                // Other modes request the soft keyboard for target. Flag 1 is SHOW_IMPLICIT.
                content.ContextHelper.getSystemService(target.getContext(), InputMethodManager.class).showSoftInput(target, 1);
                return;
        }
    }
}
