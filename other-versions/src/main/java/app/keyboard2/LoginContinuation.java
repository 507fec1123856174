package app.keyboard2;

import com.lantator.typepilot.LoginActivity;

public final class LoginContinuation extends y7.c_2 {
    public LoginActivity savedActivity;
    public final LoginActivity activity;
    public Object result;
    public int state;

    public LoginContinuation(LoginActivity activity, y7.c_2 completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks a resumed call, so restoreSession continues from the saved
        // state instead of starting over.
        this.state |= Integer.MIN_VALUE;
        return LoginActivity.restoreSession(this.activity, this);
    }
}
