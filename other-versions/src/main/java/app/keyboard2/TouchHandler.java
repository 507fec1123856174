package app.keyboard2;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {
    public final int mode;
    public final KeyboardController host;
    public final View view;

    public TouchHandler(KeyboardController keyboardController, View view, int i) {
        this.mode = i;
        this.host = keyboardController;
        this.view = view;
    }

    @Override 
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0:
                KeyboardController host = this.host;
                androidx.lifecycle.y_2 repeatableDeleteRunnable = host.lifecycleObserver;
                Handler handler = host.mainHandler;
                int action = event.getAction();
                boolean hasPerformedLongPress = true;
                // Mode 0 is a repeating delete. Action 0 is down, 1 is up and 3 is cancel.
                if (action != 0) {
                    if (action == 1 || action == 3) {
                        // Up or cancel stops the repeat. Other actions, such as move, return
                        // false.
                        handler.removeCallbacks(repeatableDeleteRunnable);
                    } else {
                        hasPerformedLongPress = false;
                    }
                } else {
                    host.onKeyPressed(this.view);
                    // In emoji search the query loses its last character instead of the field, and
                    // nothing happens when it is empty.
                    if (!host.emojiSearchActive) {
                        host.inputLogic.deleteBackward();
                        host.refreshSuggestions();
                    } else if (host.currentWord.length() > 0) {
                        host.currentWord = strings.StringOps.dropLast(host.currentWord);
                        host.refreshSuggestions();
                    }
                    // The first repeat fires 350 ms after the press.
                    handler.postDelayed(repeatableDeleteRunnable, 350L);
                }
                return hasPerformedLongPress;
            case 1:
                // Other modes only give key feedback on down and return false, so the view still
                // handles the touch.
                if (event.getAction() == 0) {
                    this.host.onKeyPressed(this.view);
                }
                return false;
            default:
                if (event.getAction() == 0) {
                    this.host.onKeyPressed(this.view);
                }
                return false;
        }
    }
}
