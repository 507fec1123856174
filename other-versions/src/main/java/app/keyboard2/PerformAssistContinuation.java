package app.keyboard2;

import continuations.SuspendContinuation;

/**
 * Resume frame for SuggestionApi.performAssist.
 */
public final class CoroutineStateA extends SuspendContinuation {
    public int state;
    public final SuggestionApi api;
    public SuggestionApi savedApi;
    public Object result;

    public CoroutineStateA(SuggestionApi suggestionApi, SuspendContinuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state, then re-enters performAssist with null arguments and this
        // frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.performAssist(null, null, null, null, null, this);
    }
}
