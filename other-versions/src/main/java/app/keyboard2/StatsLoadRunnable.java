/*
 * Runs a startup sync task and reports the outcome on the credit views through handler, so every
 * view change happens on the handler's thread. runBlocking holds the calling thread until the task
 * ends. Success posts a StatusTextRunnable in its placeholder mode, and any exception posts one in
 * its error mode.
 */
package app.keyboard2;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

public final class StatsLoadRunnable implements Runnable {
    public final Handler handler;
    public final TextView advancedCredits;
    public final ProgressBar progressBar;
    public final TextView reloadButton;
    public final TextView quickCredits;
    public final KeyboardController controller;

    public StatsLoadRunnable(Handler handler, KeyboardController keyboardController, TextView advancedCredits, ProgressBar progressBar, TextView reloadButton, TextView quickCredits) {
        this.handler = handler;
        this.controller = keyboardController;
        this.advancedCredits = advancedCredits;
        this.progressBar = progressBar;
        this.reloadButton = reloadButton;
        this.quickCredits = quickCredits;
    }

    @Override 
    public final void run() {
        try {
            // A null result also fails, at getFirst, and lands in the catch.
            kotlin.Pair result = (kotlin.Pair) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new StartupSyncTask(2, null, 2));
            // Any non-null value fails the expected cast and ends in the error state
            if (result.getFirst() != null) {
                throw new ClassCastException();
            }
            if (result.getSecond() != null) {
                throw new ClassCastException();
            }
            // Both outcomes hide the progress bar and show the reload button; only the text
            // differs, with dashes here and Error in the catch.
            handler.post(new StatusTextRunnable(progressBar, advancedCredits, reloadButton, quickCredits, controller));
        } catch (Exception unused) {
            handler.post(new StatusTextRunnable(quickCredits, advancedCredits, progressBar, reloadButton));
        }
    }
}
