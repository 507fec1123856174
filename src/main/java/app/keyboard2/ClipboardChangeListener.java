/*
 * Forwards each primary clip change reported by ClipboardManager to the held service, which
 * rereads the clipboard through readClipboard.
 */
package app.keyboard2;

import android.content.ClipboardManager;

import com.lantator.typepilot.TypePilotService;

import java.util.ArrayList;

public final class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    public final TypePilotService service;

    public ClipboardChangeListener(TypePilotService typePilotService) {
        this.service = typePilotService;
    }

    @Override
    public final void onPrimaryClipChanged() {
        this.service.readClipboard();
    }
}
