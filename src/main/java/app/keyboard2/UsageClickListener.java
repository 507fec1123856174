/*
 * Click handler for the usage screen, where mode, fixed at construction, picks the action: mode 0
 * finishes the activity, and any other mode leaves it open and shows a short toast about the
 * upgrade feature.
 */
package app.keyboard2;

import android.view.View;
import android.widget.Toast;

import com.lantator.typepilot.UsageActivity;

public final class UsageClickListener implements View.OnClickListener {
    public final int mode;
    public final UsageActivity activity;

    public UsageClickListener(UsageActivity usageActivity, int mode) {
        this.mode = mode;
        this.activity = usageActivity;
    }

    @Override 
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.finish();
                return;
            default:
                Toast.makeText(this.activity, "Upgrade feature coming soon!", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
