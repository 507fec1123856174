/*
 * Replaces the word being typed with the chosen list entry, then resets the smart buttons; both
 * modes do the same.
 */
package app.keyboard2;

import android.view.View;

import java.util.List;

public final class ListItemClickListener implements View.OnClickListener {
    public final int mode;
    public final int index;
    public final List items;
    public final KeyboardController host;

    public ListItemClickListener(KeyboardController keyboardController, List items, int index, int mode) {
        this.mode = mode;
        this.host = keyboardController;
        this.items = items;
        this.index = index;
    }

    @Override 
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The list is held by reference and read at click time, so index must still be in
                // range and the entry must be a String.
                this.host.logicProcessor.replaceCurrentWord((String) this.items.get(this.index));
                this.host.resetSmartButtons();
                return;
            default:
                this.host.logicProcessor.replaceCurrentWord((String) this.items.get(this.index));
                this.host.resetSmartButtons();
                return;
        }
    }
}
