package app.keyboard2;

import continuations.SuspendContinuation;

/**
 * Resume frame for SuggestionApi.translateText.
 */
public final class CoroutineStateG extends SuspendContinuation {
    public int state;
    public final SuggestionApi api;
    public SuggestionApi savedApi;
    public Object result;

    public CoroutineStateG(SuggestionApi suggestionApi, SuspendContinuation continuation) {
        super(continuation);
        this.api = suggestionApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of state, then re-enters translateText with null arguments and this
        // frame.
        this.state |= Integer.MIN_VALUE;
        return this.api.translateText(null, null, null, this);
    }
}
