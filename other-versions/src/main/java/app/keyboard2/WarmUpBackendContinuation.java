/*
 * Carries one suspended warmUpBackend call across its suspension points. When the awaited step
 * finishes, ContinuationImpl calls invokeSuspend, which keeps the step's value or failure in
 * result for warmUpBackend to read. Apart from its flag bit, state is left for warmUpBackend to
 * set.
 */
package app.keyboard2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume frame for SuggestionApi.warmUpBackend.
 */
public final class WarmUpBackendContinuation extends ContinuationImpl {
    public int state;
    public final SuggestionApi api;
    public Object result;

    public WarmUpBackendContinuation(SuggestionApi suggestionApi, Continuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of state, then re-enters warmUpBackend with this frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.warmUpBackend(this);
    }
}
