package app.keyboard2;

import com.lantator.typepilot.LoginActivity;

public final class LoginContinuation extends y7.c_2 {
    public LoginActivity loginActivity;
    public final LoginActivity activity;
    public Object result;
    public int label;

    public LoginContinuation(LoginActivity activity, y7.c_2 completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks a resumed call, so restoreSession continues from the saved
        // label instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return LoginActivity.restoreSession(this.activity, this);
    }
}
