/*
 * Touch listener for keyboard keys, with mode choosing the behaviour. Every mode reports
 * ACTION_DOWN to the host through onKeyPressed. Mode 0 also deletes at once and posts the host's
 * delete runnable to run after 350 ms, then removes it on release or cancel. The other modes stop
 * there and let the view handle the event itself.
 */
package app.keyboard2;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {
    public final int mode;
    public final KeyboardController host;
    public final View view;

    public TouchHandler(KeyboardController keyboardController, View view, int mode) {
        this.mode = mode;
        this.host = keyboardController;
        this.view = view;
    }

    @Override 
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0:
                KeyboardController host = this.host;
                androidx.lifecycle.y_2 repeatableDeleteRunnable = host.deleteRunnable;
                Handler handler = host.mainHandler;
                int action = event.getAction();
                boolean handled = true;
                // Mode 0 is a repeating delete.
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        handler.removeCallbacks(repeatableDeleteRunnable);
                    } else {
                        handled = false;
                    }
                } else {
                    host.onKeyPressed(this.view);
                    if (!host.emojiSearchActive) {
                        host.logicProcessor.deleteBackward();
                        host.refreshSuggestions();
                    } else if (host.currentWord.length() > 0) {
                        host.currentWord = kotlin.text.StringsKt.dropLast(host.currentWord, 1);
                        host.refreshSuggestions();
                    }
                    // A tap released within 350 ms removes the runnable before it runs, so only
                    // the single delete above happens.
                    handler.postDelayed(repeatableDeleteRunnable, 350L);
                }
                return handled;
            case 1:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.host.onKeyPressed(this.view);
                }
                // Returning false lets the view go on to handle the touch itself.
                return false;
            default:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.host.onKeyPressed(this.view);
                }
                return false;
        }
    }
}
