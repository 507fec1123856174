/*
 * Handles taps on keyboard controls, with mode choosing one of six actions: cycling shift, Enter,
 * inserting a space, leaving emoji search, opening the settings screen, or starting emoji search.
 * Any mode other than 0 to 4 takes the emoji search branch. Every branch works through the shared
 * KeyboardController host: it reads and writes the host's shiftState, emojiSearchActive and
 * currentWord, and calls the host to redraw keys and reset the suggestion buttons.
 */
package app.keyboard2;

import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.keyboard.InputHelper;

import com.lantator.typepilot.SettingsActivity;
import com.lantator.typepilot.TypePilotService;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Fixed at construction; onClick switches on it, so one class can serve several buttons.
     */
    public final int mode;
    public final KeyboardController host;

    public ClickHandler(KeyboardController keyboardController, int mode) {
        this.mode = mode;
        this.host = keyboardController;
    }

    @Override 
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                KeyboardController controller = this.host;
                controller.getClass();
                long currentTime = System.currentTimeMillis();
                // A second tap within doubleTapWindowMs while ONE_UPPER locks caps. If doubleTapWindowMs
                // were 300, taps at 0 and 200 ms lock, while taps at 0 and 400 ms just advance one
                // step.
                if (currentTime - controller.lastShiftTapTime < controller.doubleTapWindowMs && controller.shiftState == ShiftState.ONE_UPPER) {
                    controller.shiftState = ShiftState.CAPS_LOCK;
                } else {
                    // Without a double tap, shift advances one step by ordinal: ordinal 0 becomes
                    // ONE_UPPER, 1 becomes CAPS_LOCK and 2 becomes LOWERCASE, and any other
                    // ordinal throws.
                    int ordinal = controller.shiftState.ordinal();
                    ShiftState state;
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new androidx.datastore.preferences.protobuf.i1_2(0);
                            }
                            state = ShiftState.LOWERCASE;
                        } else {
                            state = ShiftState.CAPS_LOCK;
                        }
                    } else {
                        state = ShiftState.ONE_UPPER;
                    }
                    controller.shiftState = state;
                }
                // Saved on every tap, so a third quick tap is timed from the second tap, not the
                // first.
                controller.lastShiftTapTime = currentTime;
                // The key font and shift icon are refreshed only while a keyboard view exists; the
                // new state is kept either way.
                View keyboardView = controller.currentKeyboardView;
                if (keyboardView != null) {
                    controller.applyKeyFont(keyboardView);
                    controller.updateShiftIcon(keyboardView);
                    return;
                }
                return;
            case 1:
                InputHelper logicProcessor = this.host.logicProcessor;
                InputConnection inputConnection = (InputConnection) logicProcessor.connection;
                if (inputConnection != null) {
                    // Here start holds the editor's IME options, and IME_MASK_ACTION picks out the
                    // action from them. The checks run in a fixed order, so with
                    // IME_FLAG_NO_ENTER_ACTION set, even IME_ACTION_SEARCH sends a newline because
                    // the flag test comes first.
                    int imeOptions = logicProcessor.start;
                    int editorAction = imeOptions & EditorInfo.IME_MASK_ACTION;
                    if ((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                        Log.d("InputLogic", "onEnter: IME_FLAG_NO_ENTER_ACTION set -> Sending Newline");
                        logicProcessor.sendEnter(inputConnection);
                        return;
                    }
                    // Next moves on through the editor action and posts nothing to the service.
                    if (editorAction == EditorInfo.IME_ACTION_NEXT) {
                        inputConnection.performEditorAction(editorAction);
                        return;
                    }
                    if (editorAction == EditorInfo.IME_ACTION_GO || editorAction == EditorInfo.IME_ACTION_SEARCH || editorAction == EditorInfo.IME_ACTION_SEND || editorAction == EditorInfo.IME_ACTION_DONE) {
                        Log.d("InputLogic", "onEnter: Action " + editorAction + " detected -> Performing EditorAction");
                        inputConnection.performEditorAction(editorAction);
                        // After any of these four actions, a linked service gets a UI task posted
                        // to its main handler; with no link, only the action runs.
                        bridge.ServiceLink link = (bridge.ServiceLink) logicProcessor.callback;
                        if (link != null) {
                            TypePilotService service = (TypePilotService) link.service;
                            service.mainHandler.post(new UiTaskRunnable(service, 5));
                            return;
                        }
                        return;
                    }
                    // Here end holds the input type. Any action not matched above, such as
                    // IME_ACTION_NONE, ends in a newline whether or not the field is multi-line.
                    if ((logicProcessor.end & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                        Log.d("InputLogic", "onEnter: MultiLine (No Action) -> Sending Newline");
                        logicProcessor.sendEnter(inputConnection);
                        return;
                    }
                    Log.d("InputLogic", "onEnter: Default -> Sending Newline");
                    logicProcessor.sendEnter(inputConnection);
                    return;
                }
                return;
            case 2:
                KeyboardController controller2 = this.host;
                // Commits a space through the input helper, then resets the smart buttons; the
                // shift state is left unchanged.
                controller2.logicProcessor.commitText(" ");
                controller2.resetSmartButtons();
                return;
            case 3:
                KeyboardController controller3 = this.host;
                // Acts only while emoji search is on, clearing the flag and the typed word before
                // toggling search; with search off, the tap does nothing.
                if (controller3.emojiSearchActive) {
                    controller3.emojiSearchActive = false;
                    controller3.currentWord = "";
                    controller3.toggleEmojiSearch();
                    controller3.resetSmartButtons();
                    return;
                }
                return;
            case 4:
                KeyboardController controller4 = this.host;
                Intent intent = new Intent(controller4.service, SettingsActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                controller4.service.startActivity(intent);
                return;
            default:
                KeyboardController controller5 = this.host;
                // Sets the flag and empties the word before switching to the letter keyboard and
                // toggling search, then fills the suggestions with the three words Search, for,
                // emojis.
                controller5.emojiSearchActive = true;
                controller5.currentWord = "";
                controller5.inflateLetterKeyboard();
                controller5.toggleEmojiSearch();
                controller5.showSuggestions(null, kotlin.collections.CollectionsKt.listOf(new String[]{"Search", "for", "emojis"}));
                return;
        }
    }
}
