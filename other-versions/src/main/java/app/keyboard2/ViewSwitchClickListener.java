/*
 * Handles a click that swaps one panel out for another and then asks the controller to generate a
 * reply. All six values are captured when the listener is built, so every click reuses the same
 * button, panels, target layout and text.
 */
package app.keyboard2;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ViewSwitchClickListener implements View.OnClickListener {
    public final Button button;
    public final LinearLayout panel;
    public final View primaryPanel;
    public final View secondaryPanel;
    public final String text;
    public final KeyboardController controller;

    /**
     * The controller must be non-null, since every click calls it; the button is passed on to it
     * as given.
     */
    public ViewSwitchClickListener(KeyboardController keyboardController, Button button, View primaryPanel, View secondaryPanel, LinearLayout panel, String text) {
        this.controller = keyboardController;
        this.button = button;
        this.primaryPanel = primaryPanel;
        this.secondaryPanel = secondaryPanel;
        this.panel = panel;
        this.text = text;
    }

    @Override 
    public final void onClick(View view) {
        final KeyboardController controller = this.controller;
        // Key feedback comes first.
        controller.onKeyPressed(this.button);
        View primaryPanel = this.primaryPanel;
        // Either panel may be null and is then skipped.
        if (primaryPanel != null) {
            // GONE rather than INVISIBLE, so the hidden panel gives up its layout space to the
            // shown one.
            primaryPanel.setVisibility(View.GONE);
        }
        View secondaryPanel = this.secondaryPanel;
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(View.VISIBLE);
        }
        // Runs with the panel and text captured at construction, after the panels have switched.
        controller.generateReply(this.panel, this.text);
    }
}
