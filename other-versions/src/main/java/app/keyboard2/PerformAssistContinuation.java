/*
 * Carries one suspended performAssist call across its suspension points. When the awaited step
 * finishes, ContinuationImpl calls invokeSuspend, which stores the step's value or failure in
 * result for performAssist to read on re-entry. Nothing here writes savedApi, and state gets only
 * its flag bit here; performAssist sets both.
 */
package app.keyboard2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for SuggestionApi.performAssist.
 */
public final class PerformAssistContinuation extends ContinuationImpl {
    public int state;
    public final SuggestionApi api;
    public SuggestionApi savedApi;
    public Object result;

    public PerformAssistContinuation(SuggestionApi suggestionApi, Continuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of state, then re-enters performAssist with null arguments and this
        // frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.performAssist(null, null, null, null, null, this);
    }
}
