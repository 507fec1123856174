package app.keyboard2;

import continuations.SuspendContinuation;

/**
 * Resume frame for SuggestionApi.warmUpBackend.
 */
public final class CoroutineStateI extends SuspendContinuation {
    public int state;
    public final SuggestionApi api;
    public Object result;

    public CoroutineStateI(SuggestionApi suggestionApi, SuspendContinuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state, then re-enters warmUpBackend with this frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.warmUpBackend(this);
    }
}
