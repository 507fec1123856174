/*
 * Turns three captured values plus one call argument into a single invoke call, with the mode
 * fixed at construction choosing the target. Mode 0 treats the argument as text and passes it,
 * with the progress bar, button and controller, into a new ActionCoroutine handed to v8.c0_2.s.
 * Mode 1 passes a request builder to AuthenticatedSupabaseApi.b, and any other mode passes a
 * String to HttpCacheKt.a.
 */
package app.keyboard2;

import android.widget.Button;
import android.widget.ProgressBar;

import io.github.jan.supabase.auth.AuthenticatedSupabaseApi;
import io.ktor.client.plugins.cache.HttpCacheKt;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.http.content.OutgoingContent;

public final class TaskFunction implements h8.l_2 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskFunction(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.mode) {
            case 0:
                ProgressBar progressBar = (ProgressBar) this.first;
                Button button = (Button) this.second;
                KeyboardController controller = (KeyboardController) this.third;
                String text = (String) arg;
                c9.e_2 dispatcher = v8.l0_2.a;
                v8.c0_2.s(v8.c0_2.c(a9.n_2.a), null, new ActionCoroutine(progressBar, button, controller, text, null), 3);
                // Mode 0 returns the same s7.c0_2.a value whatever the text, so callers get no
                // result from it.
                return s7.c0_2.a;
            case 1:
                return AuthenticatedSupabaseApi.b((String) this.first, (h8.l_2) this.second, (AuthenticatedSupabaseApi) this.third, (HttpRequestBuilder) arg);
            default:
                return HttpCacheKt.a((OutgoingContent) this.first, (h8.l_2) this.second, (h8.l_2) this.third, (String) arg);
        }
    }
}
