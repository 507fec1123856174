package app.keyboard2;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import coroutines.CoroutineLauncher;

public final class StatsLoadRunnable implements Runnable {
    public final Handler handler;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final TextView countView;
    public final TextView errorView;
    public final KeyboardController controller;

    public StatsLoadRunnable(Handler handler, KeyboardController keyboardController, TextView textView, ProgressBar progressBar, TextView textView2, TextView textView3) {
        this.handler = handler;
        this.controller = keyboardController;
        this.statusView = textView;
        this.progressBar = progressBar;
        this.countView = textView2;
        this.errorView = textView3;
    }

    @Override 
    public final void run() {
        // Views are touched only through runnables posted to handler.
        Handler handler = this.handler;
        KeyboardController controller = this.controller;
        TextView statusView = this.statusView;
        ProgressBar progressBar = this.progressBar;
        TextView countView = this.countView;
        TextView errorView = this.errorView;
        try {
            // Any exception, including a null result, ends in the error branch.
            tuples.ValuePair result = (tuples.ValuePair) CoroutineLauncher.runBlocking(new StartupSyncTask(2, null, 2));
            // Any non-null value fails the expected cast and ends in the error state
            if (result.first != null) {
                throw new ClassCastException();
            }
            if (result.second != null) {
                throw new ClassCastException();
            }
            // The success constructor takes its views in a different order from the error one.
            // Swapping them changes which view each update reaches.
            handler.post(new StatusTextRunnable(progressBar, statusView, countView, errorView, controller));
        } catch (Exception unused) {
            handler.post(new StatusTextRunnable(errorView, statusView, progressBar, countView));
        }
    }
}
