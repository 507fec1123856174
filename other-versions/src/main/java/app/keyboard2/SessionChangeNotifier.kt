package app.keyboard2

import android.util.Log
import com.google.firebase.crashlytics.internal.common.CrashlyticsAppQualitySessionsSubscriber
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block whose work is chosen by [kind]: assistant requests for [text],
 * or notifying all session subscribers that [text] is the new session id.
 */
class SessionChangeNotifier(val text: String, val kind: Int) : suspend (CoroutineScope) -> Any? {

    /**
     * Kinds 0 and 1 both submit and return Unit. Kinds 2–4 return the assist result. Every other
     * kind notifies subscribers.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0, 1 -> {
                AssistantClient.submit(text)
                return Unit
            }

            2 -> return AssistantClient.assist(text, "fix_grammar", "standard", "clear")

            3 -> return AssistantClient.assist(text, "rewrite", "friendly", "casual")

            4 -> return AssistantClient.assist(text, "rewrite", "professional", "concise")

            else -> {
                // Notify all subscribers about a session change.
                val clients = w6.c_2.b()
                // Each map value is cast to a subscriber, so any other value type throws
                // ClassCastException before later subscribers are told.
                for (client in (clients as Map<*, *>).values) {
                    client as CrashlyticsAppQualitySessionsSubscriber
                    client.onSessionChanged(w6.e_2(text))
                    Log.d("SessionLifecycleClient", "Notified ${client.sessionSubscriberName} of new session $text")
                }
                return Unit
            }
        }
    }
}
