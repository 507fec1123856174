/*
 * Packs several unrelated suspending jobs into one callable object. The private constructor stores
 * an integer case, two untyped operands and a count, and invoke switches on the case, casts the
 * operands to the types that branch expects and runs it. Branches include refreshing an emoji
 * picker's recent row, sending an email OTP through Supabase, validating a session token over the
 * API, writing a session id to a data store, sending session lifecycle messages to a Messenger,
 * draining a message channel and forwarding to another suspend function. Callers must pair each
 * case with operands of the matching types, because a mismatch only fails as a ClassCastException
 * when invoke runs.
 */
@file:Suppress("UNCHECKED_CAST")

package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.emoji2.emojipicker.EmojiPickerView
import app.core.a0_2
import app.core.f_2
import app.core.o_2
import com.lantator.typepilot.LoginActivity
import com.lantator.typepilot.MainActivity
import com.lantator.typepilot.auth.AuthCallbackActivity
import com.google.firebase.crashlytics.internal.common.CrashlyticsAppQualitySessionsSubscriber
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import network.ApiProvider
import network.OtpConfig
import app.auth.SessionRequest
import network.SupabaseProvider
import retrofit2.Response
import app.keyboard2.ResendTimer

/**
 * Suspending block whose [case] index selects which of several coroutine bodies runs.
 */
class SuspendWork private constructor(
    private val `case`: Int,
    private val first: Any?,
    private val second: Any?,
    private val count: Int,
) : suspend (Any?) -> Any? {

    /**
     * Builds case 1: the list goes into first, the picker into second, and previousRecentCount
     * becomes count, which the diff in case 1 treats as the number of recent items shown before
     * the refresh.
     */
    constructor(view: EmojiPickerView, recentEmojis: List<*>, previousRecentCount: Int) :
        this(1, recentEmojis, view, previousRecentCount)

    /**
     * Sets count to 0, which is harmless because only case 1 reads count.
     */
    constructor(first: Any?, second: Any?, case: Int) : this(case, first, second, 0)

    /**
     * Leaves first null, so it suits only cases that read just second or the receiver, such as 7,
     * 8, 9 or the default branch.
     */
    constructor(second: Any?, case: Int) : this(case, null, second, 0)

    /**
     * Every case returns Unit except 10, which returns whatever the wrapped function returns.
     */
    override suspend fun invoke(receiver: Any?): Any? = when (`case`) {
        0 -> {
            f_2.a.a(first as Context)
            // The block built from the picker runs on the main dispatcher, and only after the call
            // on the context has returned.
            withContext(Dispatchers.Main, o_2(second as EmojiPickerView, null, 0) as suspend CoroutineScope.() -> Any?)
            Unit
        }
        1 -> {
            val view = second as EmojiPickerView
            val recentEmojis = first as List<*>
            view.q.clear()
            // Each recent emoji string is wrapped in an a0_2 after the picker's q list is cleared,
            // so q holds only the new recents.
            view.q.addAll(recentEmojis.map { a0_2(it as String, 0, 4) })
            val items = view.s
            // When s is null, no adapter is notified and p keeps its current value.
            if (items != null) {
                val range = items.f(view.recentItemGroup)
                // Notify the adapter about recent items that were added or removed, then about the changed ones.
                if (view.recentItemGroup.b() > count) {
                    // Example: with 3 items shown before, 5 now and a range start c of 10, this
                    // reports 2 items at position 13.
                    view.bodyAdapter.a.d(range.c + count, view.recentItemGroup.b() - count)
                } else if (view.recentItemGroup.b() < count) {
                    // Example: with 5 items shown before and 3 now, the 2 surplus slots are
                    // reported starting at position c + 3.
                    view.bodyAdapter.a.e(view.recentItemGroup.b() + range.c, count - view.recentItemGroup.b())
                }
                // Only the overlap, min(count, new size), is reported as changed, so slots that
                // were inserted or removed are not reported twice.
                view.bodyAdapter.a.c(range.c, minOf(count, view.recentItemGroup.b()))
                view.p = false
            }
            Unit
        }
        2 -> {
            val activity = first as LoginActivity
            val email = second as String
            try {
                activity.btnOtpAction.isEnabled = false
                activity.btnOtpAction.text = "Sending..."
                // Suspends until Supabase sends the one-time code; if the call fails, control
                // jumps to the catch and none of the state below is set.
                SupabaseProvider.client.auth.signInWith(OTP, config = OtpConfig(email, 0))
                // The catch block reads otpSent to decide which label the button goes back to.
                activity.otpSent = true
                activity.etOtp.visibility = View.VISIBLE
                activity.btnOtpAction.isEnabled = true
                activity.btnOtpAction.text = "Verify Code"
                activity.canResend = false
                activity.tvResendCode.visibility = View.VISIBLE
                // Cancelling the earlier timer before starting a new one keeps a single countdown
                // running.
                activity.resendTimer?.cancel()
                activity.resendTimer = ResendTimer(activity).start()
                Toast.makeText(activity, "Code sent to $email", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e("LoginActivity", "OTP Send Error", e)
                activity.btnOtpAction.isEnabled = true
                // The label goes back to the step the user was on, so the user can still retry
                // sending if no code was sent yet.
                activity.btnOtpAction.text = if (!activity.otpSent) "Send Code" else "Verify Code"
                Toast.makeText(activity, "Failed to send code: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            Unit
        }
        3 -> {
            val token = first as String
            val activity = second as AuthCallbackActivity
            try {
                // Suspends on the network call; any exception it throws, such as a connection
                // failure, lands in the catch.
                val response: Response<*> = ApiProvider.api.validateSession(SessionRequest(token))
                if (response.isSuccessful && response.body() != null) {
                    // The session is valid, so sign-in continues on the main screen.
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                } else {
                    // Session validation failed.
                    Toast.makeText(activity, "Failed to validate session", Toast.LENGTH_SHORT).show()
                }
                // The callback activity finishes on every path, whether validation succeeded,
                // failed or threw.
                activity.finish()
            } catch (e: Exception) {
                Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            Unit
        }
        4 -> {
            (first as s1.a_2).a.d(second as Uri)
            Unit
        }
        5 -> {
            try {
                val repository = first as v6.c0_2
                val dataStore = v6.c0_2.f.getValue(repository.a_3, v6.w_2.a[0]) as y0.e_2
                // Only IOException is caught here, so any other exception propagates to the
                // caller.
                dataStore.n(b1.c_2(androidx.lifecycle.o_2(second as String, null, 1), null, 1))
            } catch (e: IOException) {
                Log.w("FirebaseSessionsRepo", "Failed to update session Id: $e")
            }
            Unit
        }
        6 -> {
            val client = first as b0.i
            val messages = second as ArrayList<*>
            val subscribers = w6.c_2.a.b() as Map<*, *>
            // No message is sent when no subscriber is registered or when every subscriber has
            // data collection disabled.
            if (subscribers.isEmpty()) {
                Log.d(
                    "SessionLifecycleClient",
                    "Sessions SDK did not have any dependent SDKs register as dependencies. Events will not be sent."
                )
            } else if (subscribers.values.any { (it as CrashlyticsAppQualitySessionsSubscriber).isDataCollectionEnabled }) {
                // Two messages are built from the buffered list, nulls are dropped, and the rest
                // are ordered by the v6.m0_2 comparator before sending.
                for (message in listOf(b0.i.a(client, messages, 2), b0.i.a(client, messages, 1))
                    .filterNotNull()
                    .sortedWith(v6.m0_2())) {
                    // A message that cannot be delivered, because l is null or send throws
                    // RemoteException, is passed to q.
                    if (client.l as Messenger? != null) {
                        try {
                            Log.d("SessionLifecycleClient", "Sending lifecycle ${message.what} to service")
                            (client.l as Messenger?)?.send(message)
                        } catch (e: RemoteException) {
                            Log.w("SessionLifecycleClient", "Unable to deliver message: ${message.what}", e)
                            client.q(message)
                        }
                    } else {
                        client.q(message)
                    }
                }
            } else {
                Log.d("SessionLifecycleClient", "Data Collection is disabled for all subscribers. Skipping this Event")
            }
            Unit
        }
        7 -> {
            val cache = second as x6.i
            // Reads only the first emission of the flow, then stores a mutable copy of its map
            // wrapped in a new b1.b_2 with true as its second argument.
            val preferences = cache.a.j().first() as b1.b_2
            val map = Collections.unmodifiableMap(preferences.a)
            x6.i.a(cache, b1.b_2(map.toMutableMap(), true))
            Unit
        }
        8 -> {
            w5.b_2.d(second as List<*>, receiver as y0.p_2)
            Unit
        }
        9 -> {
            val actor = second as b0.i
            val remaining = actor.n as AtomicInteger
            // Requires at least one pending message, because the loop consumes one message on each
            // pass before it checks the counter.
            check(remaining.get() > 0)
            // Consume queued messages until no pending ones remain.
            do {
                (actor.c as CoroutineScope).coroutineContext.ensureActive()
                val consumeMessage = actor.l as y0.k_2
                // Suspends until a message arrives. Example: with a counter of 3 and nothing added
                // meanwhile, three messages are handled before decrementAndGet reaches 0;
                // ensureActive ends the loop early if the scope is cancelled.
                val message = (actor.m as Channel<*>).receive()
                (consumeMessage as suspend (Any?) -> Any?)(message)
            } while (remaining.decrementAndGet() != 0)
            Unit
        }
        // Calls the stored function with second as its argument and returns its result unchanged.
        10 -> (first as suspend (Any?) -> Any?)(second)
        else -> {
            // The receiver serves as the scope argument for the n function stored on second.
            val scope = receiver as x8.p_2
            ((second as y8.b_2).n as suspend (x8.p_2) -> Any?)(scope)
            Unit
        }
    }
}
