/*
 * Updates the credit views with the outcome posted from StatsLoadRunnable. The constructor sets
 * the mode: the five-argument one gives mode 0, which shows "-- / --", and the four-argument one
 * gives mode 1, which shows Error. Each mode fills two text views, hides the progress bar and
 * makes one view visible.
 */
package app.keyboard2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class StatusTextRunnable implements Runnable {
    public final int mode;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final TextView countView;
    public final TextView errorView;

    /**
     * In mode 0, quickCredits and advancedCredits get the dashes, and reloadButton, held as
     * errorView, is made visible.
     */
    public StatusTextRunnable(ProgressBar progressBar, TextView advancedCredits, TextView reloadButton, TextView quickCredits, KeyboardController keyboardController) {
        this.mode = 0;
        this.countView = advancedCredits;
        this.progressBar = progressBar;
        this.errorView = reloadButton;
        this.statusView = quickCredits;
    }

    @Override 
    public final void run() {
        switch (this.mode) {
            case 0:
                TextView textView = this.statusView;
                if (textView != null) {
                    textView.setText("-- / --");
                }
                TextView textView2 = this.countView;
                if (textView2 != null) {
                    textView2.setText("-- / --");
                }
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Unlike the other views, this one has no null check, so it must be present.
                this.errorView.setVisibility(View.VISIBLE);
                return;
            default:
                TextView textView3 = this.countView;
                if (textView3 != null) {
                    textView3.setText("Error");
                }
                TextView textView4 = this.errorView;
                if (textView4 != null) {
                    textView4.setText("Error");
                }
                ProgressBar progressBar2 = this.progressBar;
                if (progressBar2 != null) {
                    progressBar2.setVisibility(View.GONE);
                }
                this.statusView.setVisibility(View.VISIBLE);
                return;
        }
    }

    /**
     * Mode 1 maps the same views to other fields: quickCredits and advancedCredits get Error, and
     * reloadButton, held as statusView, is made visible.
     */
    public StatusTextRunnable(TextView quickCredits, TextView advancedCredits, ProgressBar progressBar, TextView reloadButton) {
        this.mode = 1;
        this.countView = quickCredits;
        this.errorView = advancedCredits;
        this.progressBar = progressBar;
        this.statusView = reloadButton;
    }
}
