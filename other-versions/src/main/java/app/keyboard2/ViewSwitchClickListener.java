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

    public ViewSwitchClickListener(KeyboardController keyboardController, Button button, View view, View view2, LinearLayout linearLayout, String str) {
        this.controller = keyboardController;
        this.button = button;
        this.primaryPanel = view;
        this.secondaryPanel = view2;
        this.panel = linearLayout;
        this.text = str;
    }

    @Override 
    public final void onClick(View view) {
        final KeyboardController controller = this.controller;
        // Key feedback comes first.
        controller.onKeyPressed(this.button);
        View view2 = this.primaryPanel;
        // Either panel may be null and is then skipped.
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
        View view3 = this.secondaryPanel;
        if (view3 != null) {
            view3.setVisibility(View.VISIBLE);
        }
        // Runs with the panel and text captured at construction, after the panels have switched.
        controller.generateReply(this.panel, this.text);
    }
}
