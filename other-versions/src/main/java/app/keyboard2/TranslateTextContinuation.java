/*
 * Carries one suspended translateText call across its suspension points. When the awaited step
 * finishes, ContinuationImpl calls invokeSuspend, which stores the step's value or failure in
 * result for translateText to read on re-entry. Nothing here writes savedApi, and state gets only
 * its flag bit here; translateText sets both.
 */
package app.keyboard2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for SuggestionApi.translateText.
 */
public final class TranslateTextContinuation extends ContinuationImpl {
    public int state;
    public final SuggestionApi api;
    public SuggestionApi savedApi;
    public Object result;

    public TranslateTextContinuation(SuggestionApi suggestionApi, Continuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of state, then re-enters translateText with null arguments and this
        // frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.translateText(null, null, null, this);
    }
}
